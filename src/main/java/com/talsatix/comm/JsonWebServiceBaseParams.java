/*
 * Collects the common request parameters when constructed: app type, user id, device name and
 * model, client version, config version, a device id and the country prefix. They come from the
 * current user, the application, Build and the start preferences. toJson writes them under the
 * ConfigKeys names, toQueryString turns any JSONObject into a URL-encoded query, and fromJson
 * reads most of the same keys back into the fields. The put helpers log and swallow JSONException,
 * so a single failed key does not stop the rest of the object being built.
 */
package com.talsatix.comm;

import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.Constants;
import com.talsatix.KandyApplication;
import com.talsatix.UserId;
import com.talsatix.config.ConfigKeys;
import com.talsatix.log.LogManager;
import com.talsatix.session2.CurrentUserId;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonWebServiceBaseParams {
    protected int appType;
    protected String userId;
    protected String userName;
    protected String platform = "Android";
    protected String deviceName;
    protected String sdkVersion;
    protected String tenantName;
    @Nullable
    protected String countryPhonePrefix;
    private String deviceModel;
    private String clientVersion;
    private String environment;
    private int configVersion;

    /**
     * userId becomes "" when there is no current user; userName is taken from the application's
     * getPassword, and sdkVersion from getDeviceId.
     */
    public JsonWebServiceBaseParams(int appType) {
        this.appType = appType;
        UserId uid = CurrentUserId.getCurrentUserId();
        if(uid != null){
            userId = uid.getName();
        } else {
            userId = "";
        }
        userName = KandyApplication.getInstance().getPassword();
        deviceName = Build.DEVICE;
        deviceModel = Build.MODEL;

        //tenant
        tenantName = "sampletenant";

        clientVersion = Constants.getFullVersion();

        environment = "productionAPAC";
        sdkVersion = KandyApplication.getDeviceId();

        SharedPreferences passCheck = KandyApplication.getInstance().getStartPreferences();
        // null when the preference is absent, while configVersion falls back to 0.
        countryPhonePrefix = passCheck.getString("COUNTRY_PHONE_PREFIX", null);
        configVersion = passCheck.getInt("configVersion", 0);
    }

    @NonNull
    public final JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        putInt(jsonObject, ConfigKeys.versionKey, appType);
        putInt(jsonObject, ConfigKeys.configVersionAltKey, configVersion);
        putString(jsonObject, ConfigKeys.userIdKey, userId);
        putString(jsonObject, ConfigKeys.deviceTypeKey, deviceName);
        putString(jsonObject, ConfigKeys.deviceNameAltKey, deviceModel);
        putString(jsonObject, ConfigKeys.appTypeKey, tenantName);
        putString(jsonObject, ConfigKeys.appVersionKey, clientVersion);
        putString(jsonObject, ConfigKeys.osKey, platform);
        putString(jsonObject, ConfigKeys.envKey, environment);
        putString(jsonObject, ConfigKeys.deviceIdKey, sdkVersion);
        putString(jsonObject, ConfigKeys.countryPrefixKey, countryPhonePrefix);
        return jsonObject;
    }

    /**
     * Overridable entry point; the base version just returns the final toJson.
     */
    public JSONObject getParams(){
        return toJson();
    }

    /**
     * Reads each value with getString, so numbers become text, and encodes the pairs as UTF-8 form
     * data in the object's key order: {"a":1,"b":"x y"} gives "a=1&b=x+y". A key whose read fails
     * is logged and left out.
     */
    public static String toQueryString(@NonNull JSONObject jsonObject) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = null;
            try {
                value = jsonObject.getString(key);
                params.add(new BasicNameValuePair(key, value));
            } catch (JSONException e) {
                LogManager.logger.warn("JsonWebServiceBaseParams:toQueryString exeption key=" + key);
                e.printStackTrace();
            }
        }
        String queryParams = URLEncodedUtils.format(params, "UTF-8");
        return queryParams;
    }

    /**
     * A null object changes nothing. Each key is read on its own, so a missing one leaves that
     * field as it was, and configVersion and countryPhonePrefix are never read back.
     */
    public void fromJson(@Nullable JSONObject jsonObject) {
        if (jsonObject == null) {
            LogManager.logger.debug("JsonWebServiceBaseParams:fromJSON: jsonObject: " + jsonObject);
            return;
        }
        try {
            appType = jsonObject.getInt(ConfigKeys.versionKey);
        } catch (JSONException e) {
            LogManager.logger.error("JsonWebServiceBaseParams:toJSON:  " + e.getLocalizedMessage());
        }

        try {
            userId = jsonObject.getString(ConfigKeys.userIdKey);
        } catch (JSONException e) {
            LogManager.logger.error("JsonWebServiceBaseParams:toJSON:  " + e.getLocalizedMessage());
        }

        try {
            deviceName = jsonObject.getString(ConfigKeys.deviceTypeKey);
        } catch (JSONException e) {
            LogManager.logger.error("JsonWebServiceBaseParams:toJSON:  " + e.getLocalizedMessage());
        }

        try {
            deviceModel = jsonObject.getString(ConfigKeys.deviceNameAltKey);
        } catch (JSONException e) {
            LogManager.logger.error("JsonWebServiceBaseParams:toJSON:  " + e.getLocalizedMessage());
        }

        try {
            tenantName = jsonObject.getString(ConfigKeys.appTypeKey);
        } catch (JSONException e) {
            LogManager.logger.error("JsonWebServiceBaseParams:toJSON:  " + e.getLocalizedMessage());
        }

        try {
            clientVersion = jsonObject.getString(ConfigKeys.appVersionKey);
        } catch (JSONException e) {
            LogManager.logger.error("JsonWebServiceBaseParams:toJSON:  " + e.getLocalizedMessage());
        }

        try {
            platform = jsonObject.getString(ConfigKeys.osKey);
        } catch (JSONException e) {
            LogManager.logger.error("JsonWebServiceBaseParams:toJSON:  " + e.getLocalizedMessage());
        }

        try {
            environment = jsonObject.getString(ConfigKeys.envKey);
        } catch (JSONException e) {
            LogManager.logger.error("JsonWebServiceBaseParams:toJSON:  " + e.getLocalizedMessage());
        }

        try {
            sdkVersion = jsonObject.getString(ConfigKeys.deviceIdKey);
        } catch (JSONException e) {
            LogManager.logger.error("JsonWebServiceBaseParams:toJSON:  " + e.getLocalizedMessage());
        }
    }

    /**
     * Each of the three put helpers writes one value and turns a JSONException into a warning, so
     * callers can chain puts without try blocks.
     */
    protected static void putString(@NonNull JSONObject object, String key, String value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            LogManager.logger.warn("JsonWebServiceBaseParams:put key=" + key + " failed");
            e.printStackTrace();
        }
    }

    protected static void putInt(@NonNull JSONObject object, String key, int value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            LogManager.logger.warn("JsonWebServiceBaseParams:put key=" + key + " failed");
            e.printStackTrace();
        }
    }

    protected static void putBoolean(@NonNull JSONObject object, String key, boolean value) {
        try {
            object.put(key, value);
        } catch (JSONException e) {
            LogManager.logger.warn("JsonWebServiceBaseParams:put key=" + key + " failed");
            e.printStackTrace();
        }
    }
}
