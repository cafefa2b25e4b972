/*
 * downloadSettings sends a GET to the settings service through an async downloader; on success the
 * callback passes the response's settings object to BrabeviaSettingsDatabase.saveSettings, and on
 * error it only logs a warning. ResponseSettings pulls the settings object out of the reply, while
 * RequestSettings builds the request and keeps caching out of it.
 */
package de.brabevia.android.settings;

import de.brabevia.android.downloader.IDownloaderCallback;
import de.brabevia.android.downloader.IDownloaderFactory;
import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.zlog.ZLog;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONObject;

/**
 * Downloads the organisation's settings from the webservice and stores them in the settings
 * database.
 */
public class BrabeviaSettingsApi {

    private final IDownloaderFactory downloaderFactory;
    private final BrabeviaSettingsDatabase database;

    public BrabeviaSettingsApi(IDownloaderFactory downloaderFactory, BrabeviaSettingsDatabase database) {
        this.downloaderFactory = downloaderFactory;
        this.database = database;
    }

    public void downloadSettings() {
        downloaderFactory.getAsyncDownloader(new IDownloaderCallback<ResponseSettings>() {
            @Override
            public void onDownloadSuccess(ResponseSettings response) {
                database.saveSettings(response.settings);
            }

            @Override
            public void onDownloadError(ResponseSettings response) {
                ZLog.w("BrabeviaSettingsApi|settings download failed");
            }
        }, ResponseSettings.class).download(new RequestSettings());
    }

    public static class ResponseSettings extends IHttpResponse {
        private final JSONObject settings;

        public ResponseSettings(JSONObject json) {
            super(json);
            JSONObject s = json.optJSONObject("settings");
            // A missing or non-object settings entry becomes an empty object, so saveSettings
            // always gets a non-null value and then stores nothing.
            settings = s != null ? s : new JSONObject();
        }
    }

    static class RequestSettings extends IHttpRequest<ResponseSettings> {
        @Override
        public HttpRequestBase createRequest() {
            // HOST is read when the request is built, so the URL follows whatever host
            // IHttpRequest holds at that moment, including a self-hosted one set at login.
            HttpGet r = new HttpGet(HOST + "SettingsService.svc/get");
            addHeaders(r);
            return r;
        }

        /**
         * No cache is used for settings: this returns null, writeResponseToCache does nothing and
         * writeToCache returns false.
         */
        @Override
        public IHttpResponse getResponseFromCache() {
            return null;
        }

        @Override
        public void writeResponseToCache(ResponseSettings response) {
        }

        @Override
        public boolean writeToCache() {
            return false;
        }
    }
}
