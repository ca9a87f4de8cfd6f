/*
 * Applies remote or bundled JSON configuration to the start preferences. parseConfigJson takes a
 * supplied object or loads the bundled raw file, then feeds the top level, the android section,
 * the optuslooplive app section and the productionAPAC environment block through
 * readAndSaveConfigurations. That method stores location-based and user-group entries itself,
 * hands ordinary parameters to the parent parser and builds timeline wallpapers last.
 * onConfigurationChanged then reads restart and reconnect flags to decide how the running app
 * reacts.
 */
package com.talsatix.config;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.chat.wallpaper.TimelineWallpaperManager;
import com.talsatix.command.CommandManager;
import com.talsatix.command.CommandManager.CommandType;
import com.talsatix.log.LogManager;
import com.tortanor.ui.BaseHeaderActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains all the logic required to handle Remote configuration
 * Parse the config file and set its parameters in the app level.
 */

public class MainConfigParser extends ConfigurationParser {

	/**
	 * clientConfiguration holds one object per platform; this parser reads only the android one.
	 */
	private static @NonNull String clientConfigurationKey = "clientConfiguration";
	private static @NonNull String platformKey = "android";
	private static @NonNull String configKey = "config";
	private static @NonNull String appsKey = "apps";

	/**
	 * Reads the bundled raw configuration resource through the parent's readJsonFromFile.
	 */
	@Nullable
	private static JSONObject loadLocalConfiguration() {
		LogManager.debug("MainConfigurationParser:readJsonFromFile:  R.raw.configuration ");
		return readJsonFromFile(R.raw.configuration);
	}

	@Override
	public int parseConfigVersion(@NonNull JSONObject json) {
		// Version precedence is the productionAPAC environment block, then the optuslooplive app
		// config, then the top-level config section; for example if productionAPAC has no
		// configVersion and the app config holds 7, the result is 7.
		int version = -1;
		try {
			// Without a config section the object is read as flat; a missing configVersion there
			// throws and ends as -1.
			if(!json.has(configKey)){
				return json.getInt("configVersion");
			}
			JSONObject jsonObject = json.getJSONObject(configKey);
			// The object holding config is the android section itself.
			JSONObject os = json;
			JSONObject optusLooplive = os.getJSONObject(appsKey).getJSONObject("optuslooplive");
			JSONObject looplive =  optusLooplive.getJSONObject(configKey);
			JSONObject prodAPAC = optusLooplive.getJSONObject(ENV_KEY).getJSONObject("productionAPAC");

			// isNull also holds for an absent key, so a missing version falls through to the next
			// source.
			if(!prodAPAC.isNull("configVersion")){
				version = prodAPAC.getInt("configVersion");
			}else if (!looplive.isNull("configVersion")){
				version = looplive.getInt("configVersion");
			}else{
				version = jsonObject.getInt("configVersion");
			}
		} catch (JSONException e) {
			version = -1;
			LogManager.error("MainConfigurationParser::parseConfigFileVersion failed read version data from json");
		}
		return version;
	}

	@Override
	public boolean parseConfigJson(@Nullable JSONObject jsonObject, boolean overwrite) {
		LogManager.debug("MainConfigurationParser:parseConfigJson:  overwrite = " +overwrite);
		final SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
		boolean success = false;
		
		try {	
			final JSONObject jsonLocal;
			// No supplied object means bundled defaults: the file is loaded and its android
			// section, if present, is kept for the later passes.
			if(jsonObject == null){
				jsonObject = loadLocalConfiguration();

				if (jsonObject.has(clientConfigurationKey)) {
					jsonLocal = jsonObject.getJSONObject(clientConfigurationKey).getJSONObject(platformKey);
				}
				else {
					jsonLocal = null;
				}
				if(!overwrite){
					// Check the version number
					int versionInJson = jsonObject.optInt("configVersion");
					int currVersion = KandyApplication.getInstance().getStartPreferences().getInt("configVersion", -1);

					if (versionInJson > currVersion) {
						LogManager.debug("MainConfigurationParser:parseConfigJson changing overite to true because of application upgrade");
						overwrite = true;
					}
				}
			} else {
				jsonLocal = null;
			}
			
			// The whole object is applied first; for a supplied server object this is the only
			// pass.
			success = readAndSaveConfigurations(jsonObject, overwrite);

			if (jsonLocal == null) {
				LogManager.debug("MainConfigurationParser:parseConfigJson: reading server/local configuration with no hierchy");
			} else {

				// No stored configVersion at this point forces the platform and app sections to be
				// written over whatever is present.
				if (!prefs.contains("configVersion")) {
					overwrite = true;
				}

				// The later passes run in order: android config, app config, then the
				// productionAPAC block, which runs only if the app pass succeeded. success holds
				// the last result, so a failed first pass is logged but can still end as true.
				success = readAndSaveConfigurations(jsonLocal.getJSONObject(configKey), overwrite);
				if (!success) {
					LogManager.error("MainConfigurationParser:parseConfigJson:   error reading JSON file part one");
				}
				success = readAndSaveConfigurations(jsonLocal
						.getJSONObject(appsKey)
						.getJSONObject("optuslooplive")
						.getJSONObject(configKey), overwrite);
				if (!success) {
					LogManager.error("MainConfigurationParser:parseConfigJson:  error reading JSON file part two");
				}
				else {
					success = reloadAdminSettings("productionAPAC", overwrite);
					if (!success) {
						LogManager.error("MainConfigurationParser:parseConfigJson:  error reading JSON file part three");
					}
				}
			}
			
		} catch (JSONException e) {
			LogManager.error("MainConfigurationParser:parseConfigJson: Exception = " +e);
			e.printStackTrace();
		} 
		return success;
	}


	/**
	 * Applies the optional userGroupsConfiguration object with the same per-key storage as
	 * location-based configuration; parse errors are logged and swallowed so the caller carries
	 * on.
	 */
	private static void readAndSaveGroupConfiguration(@NonNull JSONObject jsonObject, boolean overwrite) {

		if (!jsonObject.has("userGroupsConfiguration")) {
			return;
		}

		try {
			JSONObject item = jsonObject.getJSONObject("userGroupsConfiguration");
			if (item != null) {
				parseLocationBasedConfiguration(item, overwrite);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			LogManager.severe("MainConfigurationParser:readAndSaveGroupConfigurationfailed to parse group configuration");
		}
	}

	@Override
	public boolean readAndSaveConfigurations(@Nullable JSONObject jsonObject, boolean overwrite) 
	{
		LogManager.info("MainConfigurationParser:readAndSaveConfigurations:  overwrite = " +overwrite + ","+ jsonObject);
		final String LOCATION_BASED_CONFIGURATION = "locationBasedConfiguration";
		final String TIMELINE_WALLPAPERS = "timeline_wallpapersItems";
		
		if(jsonObject == null){
			LogManager.warning("MainConfigurationParser:readAndSaveConfigurations, error with NULL json object");
			return false;
		}
		
		try {
			//read location based configuration separately 
			if (jsonObject.has(LOCATION_BASED_CONFIGURATION)) {
				// A value under this key that is not an object throws and makes the whole call
				// return false before any later step runs.
				parseLocationBasedConfiguration(jsonObject.getJSONObject(LOCATION_BASED_CONFIGURATION), overwrite);
			}

			readAndSaveGroupConfiguration(jsonObject, overwrite);


			// When the parent fails, the wallpaper step is skipped and false is returned, though
			// location and group entries already committed stay.
			if (!super.readAndSaveConfigurations(jsonObject, overwrite)) {
				LogManager.debug("MainConfigurationParser:readAndSaveConfigurations: super.readAndSaveConfigurations = didnt succeed");
				return false;
			}
			
			if(jsonObject.has(TIMELINE_WALLPAPERS)){
				TimelineWallpaperManager.getInstance().createWallpapersFromJson(jsonObject);
			}				
		} catch (JSONException e) {
			LogManager.error("MainConfigurationParser:readAndSaveConfigurations:  can't read json params " + e);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Stores each child of the object as its JSON text under the child's own key, skipping keys
	 * already present unless overwrite is set. Every child must itself be an object: one that is
	 * not throws, and since the commit follows the loop, nothing from this call is saved.
	 */
	private static void parseLocationBasedConfiguration(@Nullable JSONObject jsonObject, boolean overwrite) {
		final SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
		if (jsonObject == null) {
			LogManager.debug("MainConfigurationParser:parseLocationBasedConfiguration jsonObject=NULL");
			return;
		}

		try {
			Iterator<String> iterator = jsonObject.keys();
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			while (iterator.hasNext()) {
				final String key=  iterator.next();
				if (KandyApplication.getInstance().getStartPreferences().contains(key) && !overwrite) {
					continue;
				}
				prefsEditor.putString(key, jsonObject.getJSONObject(key).toString());
			}
			prefsEditor.commit();


		} catch (Exception e) {
			LogManager.error("MainConfigurationParser:parseLocationBasedConfiguration: " + e.getLocalizedMessage());
		}
	}


	@Override
	public void onConfigurationChanged() {
		// Flags are checked in priority order and only the first set one acts: a full restart
		// behind a non-cancelable dialog, a graceful restart, or a reconnect.
		if (FeatureConfig.getBoolean2("app_restartClient")) {
			LogManager.debug("Configuration, MainConfiguration:onConfigurationChanged, RESTART APP");
			// The dialog needs the UI thread and is attached to the most recently recorded
			// activity; the restart command runs only after OK is pressed.
			KandyApplication.getInstance().runOnUiThread(new Runnable() {
				public void run() {
					LogManager.debug("Configuration, MainConfiguration:displayRestartRequiredDialog, display the restart dialog");
					BaseHeaderActivity activity = KandyApplication.getInstance().getRecentActivity();
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.app_restart_required_dlg_title);
					builder.setCancelable(false);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							LogManager.debug("Configuration, MainConfiguration:displayRestartRequiredDialog, OK Clicked - execute command");
							CommandManager.getInstance().execute(CommandType.RESTART_APPLICATION.toString());
						}
					});
					builder.create().show();

				}
			});
		} else if (FeatureConfig.getBoolean2("app_gracefulRestartClient")) {
			LogManager.debug("Configuration, MainConfiguration:onConfigurationChanged, GRACEFULL RESTART APP");
			CommandManager.getInstance().execute(CommandType.RESTART_APPLICATION_GRACEFULLY.toString());
		} else if (FeatureConfig.getBoolean2("app_reconnectClient")) {
			LogManager.debug("Configuration, MainConfiguration:onConfigurationChanged, RECONNECT");
			CommandManager.getInstance().execute(CommandType.RECONNECT.toString());
		}
	}

	@Override
	public boolean reloadAdminSettings(String env_key, boolean overwrite) {
		LogManager.debug("MainConfigurationParser:reloadAdminSettings:  env = " + env_key + " overwrite = "+ overwrite);
		try {
			// Walks a fresh copy of the bundled file through clientConfiguration, android, apps,
			// optuslooplive, the environment container and the requested environment; any missing
			// step throws and returns false.
			JSONObject jsonObj = loadLocalConfiguration().getJSONObject(clientConfigurationKey)
					.getJSONObject(platformKey)
					.getJSONObject(appsKey)
					.getJSONObject("optuslooplive")
					.getJSONObject(ENV_KEY)
					.getJSONObject(env_key);
			// The result of applying the block is ignored, so true only means the block was found.
			readAndSaveConfigurations(jsonObj, overwrite);
			return true;
		} catch (JSONException e) {
			LogManager.error("MainConfigurationParser:reloadAdminSettings:  Exception = " +e);
			return false;
		}
	}
}
