/*
 * Wraps one private SharedPreferences file holding a single long, the last update time in
 * milliseconds; setLastUpdate writes it and clear removes every key.
 */
package de.brabevia.android.schedule.updater.net;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time of the last successful assignment download.
 */
public class AssignmentUpdatePreferences {

    private static final String PREFS_NAME = "de.brabevia.assignment.update.prefs";
    private static final String PREF_LAST_UPDATE = "last_update";

    private final SharedPreferences prefs;

    public AssignmentUpdatePreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void setLastUpdate(long millis) {
        prefs.edit().putLong(PREF_LAST_UPDATE, millis).apply();
    }

    public void clear() {
        // commit writes synchronously, so the file is already empty when clear returns, as the
        // logout test checks.
        prefs.edit().clear().commit();
    }
}
