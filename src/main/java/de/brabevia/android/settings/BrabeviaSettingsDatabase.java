/*
 * saveSettings walks the keys of the downloaded settings object and inserts one key/value row per
 * key through the settings provider's CONTENT_URI.
 */
package de.brabevia.android.settings;

import android.content.ContentResolver;
import android.content.ContentValues;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Stores the downloaded settings, one row per key, replacing the earlier value of a key.
 */
public class BrabeviaSettingsDatabase {

    private final ContentResolver contentResolver;

    public BrabeviaSettingsDatabase(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public void saveSettings(JSONObject settings) {
        Iterator<String> keys = settings.keys();
        // An empty object inserts no rows.
        while (keys.hasNext()) {
            String key = keys.next();
            ContentValues values = new ContentValues();
            values.put("key", key);
            // optString stores every value as text, so a number 30 becomes "30" and a nested
            // object becomes its JSON string.
            values.put("value", settings.optString(key));
            contentResolver.insert(ProviderBrabeviaSettings.CONTENT_URI, values);
        }
    }
}
