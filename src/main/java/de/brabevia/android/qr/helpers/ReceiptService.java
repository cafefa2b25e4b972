/*
 * Pairs the receipt API with a bus, keeping both exactly as passed in.
 */
package de.brabevia.android.qr.helpers;

import com.squareup.otto.Bus;

/**
 * Serves the receipt bus.
 */
public class ReceiptService {

    private final ReceiptApi api;
    private final Bus bus;

    public ReceiptService(ReceiptApi api, Bus bus) {
        this.api = api;
        this.bus = bus;
    }
}
