/*
 * Declares two-way conversion between an object and an org.json JSONObject.
 */
package com.ixroto.kandy.events.model;

import org.json.JSONObject;

public interface JsonSerializable {
    public void fromJson(JSONObject json);
    public JSONObject toJson();
}
