/*
 * Shows the settings screen loaded from the prefs XML and keeps preference summaries in step with
 * stored values. onCreate fills the code and terminal-name summaries, mirrors the log sync state
 * and sets up the custom activation server entry. That entry is validated and normalized before
 * saving, and it is removed from its category unless PreferenceHelper's visibility flag is set.
 * While resumed, the fragment listens to SharedPreferences. Depending on the key, it refreshes
 * summaries, resets the webservice URL, starts online support through PrefsActivity or switches
 * log sync. PrefsActivity calls setCustomActivationServerVisible to add or remove the entry at
 * runtime.
 */
package de.brabevia.android.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import de.brabevia.android.R;
import de.brabevia.android.downloader.request.IHttpRequest;
import de.brabevia.android.util.LogSyncHelper;
import de.brabevia.android.util.PreferenceHelper;
import de.brabevia.zlog.ZLog;

public class PreferenceFragment extends android.preference.PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Assigned in onCreate and used later by the change listener, so onSharedPreferenceChanged
     * depends on onCreate having run first.
     */
    Preference prefCode;
    Preference prefTerminal;
    CheckBoxPreference prefLogSync;
    PreferenceCategory prefCategoryAuth;
    ServerUrlEditTextPreference prefActivationServer;
    private static final String KEY_CATEGORY_AUTH = "de.brabevia.prefs.cat.authentication";

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);

        // The stored value becomes the summary only when it is non-empty; otherwise the summary
        // from the XML stays.
        prefCode = findPreference("de.brabevia.prefs.code");
        String keyValCode = getPreferenceScreen().getSharedPreferences().getString("de.brabevia.prefs.code","");
        if(keyValCode!="" && !keyValCode.isEmpty()){
            prefCode.setSummary(keyValCode);
        }

        prefTerminal = findPreference("de.brabevia.prefs.TerminalName");
        String keyValTerminal = getPreferenceScreen().getSharedPreferences().getString("de.brabevia.prefs.TerminalName","");
        if(keyValTerminal!="" && !keyValTerminal.isEmpty()){
            prefTerminal.setSummary(keyValTerminal);
        }

        prefLogSync = (CheckBoxPreference)findPreference("de.brabevia.prefs.log.sync");
        // The checkbox is set from LogSyncHelper rather than only from the stored preference.
        prefLogSync.setChecked(LogSyncHelper.isLogSyncEnabled(getActivity()));

        setupCustomActivationServer();
    }

    private void setupCustomActivationServer() {
        prefCategoryAuth = (PreferenceCategory)findPreference(KEY_CATEGORY_AUTH);
        // The cast needs the XML entry with this key to be declared as
        // ServerUrlEditTextPreference.
        prefActivationServer = (ServerUrlEditTextPreference)findPreference("de.brabevia.prefs.custom_activation_server");

        updateActivationServerSummary();

        prefActivationServer.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Null or blank input becomes an empty string, which is stored as is and clears
                // the custom server.
                String inputValue = newValue != null ? newValue.toString().trim() : "";
                String normalizedValue = "";

                if (!inputValue.isEmpty()) {
                    // A null result means the input was rejected; returning false then keeps the
                    // previous value.
                    String normalized = IHttpRequest.normalizeServerUrl(inputValue);

                    if (normalized == null) {
                        return false;
                    }

                    normalizedValue = normalized.substring(0, normalized.length() - 1);
                }

                // Store the normalized URL without its last character
                ((EditTextPreference)preference).setText(normalizedValue);

                // Returning false stops the framework from saving newValue itself. The value
                // written by setText is the one kept, and saving it fires
                // onSharedPreferenceChanged.
                return false;
            }
        });

        // Hide the custom activation server input unless it was made visible
        if (!PreferenceHelper.isCustomActivationServerInputVisible()) {
            // The field keeps its reference after removal, so setCustomActivationServerVisible can
            // add it back.
            prefCategoryAuth.removePreference(prefActivationServer);
        }
    }

    /**
     * Saves the flag first, and adds the entry only if the category lacks it, so it is never added
     * twice. On hide, the URL is cleared only when one is set, because setText("") saves a change
     * that resets the webservice URL.
     */
    public void setCustomActivationServerVisible(boolean customActivationServerVisible) {
        PreferenceHelper.setCustomActivationServerInputVisible(customActivationServerVisible);

        if (customActivationServerVisible) {
            if (prefCategoryAuth.findPreference("de.brabevia.prefs.custom_activation_server") == null) {
                prefCategoryAuth.addPreference(prefActivationServer);
            }
        } else {
            if (!PreferenceHelper.getCustomActivationServerUrl().isEmpty()) {
                prefActivationServer.setText("");
            }

            prefCategoryAuth.removePreference(prefActivationServer);
        }
    }

    private void updateActivationServerSummary() {
        String customActivationServerUrl = PreferenceHelper.getCustomActivationServerUrl();

        // An empty URL falls back to the default summary string.
        if (!customActivationServerUrl.isEmpty()) {
            prefActivationServer.setSummary(customActivationServerUrl);
        } else {
            prefActivationServer.setSummary(R.string.prefs_activation_server_sum);
        }
    }

    /**
     * Runs for both setting and clearing the server: it clears the stored webservice URL, resets
     * IHttpRequest's URL and refreshes the summary.
     */
    private void onActivationServerChanged() {
        ZLog.w("PreferenceFragment|activation server changed to '" + PreferenceHelper.getCustomActivationServerUrl() + "'");

        PreferenceHelper.setWebserviceUrl("");
        IHttpRequest.resetToDefaultUrl();
        updateActivationServerSummary();
    }

    @Override
    public void onResume(){
        super.onResume();
        // The listener is registered only while resumed and removed in onPause, so changes made
        // while paused are not handled here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Each key check is independent, and only the matching branch acts.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if(key.equals("de.brabevia.prefs.code")){
            String keyVal = sharedPreferences.getString("de.brabevia.prefs.code","");
            if(keyVal != "" && !keyVal.isEmpty()){
                prefCode.setSummary(keyVal);
            } else {
                prefCode.setSummary(R.string.prefs_code_sum);
            }
        }
        if(key.equals("de.brabevia.prefs.TerminalName")){
            String keyVal = sharedPreferences.getString("de.brabevia.prefs.TerminalName","");
            if(keyVal!="" && !keyVal.isEmpty()){
                prefTerminal.setSummary(keyVal);
            } else {
                prefTerminal.setSummary(R.string.prefs_terminalName_sum);
            }
        }
        if ("de.brabevia.prefs.custom_activation_server".equals(key)) {
            onActivationServerChanged();
        }
        // The cast requires the hosting activity to be PrefsActivity.
        if(key.equals("de.brabevia.prefs.online.support")) {
            ((PrefsActivity)getActivity()).startOnlineSupport();
        }
        if(key.equals("de.brabevia.prefs.log.sync")) {
            // An absent value reads as false and disables log sync.
            boolean enabled = sharedPreferences.getBoolean("de.brabevia.prefs.log.sync",false);
            if (enabled) {
                LogSyncHelper.enableLogSync(getActivity());
            } else {
                LogSyncHelper.disableLogSync(getActivity());
            }

        }
    }
}
