/*
 * Parses one assignment from JSON, with 0 for missing numbers, and turns it into ContentValues for
 * the assignments table. Its breaks are parsed alongside but left out of those values, so callers
 * store them from getBreaks.
 */
package de.brabevia.android.models;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A planned assignment of a worker (user_id) to a job, with its breaks.
 */
public class ModelScheduleAssignment {

    private final int id;
    private final int userId;
    private final int jobId;
    private final long begin;
    private final long end;
    private final List<ModelScheduleAssignmentBreak> breaks = new ArrayList<>();

    public ModelScheduleAssignment(JSONObject json) throws JSONException {
        id = json.optInt("id");
        userId = json.optInt("userId");
        jobId = json.optInt("jobId");
        begin = json.optLong("begin");
        end = json.optLong("end");
        JSONArray a = json.optJSONArray("breaks");
        for (int i = 0; a != null && i < a.length(); i++) {
            // Each break receives this assignment's id and user id, so those fields must be read
            // before the loop.
            breaks.add(new ModelScheduleAssignmentBreak(a.getJSONObject(i), id, userId));
        }
    }

    public List<ModelScheduleAssignmentBreak> getBreaks() {
        return breaks;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("user_id", userId);
        values.put("job_id", jobId);
        values.put("date_begin", begin);
        values.put("date_end", end);
        return values;
    }
}
