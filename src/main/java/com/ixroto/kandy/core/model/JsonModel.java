package com.ixroto.kandy.core.model;

import org.json.JSONObject;

/**
 * An object read from and written to JSON: fromJson fills it in place, serialize builds its JSON.
 */
public interface JsonModel {
    void fromJson(JSONObject json);

    JSONObject serialize();
}
