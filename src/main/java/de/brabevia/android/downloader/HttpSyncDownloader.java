/*
 * Runs one HTTP request on the calling thread and blocks it, including one-second waits between
 * attempts. The callback is invoked before download returns. Transport errors and non-200
 * statuses, both surfacing as exceptions, are retried; a bad JSON body or a failed response
 * construction is not retried. Unparsable bodies fall back to the request's cache. Successful
 * responses are written to that cache.
 */
package de.brabevia.android.downloader;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.util.StringHelper;
import de.brabevia.zlog.ZLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpSyncDownloader<T extends IHttpResponse> extends IDownloader<T> {

	/**
	 * Must have a public constructor taking a JSONObject; it is instantiated by reflection.
	 */
	private Class<T> responseClass;
    /**
     * Counts total attempts, not extra ones. Three failures run the loop three times, with retries
     * going 1, 2, 3, and each failure is followed by a 1 s wait, including the last.
     */
    private static final int MAX_RETRIES = 3;

    protected HttpSyncDownloader(IDownloaderCallback<T> callback, Class<T> responseClass) {
        super(callback);
        this.responseClass = responseClass;
    }

    @Override
    public void download(IHttpRequest<T> request) {
        int retries = 0;
        boolean shouldRetry = true;

        // construct response
        T response = null;

        // Retry loop
        while (shouldRetry && retries < MAX_RETRIES) {
            // Only the two catch blocks set this back to true, so any attempt that gets a 200 ends
            // the loop even if parsing fails.
            shouldRetry = false; // Assume success unless proven otherwise

            // Called again on every attempt, inside the loop.
            HttpUriRequest httpRequest = request.createRequest();
            try {
                // create params
                BasicHttpParams httpParams = new BasicHttpParams();
                // Connect timeout is 10 s and read timeout is 30 s, as in HttpDownloader.
                HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);

                // create client
                HttpClient httpclient = new DefaultHttpClient(httpParams);
                ZLog.d("Request: " + httpRequest.getMethod() + " " + httpRequest.getURI());

                // execute request
                HttpResponse wpsResponse = httpclient.execute(httpRequest);

                // validate response status code
                StatusLine wpsResponseStatus = wpsResponse.getStatusLine();
                // The error body is logged before the thrown IOException marks the attempt for
                // retry.
                if (wpsResponseStatus.getStatusCode() != 200) {
                    ZLog.d(StringHelper.convertInputStreamToString(wpsResponse.getEntity().getContent()));
                    throw new IOException(wpsResponseStatus.getReasonPhrase());
                } else {
                    // read data
                    String data = EntityUtils.toString(wpsResponse.getEntity());
                    
                    // Append a missing closing "}"
                    if (!data.endsWith("}")) {
                        // Example: a body of {"a":1 becomes {"a":1}. An empty body becomes "}",
                        // which still fails to parse.
                        data += "}";
                    }
                    
                    ResponseLogger.log(request.getClass().getSimpleName(), data);

                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(data);
                    } catch (JSONException e) {
                        ZLog.e(e.getMessage());
                    }

                    // validate json obj
                    if (jsonObj == null) {
                        // Parse failures skip retrying and use whatever the cache returns,
                        // possibly null.
                        request.writeToCache();
                        response = (T) request.getResponseFromCache();
                    } else {
                        try {
                            // Reflection failures are printed and leave response null, which is
                            // later reported through onDownloadError.
                            response = responseClass.getConstructor(JSONObject.class).newInstance(jsonObj);
                            if (response != null && response.isSuccess()) {
                                request.writeResponseToCache(response);
                            }
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (ClientProtocolException e) {
                ZLog.e("ClientProtocolException: " + e.getMessage());
                // Protocol errors count as a failed attempt.
                shouldRetry = true;
            } catch (IOException e) {
                ZLog.e("IOException: " + e.getMessage());
                shouldRetry = true;
                // The probe result is only logged, to separate general connectivity loss from a
                // failure of this request; it does not change whether the attempt is retried.
                boolean reachable = isBingReachable();
                ZLog.e("Request " + httpRequest.getMethod() + " " + httpRequest.getURI() + " failed. Bing.de reachable: " + reachable);
            }
            


            // Wait before the next attempt
            if (shouldRetry) {
                retries++;

                ZLog.e("Retry " + retries + " of " + MAX_RETRIES);

                try {
                    // After an interrupt the flag is restored, so the next sleep throws at once
                    // and the remaining waits are skipped while the attempts still run.
                    Thread.sleep(1000); //Sleep for 1 seconds (1000 milliseconds)
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        // Auch wenn eine abgefangene (intern logbare) Exception zu keiner lesbaren Antwort geführt hat => Fehlerlistener rufen
        if (callback != null) {
            // If all attempts failed, response is still null and onDownloadError receives null.
            if (response != null && response.isSuccess()) {
                callback.onDownloadSuccess(response);
            } else {
                // The current stack trace is logged to show which caller received the failure.
                ZLog.e("Response success == false! Stack trace: " + Arrays.toString(Thread.currentThread().getStackTrace()));
                callback.onDownloadError(response);
            }
        }
    }

    /**
     * Opens an HTTPS connection with a 1 s connect timeout. Returns true only when the status is
     * 200; any IOException yields false.
     */
    private boolean isBingReachable(){
        boolean exists;
        try {
            HttpURLConnection con =  (HttpURLConnection) new URL("https://bing.de").openConnection();
            con.setRequestProperty("User-Agent", "Android");
            con.setRequestProperty("Connection", "close");
            con.setConnectTimeout(1000);
            con.connect();
            exists = (con.getResponseCode() == 200);
        } catch (IOException e) {
            exists = false;
        }
        return exists;
    }

    /**
     * The download completes before returning, so there is nothing left to cancel.
     */
    @Override
    public void cancel() {
    }
}
