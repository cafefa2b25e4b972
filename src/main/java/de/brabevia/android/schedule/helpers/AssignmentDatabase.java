/*
 * Keeps the context it is given, used to reach the locally stored assignments.
 */
package de.brabevia.android.schedule.helpers;

import android.content.Context;

/**
 * The local store of assignments.
 */
public class AssignmentDatabase {

    private final Context context;

    public AssignmentDatabase(Context context) {
        this.context = context;
    }
}
