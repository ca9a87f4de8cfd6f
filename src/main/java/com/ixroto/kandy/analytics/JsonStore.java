package com.ixroto.kandy.analytics;

import com.ixroto.kandy.api.error.JsonConvertible;

import org.json.JSONObject;

/**
 * Holds one JSONObject. setJson replaces the reference, so a null passed in comes back from
 * getJson.
 */
public final class JsonStore implements JsonConvertible {
    private JSONObject json = new JSONObject();

    @Override
    public final JSONObject getJson() {
        return json;
    }

    @Override
    public final void setJson(JSONObject newJson) {
        json = newJson;
    }
}
