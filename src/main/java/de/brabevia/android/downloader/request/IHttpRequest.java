/*
 * Base for webservice requests. Subclasses build an Apache request against the static HOST, add
 * session headers through addHeaders, and read or write their typed response through the cache
 * hooks. HOST is mutable shared state: setSelfHostedWebServiceUrl and resetToDefaultUrl overwrite
 * it, and every later createRequest reads it. getDefaultHost prefers a custom activation URL that
 * passes normalizeServerUrl over the built-in host.
 */
package de.brabevia.android.downloader.request;

import android.net.Uri;
import android.preference.PreferenceManager;
import android.security.NetworkSecurityPolicy;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.downloader.response.IHttpResponse;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.android.util.Session;
import de.brabevia.zlog.ZLog;

import java.util.Locale;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class IHttpRequest <T extends IHttpResponse> {
	protected static String HEADER_ID = "X-User-Id";
	protected static String HEADER_CODE = "X-User-Code";
	protected static String HEADER_LOGIN = "X-User-Login";
	protected static String HEADER_PASSWORD = "X-User-Pass";
	protected static String HEADER_ISMULTIJOB = "Is-Multi-Job";
	protected static String HEADER_TERMINAL = "terminalName";
	/**
	 * This is the URL of the webservice endpoint
	 */
	public static String HOST = "https://webservice.example:8042/";
	/**
	 * Built-in default webservice host. Used as fallback when no custom host is set.
	 */
	private static final String HOST_DEFAULT = "https://webservice.example:8042/";
	
	protected HttpRequestBase request;
	
	public abstract HttpRequestBase createRequest();
	public abstract IHttpResponse getResponseFromCache();
	public abstract void writeResponseToCache(T response);
	public abstract boolean writeToCache();
	protected void addHeaders(HttpRequestBase r){
		Session.isLoggedIn();
		r.addHeader(HEADER_ID, String.valueOf(Session.userid));
		r.addHeader(HEADER_CODE, Session.prefcode);
		r.addHeader(HEADER_PASSWORD, Session.password);
		r.addHeader(HEADER_LOGIN, Session.username);
		// Sends the enum constant name of the session user's type, so Session.modelUser must be
		// set before a request is built.
		r.addHeader(HEADER_ISMULTIJOB, Session.modelUser.getType().name());
		// The terminal name comes from the default shared preferences. A null, empty or
		// over-50-character value falls back to "n/a", so a 51-character name is sent as "n/a".
		String terminalName = PreferenceManager.getDefaultSharedPreferences(BrabeviaApplication.getContext()).getString("de.brabevia.prefs.TerminalName", null);
		if(terminalName == null || terminalName.isEmpty() || terminalName.length() > 50) {
			terminalName = "n/a";
		}
		r.setHeader(HEADER_TERMINAL, terminalName);
	}
	
	/**
	 * Returns the configured webservice host, or the default if none is configured.
	 */
	public static String getDefaultHost() {
		try {
			// A missing or invalid custom URL normalizes to null and falls through. Any exception
			// from reading the preference is swallowed, so the built-in host is still returned.
			final String custom = normalizeServerUrl(PreferenceHelper.getCustomActivationServerUrl());
			if (custom != null) {
				return custom;
			}
		} catch (Exception e) {
			// fall back to the built-in host
		}
		return HOST_DEFAULT;
	}

	/**
	 * Normalizes and validates a user entered WebService URL.
	 * Adds "https://" if no scheme is given and a trailing slash if missing.
	 * Returns null if the input is not a valid http(s) URL.
	 *
	 * @param value the raw input string
	 * @return normalized URL or null if invalid
	 */
	public static String normalizeServerUrl(final String value) {
		if (value == null) {
			return null;
		}
		String s = value.trim();
		if (s.isEmpty()) {
			return null;
		}
		if (!s.contains("://")) {
			s = "https://" + s;
		}
		final String lower = s.toLowerCase(Locale.ROOT);
		final boolean isHttp = lower.startsWith("http://");
		final boolean isHttps = lower.startsWith("https://");
		if (!isHttp && !isHttps) {
			return null;
		}
		// reject query or fragment – base URL must be a clean host (path OK, trailing slash added)
		if (s.indexOf('?') >= 0 || s.indexOf('#') >= 0) {
			return null;
		}
		while (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		// final sanity: must parse as a URI with a host
		final Uri parsed = Uri.parse(s);
		if (parsed == null || parsed.getHost() == null || parsed.getHost().isEmpty()) {
			return null;
		}
		// Plain http is accepted only if the platform network security policy permits cleartext
		// traffic to that host.
		if (isHttp && !NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(parsed.getHost())) {
			return null;
		}
		return s + "/";
	}

	/**
	 * Checks whether the given URL points to a self-hosted webservice
	 * that differs from the default host.
	 */
	public static boolean isSelfHostedWebServiceUrl(final String otherUrl) {
		// Compares against the resolved default, which may itself be a custom activation URL, so a
		// URL equal to that custom one counts as not self-hosted. Case is ignored.
		return !otherUrl.equalsIgnoreCase(getDefaultHost());
	}

	public static boolean isSelfHostedWebServiceUrl() {
		return isSelfHostedWebServiceUrl(HOST);
	}

	public static void setSelfHostedWebServiceUrl(final String url) {
		ZLog.w("IHttpRequest|setSelfHostedWebServiceUrl: " + url);
		HOST = url;
	}

	public static void resetToDefaultUrl() {
		final String defaultHost = getDefaultHost();
		if (!HOST_DEFAULT.equals(defaultHost)) {
			ZLog.w("IHttpRequest|resetToDefaultUrl: using custom activation server " + defaultHost);
		}
		HOST = defaultHost;
	}
}
