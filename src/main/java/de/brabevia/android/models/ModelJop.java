/*
 * Reads a job's id and name from JSON, with 0 and an empty string for missing keys, and maps them
 * to the _id and name columns of the jops table.
 */
package de.brabevia.android.models;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A job that assignments are planned for.
 */
public class ModelJop {

    private final int id;
    private final String name;

    public ModelJop(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("name", name);
        return values;
    }
}
