/*
 * Bundles the event bus with the checkpoint database, webservice calls, settings and a downloader
 * factory. All of them come in through the constructor and stay in final fields, so callers build
 * and supply each dependency.
 */
package de.brabevia.android.checkpoint.helpers;

import com.squareup.otto.Bus;

import de.brabevia.android.downloader.IDownloaderFactory;

/**
 * Serves the checkpoint bus.
 */
public class CheckpointService {

    private final Bus bus;
    private final CheckpointDatabase database;
    private final CheckpointApi api;
    private final CheckpointPreferenceHelper preferences;
    private final IDownloaderFactory downloaderFactory;

    public CheckpointService(Bus bus, CheckpointDatabase database, CheckpointApi api, CheckpointPreferenceHelper preferences, IDownloaderFactory downloaderFactory) {
        this.bus = bus;
        this.database = database;
        this.api = api;
        this.preferences = preferences;
        this.downloaderFactory = downloaderFactory;
    }
}
