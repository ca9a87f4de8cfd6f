package com.ixroto.kandy.analytics;

import com.ixroto.kandy.api.error.JsonConvertible;

import org.json.JSONObject;

/**
 * Holds one JSONObject. fromJson replaces the reference, so a null passed in comes back from
 * toJson.
 */
public final class JsonStore implements JsonConvertible {
    private JSONObject json = new JSONObject();

    @Override
    public final JSONObject toJson() {
        return json;
    }

    @Override
    public final void fromJson(JSONObject newJson) {
        json = newJson;
    }
}
