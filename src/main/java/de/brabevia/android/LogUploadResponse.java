package de.brabevia.android;

import de.brabevia.android.downloader.response.IHttpResponse;

import org.json.JSONObject;

/**
 * Answer of the log upload. A failed upload carries the server's status code (e.g. 404 when the
 * service is missing) as its error code.
 */
public class LogUploadResponse extends IHttpResponse {

    public LogUploadResponse(JSONObject json) {
        super(json);
    }

    public String getErrorMessage() {
        return getError().getMessage();
    }
}
