package de.brabevia.android;

import android.preference.PreferenceManager;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request for uploading logs to the server
 */
public class LogUploadRequest extends IHttpRequest<LogUploadResponse> {
    private final String deviceId;
    private final String logContent;
    private final boolean isCompressed;

    private static final String UPLOAD_ENDPOINT = "LogUploadService.svc/UploadLogs";
    
    public LogUploadRequest(String deviceId, String logContent) {
        this(deviceId, logContent, false);
    }
    
    /**
     * Create request with a flag telling whether the log content is compressed
     */
    public LogUploadRequest(String deviceId, String logContent, boolean isCompressed) {
        this.deviceId = deviceId;
        this.logContent = logContent;
        this.isCompressed = isCompressed;
    }
    
    @Override
    public HttpRequestBase createRequest() {
        try {
            HttpPost postRequest = new HttpPost(IHttpRequest.HOST + UPLOAD_ENDPOINT);
            
            JSONObject jsonPayload = new JSONObject();

            try {
                jsonPayload.put("deviceId", deviceId);
                jsonPayload.put("logContent", logContent);
                jsonPayload.put("appVersion", BuildConfig.VERSION_NAME);
                jsonPayload.put("timestamp", System.currentTimeMillis());
                jsonPayload.put("isCompressed", isCompressed);
            } catch (JSONException e) {
                ZLog.e("Error creating JSON payload: " + e.getMessage());
            }
            
            // Set headers
            postRequest.setHeader("Content-Type", "application/json");

            postRequest.setEntity(new StringEntity(jsonPayload.toString(), "UTF-8"));

            // Add user session headers safely
            addHeadersSafely(postRequest);

            ZLog.d("Creating log upload request to " + postRequest.getURI().toString());
            return postRequest;
            
        } catch (UnsupportedCharsetException e) {
            ZLog.e("Error creating request: " + e.getMessage());
            return null;
        }
    }

    /**
     * Add headers safely, even when user session is not available
     */
    private void addHeadersSafely(HttpRequestBase request) {
        if (Session.isLoggedIn()) {
            // User is logged in, add normal headers
            request.addHeader(HEADER_ID, String.valueOf(Session.userid));
            request.addHeader(HEADER_CODE, Session.prefcode != null ? Session.prefcode : "");
            request.addHeader(HEADER_PASSWORD, Session.password != null ? Session.password : "");
            request.addHeader(HEADER_LOGIN, Session.username != null ? Session.username : "");
            if (Session.modelUser != null) {
                request.addHeader(HEADER_ISMULTIJOB, Session.modelUser.getType().name());
            } else {
                request.addHeader(HEADER_ISMULTIJOB, "Unknown");
            }
        } else {
            // No active session - use fallback headers for log upload
            request.addHeader(HEADER_ID, "0"); // Use "0" as a safe fallback userId
            request.addHeader(HEADER_CODE, ""); // Empty code is safe
            request.addHeader(HEADER_PASSWORD, ""); // Empty password for logout scenario
            request.addHeader(HEADER_LOGIN, ""); // Empty login
            request.addHeader(HEADER_ISMULTIJOB, "Unknown");

            ZLog.w("Adding log headers without active user session");
        }

        // Always add terminal header from preferences
        android.content.SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(BrabeviaApplication.getContext());
        String terminalName = settings.getString("de.brabevia.prefs.TerminalName", null);

        // Default to "n/a" if not set or exceeds 50 characters
        if (terminalName == null || terminalName.isEmpty() || terminalName.length() > 50) {
            terminalName = "n/a";
        }

        request.setHeader(HEADER_TERMINAL, terminalName);
    }
    
    @Override
    public IHttpResponse getResponseFromCache() {
        // No caching for log uploads
        return null;
    }
    
    @Override
    public void writeResponseToCache(LogUploadResponse response) {
        // No caching for log uploads
    }
    
    @Override
    public boolean writeToCache() {
        return false;
    }
}
