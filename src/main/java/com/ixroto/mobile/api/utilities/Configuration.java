package com.ixroto.mobile.api.utilities;

import android.hardware.Camera;

import java.io.File;
import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides methods to configure any one of the properties like user name, password and others.
 */
public class Configuration {


    /**
     * Holds no settings of its own. Every accessor reads or writes static fields of Config, so all
     * instances share one state.
     */
    private static Configuration instance;

    /**
     * Gets an instance of this class.
     *
     * @return the instance of this class.
     */
    public static Configuration getInstance() {

        // Created on the first call and reused after that.
        if (null == instance)
            instance = new Configuration();

        return instance;
    }

    /**
     * Gets Audit frequency.
     *
     * @return the Audit frequency.
     */
    public int getAuditFrequence() {
        return com.ixroto.mobile.impl.utilities.Config.auditFrequence;
    }

    /**
     * Gets the authorization name.
     *
     * @return the authorization name.
     */
    public String getAuthorizationName() {
        return com.ixroto.mobile.impl.utilities.Config.authName;
    }

    /**
     * Gets Default camera mode.
     *
     * @return the default camera mode.
     */
    public int getDefaultCameraMode() {
        return com.ixroto.mobile.impl.utilities.Config.defaultCameraMode;
    }

    /**
     * Get default ICE password.
     *
     * @return the default ICE password.
     */
    public String getDefaultICEPassword() {
        return com.ixroto.mobile.impl.utilities.Config.defaultICEPassword;
    }

    /**
     * Gets default ICE username.
     *
     * @return the default ICE username.
     */
    public String getDefaultICEUsername() {
        return com.ixroto.mobile.impl.utilities.Config.defaultICEUsername;
    }

    /**
     * Gets DTMF tone duration.
     *
     * @return the DTMF tone duration.
     */
    public int getDtmfToneDuration() {
        return com.ixroto.mobile.impl.utilities.Config.dtmfToneDuration;
    }

    /**
     * This method returns whether sending of media is disabled while a call is on hold.
     *
     * @return a boolean value.
     */
    public boolean getForceDisableMediaOnHold() {
        return com.ixroto.mobile.impl.utilities.Config.forceDisableMediaOnHold;
    }

    /**
     * This method gets the current video frames per second.
     *
     * @return the current video frame per second.
     */
    public int getFps() {
        return com.ixroto.mobile.impl.utilities.Config.fps;
    }


    /**
     * Gets ICE collection timeout period.
     *
     * @return the ICE collection timeout.
     */
    public int getICECollectionTimeout() {
        return com.ixroto.mobile.impl.utilities.Config.ICECollectionTimeout;
    }

    /**
     * Gets the ICE server parameters.
     *
     * @return the ICE servers.
     */
    public ICEServers getICEServers() {
        return com.ixroto.mobile.impl.utilities.Config.ICEServers;
    }

    /**
     * Gets the ICE option.
     *
     * @return the ICE option.
     */
    public ICEOptions getIceOption() {

        return com.ixroto.mobile.impl.utilities.Config.iceOption;
    }

    /**
     * This method gets the token associated with Cloud server communication.
     *
     * @return token associated with the Cloud server.
     */
    public String getKandyToken() {
        return com.ixroto.mobile.impl.utilities.Config.kandyToken;
    }

    /**
     * This method gets the version associated with Cloud server communication.
     *
     * @return version of the cloud server.
     */
    public String getKandyVersion() {
        return com.ixroto.mobile.impl.utilities.Config.kandyVersion;
    }


    /**
     * Gets log level.
     *
     * @return the log level.
     */
    public com.ixroto.mobile.api.utilities.Constants.LogLevel getLogLevel() {
        return com.ixroto.mobile.impl.utilities.Config.logLevel;
    }

    /**
     * This method gets the registered logger.
     *
     * @return the instance of LoggingInterface
     */
    public LoggingInterface getLogger() {
        return com.ixroto.mobile.impl.utilities.Config.log;
    }

    /**
     * This method gets the notification type.
     *
     * @return the type of notification.
     */
    public Constants.NotificationType getNotificationType() {
        return com.ixroto.mobile.impl.utilities.Config.notificationType;
    }

    /**
     * Gets the subscription expire time.
     *
     * @return the subscription expire time.
     */
    public int getSubscriptionExpireTime() {
        return com.ixroto.mobile.impl.utilities.Config.subscriptionParameters.getExpireTime();
    }

    /**
     * @return
     *         Returns configured Opus codec parameters
     */
    public AudioCodecConfiguration getOpusConfigurations(){
        // Returns the stored object itself, so its setters change the active configuration
        // directly.
        return com.ixroto.mobile.impl.utilities.Config.audioCodecConfiguration;
    }

    /**
     * Gets the orientation mode for the mobile devices.
     *
     * @return OrientationMode enum value. uses for video capture and rendering.
     */
    public OrientationMode getOrientationMode() {
        return com.ixroto.mobile.impl.utilities.Config.orientationMode;
    }

    /**
     * Gets password.
     *
     * @return the password.
     */
    public String getPassword() {
        return com.ixroto.mobile.impl.utilities.Config.password;
    }

    /**
     * This method gets the codec set to be the preferred codecs.
     *
     * @return codec set
     */
    public CodecSet getPreferredCodecSet() {
        return com.ixroto.mobile.impl.utilities.Config.preferredCodecSet;
    }

    /**
     * This method gets the push server URL.
     *
     * @return the push server URL
     */
    public URL getPushServerURL() {
        return com.ixroto.mobile.impl.utilities.Config.pushServerURL;
    }

    /**
     * @return
     *      Returns configured audio/video receive limit settings
     */
    public CallReceiveBandwidthLimit getReceiveBandwidthSetting() {
        return com.ixroto.mobile.impl.utilities.Config.callReceiveBandwidthLimit;
    }

    /**
     * This method returns a list of codecs possible to replace.
     *
     * @return a list of codecs to replace.
     */
    public List<CodecToReplace> getReplaceCodecSet() {

        return com.ixroto.mobile.impl.utilities.Config.replaceCodecSet;
    }

    /**
     * This method returns boolean value, specifying rest request should be http.
     *
     * @return a boolean value.
     */
    public boolean getRequestHttpProtocol() {

        return com.ixroto.mobile.impl.utilities.Config.requestHttpProtocol;
    }

    /**
     * This method gets the REST server IP address.
     *
     * @return the REST server IP address.
     */
    public String getRestServerIp() {
        return com.ixroto.mobile.impl.utilities.Config.restServerIp;
    }

    /**
     * This method gets the REST server port number.
     *
     * @return the REST server port number.
     */
    public int getRestServerPort() {
        return com.ixroto.mobile.impl.utilities.Config.restServerPort;
    }
    /**
     * This method returns boolean value, specifying web socket connection should be secure.
     *
     * @return a boolean value.
     */
    public boolean getSecuredWSProtocol() {

        return com.ixroto.mobile.impl.utilities.Config.securedWSProtocol;
    }

    /**
     * This method gets the Server Certificate.
     *
     * @return the server certificate.
     */
    public Certificate getServerCertificate() {

        return com.ixroto.mobile.impl.utilities.Config.serverCertificate;
    }
    /**
     *  This method gets the SlowStartCallPolicy.
     *
     *  @return the SlowStartCallPolicy
     */
    public SlowStartCallPolicy getSlowStartCallPolicy(){

        return com.ixroto.mobile.impl.utilities.Config.slowStartCallPolicy;
    }

    /**
     * gets the supported call and register features in string array.
     *
     * @return the supported features.
     */
    public String[] getSupportedCallFeatures() {
        // Call features come first, then register features; duplicates between the two lists are
        // kept. The array is new on each call, so writing to it does not change the configuration.
        ArrayList<String>   allFeatures = new ArrayList<>();
        allFeatures.addAll(com.ixroto.mobile.impl.utilities.Config.supportedFeatures.getCallFeatures());
        allFeatures.addAll(com.ixroto.mobile.impl.utilities.Config.supportedFeatures.getRegisterFeatures());
        return allFeatures.toArray(new String[allFeatures.size()]);
    }

    /**
     * Gets the username.
     *
     * @return the username.
     */
    public String getUsername() {
        return com.ixroto.mobile.impl.utilities.Config.userName;
    }

    /**
     * Gets the video resolution.
     *
     * @return the video resolution
     */
    public Camera.Size getVideoResolution() {
        return com.ixroto.mobile.impl.utilities.Config.videoResolution;
    }

    /**
     * Gets web socket's idle timeout.
     *
     * @return web socket's idle timeout.
     */
    public int getWebSocketIdleTimeout() {
        return com.ixroto.mobile.impl.utilities.Config.webSocketIdleTimeout;
    }

    /**
     * Gets web socket's IP. Falls back to the REST server IP when none is set.
     *
     * @return web socket's IP.
     */
    public String getWebSocketServerIp() {
        // Only null falls back; an empty string is returned as is. The fallback is read each time,
        // so while no web socket IP is set, a later setRestServerIp changes the result.
        if (com.ixroto.mobile.impl.utilities.Config.webSocketServerIp == null) {
            return com.ixroto.mobile.impl.utilities.Config.restServerIp;
        }
        return com.ixroto.mobile.impl.utilities.Config.webSocketServerIp;
    }

    /**
     * Gets web socket's port number.
     *
     * @return web socket's port number.
     */
    public int getWebSocketServerPort() {
        return com.ixroto.mobile.impl.utilities.Config.webSocketServerPort;
    }

    /**
     * This method is used to determine whether Audit is enabled or disabled.
     *
     * @return True if Audit is enabled or False if it is disabled.
     */
    public boolean isAuditEnabled() {
        return com.ixroto.mobile.impl.utilities.Config.isAudit;
    }

    /**
     * This method returns boolean value, specifying whether DTLS encryption is on or not.
     *
     * @return a boolean value.
     */
    public boolean isDTLS() {
        return com.ixroto.mobile.impl.utilities.Config.DTLS;
    }


    /**
     * Set the OPUS Codec configurations
     *
     * @param audioCodecConfiguration {@link  com.ixroto.mobile.api.utilities.AudioCodecConfiguration}
     */
    public void setAudioCodecConfigurations(AudioCodecConfiguration audioCodecConfiguration) {
        // Stores the reference, so later changes to the same object still take effect.
        com.ixroto.mobile.impl.utilities.Config.audioCodecConfiguration = audioCodecConfiguration;
    }

    /**
     * This method is used to set Audit enable or disable.
     *
     * @param isAudit <code>Boolean</code>.
     */
    public void setAuditEnabled(boolean isAudit) {
        com.ixroto.mobile.impl.utilities.Config.isAudit = isAudit;
    }

    /**
     * This method is used to set Audit frequency.
     *
     * @param auditFrequence
     */
    public void setAuditFrequence(int auditFrequence) {
        com.ixroto.mobile.impl.utilities.Config.auditFrequence = auditFrequence;
    }

    /**
     * Sets the authorization name.
     *
     * @param authName
     */
    public void setAuthorizationName(String authName) {
        com.ixroto.mobile.impl.utilities.Config.authName = authName;
    }

    /**
     * Add certificate details which can be used to setup secure socket layer.
     *
     * @param storeType        supported storetype e.g. "JKS" (Java keystore)
     * @param storePassword    keystore password
     * @param keyStoreFile     keystore file
     * @param keyPassword      private key password
     */
    public void setCertificateDetails(String storeType, String storePassword, File keyStoreFile, String keyPassword) {

        // A new CertificateValues replaces the old one on each call, so all four values are set
        // together and none are kept from before.
        com.ixroto.mobile.impl.utilities.Config.certificateValues = new com.ixroto.mobile.api.utilities.Constants.CertificateValues();
        com.ixroto.mobile.impl.utilities.Config.certificateValues.STORE_TYPE = storeType;
        com.ixroto.mobile.impl.utilities.Config.certificateValues.STORE_PASSWORD = storePassword;
        com.ixroto.mobile.impl.utilities.Config.certificateValues.KEY_STORE_FILE = keyStoreFile;
        com.ixroto.mobile.impl.utilities.Config.certificateValues.KEY_PASSWORD = keyPassword;
    }

    /**
     * Sets whether DTLS is used.
     *
     * @param DTLS
     */
    public void setDTLS(boolean DTLS) {
        com.ixroto.mobile.impl.utilities.Config.DTLS = DTLS;
    }

    /**
     * Sets default camera mode.
     *
     * @param defaultCameraMode
     */
    public void setDefaultCameraMode(int defaultCameraMode) {
        com.ixroto.mobile.impl.utilities.Config.defaultCameraMode = defaultCameraMode;
    }

    /**
     * Sets device id
     *
     * @param deviceId
     */
    public void setDeviceId(String deviceId) {
        com.ixroto.mobile.impl.utilities.Config.deviceId = deviceId;
    }

    /**
     * Sets device native id
     *
     * @param deviceNativeId
     */
    public void setDeviceNativeId(String deviceNativeId) {
        com.ixroto.mobile.impl.utilities.Config.deviceNativeId = deviceNativeId;
    }

    /**
     * Sets DTMF tone duration.
     *
     * @param dtmfToneDuration
     */
    public void setDtmfToneDuration(int dtmfToneDuration) {
        com.ixroto.mobile.impl.utilities.Config.dtmfToneDuration = dtmfToneDuration;
    }

    /**
     * Sets whether sending of media is disabled while a call is on hold.
     *
     * @param forceDiableMediaOnHold
     */
    public void setForceDisableMediaOnHold(boolean forceDiableMediaOnHold) {
        com.ixroto.mobile.impl.utilities.Config.forceDisableMediaOnHold = forceDiableMediaOnHold;
    }

    /**
     * This method sets the video frames per second.
     *
     * @param fps integer value of frames per second.
     */
    public void setFps(int fps) {
        com.ixroto.mobile.impl.utilities.Config.fps = fps;
    }


    /**
     * Sets ice collection timeout.
     *
     * @param ICECollectionTimeout
     */
    public void setICECollectionTimeout(int ICECollectionTimeout) {
        com.ixroto.mobile.impl.utilities.Config.ICECollectionTimeout = ICECollectionTimeout;
    }

    /**
     * Sets ICE Server details. A null value resets them to an empty set.
     *
     * @param ICEServers
     */
    public void setICEServers(ICEServers ICEServers) {
        // After a null argument, getICEServers returns an empty ICEServers rather than null.
        if (ICEServers == null) {
            com.ixroto.mobile.impl.utilities.Config.ICEServers = new ICEServers();
            return;
        }
        com.ixroto.mobile.impl.utilities.Config.ICEServers = ICEServers;
    }

    /**
     * Sets the ICE option.
     *
     * @param iceOption
     */
    public void setIceOption(ICEOptions iceOption) {
        com.ixroto.mobile.impl.utilities.Config.iceOption = iceOption;
    }

    /**
     * This method sets the token associated with Cloud server communication.
     *
     * @param kandyToken
     */
    public void setKandyToken(String kandyToken) {
        com.ixroto.mobile.impl.utilities.Config.kandyToken = kandyToken;
    }

    /**
     * This method sets the version associated with Cloud server communication.
     *
     * @param kandyVersion
     */
    public void setKandyVersion(String kandyVersion) {
        com.ixroto.mobile.impl.utilities.Config.kandyVersion = kandyVersion;
        // Login type follows the version: null or exactly "none" (case-sensitive) gives NORMAL,
        // and any other string gives KANDY. The null check comes first, so equals is never called
        // on null.
        com.ixroto.mobile.impl.utilities.Config.loginType = kandyVersion != null && !com.ixroto.mobile.impl.utilities.Config.kandyVersion.equals("none") ? Constants.LoginType.KANDY : Constants.LoginType.NORMAL;
    }

    /**
     * Sets log level.
     *
     * @param logLevel
     */
    public void setLogLevel(Constants.LogLevel logLevel) {
        com.ixroto.mobile.impl.utilities.Config.logLevel = logLevel;
    }

    /**
     * This method register the callback interface logger for LoggingInterface.
     *
     * @param logger interface passed by user
     */
    public void setLogger(LoggingInterface logger) {
        com.ixroto.mobile.impl.utilities.Config.log = logger;
    }

    /**
     * Sets the notification type.
     *
     * @param notificationType
     */
    public void setNotificationType(Constants.NotificationType notificationType) {
        com.ixroto.mobile.impl.utilities.Config.notificationType = notificationType;
    }

    /**
     * This method sets the orientation mode for the mobile devices.
     *
     * @param orientationMode OrientationMode enum value. uses for video capture and rendering.
     */
    public void setOrientationMode(OrientationMode orientationMode) {
        com.ixroto.mobile.impl.utilities.Config.orientationMode = orientationMode;
    }

    /**
     * Sets password.
     *
     * @param password
     */
    public void setPassword(String password) {
        com.ixroto.mobile.impl.utilities.Config.password = password;
    }

    /**
     * This method sets the codec set to be the preferred codecs.
     *
     * @param preferredCodecSet
     */
    public void setPreferredCodecSet(CodecSet preferredCodecSet) {
        com.ixroto.mobile.impl.utilities.Config.preferredCodecSet = preferredCodecSet;
    }

    /**
     * This method sets the push server URL.
     *
     * @param pushServerURL the push server URL.
     */
    public void setPushServerURL(URL pushServerURL) {
        com.ixroto.mobile.impl.utilities.Config.pushServerURL = pushServerURL;
    }

    /**
     * This sets the receive (downloading) call bandwidth limits in kbps for video and audio calls
     *
     * @param callReceiveBandwidthLimit  CallReceiveBandwidthLimit object to hold call audio/video download bandwidth setting
     */
    public void setReceiveVideoBandwidth(CallReceiveBandwidthLimit callReceiveBandwidthLimit){
        // Stores the whole object, audio and video limits alike, by reference, so later changes to
        // it are seen.
        com.ixroto.mobile.impl.utilities.Config.callReceiveBandwidthLimit = callReceiveBandwidthLimit;
    }

    /**
     * This method takes list of codecs possible to replace, specified with payload.
     *
     * @param replaceCodecSet list of codecs.
     */
    public void setReplaceCodecSet(List<CodecToReplace> replaceCodecSet) {

        // Stores the caller's list itself, so later changes to that list are seen by
        // getReplaceCodecSet.
        com.ixroto.mobile.impl.utilities.Config.replaceCodecSet = replaceCodecSet;
    }

    /**
     * This method sets boolean value, specifying rest request should be http.
     *
     * @param requestHttpProtocol boolean value.
     */
    public void setRequestHttpProtocol(boolean requestHttpProtocol) {

        com.ixroto.mobile.impl.utilities.Config.requestHttpProtocol = requestHttpProtocol;
    }

    /**
     * Sets the REST server IP address.
     *
     * @param restServerIp REST server IP address.
     */
    public void setRestServerIp(String restServerIp) {
        com.ixroto.mobile.impl.utilities.Config.restServerIp = restServerIp;
    }

    /**
     * Sets the REST server port number. Negative values are stored as 0.
     *
     * @param restServerPort REST server port number.
     */
    public void setRestServerPort(int restServerPort) {
        // Only negatives are clamped: -1 is stored as 0, and values above 65535 are kept as given.
        com.ixroto.mobile.impl.utilities.Config.restServerPort = restServerPort < 0 ? 0 : restServerPort;
    }

    /**
     * This method sets boolean value, specifying web socket connection should be secure.
     *
     * @param securedWSProtocol boolean value.
     */
    public void setSecuredWSProtocol(boolean securedWSProtocol) {

        com.ixroto.mobile.impl.utilities.Config.securedWSProtocol = securedWSProtocol;
    }

    /**
     * This method sets whether the cloud token is sent in the rest headers
     *
     * @param sendKandyTokenInRestHeader boolean value, determining whether to send kandy headers
     *                                   with rest requests or not
     */
    public void setSendKandyTokenInHeader(boolean sendKandyTokenInRestHeader) {
        com.ixroto.mobile.impl.utilities.Config.sendKandyTokenInRestHeader = sendKandyTokenInRestHeader;
    }

    /**
     * This method sets the Server Certificate.
     *
     * @param serverCertificate the Server Certificate.
     */
    public void setServerCertificate(Certificate serverCertificate) {

        com.ixroto.mobile.impl.utilities.Config.serverCertificate = serverCertificate;
    }

    /**
     *  This method sets the SlowStartCallPolicy.
     *
     *  @param slowStartPolicy
     *             Call handling policy for slow start calls
     */
    public void setSlowStartCallPolicy(SlowStartCallPolicy slowStartPolicy){

        com.ixroto.mobile.impl.utilities.Config.slowStartCallPolicy = slowStartPolicy;
    }

    /**
     * sets the supported features.
     *
     * @param supportedCallFeatures
     */
    public void setSupportedCallFeatures(String[] supportedCallFeatures) {

        com.ixroto.mobile.impl.utilities.Config.supportedFeatures.setSupportedFeatures(supportedCallFeatures);

    }
    /**
     * Sets the username.
     *
     * @param username
     */
    public void setUsername(String username) {
        com.ixroto.mobile.impl.utilities.Config.userName = username;
    }

    /**
     * Sets the video resolution.
     *
     * @param videoResolution the video resolution
     */
    public void setVideoResolution(Camera.Size videoResolution) {
        com.ixroto.mobile.impl.utilities.Config.videoResolution = videoResolution;
    }

    /**
     * Sets web socket's idle timeout. Values of 0 or less are stored as 30.
     *
     * @param webSocketIdleTimeout web socket's idle timeout.
     */
    public void setWebSocketIdleTimeout(int webSocketIdleTimeout) {
        // Values of 0 or below become 30; for example, 0 and -5 both give 30, while 10 is kept.
        com.ixroto.mobile.impl.utilities.Config.webSocketIdleTimeout = webSocketIdleTimeout <= 0 ? 30 : webSocketIdleTimeout;
    }

    /**
     * Sets web socket's IP address.
     *
     * @param webSocketServerIp web socket's IP address.
     */
    public void setWebSocketServerIp(String webSocketServerIp) {
        com.ixroto.mobile.impl.utilities.Config.webSocketServerIp = webSocketServerIp;
    }

    /**
     * Sets web socket's port number. Negative values are stored as 0.
     *
     * @param webSocketServerPort web socket's port number.
     */
    public void setWebSocketServerPort(int webSocketServerPort) {
        // Same clamping as setRestServerPort: negatives become 0, with no upper bound.
        com.ixroto.mobile.impl.utilities.Config.webSocketServerPort = webSocketServerPort < 0 ? 0 : webSocketServerPort;
    }
}
