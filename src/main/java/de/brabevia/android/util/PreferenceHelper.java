/*
 * Static accessors over the app's default SharedPreferences, looked up from the application
 * context on each call. Simple values live under fixed keys. The user model, selected storage and
 * license features are stored as JSON text and parsed back, giving null or a fallback when parsing
 * fails. saveSession copies the Session fields into preferences in one edit. clearSession resets
 * only the password, user id, storage, liked flag and webservice URL, keeping username,
 * organisation, license and user model.
 */
package de.brabevia.android.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.brabevia.android.BrabeviaApplication;
import de.brabevia.android.license.FEATURE;
import de.brabevia.android.models.ModelUser;
import de.brabevia.android.qr.models.ModelStorage;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceHelper {
    private static final String PREF_CODE = "de.brabevia.prefs.code";
    private static final String PREF_WEBSERVICE_URL = "de.brabevia.pref.webservice_url";
    private static final String PREF_USER_ID = "de.brabevia.pref.userid";
    private static final String PREF_USER_ORG = "de.brabevia.pref.groupid";
    private static final String PREF_USERNAME = "de.brabevia.pref.username";
    private static final String PREF_PASSWORD = "de.brabevia.pref.pass";
    private static final String PREF_MODEL_USER = "de.brabevia.pref.model_user";
    private static final String PREF_STORAGE = "de.brabevia.pref.storage";
    private static final String PREF_LICENSE = "de.brabevia.pref.license";
    private static final String PREF_LAST_SELECTED_FEATURE = "de.brabevia.pref.last_feature";
    private static final String PREF_SECONDTOLAST_SELECTED_FEATURE = "de.brabevia.pref.secondtolast_feature";
    private static final String PREF_PREV_VERSION = "de.brabevia.pref.prev_version";
    private static final String PREF_LIKED = "de.brabevia.pref.fb_liked";
    private static final String PREF_SAVE_PASS = "de.brabevia.prefs.pass.save";
    public static final String PREF_CUSTOM_ACTIVATION_SERVER_URL = "de.brabevia.prefs.custom_activation_server";
    public static final String PREF_CUSTOM_ACTIVATION_SERVER_VISIBLE = "de.brabevia.prefs.custom_activation_server_visible";

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(BrabeviaApplication.getContext());
    }

    public static boolean savePass() {
        return getPrefs().getBoolean(PREF_SAVE_PASS, false);
    }

    public static String getPrefCode() {
        return getPrefs().getString(PREF_CODE, "");
    }

    public static String getPass() {
        return getPrefs().getString(PREF_PASSWORD, "");
    }

    public static String getUsername() {
        return getPrefs().getString(PREF_USERNAME, "");
    }

    public static String getPreviousVersion() {
        return getPrefs().getString(PREF_PREV_VERSION, "");
    }

    public static void setUsername(String username) {
        // commit blocks until written and returns a success flag, which is not checked here;
        // setters using apply return at once and write in the background.
        getPrefs().edit().putString(PREF_USERNAME, username).commit();
    }

    public static void setPassword(String password) {
        getPrefs().edit().putString(PREF_PASSWORD, password).commit();
    }

    public static void setFbLiked(boolean fbLiked) {
        getPrefs().edit().putBoolean(PREF_LIKED, fbLiked).apply();
    }

    public static void setPreviousVersion(String prevVersion) {
        getPrefs().edit().putString(PREF_PREV_VERSION, prevVersion).commit();
    }

    public static boolean isFbLiked() {
        return getPrefs().getBoolean(PREF_LIKED, false);
    }

    /**
     * Requires Session.userLicense and Session.modelUser to be set. Features are stored as a JSON
     * array of their codes as strings, the shape getFeatures reads back; e.g. codes 3 and 7 become
     * ["3","7"].
     */
    public static void saveSession() {
        // store features as json array
        JSONArray jsonArray = new JSONArray();
        for (FEATURE feature : Session.userLicense.getUserFeatures()) {
            jsonArray.put(String.valueOf(feature.getCode()));
        }
        // All six keys go through one editor, so they are applied together and later reads through
        // these prefs see them at once.
        getPrefs().edit().putString(PREF_USERNAME, Session.username)
                .putString(PREF_PASSWORD, Session.password)
                .putString(PREF_LICENSE, jsonArray.toString())
                .putInt(PREF_USER_ID, Session.userid)
                .putInt(PREF_USER_ORG, Session.userorg)
                .putString(PREF_MODEL_USER, Session.modelUser.toString())
                .apply();
    }

    /**
     * Session.isLoggedIn restores a remembered login only when the stored password is non-empty,
     * so blanking it stops that restore.
     */
    public static void clearSession() {
        getPrefs().edit().putString(PREF_PASSWORD, "")
                .putInt(PREF_USER_ID, -1)
                .remove(PREF_STORAGE)
                .remove(PREF_LIKED)
                .remove(PREF_WEBSERVICE_URL)
                .apply();
    }

    public static int getUserId() {
        return getPrefs().getInt(PREF_USER_ID, -1);
    }

    public static int getUserOrg() {
        return getPrefs().getInt(PREF_USER_ORG, -1);
    }

    public static String getLicense() {
        return getPrefs().getString(PREF_LICENSE, "");
    }

    /**
     * LinkedHashSet keeps the stored array order and collapses duplicate codes.
     */
    public static Set<String> getFeatures() {
        Set<String> codes = new LinkedHashSet<>();
        String licenseData = getPrefs().getString(PREF_LICENSE, "");
        try {
            JSONArray jsonArray = new JSONArray(licenseData);
            for (int i = 0; i < jsonArray.length(); i++) {
                codes.add(jsonArray.getString(i));
            }
        } catch (final JSONException e) {
            e.printStackTrace();
            // A stored value that does not parse as a JSON array is kept whole as one entry, so a
            // bare single code still gives a one-element set.
            codes.add(licenseData);
        }
        return codes;
    }

    public static void setSelectedStorage(ModelStorage storage) {
        getPrefs().edit().putString(PREF_STORAGE, storage.toString()).commit();
    }

    /**
     * Returns null when nothing was saved, when the text is not a JSON object, or when the
     * ModelStorage constructor throws JSONException; the error is dropped without logging.
     */
    public static ModelStorage getSelectedStorage() {
        ModelStorage storage = null;
        try {
            JSONObject storageObject = new JSONObject(getPrefs().getString(PREF_STORAGE, ""));
            storage = new ModelStorage(storageObject);
        } catch (JSONException e) {
        }
        return storage;
    }

    public static void setUserModel(ModelUser user) {
        getPrefs().edit().putString(PREF_MODEL_USER, user.toString()).commit();
    }

    /**
     * Like getSelectedStorage but prints the stack trace; Session.isLoggedIn refuses a remembered
     * login when this returns null.
     */
    public static ModelUser getUserModel() {
        ModelUser user = null;
        try {
            JSONObject storageObject = new JSONObject(getPrefs().getString(PREF_MODEL_USER, ""));
            user = new ModelUser(storageObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    public static FEATURE getLastSelectedFeature() {
        int featureId = getPrefs().getInt(PREF_LAST_SELECTED_FEATURE, -1);
        // Only positive codes are looked up; the -1 default and 0 both give null.
        if (featureId > 0) {
            return FEATURE.fromCode(featureId);
        } else
            return null;
    }

    public static FEATURE getSecondToLastSelectedFeature() {
        int featureId = getPrefs().getInt(PREF_SECONDTOLAST_SELECTED_FEATURE, -1);
        if (featureId > 0) {
            return FEATURE.fromCode(featureId);
        } else
            return null;
    }

    /**
     * The two feature slots are written independently; nothing here moves the previous last
     * feature into the second-to-last slot.
     */
    public static void setLastSelectedFeature(FEATURE feature) {
        getPrefs().edit().putInt(PREF_LAST_SELECTED_FEATURE, feature.getCode()).apply();
    }

    public static void setSecondToLastSelectedFeature(FEATURE feature) {
        getPrefs().edit().putInt(PREF_SECONDTOLAST_SELECTED_FEATURE, feature.getCode()).apply();
    }

    public static void setWebserviceUrl(String url) {
        getPrefs().edit().putString(PREF_WEBSERVICE_URL, url).commit();
    }

    /**
     * Session uses this only when non-empty and accepted by
     * IHttpRequest.isSelfHostedWebServiceUrl.
     */
    public static String getWebserviceUrl() {
        return getPrefs().getString(PREF_WEBSERVICE_URL, "");
    }

    public static String getCustomActivationServerUrl() {
        String value = getPrefs().getString(PREF_CUSTOM_ACTIVATION_SERVER_URL, "");
        // Whitespace is trimmed on read as well as on write, so " x " reads back as "x".
        return value != null ? value.trim() : "";
    }

    public static void setCustomActivationServerUrl(String customActivationServerUrl) {
        // A null or blank URL removes the key, so the getter falls back to its empty default.
        if (customActivationServerUrl == null || customActivationServerUrl.trim().isEmpty()) {
            getPrefs().edit().remove(PREF_CUSTOM_ACTIVATION_SERVER_URL).commit();
        } else {
            getPrefs().edit().putString(PREF_CUSTOM_ACTIVATION_SERVER_URL, customActivationServerUrl.trim()).commit();
        }
    }

    public static boolean isCustomActivationServerInputVisible() {
        return getPrefs().getBoolean(PREF_CUSTOM_ACTIVATION_SERVER_VISIBLE, false);
    }

    public static void setCustomActivationServerInputVisible(boolean isVisible) {
        getPrefs().edit().putBoolean(PREF_CUSTOM_ACTIVATION_SERVER_VISIBLE, isVisible).commit();
    }

}
