/*
 * Contract a configuration parser fulfils: store a parsed config, read its version, react to
 * changes and reload one environment's settings.
 */
package com.talsatix.config;

import org.json.JSONObject;

public interface ConfigReader {
	public boolean parseConfigJson(JSONObject jsonObject, boolean overite);
	public int parseConfigVersion (JSONObject json);
	public void onConfigurationChanged();
	public boolean reloadAdminSettings(String env, boolean overwrite);
}
