package de.brabevia.android.qr.database;

import android.net.Uri;

import de.brabevia.android.database.TableProvider;

/**
 * The workers table, filled by the assignment download and the worker lookup.
 */
public class ProviderWorker extends TableProvider {

    private static final String AUTHORITY = "de.brabevia.androidapp.worker.provider";
    public static final Uri CONTENT_URI = contentUri(AUTHORITY, "workers");
    public static final String[] available = {"_id", "number", "name", "first_name", "identification", "has_image"};

    public ProviderWorker() {
        super(AUTHORITY, "workers");
    }
}
