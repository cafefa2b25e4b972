package de.brabevia.android.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user as the webservice describes it. toString gives the JSON it was built from,
 * which the session stores and reads back.
 */
public class ModelUser {

    public enum USER_TYPE {
        SINGLEJOB,
        MULTIJOB
    }

    private final JSONObject json;
    private final USER_TYPE type;

    public ModelUser(JSONObject json) throws JSONException {
        this.json = json;
        type = USER_TYPE.valueOf(json.optString("type", USER_TYPE.SINGLEJOB.name()));
    }

    public USER_TYPE getType() {
        return type;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
