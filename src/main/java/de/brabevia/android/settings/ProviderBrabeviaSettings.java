package de.brabevia.android.settings;

import android.net.Uri;

import de.brabevia.android.database.TableProvider;

/**
 * The settings downloaded from the webservice, one row per key.
 */
public class ProviderBrabeviaSettings extends TableProvider {

    private static final String AUTHORITY = "de.brabevia.androidapp.settings.provider";
    public static final Uri CONTENT_URI = contentUri(AUTHORITY, "brabevia_settings");

    public ProviderBrabeviaSettings() {
        super(AUTHORITY, "brabevia_settings");
    }
}
