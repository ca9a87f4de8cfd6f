/*
 * Long configuration value read from the start preferences, or from the shadow preferences when
 * shadowing is enabled and the key is only stored there.
 */
package com.talsatix.config;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

public final class LongConfigParam extends ConfigParam {
	
	public LongConfigParam(String prefName) {
		super(prefName, true);
	}

	@Override
	public Object getValue() {
		// A key present in neither store is logged as missing and yields the default -1.
		if (!KandyApplication.getInstance().getStartPreferences().contains(key)) {
			if (KandyApplication.getInstance().isPreferencesShadowed() && KandyApplication.getInstance().getShadowPreferences().contains(key)) {
				LogManager.debug("LongConfigParam:getConfigParam: Shadowed preference for key " + key);
				return KandyApplication.getInstance().getShadowPreferences().getLong(key, -1L);
			}

			FeatureConfig.logMissingParameter(key);
		}
		return KandyApplication.getInstance().getStartPreferences().getLong(key, -1);
	}

	@Override
	public void saveValue(Object value, boolean overwrite, @NonNull SharedPreferences.Editor editor) {
		
		// An existing value is kept unless overwrite is set; the put goes to the caller's editor,
		// and a non-Long value fails the cast.
		if(!KandyApplication.getInstance().getStartPreferences().contains(key) || overwrite){
			editor.putLong(key, (Long)value);
		}
	}

	@Override
	public @NonNull int getType() {
		
		return ParamType.LONG;
	}
	
	
	@Override
	public String toString() {
		return ((Long) getValue()).toString();
	}
}
