/*
 * Keeps the ContentResolver passed at construction as its only state, fixed for its lifetime.
 */
package de.brabevia.android.custom_layout.helper;

import android.content.ContentResolver;

/**
 * The local store of custom layouts.
 */
public class CustomLayoutDatabase {

    private final ContentResolver contentResolver;

    public CustomLayoutDatabase(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }
}
