/*
 * Holds the Context given at construction in a final field for the checkpoint settings.
 */
package de.brabevia.android.checkpoint.helpers;

import android.content.Context;

/**
 * The checkpoint settings.
 */
public class CheckpointPreferenceHelper {

    private final Context context;

    public CheckpointPreferenceHelper(Context context) {
        this.context = context;
    }
}
