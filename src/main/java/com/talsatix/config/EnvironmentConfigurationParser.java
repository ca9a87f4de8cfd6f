/*
 * ConfigReader that ignores the JSON passed in and reads the bundled environment resource instead.
 * It takes the object for the environment named in configEnvironment, defaulting to
 * productionAPAC, from under the env key and stores it through readAndSaveConfigurations.
 */
package com.talsatix.config;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.log.LogManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the configuration of the selected environment from the bundled environment resource.
 */
public class EnvironmentConfigurationParser extends ConfigurationParser {
  @Override
  public final boolean parseConfigJson(JSONObject json, boolean overwrite) {
    LogManager.logger.debug("EnvironmentConfigurationParser:parseConfigJson:  ");

    String environment = KandyApplication.getInstance().getStartPreferences().getString("configEnvironment", "productionAPAC");
    return reloadAdminSettings(environment, overwrite);
  }

  @Override
  public final void onConfigurationChanged() {}

  @Override
  public final int parseConfigVersion(JSONObject json) {
    // Always 0, whatever the reply holds.
    return 0;
  }

  @Override
  public final boolean reloadAdminSettings(String env, boolean overwrite) {
    LogManager.logger.debug("EnvironmentConfigurationParser:reloadAdminSettings:  env = " + env + " overwrite = " + overwrite);
    JSONObject json = null;
    try {
      LogManager.logger.debug("EnvironmentConfigurationParser:readJsonFromFile:  R.raw.environment " );
      json = readJsonFromFile(R.raw.environment);
      // A missing env key or environment name throws JSONException, and the method returns false.
      json = json.getJSONObject(ENV_KEY);
      json = json.getJSONObject(env);
      // true is returned whatever readAndSaveConfigurations reports.
      readAndSaveConfigurations(json, overwrite);
      return true;
    } catch (JSONException exception) {
      exception.printStackTrace();
      return false;
    }
  }
}
