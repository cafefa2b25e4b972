package de.brabevia.android.settings;

import com.squareup.otto.Bus;

/**
 * Runs the settings download on request; registered on the settings bus.
 */
public class BrabeviaSettingsService {

    private final Bus bus;
    private final BrabeviaSettingsApi api;

    public BrabeviaSettingsService(Bus bus, BrabeviaSettingsApi api) {
        this.bus = bus;
        this.api = api;
    }

    public void onGetBrabeviaSettings() {
        api.downloadSettings();
    }
}
