/*
 * Pulls configuration JSON from a pool of configuration servers and hands it to a ConfigReader of
 * the type given at construction. The constructor creates the reader reflectively, lets it parse
 * with no JSON and no overwrite, and seeds both version fields from the stored configVersion.
 * readConfigurations posts a request carrying the current version. sendRequestForConfigurations
 * shifts the versions using the reply, and the reply is applied only when its version is higher.
 * readConfigurationIfNeeded and its async wrapper gate the pull on the time since the last read
 * that returned HTTP 200.
 */
package com.talsatix.config;

import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.Constants;
import com.talsatix.KandyApplication;
import com.talsatix.UserId;
import com.talsatix.comm.HttpClientWrapper;
import com.talsatix.comm.MultipleServersHttpClient;
import com.talsatix.comm.ServerUrlPool;
import com.talsatix.framework.NamedItem;
import com.talsatix.log.LogManager;
import com.talsatix.session2.CurrentUserId;
import com.talsatix.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pulls the configuration from the configuration servers and applies it
 * through the given parser.
 */
public final class ConfigurationManager<T extends ConfigReader> implements NamedItem {
  /**
   * Stays null when reflective creation throws, since the assignment never completes.
   */
  private T parser;
  /**
   * Milliseconds of the last read that returned HTTP 200. It is persisted under timestampKey
   * unless featureEnable_pull_config_on_restart is set; with that flag, a fresh manager keeps 0
   * and pulls at its first check.
   */
  private long lastReadTimestamp;
  private final String timestampKey = "config_read_time_stamp";
  

  public ConfigurationManager(@NonNull Class<T> parserClass) {
    previousVersion = currentVersion;
    try {
      parser = parserClass.newInstance();
      LogManager.logger.debug("ConfigurationManager, ConfigurationManager - constructor");

      // Null JSON with overwrite off lets the reader choose its own source.
      // EnvironmentConfigurationParser, for one, loads the bundled environment values and writes
      // only keys not yet stored.
      parser.parseConfigJson(null, false);

    } catch (InstantiationException ie) {
      LogManager.logger.error("Configuration, ConfigurationManager:ConfigurationManager InstantiationException ");
    } catch (IllegalAccessException iae) {
      LogManager.logger.error("Configuration, ConfigurationManager:ConfigurationManager IllegalAccessException ");
    }
    
    // Read after the reader has run; equal versions mean nothing is pending until a server reply
    // carries a higher one.
    currentVersion = KandyApplication.getInstance().getStartPreferences().getInt("configVersion", 0);
    previousVersion = currentVersion;
  }

  /**
   * Runs the reader again with null JSON and overwrite on, so stored values are replaced by what
   * it loads.
   */
  public final void reloadAllStatic() {
    parser.parseConfigJson(null, true);
  }



 // ==================================== Config related ===========================================================

  private int previousVersion;
  /**
   * Version sent in each request and replaced by each parsed reply's version; previousVersion
   * holds the value from before that reply.
   */
  private int currentVersion;

  /**
   * Requests the configuration from the configuration servers and applies it
   * if a newer version was received.
   */
  public final void readConfigurations() {
    String url = KandyApplication.getInstance().getStartPreferences().getString("url_config_servers", null);
    // Without a server list, no request is made and the timestamp stays as it was.
    if (TextUtils.isEmpty(url)) {
      LogManager.logger.debug("ConfigurationManager:readConfigurations:  URL_CONFIG_SERVERS is null OR empty" );
      return;
    }

    ConfigurationResponse response = sendRequestForConfigurations();

    JSONObject responseBody = response.responseBody;
    if (response.responseCode == 200) {// HTTP CODE SUCCESS
      LogManager.logger.debug("ConfigurationManager:readConfigurations:   mPrevConfigVersion:  " + previousVersion + "; mCurrentConfigVersion: " + currentVersion );
      // Example: stored version 5 and reply version 7 give 5 < 7, so the reply is parsed; a reply
      // of 5 or lower is skipped, yet the read still refreshes the timestamp.
      if (responseBody != null && previousVersion < currentVersion) {
        LogManager.logger.debug("Configuration, ConfigurationManager::readConfigurations - new version of config received");
        if ( parser.parseConfigJson(responseBody, true)) {
                 parser.onConfigurationChanged();
        } else {
          // A rejected parse rolls currentVersion back, so the next request asks with the old
          // version again.
          currentVersion = previousVersion;
        }
      }
      lastReadTimestamp = System.currentTimeMillis();
      // do not store if requested  - 
      if( !FeatureConfig.getBoolean2("featureEnable_pull_config_on_restart")) {
        final SharedPreferences.Editor e = KandyApplication.getInstance().getStartPreferences().edit();
        e.putLong(timestampKey, lastReadTimestamp);
        e.commit();
      }
    } else {
      LogManager.logger.debug("Configuration, ConfigurationManager::readConfigurations - no need to parse configuration. same version " );
    }
  }

  private final class ConfigurationResponse {
    public int        responseCode;
    public JSONObject responseBody;

    public ConfigurationResponse(int responseCode, JSONObject responseBody) {
      this.responseCode = responseCode;
      this.responseBody = responseBody;
    }
  }

  @Nullable
  private ConfigurationResponse sendRequestForConfigurations() {
    LogManager.logger.debug("Configuration, sendRequestForConfigurations");
    String configKey = "url_config_servers";
    HttpClientWrapper conn = null;

    String responseBody = null;
    // Stays -1 when executeWifiChecked throws IllegalArgumentException, which the caller then sees
    // as a non-200 result.
    int responseCode = -1;
    JSONObject requestJson;

    conn = new MultipleServersHttpClient(new ServerUrlPool(configKey));
    conn.addHeader("accept", "application/json");
    conn.addHeader("Content-Type", "application/json");
    conn.setMethod("POST");
    requestJson = new JSONObject();
    requestJson = buildRequestJson(currentVersion);
    conn.setRequestBody(requestJson.toString());

    try {
      conn.executeWifiChecked();
      responseCode = conn.getStatusCode();
      if(responseCode == 200) {
        responseBody = conn.getResponseBody();
        LogManager.logger.debug("ConfigurationManager:sendRequestForConfigurations:  ResponseCode:" + responseCode + " ResponseBody:" + responseBody);
      } else {
        // Codes 204, 408, 1408 and 1409 are logged at verbose level and 500 as an error; none of
        // them alters the returned result.
        switch (responseCode) {
          case 204:
          case 408:
          case 1408:
          case 1409:
            LogManager.logger.verbose("Configuration, ConfigurationManager::sendRequestForConfigurations execution failed due to " + responseCode);
            break;
          case 500:
            LogManager.logger.error("Configuration, ConfigurationManager::sendRequestForConfigurations execution failed due to server error");
            break;
          default:
            break;
        }
      }
    } catch (IllegalArgumentException e) {
      LogManager.logger.error("Configuration, ConfigurationManager::sendRequestForConfigurations execution failed" + e);
    }

    JSONObject config = null;

    if (responseBody != null) {
      try {
        // The body is only set on HTTP 200, so the versions shift only for a 200 reply whose body
        // parses as JSON.
        config = new JSONObject(responseBody);
        int responseVersion = parser.parseConfigVersion(config);
        previousVersion = currentVersion;
        currentVersion = responseVersion;
        LogManager.logger.debug("Configuration, ConfigurationManager::setConfigVersion prevVersion = " + previousVersion + ", currentVersion = " + currentVersion );
      } catch (JSONException e) {
        LogManager.logger.error("Configuration, ConfigurationManager::sendRequestForConfigurations failed create json from response" + e);
      }
    }
    return new ConfigurationResponse(responseCode, config);
  }


  @NonNull
  private static JSONObject buildRequestJson(int version) {
    JSONObject requestJson = new JSONObject();
    try {
      requestJson.put(ConfigKeys.osKey, "android");
      requestJson.put(ConfigKeys.idKey, KandyApplication.getDeviceId());
      UserId user = CurrentUserId.getCurrentUserId();
      // With no current user, the request carries an empty value under userIdKey instead of a
      // userID entry.
      if( user != null) {
        requestJson.put("userID", user.getName());
      } else {
        requestJson.put(ConfigKeys.userIdKey, "");
      }
      requestJson.put(ConfigKeys.appVersionKey, Constants.getFullVersion());
      requestJson.put(ConfigKeys.configVersionKey, version);

      requestJson.put(ConfigKeys.deviceTypeKey, android.os.Build.DEVICE);
      requestJson.put(ConfigKeys.deviceNameAltKey, android.os.Build.MODEL);
      requestJson.put(ConfigKeys.appTypeKey, "examplegroup");

      requestJson.put(ConfigKeys.envKey, "productionAPAC");

      // org.json removes a key whose value is null, so a missing country code is simply left out
      // of the request.
      requestJson.put(ConfigKeys.countryCodeKey, KandyApplication.getInstance().getStartPreferences().getString("COUNTRY_TWO_LETTER_CODE", null));
      requestJson.put(ConfigKeys.deviceSubTypeKey, "DEVICE_SUBTYPE_ID_PLACEHOLDER");
    } catch (JSONException e) {
      LogManager.logger.error("Configuration, ConfigurationManager::buildRequestJSON failed create json" + e);
    }
    return requestJson;
  }

  /**
   * Always reports true; the reader's own result is not passed on.
   */
  public final boolean applyConfigString(String env) {
    parser.reloadAdminSettings(env, true);
    return true;
  }

  /**
   * The new thread passes acceptNow, so it pulls regardless of the time elapsed.
   */
  public final void readConfigurationIfNeededAsync() {
    LogManager.logger.debug("ConfigurationManager:readConfigurationIfNeededAsync read configuration if needed");
    Thread cfgReader = new Thread(new Runnable() {
        @Override
        public final void run() {
          readConfigurationIfNeeded(false, true);
        }
    });
    cfgReader.setName("readConfigThread");
    cfgReader.start();
  }
  /**
   * Reads the configurations if enough time has passed since the previous
   * read operation, or at once if requested.
   *
   * @param skipPull is true if only the last read time should be loaded
   * @param acceptNow is true if we want to get config immediately
   */
  public final void readConfigurationIfNeeded(boolean skipPull, boolean acceptNow) {

    // The stored timestamp is loaded only in the mode where it is also stored.
    if( !FeatureConfig.getBoolean2("featureEnable_pull_config_on_restart")) {
      lastReadTimestamp = KandyApplication.getInstance().getStartPreferences().getLong(timestampKey, 0);
    }

    // skipPull still loads the timestamp above, so later checks measure from the last stored read
    // without a request now.
    if( skipPull) {
        return;
    }

    // The comparison is strict: elapsed seconds equal to nextConfigurationSyncInSeconds do not
    // pull unless acceptNow is set.
    final long seconds = TimeUtils.millisToSeconds(System.currentTimeMillis() - lastReadTimestamp);
    if (seconds > FeatureConfig.getInt("nextConfigurationSyncInSeconds") || acceptNow) {
      LogManager.logger.debug("Configuration, ConfigurationManager:readConfigurationIfNeeded - GET CONFIG - diff seconds = " + seconds);
      readConfigurations();
    } else {
      LogManager.logger.debug("Configuration, ConfigurationManager:readConfigurationIfNeeded - DO NOT GET CONFIG, time passed is not enough" );
    }
  }

  //implement NamedItem


  @Override
  public final String getName() {return parser.getClass().getName();}

}
