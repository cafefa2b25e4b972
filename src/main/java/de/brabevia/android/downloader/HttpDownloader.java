/*
 * Runs one HTTP request on an AsyncTask worker thread and reports the outcome to the callback on
 * the main thread. The path is download → doInBackground → onPostExecute → callback. The worker
 * checks the status, logs the body and parses it as JSON, then builds the response type through
 * its JSONObject constructor. When no JSON is obtained, it falls back to the request's cache.
 * Successful responses are written back to that cache.
 */
package de.brabevia.android.downloader;

import android.os.AsyncTask;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.zlog.ZLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloader<T extends IHttpResponse> extends IDownloader<T> {

	/**
	 * Created once in the constructor and used by both download and cancel. An AsyncTask can be
	 * executed only once, so each instance of this downloader supports a single download.
	 */
	private HttpAsync<T> async;
	
	/**
	 * Static, so it holds no outer reference itself; the subclass made in the constructor adds the
	 * callback handling.
	 */
	private static class HttpAsync<T extends IHttpResponse> extends AsyncTask<IHttpRequest<T>, Void, T> {
		
		private Class<T> responseClass;
		
		public HttpAsync(Class<T> responseClass) {
			this.responseClass = responseClass;
		}
		
	    /**
	     * Only requests[0] is used. The result is null when neither the network nor the cache
	     * yields a response, or when building the response type fails.
	     */
	    protected T doInBackground(IHttpRequest<T>... requests) { 
	    
	    	// construct response
	    	T response = null;
	    	JSONObject jsonObj = null;
	    	
	    	// create params
	    	HttpParams httpParams = new BasicHttpParams(); 
	    	// Connect timeout is 10 s and read timeout is 30 s, both in milliseconds.
	    	HttpConnectionParams.setConnectionTimeout(httpParams, 10000); 
	    	HttpConnectionParams.setSoTimeout(httpParams, 30000);
	    	
	    	// create client
	    	HttpClient httpclient = new DefaultHttpClient(httpParams);
	    	// Adds a scheme for port 443 to the client's default scheme registry before the
	    	// request runs.
	    	httpclient	.getConnectionManager()
	    				.getSchemeRegistry()
	    				.register(new Scheme("SSLSocketFactory", SSLSocketFactory.getSocketFactory(), 443));
	    	
	    	IHttpRequest<T> httpRequest = requests[0];

	    	try {
	    		
				// execute request
				HttpResponse wpsResponse = httpclient.execute(httpRequest.createRequest());
				
				// validate response status code
				StatusLine wpsResponseStatus = wpsResponse.getStatusLine();
				// The content stream is closed to release the connection. The thrown IOException
				// is caught below and leaves jsonObj null, which sends the flow to the cache path.
				if( wpsResponseStatus.getStatusCode() != 200 ) {
					wpsResponse.getEntity().getContent().close();
					throw new IOException(httpRequest.getClass().getName() + " / " + wpsResponseStatus.getReasonPhrase());
				} else {
					
					// read data
					String data = EntityUtils.toString(wpsResponse.getEntity());
					ResponseLogger.log(httpRequest.getClass().getSimpleName(), data);
			    	// create json object
			    	try {
						jsonObj = new JSONObject(data);
					} catch (JSONException e) {
						// A parse failure is only logged; jsonObj stays null and the cache path is
						// taken.
						ZLog.e(e.getMessage());
					}
				}
			} 
			catch (ClientProtocolException e) {
				ZLog.e(e.getMessage());
			} 
			catch (IOException e) {
				ZLog.e(e.getMessage());
			} 
			
	    	// validate json obj
	    	if( jsonObj == null ) {
	    		// write error to cache
	    		httpRequest.writeToCache();
	    		// Reached after any transport error, any non-200 status or unparsable JSON.
	    		// Whatever the cache returns, including null, becomes the result.
	    		response = (T) httpRequest.getResponseFromCache();
	    	} else {
				// finish!
				try {
					// The response type needs a public constructor taking a JSONObject. Any
					// reflection failure is printed and leaves response null, which onPostExecute
					// reports as an error.
					response = responseClass.getConstructor(JSONObject.class).newInstance(jsonObj);
					// if request was successful --> write response to cache
					if( response != null && response.isSuccess() ) {
						httpRequest.writeResponseToCache(response);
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
	    	return response;
	    }
	}
	
	/**
	 * Builds a client using HTTP/1.1, UTF-8, the same 10 s and 30 s timeouts, and plain http on 80
	 * and https on 443. If any exception occurs during setup, it returns a default client instead.
	 */
	public static HttpClient _getNewHttpClient() {
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			// timeout until a connection is established
			final int socketConnectionTimeout = 10000;
			HttpConnectionParams.setConnectionTimeout(params, socketConnectionTimeout);
			HttpConnectionParams.setSoTimeout(params, 30 * 1000); // Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			// The thread-safe connection manager lets the returned client be shared across
			// threads.
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	protected HttpDownloader(IDownloaderCallback<T> callback, Class<T> responseClass) {
		super(callback);
		// The anonymous subclass reaches the outer callback field; onPostExecute runs on the main
		// thread after doInBackground returns.
		async = new HttpAsync<T>(responseClass) {
			@Override
			protected void onPostExecute(T result) {
				// if callback was set!
				if( HttpDownloader.this.callback != null ) {
					// if response is not null and success == true --> call success listener
					if( result != null && result.isSuccess() ) {
						HttpDownloader.this.callback.onDownloadSuccess(result);
					} else {
						// A null result would make the getError call throw, so the null case is
						// logged separately.
						ZLog.e((result == null) ? "onPostExecute / result: {null}" : "onPostExecute / result: '" + result.toString() + "' / message: " + result.getError().getMessage());
						HttpDownloader.this.callback.onDownloadError(result);
					}
				}
			}
		};
	}
	
	@Override
	public void download(IHttpRequest<T> request) {
		// The thread pool executor lets several downloaders run in parallel instead of queuing on
		// the serial default executor.
		async.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
	}
	
	@Override
	public void cancel() {
		// A cancelled task gets onCancelled instead of onPostExecute, so the callback receives
		// neither success nor error.
		async.cancel(true);
	}
}
