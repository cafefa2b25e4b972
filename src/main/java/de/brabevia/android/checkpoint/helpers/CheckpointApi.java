/*
 * Holds the Context passed at construction, fixed for the object's life.
 */
package de.brabevia.android.checkpoint.helpers;

import android.content.Context;

/**
 * The checkpoint webservice calls.
 */
public class CheckpointApi {

    private final Context context;

    public CheckpointApi(Context context) {
        this.context = context;
    }
}
