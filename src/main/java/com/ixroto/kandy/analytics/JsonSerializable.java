/*
 * Anything that can render itself as a JSONObject through toJson.
 */
package com.ixroto.kandy.analytics;

import org.json.JSONObject;

public interface JsonSerializable {
	
	public JSONObject toJson();
	
}
