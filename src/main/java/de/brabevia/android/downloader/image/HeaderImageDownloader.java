/*
 * Extends the image loader's connection setup by adding the session's user id, code, login and
 * password as request headers.
 */
package de.brabevia.android.downloader.image;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import de.brabevia.android.util.Session;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * The ImageLoader's downloader: images of the webservice need the session headers, as its other
 * requests do.
 */
public class HeaderImageDownloader extends BaseImageDownloader {

	public HeaderImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection connection = super.createConnection(url, extra);
		// Without a session, no header is set and the request goes out without them.
		if (Session.isLoggedIn()) {
			connection.setRequestProperty("X-User-Id", String.valueOf(Session.userid));
			connection.setRequestProperty("X-User-Code", Session.prefcode);
			connection.setRequestProperty("X-User-Login", Session.username);
			connection.setRequestProperty("X-User-Pass", Session.password);
		}
		return connection;
	}
}
