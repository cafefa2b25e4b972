/*
 * Reads a worker's last and next values from JSON into ContentValues keyed by the
 * assignments_last_next columns.
 */
package de.brabevia.android.custom_layout.model;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A worker's last and next assignment, kept for use offline.
 */
public class ModelLastNextSchedule {

    private final int userId;
    private final long last;
    private final long next;

    public ModelLastNextSchedule(JSONObject json) {
        // optInt and optLong give 0 for a missing key, so an incomplete entry is stored with zeros
        // instead of failing.
        userId = json.optInt("userId");
        last = json.optLong("last");
        next = json.optLong("next");
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("last_date", last);
        values.put("next_date", next);
        return values;
    }
}
