/*
 * Declares the provider for the assignment breaks table, with a base URI and a merge_download path
 * beneath it for downloaded breaks.
 */
package de.brabevia.android.schedule.database;

import android.net.Uri;

import de.brabevia.android.database.TableProvider;

/**
 * The assignment breaks table; downloads merge through CONTENT_URI_MERGE_DOWNLOAD.
 */
public class ProviderAssignmentBreak extends TableProvider {

    private static final String AUTHORITY = "de.brabevia.androidapp.schedule.assignment_break.provider";
    public static final Uri CONTENT_URI = contentUri(AUTHORITY, "assignment_breaks");
    /**
     * Built on CONTENT_URI, so it keeps the same authority and table and only adds the
     * merge_download segment.
     */
    public static final Uri CONTENT_URI_MERGE_DOWNLOAD = Uri.withAppendedPath(CONTENT_URI, "merge_download");

    public ProviderAssignmentBreak() {
        super(AUTHORITY, "assignment_breaks");
    }
}
