/*
 * Plain string configuration value and the base for the JSON and list parameter types, which build
 * on its getValue and saveValue.
 */
package com.talsatix.config;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

public class StringConfigParam extends ConfigParam{

	public StringConfigParam(String prefKey, boolean fromConfiguration) {
		super(prefKey, fromConfiguration);
	}

	@Override
	public @Nullable Object getValue() {
		// Start preferences win; the shadow copy is consulted only when shadowing is on, and a key
		// found in neither is logged and read as null.
		if (!KandyApplication.getInstance().getStartPreferences().contains(key)) {
			if (KandyApplication.getInstance().isPreferencesShadowed() && KandyApplication.getInstance().getShadowPreferences().contains(key)) {
				LogManager.debug("StringConfigParam:getConfigParam: Shadowed preference for key " + key);
				return KandyApplication.getInstance().getShadowPreferences().getString(key, null);
			}
			FeatureConfig.logMissingParameter(key);
		}			
		return KandyApplication.getInstance().getStartPreferences().getString(key, null);
	}

	@Override
	public void saveValue(Object value, boolean overwrite, @NonNull SharedPreferences.Editor editor) {
		final boolean contains = KandyApplication.getInstance().getStartPreferences().contains(key);
		if (!contains || overwrite) {
			// A null value is passed on as null; anything else is stored through its toString.
			editor.putString(key, value == null ? null : value.toString());
		}
	}

	@Override
	public @NonNull int getType() {
		return ConfigParam.ParamType.STRING;
	}
	
	@Override
	public String toString() {
		// Returns null rather than the text "null" when no value exists.
		final Object val = getValue();
		return val == null ? null : getValue().toString();
	}

}
