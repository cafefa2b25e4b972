/*
 * Keeps the context it is given, used to reach the assignment settings.
 */
package de.brabevia.android.schedule.helpers;

import android.content.Context;

/**
 * The assignment settings.
 */
public class AssignmentSettingsPreferences {

    private final Context context;

    public AssignmentSettingsPreferences(Context context) {
        this.context = context;
    }
}
