package de.brabevia.android.util;

import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.license.LicenseHelper;
import de.brabevia.android.models.ModelUser;

import java.util.Set;

public class Session {
    public static String username;
    public static String password;
    public static String prefcode;
    public static int userorg = 0;
    public static int userid = -1;
    public static ModelUser modelUser = null;
    public static LicenseHelper userLicense = null;

    // Check if User is already logged in
    public static boolean isLoggedIn() {
        if (userid != -1)
            return true;

        password = PreferenceHelper.getPass();

        // user was remembered during last session - load saved credentials
        if (password.length() != 0) {
            username = PreferenceHelper.getUsername();
            prefcode = PreferenceHelper.getPrefCode();
            userid = PreferenceHelper.getUserId();
            userorg = PreferenceHelper.getUserOrg();
            modelUser = PreferenceHelper.getUserModel();
            setUserFeatures(PreferenceHelper.getFeatures());
            if (modelUser == null) {
                // no stored user model - we cannot operate without this!
                userid = -1;
                return false;
            }

            // if remembered from a previous session - reset url to default
            IHttpRequest.resetToDefaultUrl();

            String webserviceUrl = PreferenceHelper.getWebserviceUrl();
            if (!webserviceUrl.isEmpty() && IHttpRequest.isSelfHostedWebServiceUrl(webserviceUrl)) {
                // use the stored selfhosted url
                IHttpRequest.setSelfHostedWebServiceUrl(webserviceUrl);
            }
            return true;
        }

        return false;
    }

    public static void saveSession() {
        PreferenceHelper.saveSession();
    }

    public static void setUserFeatures(Set<String> licenses) {
        userLicense = new LicenseHelper(licenses);
    }

    /**
     * Checks if session contains multi or global mode user.
     *
     * @return true if user is multi or global mode user, false - otherwise
     */
    public static boolean isMultiOrGlobalMode() {
        return userid == 0 || modelUser.getType() == ModelUser.USER_TYPE.MULTIJOB;
    }

    // Clear Session
    public static void clearSession() {
        username = "";
        password = "";
        userid = -1;
        modelUser = null;
        userLicense = null;
        // clear prefs
        PreferenceHelper.clearSession();
    }
}
