package de.brabevia.android.checkpoint.helpers;

import android.content.Context;

/**
 * The local store of checkpoint data.
 */
public class CheckpointDatabase {

    private final Context context;

    public CheckpointDatabase(Context context) {
        this.context = context;
    }
}
