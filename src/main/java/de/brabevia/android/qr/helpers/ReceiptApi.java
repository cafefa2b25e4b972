/*
 * Keeps the downloader factory given at construction, from which receipt webservice requests are
 * built.
 */
package de.brabevia.android.qr.helpers;

import de.brabevia.android.downloader.IDownloaderFactory;

/**
 * The receipt webservice calls.
 */
public class ReceiptApi {

    private final IDownloaderFactory downloaderFactory;

    public ReceiptApi(IDownloaderFactory downloaderFactory) {
        this.downloaderFactory = downloaderFactory;
    }
}
