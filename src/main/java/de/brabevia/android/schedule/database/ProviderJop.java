/*
 * Declares the provider for the jops table, giving it its own authority and a content URI built
 * from that authority.
 */
package de.brabevia.android.schedule.database;

import android.net.Uri;

import de.brabevia.android.database.TableProvider;

/**
 * The jobs table, filled by the assignment download.
 */
public class ProviderJop extends TableProvider {

    private static final String AUTHORITY = "de.brabevia.androidapp.schedule.jop.provider";
    public static final Uri CONTENT_URI = contentUri(AUTHORITY, "jops");

    public ProviderJop() {
        super(AUTHORITY, "jops");
    }
}
