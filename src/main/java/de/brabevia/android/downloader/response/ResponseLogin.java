package de.brabevia.android.downloader.response;

import de.brabevia.android.models.ModelUser;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answer of the login: the user, its organisation, the feature codes of its licence and, for a
 * self-hosted customer, the URL of its own webservice.
 */
public class ResponseLogin extends IHttpResponse {

	private final int userId;
	private final int userOrg;
	private final Set<String> appFeatures = new LinkedHashSet<>();
	private ModelUser user;
	private final String webserviceUrl;

	public ResponseLogin(JSONObject json) throws JSONException {
		super(json);
		userId = json.optInt("userId", -1);
		userOrg = json.optInt("userOrg", 0);
		webserviceUrl = json.optString("webserviceUrl", "");
		JSONArray features = json.optJSONArray("features");
		for (int i = 0; features != null && i < features.length(); i++) {
			appFeatures.add(features.getString(i));
		}
		if (json.has("user")) {
			user = new ModelUser(json.getJSONObject("user"));
		}
	}

	public int getUserId() {
		return userId;
	}

	public int getUserOrg() {
		return userOrg;
	}

	public Set<String> getAppFeatures() {
		return appFeatures;
	}

	public ModelUser getUser() {
		return user;
	}

	public String getWebserviceUrl() {
		return webserviceUrl;
	}
}
