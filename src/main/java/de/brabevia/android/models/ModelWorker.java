/*
 * Holds one worker's fields, built either directly or from a webservice JSON object, and turns
 * them into ContentValues whose keys are the worker table's column names.
 */
package de.brabevia.android.models;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A worker, identified on site by its identification (badge, QR or NFC content).
 */
public class ModelWorker {

    private final int id;
    private final String number;
    private final String name;
    private final String forename;
    private final String identification;
    private final boolean hasImage;

    public ModelWorker(int id, String number, String name, String forename, String identification, boolean hasImage) {
        this.id = id;
        this.number = number;
        this.name = name;
        this.forename = forename;
        this.identification = identification;
        this.hasImage = hasImage;
    }

    /**
     * Missing keys fall back to 0, the empty string and false, so a partial object still yields a
     * worker instead of throwing; the JSON key firstName fills forename.
     */
    public ModelWorker(JSONObject json) {
        this(json.optInt("id"), json.optString("number"), json.optString("name"), json.optString("firstName"),
                json.optString("identification"), json.optBoolean("hasImage"));
    }

    public int getId() {
        return id;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("number", number);
        values.put("name", name);
        values.put("first_name", forename);
        values.put("identification", identification);
        // The flag is stored as the integer 1 or 0.
        values.put("has_image", hasImage ? 1 : 0);
        return values;
    }
}
