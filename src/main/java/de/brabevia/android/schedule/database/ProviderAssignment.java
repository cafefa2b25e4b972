/*
 * Declares the provider for the assignments table, with a base URI and a merge_download path
 * beneath it for downloaded data.
 */
package de.brabevia.android.schedule.database;

import android.net.Uri;

import de.brabevia.android.database.TableProvider;

/**
 * The assignments table; downloads merge through CONTENT_URI_MERGE_DOWNLOAD.
 */
public class ProviderAssignment extends TableProvider {

    private static final String AUTHORITY = "de.brabevia.androidapp.schedule.assignment.provider";
    public static final Uri CONTENT_URI = contentUri(AUTHORITY, "assignments");
    /**
     * Built on CONTENT_URI, so it keeps the same authority and table and only adds the
     * merge_download segment.
     */
    public static final Uri CONTENT_URI_MERGE_DOWNLOAD = Uri.withAppendedPath(CONTENT_URI, "merge_download");

    public ProviderAssignment() {
        super(AUTHORITY, "assignments");
    }
}
