/*
 * Base for configuration readers. It loads a JSON object from a raw resource, and it copies values
 * from a JSON object into the start preferences for every parameter FeatureConfig knows.
 * Subclasses supply parseConfigJson and the other ConfigReader methods and call
 * readAndSaveConfigurations to store what they parse. Each parameter's saveValue decides whether
 * an existing value is replaced.
 */
package com.talsatix.config;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.helpers.JsonArrays;
import com.talsatix.log.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConfigurationParser implements ConfigReader {
  @NonNull
  protected static String      ENV_KEY             = "env";

  @Nullable
  public static JSONObject    readJsonFromFile(int resId) {
    LogManager.logger.debug("BaseConfigurationParser:readJsonFromFile:  ");
    Resources r = KandyApplication.getInstance().getAppContext().getResources();
    InputStream is = r.openRawResource(resId);
    Writer writer = new StringWriter();
    char[] buffer = new char[2048];

    try {
      Reader reader = new BufferedReader(new InputStreamReader(is));
      int n;
      while ((n = reader.read(buffer)) != -1) {
        writer.write(buffer, 0, n);
      }
    } catch (IOException e) {
      // a read error still parses whatever was read so far
      LogManager.logger.error("BaseConfigurationParser:readJsonFromFile: loadConfigFromFile Exception while reading JSON configuration file");
      e.printStackTrace();
    } finally {
      if(is != null) {
        try {
          is.close();
        } catch(IOException io) {
          LogManager.logger.error("BaseConfigurationParser:readJsonFromFile: loadConfigFromFile Exception while closing JSON configuration file");
          io.printStackTrace();
          return null;
        }
      }
    }

    JSONObject jobj = null;
    try {
      jobj = new JSONObject(writer.toString());
    } catch(JSONException jse) {
      LogManager.logger.error("BaseConfigurationParser:readJsonFromFile: loadConfigFromFile Exception while creating JSON from String");
      jse.printStackTrace();
      return null;
    }
    return jobj;
  }
  /**
   * Parse json and reload all params
   *
   * @param json
   * @param overwrite - is true should overwrite params even if they already
   *                    exist
   * @return true if success
   */
  public boolean readAndSaveConfigurations(@Nullable JSONObject json, boolean overwrite) {
    LogManager.logger.verbose("BaseConfigurationParser:readAndSaveConfigurations:  overwrite = " + overwrite + " json = " + json);

    if( json == null) {
      LogManager.logger.debug("BaseConfigurationParser:readAndSaveConfigurations: error with NULL json object ");
      return false;
    }
    try {
      HashMap<String, ConfigParam> params = FeatureConfig.getParams();
      SharedPreferences.Editor e = KandyApplication.getInstance().getStartPreferences().edit();

      for (Map.Entry<String, ConfigParam> entry : params.entrySet()) {
        String key = entry.getKey();
        ConfigParam param = entry.getValue();
        // isNull is true both for a missing key and for JSON null, so either case skips the
        // parameter.
        boolean exists = !json.isNull(key);
        // A key is stored when debug mode is on, when it has no stored value yet, or when
        // FeatureConfig enables it.
        boolean need2Store = FeatureConfig.isDebugMode() || !KandyApplication.getInstance().getStartPreferences().contains(key) || FeatureConfig.isParamEnabled(key);
        if (exists && need2Store) {
          // A value of the wrong JSON type throws JSONException, which leaves the loop before
          // commit, so none of this call's writes are stored.
          switch(param.getType()) {
            case ConfigParam.ParamType.BOOLEAN:
              param.saveValue(json.getBoolean(key), overwrite, e);
              break;
            case ConfigParam.ParamType.INT:
              param.saveValue(json.getInt(key), overwrite, e);
              break;
            case ConfigParam.ParamType.FLOAT:
              double value = json.getDouble(key);
              // Read as a double and narrowed, because org.json has no float getter and
              // FloatConfigParam casts to Float.
              param.saveValue((float)value, overwrite, e);
              break;
            case ConfigParam.ParamType.STRING:
              param.saveValue(json.getString(key), overwrite, e);
              break;
            case ConfigParam.ParamType.ARRAY_STRING:
              {
                JSONArray array = json.getJSONArray(key);
                String[] stringArray = JsonArrays.toStringArray(array);
                param.saveValue(stringArray, overwrite, e);
              }
              break;
            case ConfigParam.ParamType.LONG:
              param.saveValue(json.getLong(key), overwrite, e);
              break;
            case ConfigParam.ParamType.JSON_ARRAY:
              // JSON arrays and objects are stored in their string form.
              param.saveValue(json.getJSONArray(key).toString(), overwrite, e);
              break;
            case ConfigParam.ParamType.JSON_OBJECT:
              param.saveValue(json.getJSONObject(key).toString(), overwrite, e);
              break;
            // Unknown types are skipped without a log.
            default:
              break;
          }
        }
      }
      e.commit();
      return true;
    } catch (JSONException exception) {
      LogManager.logger.debug("BaseConfigurationParser:readAndSaveConfigurations: can't read json params exception: " + exception);
    }
    return false;
  }
}
