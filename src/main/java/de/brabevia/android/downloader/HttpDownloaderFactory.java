package de.brabevia.android.downloader;

import de.brabevia.android.downloader.response.IHttpResponse;

/**
 * Creates the HTTP downloaders: HttpDownloader runs in the background, HttpSyncDownloader on the
 * calling thread.
 */
public class HttpDownloaderFactory<R extends IHttpResponse> implements IDownloaderFactory {

	@Override
	public <T extends IHttpResponse> IDownloader<T> getAsyncDownloader(IDownloaderCallback<T> callback, Class<T> responseClass) {
		return new HttpDownloader<T>(callback, responseClass);
	}

	@Override
	public <T extends IHttpResponse> IDownloader<T> getSyncDownloader(IDownloaderCallback<T> callback, Class<T> responseClass) {
		return new HttpSyncDownloader<T>(callback, responseClass);
	}
}
