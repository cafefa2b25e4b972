/*
 * Builds a GET to the login endpoint under HOST with the given user, password and code as headers,
 * plus the terminal name from the default shared preferences. The cache methods opt out, so every
 * login reaches the webservice.
 */
package de.brabevia.android.downloader.request;

import android.preference.PreferenceManager;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.downloader.response.ResponseLogin;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

/**
 * Checks user, password and code against the webservice. Sent before a session exists, so it
 * carries the credentials itself instead of the session headers.
 */
public class RequestLogin extends IHttpRequest<ResponseLogin> {

	private final String user;
	private final String password;
	private final String code;

	public RequestLogin(String user, String password, String code) {
		this.user = user;
		this.password = password;
		this.code = code;
	}

	@Override
	public HttpRequestBase createRequest() {
		HttpGet r = new HttpGet(HOST + "UserService.svc/login");
		r.addHeader(HEADER_LOGIN, user);
		r.addHeader(HEADER_PASSWORD, password);
		r.addHeader(HEADER_CODE, code);
		// Falls back to n/a when no terminal name has been saved.
		r.addHeader(HEADER_TERMINAL, PreferenceManager.getDefaultSharedPreferences(BrabeviaApplication.getContext())
				.getString("de.brabevia.prefs.TerminalName", "n/a"));
		return r;
	}

	@Override
	public IHttpResponse getResponseFromCache() {
		return null;
	}

	@Override
	public void writeResponseToCache(ResponseLogin response) {
	}

	@Override
	public boolean writeToCache() {
		// Returning false, together with the null cache lookup and the empty write, keeps login
		// answers out of the cache.
		return false;
	}
}
