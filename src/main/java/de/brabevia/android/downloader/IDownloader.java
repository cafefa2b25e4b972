package de.brabevia.android.downloader;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.response.IHttpResponse;

/**
 * Runs one request and reports its parsed response to the callback.
 */
public abstract class IDownloader<T extends IHttpResponse> {

	protected IDownloaderCallback<T> callback;

	public IDownloader(IDownloaderCallback<T> callback) {
		this.callback = callback;
	}

	public abstract void download(IHttpRequest<T> request);

	public abstract void cancel();
}
