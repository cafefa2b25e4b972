/*
 * Combines a downloader factory for the webservice requests with the custom layout database; the
 * caller supplies both, and they are fixed after construction.
 */
package de.brabevia.android.custom_layout.helper;

import de.brabevia.android.downloader.IDownloaderFactory;

/**
 * The custom layout webservice calls.
 */
public class CustomLayoutApi {

    private final IDownloaderFactory downloaderFactory;
    private final CustomLayoutDatabase database;

    public CustomLayoutApi(IDownloaderFactory downloaderFactory, CustomLayoutDatabase database) {
        this.downloaderFactory = downloaderFactory;
        this.database = database;
    }
}
