/*
 * Configuration value stored as a string and handed back parsed into a JSONObject.
 */
package com.talsatix.config;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.log.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonConfigParam extends StringConfigParam {

	public JsonConfigParam(String prefName) {
		super(prefName, true);
	}

	@Override
	public @Nullable Object getValue() {		
		final String json = (String)super.getValue();
		JSONObject jsonObj = null;
		// If the stored text is not valid JSON the error is logged and null is returned instead of
		// throwing.
		try {
			jsonObj = new JSONObject(json);
		} catch (JSONException e) {
			LogManager.error("JsonConfigParam:getConfigParam: not json preference for key " + key);
		}
		
		return jsonObj;
	}
	
	@Override
	public @NonNull int getType() {
		return ParamType.JSON;
	}
}
