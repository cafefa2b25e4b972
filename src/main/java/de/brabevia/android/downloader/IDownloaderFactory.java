/*
 * Hands out downloaders for a response class and callback, either running in the background or on
 * the calling thread.
 */
package de.brabevia.android.downloader;

import de.brabevia.android.downloader.response.IHttpResponse;

public interface IDownloaderFactory {

	<T extends IHttpResponse> IDownloader<T> getAsyncDownloader(IDownloaderCallback<T> callback, Class<T> responseClass);

	<T extends IHttpResponse> IDownloader<T> getSyncDownloader(IDownloaderCallback<T> callback, Class<T> responseClass);
}
