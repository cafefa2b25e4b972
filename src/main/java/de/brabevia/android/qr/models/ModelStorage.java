package de.brabevia.android.qr.models;

import org.json.JSONObject;

/**
 * A storage location the user picked; toString gives the JSON it was built from.
 */
public class ModelStorage {

    private final JSONObject json;

    public ModelStorage(JSONObject json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
