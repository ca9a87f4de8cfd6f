/*
 * Keeps the SDK's global switches in one lazily created instance and turns them, together with
 * session, media configuration and analytics state, into a JSON diagnostic report. Each setter
 * does one of three things: it stores a flag in a field that a matching getter returns, it pushes
 * the value straight into the shared Configuration singleton, or, for the power saver flag, it
 * notifies the WebSocket connection manager. buildReport assembles the report by calling one
 * builder per section and nesting their objects, and getApiKey renders the result as text. Secrets
 * pass through maskSecret before they reach the report.
 */
package com.ixroto.kandy.settings;

import android.hardware.Camera;

import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.KandySettings;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.communication.websocket.WebSocketConnectionManager;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.settings2.AccessSettings;
import com.ixroto.mobile.api.utilities.CodecSet;
import com.ixroto.mobile.api.utilities.Configuration;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.ICEServers;

import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Global SDK settings and diagnostic report.
 */
public final class KandyGlobalSettings implements KandySettings {

    /**
     * Log tag used by every log call in this class.
     */
    private static final String TAG = "KandyGlobalSettings";

    /**
     * Single shared instance, created by the first getInstance call; nothing else in this class
     * assigns it.
     */
    private static KandyGlobalSettings instance = null;

    /**
     * Base URL of the REST API, chosen by environment in the constructor, replaced by setApiKey
     * and reported as api_host.
     */
    public String apiBaseUrl;
    /**
     * Written by setApiSecret and returned by getApiSecret; it does not appear in the report.
     */
    private String deviceId;

    /**
     * Starts true, so a first setAutoReconnect(true) changes nothing and only logs.
     */
    private boolean powerSaverEnabled = true;
    private boolean mediaOnHoldDisabled = false;
    /**
     * Stays false until setCallTerminationPushEnabled is called.
     */
    private boolean callTerminationPushEnabled;
    private boolean sdkEnabled;
    private boolean sendKandyTokenInHeader;
    private boolean wakeupDestinationBeforeCallEnabled = false;
    /**
     * Written by b and returned by isCertificatePinningEnabled; false until b(true) is called.
     */
    private boolean certificatePinningEnabled;
    /**
     * Written by d and returned by isChatAckEnabled.
     */
    private boolean chatAckEnabled;
    private boolean loginWithoutPasswordEnabled;

    /**
     * Picks the API base URL from the build environment: the production host for PRODUCTION and
     * the development host for every other value. It then turns the SDK on.
     */
    private KandyGlobalSettings(){
        switch (SdkConfig.environment) {
            case PRODUCTION:
                apiBaseUrl = "https://api.service.example";
                break;
        default:
                apiBaseUrl = "https://dev-api.service.example";
        }

        sdkEnabled = true;
    }

    /**
     * Builds the instance on first use; every later call returns that same object, so all state in
     * this class is shared by every caller.
     */
    public static KandyGlobalSettings getInstance(){
        if(instance == null){
            instance = new KandyGlobalSettings();
        }

        return instance;
    }

    /**
     * Despite its name, replaces the API base URL that the report shows under api_host.
     */
    @Override
    public final void setApiKey(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    /**
     * Returns the whole diagnostic report as JSON text indented by four spaces. If pretty-printing
     * throws JSONException, it falls back to the compact single-line form of the same object. The
     * report is rebuilt on each call, so it reflects state at call time.
     */
    @Override
    public final String getApiKey() {
        KandyLog.logDebug(TAG, "getReport:  ");
        JSONObject report = buildReport();
        try{
            return report.toString(4);
        }catch (JSONException e){
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getReport:  " + e.getLocalizedMessage() +" Will be returned simple json string", e);
            return report.toString();
        }
    }


    /**
     * Enables or disables power saver mode.
     *
     * @param autoReconnect new power saver state; when false the module
     * registry is handed to the connection service first
     */
    @Override
    public final void setAutoReconnect(boolean autoReconnect) {
        // Acts only when the requested state differs from the current one; a repeated call with
        // the same value only writes a debug log.
        if (autoReconnect != this.powerSaverEnabled) {
            this.powerSaverEnabled = autoReconnect;
            KandyLog.logDebug(TAG, "setPowerSaverEnable: " + autoReconnect);
            // When power saver is turned off, the module registry is installed as the connection
            // manager's event dispatcher before the mode change is announced.
            if(!autoReconnect){
                WebSocketConnectionManager.getInstance().setEventDispatcher(KandyCore.getInstance().getModuleRegistry());
            }
            // Runs for both directions of change and after the field update, so the manager sees
            // the new value if it reads isPowerSaverEnabled back.
            WebSocketConnectionManager.getInstance().onPowerModeSettingsChange(autoReconnect);
        } else {
            KandyLog.logDebug(TAG, "setPowerSaverEnable:  we already in this mode:" + autoReconnect + " no need to update");
        }
    }

    /**
     * Stores the value in deviceId, which getApiSecret returns.
     */
    @Override
    public final void setApiSecret(String apiSecret) {
        this.deviceId = apiSecret;
    }

    @Override
    public final void setCallTerminationPushEnabled(boolean enabled) {
        // Sets callTerminationPushEnabled, which is what isCallTerminationPushEnabled returns.
        this.callTerminationPushEnabled = enabled;
    }

    @Override
    public final boolean isCallTerminationPushEnabled() {
        return callTerminationPushEnabled;
    }

    /**
     * Maps the flag onto the shared Configuration log level: true selects TRACE_WEBRTC and false
     * selects TRACE. No field in this class keeps the value.
     */
    @Override
    public final void setSecure(boolean secure) {
        Configuration.getInstance().setLogLevel(
                (secure) ? Constants.LogLevel.TRACE_WEBRTC : Constants.LogLevel.TRACE);
    }

    /**
     * True only while the configuration's log level is exactly TRACE_WEBRTC; any other level reads
     * as false.
     */
    @Override
    public final boolean isSecure() {
        return Configuration.getInstance().getLogLevel() == Constants.LogLevel.TRACE_WEBRTC;
    }

    @Override
    public final String getApiSecret() {
        return deviceId;
    }

    /**
     * Overrides the true set in the constructor; isSdkEnabled returns this value.
     */
    @Override
    public final void setSdkEnabled(boolean sdkEnabled) {
        this.sdkEnabled = sdkEnabled;
    }

    /**
     * Leaves every local field alone and only sets the shared configuration's
     * force-disable-media-on-hold flag to true.
     */
    @Override
    public final void reset() {
        Configuration.getInstance().setForceDisableMediaOnHold(
                true);
    }

    /**
     * Stores the flag that isMediaOnHoldDisabled returns; unlike reset, it does not touch
     * Configuration.
     */
    @Override
    public final void setCache(boolean cache) {
        this.mediaOnHoldDisabled = cache;
    }

    /**
     * Keeps the flag both locally, for isSendKandyTokenInHeader, and in the shared Configuration,
     * so the two match as long as only this method changes them.
     */
    @Override
    public final void setNotify(boolean notify) {
        this.sendKandyTokenInHeader = notify;
        Configuration.getInstance().setSendKandyTokenInHeader(notify);
    }
    //region Get/Setters
    public final boolean isPowerSaverEnabled() {
        return powerSaverEnabled;
    }public final boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public final boolean isMediaOnHoldDisabled() {
        return mediaOnHoldDisabled;
    }

    public final boolean isSendKandyTokenInHeader() {
        return sendKandyTokenInHeader;
    }

    /**
     * Of all the local flags, only this one is copied into the report's kandy_configuration
     * section.
     */
    public final void setWakeupDestinationBeforeCallEnabled(boolean enable) {
        wakeupDestinationBeforeCallEnabled = enable;
    }

    public final boolean isWakeupDestinationBeforeCallEnabled() {
        return wakeupDestinationBeforeCallEnabled;
    }
//endregion


    //region privates

    private static String maskSecret(String value) {
        // Null stays null so callers can substitute "NA"; every other value becomes the same fixed
        // run of asterisks. The report therefore shows whether a secret is set but never its
        // content.
        return value == null ? null : "********";
    }

    /**
     * Builds the tree result → report → {kandy_sdk, kandy_api, power_saver_enabled, spidr_sdk},
     * with analytics_report_configuration and kandy_configuration beside report at the top. Each
     * put sits in its own try block, so a JSONException loses only that one key and the rest of
     * the report is still returned.
     */
    private JSONObject buildReport(){
        KandyLog.logDebug(TAG, "getJsonReport: hidePasswords: true");
        JSONObject result = new JSONObject();

        JSONObject report = new JSONObject();

        JSONObject kandySDK = new JSONObject();
        try {
            // The reported SDK version is a fixed literal, not read from any configuration.
            kandySDK.put("version", "1.8.138");
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        try {
            // user_info and domain_data are nested inside kandy_sdk, not placed directly in
            // report.
            kandySDK.put("user_info", KandyGlobalSettings.buildKandyUserInfo());
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        try {
            kandySDK.put("domain_data", KandyGlobalSettings.buildKandyDomainData());
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        try {
            report.put("kandy_sdk", kandySDK);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        try {
            // This section reads the instance field apiBaseUrl, which is why buildKandyApiInfo is
            // not static like the other builders.
            report.put("kandy_api", buildKandyApiInfo());
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        try {
            // Reports the stored power saver flag, which setAutoReconnect changes.
            report.put("power_saver_enabled", powerSaverEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        JSONObject spidrSdk = new JSONObject();

        try {
            spidrSdk.put("configuration",
                    KandyGlobalSettings.buildSpidrConfiguration());
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        try {
            KandyCore.getInstance().getComponents().getSpidrModule().getAccessSettings();
            // The version comes from a static AccessSettings method; a failure here is logged as a
            // warning, whereas the other sections log errors.
            spidrSdk.put("version", AccessSettings.getSdkVersion());
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            report.put("spidr_sdk", spidrSdk);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        try {
            result.put("report", report);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        JSONObject globalSettings = new JSONObject();

        try {
            // Read through the getter, so the report matches what
            // isWakeupDestinationBeforeCallEnabled returns.
            globalSettings.put("wakeup_destination_before_call_enabled", isWakeupDestinationBeforeCallEnabled());
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        try {
            KandyCore.getInstance();
            // The analytics filter is serialized by its own toJson and placed at the top level
            // beside report, not inside it.
            result.put("analytics_report_configuration", ReportCoreService.getInstance().getReportFilter().toJson());
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        try {
            // globalSettings was filled above, so the nested object already holds its key when it
            // is attached.
            result.put("kandy_configuration", globalSettings);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logError(TAG, "getReport:  " + e.getLocalizedMessage(), e);
        }

        return result;
    }

    private static JSONObject buildKandyDomainData(){

        // Unlike the user section, these values get no "NA" fallback. org.json's put removes a key
        // whose value is null, so a missing API key, secret or name leaves that field out of
        // domain_data entirely.
        String apiKey = Kandy.getSessionService().getKandyDomain().getApiKey();
        String apiSecret = maskSecret(Kandy.getSessionService().getKandyDomain().getApiSecret());
        String domainName = Kandy.getSessionService().getKandyDomain().getName();

        JSONObject kandyDomain = new JSONObject();

        try {
            kandyDomain.put("api_key", apiKey);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getKandyDomain:  " + e.getLocalizedMessage(), e);
        }

        try {
            kandyDomain.put("api_secret", apiSecret);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getKandyDomain:  " + e.getLocalizedMessage(), e);
        }

        try {
            kandyDomain.put("name", domainName);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getKandyDomain:  " + e.getLocalizedMessage(), e);
        }

        return kandyDomain;
    }

    private static JSONObject buildKandyUserInfo(){

        JSONObject kandyUser = new JSONObject();

        // Each user field falls back to "NA" when null, so all four keys always appear in
        // user_info.
        String user = Kandy.getSessionService().getKandyUser().getUser();
        if(user == null){
            user = "NA";
        }

        String userId = Kandy.getSessionService().getKandyUser().getUserId();
        if(userId == null){
            userId = "NA";
        }

        // The mask runs before the null check: an unset password is reported as "NA", and any set
        // password as asterisks.
        String password = maskSecret(Kandy.getSessionService().getKandyUser().getPassword());
        if(password == null){
            password = "NA";
        }

        String kandyDeviceId = Kandy.getSessionService().getKandyUser().getKandyDeviceId();
        if(kandyDeviceId == null){
            kandyDeviceId = "NA";
        }

        try {
            kandyUser.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getKandyUserInfo:  " + e.getLocalizedMessage(), e);
        }

        try {
            kandyUser.put("user_id", userId);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getKandyUserInfo:  " + e.getLocalizedMessage(), e);
        }

        try {
            kandyUser.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getKandyUserInfo:  " + e.getLocalizedMessage(), e);
        }

        try {
            kandyUser.put("kandy_device_id", kandyDeviceId);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getKandyUserInfo:  " + e.getLocalizedMessage(), e);
        }

        return kandyUser;
    }

    private JSONObject buildKandyApiInfo(){

        JSONObject kandyApi = new JSONObject();

        // The API version comes from build configuration and the host from this instance's current
        // base URL.
        String apiVersion = SdkConfig.apiVersion;
        String apiHost = apiBaseUrl;

        try {
            kandyApi.put("api_version", apiVersion);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getKandyAPIInfo:  " + e.getLocalizedMessage(), e);
        }

        try {
            kandyApi.put("api_host", apiHost);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getKandyAPIInfo:  " + e.getLocalizedMessage(), e);
        }

        return kandyApi;
    }

    private static JSONObject buildSpidrConfiguration() {
        JSONObject config = new JSONObject();

        // Every value in this section is read from this one Configuration object, reached through
        // the core's spidr module access settings.
        Configuration configuration = KandyCore.getInstance().getComponents().getSpidrModule().getAccessSettings().getConfiguration();

        String username = configuration.getUsername();
        String password = maskSecret(configuration.getPassword());
        String restServerIp = configuration.getRestServerIp();

        String wsServerIp = configuration.getWebSocketServerIp();

        // Placeholders kept when the configuration supplies no value for camera mode or
        // resolution.
        String cameraPosition = "NA";
        String videoResolution = "NA";

        Camera.Size resolution = configuration.getVideoResolution();
        // A size of width 640 and height 480, for example, is reported as "640x480"; a null size
        // keeps "NA".
        if (resolution != null)
            videoResolution = "" + resolution.width + "x" + resolution.height;

        // Starts at -1 so the report still has a number if reading the expiry time throws.
        int subscriptionExpireTime = -1;

        int restServerPort;
        int wsServerPort;

        String mediaType;

        boolean enableAudit;
        boolean requestHttpProtocol;
        boolean dtlsEnabled;

        int dtmfToneDuration;
        int auditFrequency;
        String certificate;
        String preferredAudioCodecs;
        String preferredVideoCodecs;
        JSONArray iceServerUri;

        String orientationMode;

        if (username == null) {
            username = "NA";
        }

        if (password == null) {
            password = "NA";
        }

        if (restServerIp == null) {
            restServerIp = "NA";
        }

        if (wsServerIp == null) {
            wsServerIp = "NA";
        }

        restServerPort = configuration.getRestServerPort();
        wsServerPort = configuration.getWebSocketServerPort();

        requestHttpProtocol = configuration.getRequestHttpProtocol();
        dtlsEnabled = configuration.isDTLS();

        // Only NullPointerException is caught here; in that case subscription_expires reports -1.
        try {
            subscriptionExpireTime = configuration.getSubscriptionExpireTime();
        } catch (NullPointerException ignored) {
        }

        certificate = "NA";
        // The certificate object is rendered with its own toString; when there is none, "NA" is
        // reported.
        if (configuration.getServerCertificate() != null) {
            certificate = configuration.getServerCertificate().toString();
        }

        enableAudit = configuration.isAuditEnabled();
        auditFrequency = configuration.getAuditFrequence();
        orientationMode = "NA";

        // Enum values are reported by name(), and a null value keeps "NA".
        if (configuration.getOrientationMode() != null) {
            orientationMode = configuration.getOrientationMode().name();
        }

        dtmfToneDuration = configuration.getDtmfToneDuration();

        // Mode 0 is reported as CAMERA_FACING_BACK and 1 as CAMERA_FACING_FRONT; any other value
        // leaves camera_position as "NA".
        switch (configuration.getDefaultCameraMode()) {
            case 0:
                cameraPosition = "CAMERA_FACING_BACK";
                break;

            case 1:
                cameraPosition = "CAMERA_FACING_FRONT";
                break;
        }

        mediaType = "NA";
        // The notification type's name is reported under the key connection_type.
        if (configuration.getNotificationType() != null) {
            mediaType = configuration.getNotificationType().name();
        }

        // One codec set feeds both lists, and if it is null both keep the default text. With a
        // set, Arrays.toString produces bracketed, comma-separated entries such as "[A, B]", and a
        // null array inside the set prints as "null".
        CodecSet preferredCodecSet = configuration.getPreferredCodecSet();
        preferredAudioCodecs = "USE SPiDER SDK DEFAULTS";

        if (preferredCodecSet != null) {
            preferredAudioCodecs = Arrays.toString(preferredCodecSet
                    .audioCodecs);
        }

        preferredVideoCodecs = "USE SPiDER SDK DEFAULTS";

        if (preferredCodecSet != null) {
            preferredVideoCodecs = Arrays.toString(preferredCodecSet
                    .videoCodecs);
        }

        Collection<ICEServers.ICEServer> iceStructs = null;
        if (configuration.getICEServers() != null) {
            iceStructs = configuration.getICEServers().getIceServers();
        }

        // With two servers, for example, the array holds their two URLs in collection order. A
        // null holder, a null collection or an empty one all produce the one-element array ["NA"].
        iceServerUri = new JSONArray();
        if (iceStructs != null && !iceStructs.isEmpty()) {
            for (ICEServers.ICEServer iceStruct : iceStructs) {
                iceServerUri.put(iceStruct.getUrl());
            }
        } else {
            iceServerUri.put("NA");
        }

        try {
            // From here on, each key is written in its own try block, so a failing key is logged
            // as a warning and skipped while the remaining keys are still added.
            config.put("user_name", username);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("user_password", password);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("rest_server_ip", restServerIp);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("rest_server_port", restServerPort);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("web_socket_server_ip", wsServerIp);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("request_protocol_http", requestHttpProtocol);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("web_socket_server_port", wsServerPort);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("connection_type", mediaType);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("dtls", dtlsEnabled);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("certificate", certificate);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("ice_server_uri", iceServerUri);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("audit_enable", enableAudit);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("audit_frequency", auditFrequency);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("camera_position", cameraPosition);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("dtmf_tone_duration", dtmfToneDuration);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("subscription_expires", subscriptionExpireTime);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("preferred_audio_codec_list", preferredAudioCodecs);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("preferred_video_codec_list", preferredVideoCodecs);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            // Always the fixed placeholder; no configuration value is read for this key.
            config.put("subscription_localization", "NA");
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            config.put("orientation_mode", orientationMode);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        try {
            // Holds the "WIDTHxHEIGHT" text built above, or "NA" when no resolution is configured.
            config.put("video_resolution", videoResolution);
        } catch (JSONException e) {
            e.printStackTrace();
            KandyLog.logWarn(TAG, "getSPiDRSDKConfiguration: " + e.getLocalizedMessage(), e);
        }

        return config;

    }

    //endregion
    
    

    @Override
    public final boolean isCertificatePinningEnabled() {
        // Returns the flag most recently passed to b; false if b was never called.
        return certificatePinningEnabled;
    }

    @Override
    public final void b(boolean enabled) {
        certificatePinningEnabled = enabled;
    }

    /**
     * Returns the flag most recently passed to d; false if d was never called.
     */
    public final boolean isChatAckEnabled() {
        return chatAckEnabled;
    }

    @Override
    public final void d(boolean enabled) {
        chatAckEnabled = enabled;
    }

    @Override
    public final void e(boolean enabled) {
        loginWithoutPasswordEnabled = enabled;
    }
}
