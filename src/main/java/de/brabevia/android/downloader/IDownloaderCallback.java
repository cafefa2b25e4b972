package de.brabevia.android.downloader;

import de.brabevia.android.downloader.response.IHttpResponse;

public interface IDownloaderCallback<T extends IHttpResponse> {

	void onDownloadSuccess(T response);

	/**
	 * @param response the failed response, or null when none could be read
	 */
	void onDownloadError(T response);
}
