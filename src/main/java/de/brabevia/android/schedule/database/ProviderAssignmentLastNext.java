package de.brabevia.android.schedule.database;

import android.net.Uri;

import de.brabevia.android.database.TableProvider;

/**
 * Each worker's last and next assignment, replaced whole by each download.
 */
public class ProviderAssignmentLastNext extends TableProvider {

    private static final String AUTHORITY = "de.brabevia.androidapp.schedule.assignment_last_next.provider";
    public static final Uri CONTENT_URI = contentUri(AUTHORITY, "assignments_last_next");

    public ProviderAssignmentLastNext() {
        super(AUTHORITY, "assignments_last_next");
    }
}
