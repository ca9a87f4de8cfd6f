/*
 * Configuration value holding a list of JSON objects, stored in preferences as the text of a JSON
 * array and rebuilt into an ArrayList on every read.
 */
package com.talsatix.config;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ObjectArrayConfigParam extends ConfigParam {
	
	public ObjectArrayConfigParam(String prefName) {
		super(prefName, true);
	}

	@Override
	public @NonNull Object getValue() {
		// Reads the start preferences, or the shadow preferences when shadowing is on and only
		// they hold the key; absence from both is logged.
		if (!KandyApplication.getInstance().getStartPreferences().contains(key)) {
			if (KandyApplication.getInstance().isPreferencesShadowed() && KandyApplication.getInstance().getShadowPreferences().contains(key)) {
				LogManager.debug("ObjectArrayConfigParam:getConfigParam: Shadowed preference for key " + key);
				String str = KandyApplication.getInstance().getShadowPreferences().getString(key, null);
				return parseJsonObjectList(str);
			}
			FeatureConfig.logMissingParameter(key);
		}	
		
		String str = KandyApplication.getInstance().getStartPreferences().getString(key, null);

		return parseJsonObjectList(str);
	}

	/**
	 * Never returns null: empty or missing text gives an empty list, and a parse error keeps
	 * whatever objects were read before it, so [{"a":1},5] yields a one-element list.
	 */
	@NonNull
	private static Object parseJsonObjectList(String str) {
		final ArrayList<JSONObject> jArr = new ArrayList<JSONObject>();
		if (TextUtils.isEmpty(str)) {
			return jArr;
		}

		try {
			final JSONArray ja = new JSONArray(str);
			for (int i=0; i < ja.length(); i++) {
				jArr.add(ja.getJSONObject(i));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jArr;
	}

	@Override
	public void saveValue(Object value, boolean overwrite, @NonNull SharedPreferences.Editor editor) {
		
		final boolean contains = KandyApplication.getInstance().getStartPreferences().contains(key);
		if (!contains || overwrite) {
			// A string is stored as is, without checking that it is a JSON array.
			if ((value instanceof String)){
				editor.putString(key, (String)value);
			}else{
				// Any other value must be an ArrayList of JSONObject; otherwise the
				// ClassCastException is logged and nothing is written.
				try {
					
					final JSONArray jArray = new JSONArray();
					for(JSONObject jo: (ArrayList<JSONObject>)value){
						jArray.put(jo);
					}
					final String str = jArray.toString();
					editor.putString(key, str);
				} catch (ClassCastException e){
					LogManager.error("ObjectArrayConfigParam:setConfigParam: " + e.getLocalizedMessage());
				}
			}
		}
	}

	@Override
	public @NonNull int getType() {
		return ParamType.OBJECT_ARRAY;
	}
}
