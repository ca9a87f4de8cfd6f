/*
 * Parses the push_configuration section of a response into CallSettings and stores them as the
 * media config in the access settings. parseWebSocketConfiguration is a static parser that returns
 * null only when the section itself is unusable; missing individual fields are logged and skipped.
 * onSuccess either reports a 10501 error through handleEvent or saves the parsed settings.
 */
package com.ixroto.kandy.base.connect;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.settings2.CallSettings;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse data from Push Configuration to Kandy WebSocket Settings
 *
 */
public final class KandyWebSocketConfigurationResponseHandler extends ResponseHandler {

    private static final String TAG = "KandyWebSocketConfigurationResponseHandler";

    /**
     * Keys read inside the push_configuration object. Each one feeds exactly one CallSettings
     * setter.
     */
    private static final String KANDY_WEB_SOCKET_PUSH_CONFIGURATION = "push_configuration";
    private static final String KANDY_WEB_SOCKET_PUSH_CONFIGURATION_IS_ENABLED = "is_enabled";
    private static final String KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_DATA_SERVER_URL = "data_server_url";
    private static final String KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_DATA_SERVER_PORT = "data_server_port";
    private static final String KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_KEEP_ALIVE_INTERVAL_MAX = "keep_alive_interval_max";
    private static final String KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_KEEP_ALIVE_INTERVAL_MIN = "keep_alive_interval_min";
    private static final String KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_RECONNECTION_INTERVAL_MAX = "reconnection_interval_max";
    private static final String KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_RECONNECTION_INTERVAL_MIN = "reconnection_interval_min";
    private static final String KANDY_WEB_SOCKET_PUSH_CONFIGURATION_IS_SECURE = "is_secure";

    /**
     * Constructor of KandyWebSocketConfigurationResponseHandler
     */
    protected KandyWebSocketConfigurationResponseHandler() {
        // Built with a null listener. onSuccess therefore checks listener before each handleEvent
        // call, and the error paths below only log unless a listener has been set.
        super(null);
    }

    @Override
    public final void onSuccess(JSONObject data) {
        // A null body is logged as an error, and the stored media config is left unchanged.
        if(data == null) {
            KandyLog.logError(TAG, "parseResponse:  empty response");
            if (listener != null)
                handleEvent(10501, " empty response");
            return;
        }

        // Null here only means data had no usable push_configuration object. Missing fields inside
        // it still produce non-null settings.
        CallSettings webSocketSettings = parseWebSocketConfiguration(data);

        // A missing section reports 10501 (when a listener exists) and skips the store below, so
        // the previous media config stays in effect.
        if(webSocketSettings == null) {
            KandyLog.logError(TAG, "parseResponse:  missing essential data in JSON response");
            if (listener != null)
                handleEvent(10501, " missing essential data in JSON response");
            return;
        }
        // Kept where the connect response keeps the same settings and the websocket reads them.
        KandyCore.getInstance().getComponents().getSettings().getAccessSettings().setMediaConfig(webSocketSettings);
    }
    
    /**
     * This method parse the returned JSON of the Push configuration and returns {@link CallSettings}
     * if the Json included the configuration settings, or null otherwise.
     * 
     * @param data JSON created of the information returned from the Push configuration.
     * @return {@link CallSettings} Object if the JSON included the configuration data, or null otherwise.
     */
    public static CallSettings parseWebSocketConfiguration(JSONObject data) {
        // Returns null when data is null or push_configuration is missing or not an object.
        // Otherwise it returns a CallSettings in which only the readable keys were set.
        KandyLog.logDebug(TAG, "parseKandyWebSocketConfiguration:");
        if(data == null) {
            KandyLog.logWarn(TAG, "parseKandyWebSocketConfiguration:  empty data");
            return null;
        }
        if(!data.has(KANDY_WEB_SOCKET_PUSH_CONFIGURATION)) {
            KandyLog.logError(TAG, "parseResponse:  missing push_configuration in JSON response");
            return null;
        }

        JSONObject kandyWebSocketConfiguration;
        try {
            kandyWebSocketConfiguration = data.getJSONObject(KANDY_WEB_SOCKET_PUSH_CONFIGURATION);
        } catch (JSONException e) {
            KandyLog.logError(TAG, "parseResponse:  missing push_configuration in JSON response");
            return null;
        }

        // A new CallSettings is returned every time, so fields absent from the JSON keep
        // CallSettings' own defaults, not earlier stored values.
        CallSettings result = new CallSettings();
        try {
        	result.setEnabled(kandyWebSocketConfiguration.getBoolean(KANDY_WEB_SOCKET_PUSH_CONFIGURATION_IS_ENABLED));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	result.setHost(kandyWebSocketConfiguration.getString(KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_DATA_SERVER_URL));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	result.setPort(kandyWebSocketConfiguration.getInt(KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_DATA_SERVER_PORT));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        // The keep-alive and reconnection bounds are set exactly as received. Nothing here checks
        // that min is at most max.
        try {
        	result.setKeepAliveIntervalMax(kandyWebSocketConfiguration.getInt(KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_KEEP_ALIVE_INTERVAL_MAX));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	result.setKeepAliveIntervalMin(kandyWebSocketConfiguration.getInt(KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_KEEP_ALIVE_INTERVAL_MIN));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	result.setReconnectionIntervalMax(kandyWebSocketConfiguration.getInt(KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_RECONNECTION_INTERVAL_MAX));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	result.setReconnectionIntervalMin(kandyWebSocketConfiguration.getInt(KANDY_WEB_SOCKET_PUSH_CONFIGURATION_CONNECTION_PARAMS_RECONNECTION_INTERVAL_MIN));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	// The secure flag is read last and independently, like every other field, so its
        	// failure affects only itself.
        	result.setSecure(kandyWebSocketConfiguration.getBoolean(KANDY_WEB_SOCKET_PUSH_CONFIGURATION_IS_SECURE));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        // Returned even if every field failed, which onSuccess will then store as the media
        // config.
        return result;
    }
}
