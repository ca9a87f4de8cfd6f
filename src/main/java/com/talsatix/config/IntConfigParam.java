/*
 * Integer configuration value kept in the start preferences, falling back to the shadow
 * preferences when shadowing is on and the key is only there.
 */
package com.talsatix.config;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

public final class IntConfigParam extends ConfigParam {
	
	public IntConfigParam(String prefName) {
		super(prefName, true);
	}

	@Override
	public Object getValue() {

		// When the key is absent from both stores the missing parameter is logged and -1 is
		// returned as the default.
		if (!KandyApplication.getInstance().getStartPreferences().contains(key)) {
			if (KandyApplication.getInstance().isPreferencesShadowed() && KandyApplication.getInstance().getShadowPreferences().contains(key)) {
				LogManager.debug("IntConfigParam:getConfigParam: Shadowed preference for key " + key);
				return KandyApplication.getInstance().getShadowPreferences().getInt(key, -1);
			}
			FeatureConfig.logMissingParameter(key);
		}		
		return KandyApplication.getInstance().getStartPreferences().getInt(key, -1);
	}

	@Override
	public void saveValue(Object value, boolean overwrite, @NonNull SharedPreferences.Editor editor) {	
		// Writes into the caller's editor only, so nothing persists until that editor is
		// committed; the value must be an Integer or the cast throws.
		final boolean contains = KandyApplication.getInstance().getStartPreferences().contains(key);
		if (!contains || overwrite) {
			editor.putInt(key, (Integer)value);
		}
	}

	@Override
	public @NonNull int getType() {
		return ParamType.INT;
	}
	
	@Override
	public String toString() {
		return ((Integer) getValue()).toString();
	}
}
