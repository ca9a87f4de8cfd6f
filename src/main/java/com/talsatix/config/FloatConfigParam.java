/*
 * Float configuration parameter that is always created persistent. Reads use the start
 * preferences, falling back to the shadow preferences when the key is missing and shadowing is on.
 * Saves follow the absent-or-overwrite rule into the caller's editor. In both stores, -1.0 stands
 * for a missing value.
 */
package com.talsatix.config;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

public final class FloatConfigParam extends ConfigParam {
  public FloatConfigParam(String key) {
    super(key, true);
  }

  @Override
  public final Object getValue() {
    if (!KandyApplication.getInstance().getStartPreferences().contains(key)) {
      if (KandyApplication.getInstance().isPreferencesShadowed() && KandyApplication.getInstance().getShadowPreferences().contains(key)) {
        LogManager.logger.debug("FloatConfigParam:getConfigParam: Shadowed preference for key " + key);
        return KandyApplication.getInstance().getShadowPreferences().getFloat(key, -1.0F);
      } else {
        FeatureConfig.logMissingParameter(key);
      }
    }
    return KandyApplication.getInstance().getStartPreferences().getFloat(key, -1.0F);
  }

  @Override
  public final void saveValue(Object value, boolean overwrite, SharedPreferences.Editor e) {
    final boolean exists = KandyApplication.getInstance().getStartPreferences().contains(key);
    if (!exists || overwrite) {
      // value must be a Float; an Integer or Double throws ClassCastException, so callers narrow
      // to float first.
      e.putFloat(key, (Float)value);
    }
  }

  @NonNull
  @Override
  public final int getType() {
    return ParamType.FLOAT;
  }

  @Override
  public final String toString() {
    return ((Float)getValue()).toString();
  }
}
