/*
 * Pairs the custom layout bus with CustomLayoutApi; both come from the constructor and never
 * change.
 */
package de.brabevia.android.custom_layout.helper;

import com.squareup.otto.Bus;

/**
 * Serves the custom layout bus.
 */
public class CustomLayoutService {

    private final Bus bus;
    private final CustomLayoutApi api;

    public CustomLayoutService(Bus bus, CustomLayoutApi api) {
        this.bus = bus;
        this.api = api;
    }
}
