package com.ixroto.kandy.api.error;

import org.json.JSONObject;

/**
 * Serializable to JSON.
 */
public interface JsonConvertible {

    /**
     * Convert to JSON
     *
     * @return a json object
     */
    JSONObject toJson();

    /**
     * Init from json object
     *
     * @param json
     */
    void fromJson(JSONObject json);
}
