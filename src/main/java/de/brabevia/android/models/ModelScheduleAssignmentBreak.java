package de.brabevia.android.models;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * A break within an assignment; it keeps the assignment's worker so that a download for one
 * worker replaces only that worker's breaks.
 */
public class ModelScheduleAssignmentBreak {

    private final int id;
    private final int assignmentId;
    private final int userId;
    private final long begin;
    private final long end;

    public ModelScheduleAssignmentBreak(JSONObject json, int assignmentId, int userId) {
        id = json.optInt("id");
        this.assignmentId = assignmentId;
        this.userId = userId;
        begin = json.optLong("begin");
        end = json.optLong("end");
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("assignment_id", assignmentId);
        values.put("user_id", userId);
        values.put("date_begin", begin);
        values.put("date_end", end);
        return values;
    }
}
