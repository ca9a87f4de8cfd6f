/*
 * Boolean configuration parameter kept in the application's start preferences. getValue reads the
 * start preferences first. Only when the key is missing there and shadowing is on does it use the
 * shadow preferences; otherwise it logs the missing key and returns false. saveValue writes into
 * the caller's editor only when the key is absent or overwrite is set, and leaves the commit to
 * the caller.
 */
package com.talsatix.config;

import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;
import com.talsatix.ui.settings.ParamViewType;

public final class BooleanConfigParam extends ConfigParam {

  public BooleanConfigParam(String key, boolean persistent) {
    super(key, persistent);
  }

  @Override
  public final Object getValue() {
    if (!KandyApplication.getInstance().getStartPreferences().contains(key)) {
      if (KandyApplication.getInstance().isPreferencesShadowed() && KandyApplication.getInstance().getShadowPreferences().contains(key)) {
        LogManager.logger.debug("BooleanConfigParam:getConfigParam: Shadowed preference for key " + key);
        return KandyApplication.getInstance().getShadowPreferences().getBoolean(key, false);
      } else {
        FeatureConfig.logMissingParameter(key);
      }
    }
    /* if we don't have no value - return false instead of null*/
    return KandyApplication.getInstance().getStartPreferences().getBoolean(key, false);
  }

  @Override
  public final void saveValue(Object value, boolean overwrite, SharedPreferences.Editor e) {
    final boolean exists = KandyApplication.getInstance().getStartPreferences().contains(key);
    if (!exists || overwrite) {
      // value must be a Boolean; any other type throws ClassCastException, and null fails when
      // unboxed.
      e.putBoolean(key, (Boolean)value);
    }
  }

  @NonNull
  @Override
  public final int getType() {
    return ParamType.BOOLEAN;
  }

  @NonNull
  @Override
  public final int getViewType() {
    return ParamViewType.CHECKBOX;
  }

  @Override
  public final String toString() {
    return ((Boolean)getValue()).toString();
  }

}
