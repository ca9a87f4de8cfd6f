/*
 * Holds the call SDK's Configuration object and subscription parameters, and copies server
 * settings from a SpidrConfigurationData into that Configuration. The constructor sets the camera
 * orientation mode, installs a SpidrLogger and creates subscription parameters for the Call
 * service with a 3600 expiry. applyConfiguration then writes REST, WebSocket, ICE, audit, DTLS,
 * codec and call-feature values, along with the token and ids from the current session.
 * resetConfiguration puts the connection values back to null, -1, false or empty. Primary, backup
 * and media settings are only stored for callers and are not read by either method.
 */
package com.ixroto.kandy.settings2;

import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.spidr.logging.SpidrLogger;
import com.ixroto.mobile.ServiceProvider;
import com.ixroto.mobile.api.utilities.AudioCodecConfiguration;
import com.ixroto.mobile.api.utilities.CodecSet;
import com.ixroto.mobile.api.utilities.Configuration;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.ICEServers;
import com.ixroto.mobile.api.utilities.LoggingInterface;
import com.ixroto.mobile.api.utilities.OrientationMode;
import com.ixroto.mobile.impl.utilities.SubscriptionParameters;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccessSettings {
    /**
     * Only the Call service is subscribed; every instance passes this one static array to its
     * subscription parameters.
     */
    private static final Constants.SubscribeServices[] subscribeServices = {Constants.SubscribeServices.Call};
    // Entities
    private Configuration configuration;
    private SubscriptionParameters subscriptionParameters;
    private LoggingInterface logger;

    // Settings
    private SpidrConfigurationData primaryConfig;
    private SpidrConfigurationData backupConfig;
    private CallSettings mediaConfig;

    /**
     * Constructor
     */
    public AccessSettings() {
        // Every setter in this class acts on the object returned by Configuration.getInstance();
        // the audio codec step in applyConfiguration fetches it the same way rather than using
        // this field.
        configuration = Configuration.getInstance();
        configuration.setOrientationMode(OrientationMode.CAMERA_ORIENTATION_USES_STATUS_BAR);
        logger = new SpidrLogger();
        configuration.setLogger(logger);

        subscriptionParameters = new SubscriptionParameters();
        // This 3600 default stays in place until applyConfiguration receives a positive expiry.
        subscriptionParameters.setExpireTime(3600);
        subscriptionParameters.setServices(subscribeServices);
    }

    public static String getSdkVersion() {
        // Depends on Kandy.getContext() being available when this is called.
        return ServiceProvider.getInstance(Kandy.getContext()).getVersion();
    }

    /**
     * @return the backupConfig
     */
    public final SpidrConfigurationData getBackupConfig() {
        return backupConfig;
    }

    /**
     * @param config the mediaConfig to set
     */
    public final void setMediaConfig(CallSettings config) {
        mediaConfig = config;
    }

    /**
     * @param activeConfig the primaryConfig to set
     */
    public final void setPrimaryConfig(SpidrConfigurationData activeConfig) {
        primaryConfig = activeConfig;
    }

    /**
     * @return the primaryConfig
     */
    public final SpidrConfigurationData getPrimaryConfig() {
        return primaryConfig;
    }

    /**
     * @param backupConfig the backupConfig to set
     */
    public final void setBackupConfig(SpidrConfigurationData backupConfig) {
        this.backupConfig = backupConfig;
    }

    public final SubscriptionParameters getSubscriptionParameters() {
        return subscriptionParameters;
    }

    /**
     * Applies the given configuration data to the mobile SDK configuration.
     *
     * @param data the configuration data
     */
    public final void applyConfiguration(SpidrConfigurationData data) {
        KandyLog.logDebug("KandyAccessSettings", "setConfiguration: data: " + data);
        // A zero or negative expiry keeps the current value, so 0 leaves the constructor's 3600 or
        // an earlier positive value in place.
        int expireTime = data.getSubscriptionExpireTime();

        // Set expiration time
        if (expireTime > 0) {
            subscriptionParameters.setExpireTime(expireTime);
        }

        // Set Kandy Version
        this.configuration.setKandyVersion(data.getRestApiVersion());

        String token;
        String deviceId;
        String nativeDeviceId;
        // The token comes from the user state, the configuration's device id gets the session's
        // user id, and its native id gets the session's device id; a null session makes these
        // calls throw NullPointerException.
        token = KandyCore.getInstance().getStateManager().getUserState().getKandyToken();
        deviceId = Kandy.getSessionService().getSession().getUserId();
        nativeDeviceId = Kandy.getSessionService().getSession().getDeviceId();

        this.configuration.setDeviceId(deviceId);
        this.configuration.setDeviceNativeId(nativeDeviceId);
        this.configuration.setKandyToken(token);

        // Set REST Server Host
        String restServerIp = data.getRestServerAddress();
        this.configuration.setRestServerIp(restServerIp);

        // Set REST port
        int restServerPort = data.getRestServerPort();
        // Ports are copied as given, with no range check.
        this.configuration.setRestServerPort(restServerPort);

        //WebSocket Host
        String webSocketServerIp = data.getWebSocketServerAddress();
        this.configuration.setWebSocketServerIp(webSocketServerIp);

        int wsPort = data.getWebSocketServerPort();
        this.configuration.setWebSocketServerPort(wsPort);

        // Only a positive idle timeout is applied; otherwise the Configuration keeps its previous
        // value.
        if (data.getWebSocketIdleTimeout() > 0)
            this.configuration.setWebSocketIdleTimeout(data.getWebSocketIdleTimeout());

        boolean isSecured = data.isWebSocketSecure();
        this.configuration.setSecuredWSProtocol(isSecured);

        int dtmfToneDuration = data.getDtmfToneDuration();
        this.configuration.setDtmfToneDuration(dtmfToneDuration);

        // A new ICEServers is built on every call, so servers from an earlier configuration are
        // replaced, and a null or empty list leaves an empty set.
        ICEServers iceServers = new ICEServers();
        List<String> iceServerList = data.getServerAddresses();
        if (iceServerList != null && !iceServerList.isEmpty()) {
            for (String iceServerItem : iceServerList) {
                iceServers.addICEServer(iceServerItem);
            }
        }
        this.configuration.setICEServers(iceServers);
        this.configuration.setIceOption(data.getIceOptions());

        String restProtocol = data.getRestProtocol();

        // The flag is false only when the protocol equals "https" in any case, so "HTTPS" gives
        // false while null, "http" or any other value gives true.
        boolean requestHttpProtocol = (restProtocol != null && restProtocol.equalsIgnoreCase("https")) ? false : true;

        this.configuration.setRequestHttpProtocol(requestHttpProtocol);

        boolean auditEnabled = data.isAuditEnabled();
        this.configuration.setAuditEnabled(auditEnabled);
        // The audit frequency is copied only when auditing is enabled; otherwise the previous
        // frequency stays.
        if (auditEnabled) {
            int auditFrequence = data.getAuditFrequency();
            this.configuration.setAuditFrequence(auditFrequence);
        }

        boolean DTLSEnabled = data.isDtlsEnabled();
        this.configuration.setDTLS(DTLSEnabled);

        // A null codec set leaves the previously preferred set in place.
        if (data.getCodecSet() != null)
            this.configuration.setPreferredCodecSet(data.getCodecSet());

        // Only the names EARLY_MEDIA and RINGING_FEEDBACK are turned into call features, and other
        // entries are dropped; for example ["EARLY_MEDIA", "OPUS"] yields one feature. A list with
        // no match sets an empty array, while a null or empty list leaves the features unchanged.
        List<String> additionalCapabilities = data.getCodecNames();
        if (additionalCapabilities != null && !additionalCapabilities.isEmpty()) {
            List<String> tempList = new ArrayList<String>();
            for (String capability : additionalCapabilities) {
                if (capability.equals("EARLY_MEDIA")) {
                    tempList.add(Constants.SupportedCallFeatures.EARLY_MEDIA.toString());
                } else if (capability.equals("RINGING_FEEDBACK")) {
                    tempList.add(Constants.SupportedCallFeatures.RINGING_FEEDBACK.toString());
                }
            }
            String[] arrayString = tempList.toArray(new String[tempList.size()]);
            this.configuration.setSupportedCallFeatures(arrayString);
        }

        // Only a positive ICE collection timeout is applied.
        if (data.getIceCollectionTimeout() > 0)
            this.configuration.setICECollectionTimeout(data.getIceCollectionTimeout());

        // "codecSet" is required: "MOBILESDK" selects the mobile SDK preferred set and any other
        // value selects the WebRTC default set. If the key is missing or an optional key has the
        // wrong type, a JSONException skips the whole audio codec step, but the settings already
        // written above stay applied.
        JSONObject jsonBody = data.getAudioCodecConfiguration();
        if (jsonBody != null) {
            try {
                AudioCodecConfiguration audioCodecConfiguraton;
                String prefferedCodecName = jsonBody.getString("codecSet");
                if (prefferedCodecName.equals("MOBILESDK")) {
                    audioCodecConfiguraton = new AudioCodecConfiguration(AudioCodecConfiguration.DefaultConfigurationType.MOBILESDK_PREFERRED_SET);
                } else {
                    audioCodecConfiguraton = new AudioCodecConfiguration(AudioCodecConfiguration.DefaultConfigurationType.WEBRTC_DEFAULT_SET);
                }

                if (jsonBody.has("opusFec"))
                    audioCodecConfiguraton.setOpusFec(jsonBody.getBoolean("opusFec"));

                if (jsonBody.has("opusDtx"))
                    audioCodecConfiguraton.setOpusDtx(jsonBody.getBoolean("opusDtx"));

                if (jsonBody.has("ptime"))
                    audioCodecConfiguraton.setPtime(jsonBody.getInt("ptime"));

                if (jsonBody.has("opusMaxAverageBitRate"))
                    audioCodecConfiguraton.setOpusMaxAverageBitRate(jsonBody.getInt("opusMaxAverageBitRate"));

                if (jsonBody.has("opusMaxPlaybackRate"))
                    audioCodecConfiguraton.setOpusMaxPlaybackRate(jsonBody.getInt("opusMaxPlaybackRate"));

                // Reached only after every present key has parsed, so the audio codec
                // configuration is never applied half-filled.
                Configuration.getInstance().setAudioCodecConfigurations(audioCodecConfiguraton);
            } catch (JSONException e) {
                e.printStackTrace();
                KandyLog.logWarn("KandyAccessSettings", "setConfiguration: " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * @return the mediaConfig
     */
    public final CallSettings getMediaConfig() {
        return mediaConfig;
    }

    /**
     * @return the configuration
     */
    public final Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Clears the connection related values of the configuration.
     */
    public final void resetConfiguration() {

        // Device ids, the idle timeout, DTMF duration, ICE option, call features and subscription
        // parameters are not touched here and keep their last applied values.
        this.configuration.setUsername(null);

        this.configuration.setPassword(null);

        this.configuration.setKandyVersion(null);

        this.configuration.setKandyToken(null);

        this.configuration.setRestServerIp(null);

        this.configuration.setRestServerPort(-1);

        this.configuration.setWebSocketServerIp(null);

        this.configuration.setWebSocketServerPort(-1);

        this.configuration.setSecuredWSProtocol(false);

        ICEServers iceServers = new ICEServers();

        this.configuration.setICEServers(iceServers);

        // false is the value applyConfiguration uses when the REST protocol is "https".
        this.configuration.setRequestHttpProtocol(false);

        this.configuration.setAuditEnabled(false);

        this.configuration.setAuditFrequence(-1);

        this.configuration.setDTLS(false);

        // The codec set is replaced with one built from two nulls instead of being set to null.
        this.configuration.setPreferredCodecSet(new CodecSet(null, null));
    }

    /**
     * @return the activeConfig
     */
    public final SpidrConfigurationData getActiveConfig() {
        // Returns the primary configuration; the backup is never returned through this method.
        return primaryConfig;
    }
}
