package com.ixroto.kandy.settings2;

import android.text.TextUtils;

import com.ixroto.mobile.api.utilities.CodecSet;
import com.ixroto.mobile.api.utilities.ICEOptions;

import java.util.List;

import org.json.JSONObject;

/**
 * Server configuration data.
 */
public final class SpidrConfigurationData {

    /**
     * Version of the Kandy REST API.
     */
    private String restApiVersion;

    /**
     * Call codecs to be used in a call.
     */
    private CodecSet codecSet;

    /**
     * Names of codecs.
     */
    private List<String> codecNames;

    /**
     * The address of the public server host.
     */
    private String restServerAddress;

    /**
     * The port number of the public server.
     */
    private int restServerPort = -1;


    /**
     * The address of the WebSocket server.
     */
    private String webSocketServerAddress;

    /**
     * Server address list. It is stored and returned as the very reference the caller passed in,
     * not a copy, so later changes to that list show through here.
     */
    private List<String> serverAddresses;

    /**
     * The port number of the WebSocket server.
     */
    private int webSocketServerPort = -1;

    /**
     * Determines whether the WebSocket connection is encrypted or not.
     */
    private boolean webSocketSecure = false;

    /**
     * The address of the ICE server.
     */
    private String iceServerAddress;

    /**
     * Amount of time after which a subscription can be deleted.
     */
    private int subscriptionExpireTime = -1;

    /**
     * Connection protocol for the REST service.
     */
    private String restProtocol;

    /**
     * The port of the ICE server.
     */
    private int iceServerPort = -1;

    /**
     * Indicates whether calls are to use DTLS.
     */
    private boolean dtlsEnabled = false;

    /**
     * Indicates whether audit packets are to be sent.
     */
    private boolean auditEnabled = false;


    /**
     * JSON object received from the server that contains the audio codec configuration.
     */
    private JSONObject audioCodecConfiguration;

    /**
     * How often an audit packet is to be sent.
     */
    private int auditFrequency = -1;

    /**
     * Indicates whether the WebSocket is to be disconnected when idle
     */
    private boolean disconnectOnIdle = false;

    /**
     * Mode of use ICE options
     */
    private IceMode iceOptionsMode = IceMode.ICE_VANILLA;

    /**
     * Server certificate.
     */
    private String serverCertificate;

    /**
     * Maximum time the WebSocket connection is allowed to be idle.
     */
    private int webSocketIdleTimeout;


    /**
     * The time to wait for a response from the server before assuming that network disconnect happened
     */
    private int disconnectTimeoutSeconds;

    /**
     * Duration of a DTMF tone
     */
    private int dtmfToneDuration;

    /**
     * The time allowed for collecting ICE candidates.
     */
    private int iceCollectionTimeout;

    public void setRestServerPort(int restServerPort) {
        this.restServerPort = restServerPort;
    }

    public void setCodecSet(CodecSet codecSet) {
        this.codecSet = codecSet;
    }

    public void setRestServerAddress(String restServerAddress) {
        this.restServerAddress = restServerAddress;
    }

    public String getRestServerAddress() {
        return restServerAddress;
    }
    
    /**
     * The list is kept as given. Passing null clears it, and getServerAddresses then returns null.
     */
    public void setServerAddresses(List<String> addresses){
    	this.serverAddresses = addresses;
    }
    
    public List<String> getServerAddresses(){
    	return serverAddresses;
    }

    /**
     * The JSON is held by reference, so changes made to it after this call are visible through
     * getAudioCodecConfiguration.
     */
    public void setAudioCodecConfiguration(JSONObject audioCodecConfiguration) {
        this.audioCodecConfiguration = audioCodecConfiguration;
    }

    public void setWebSocketSecure(boolean webSocketSecure) {
        this.webSocketSecure = webSocketSecure;
    }

    public boolean isWebSocketSecure() {
        return webSocketSecure;
    }

    /**
     * Returns -1 until a port is set, which lets callers tell an unset port from a real one.
     */
    public int getRestServerPort() {
        return restServerPort;
    }

    public void setWebSocketServerPort(int webSocketServerPort) {
        this.webSocketServerPort = webSocketServerPort;
    }

    public void setDtlsEnabled(boolean dtlsEnabled) {
        this.dtlsEnabled = dtlsEnabled;
    }

    public boolean isDtlsEnabled() {
        return dtlsEnabled;
    }

    /**
     * Stored without copying, like the server address list.
     */
    public void setCodecNames(List<String> codecNames) {
        this.codecNames = codecNames;
    }

    /**
     * An empty version is stored as null.
     */
    public void setRestApiVersion(String restApiVersion) {
        // TextUtils.isEmpty is true for both null and "", so getRestApiVersion never returns an
        // empty string.
        if (TextUtils.isEmpty(restApiVersion)) {
            this.restApiVersion = null;
        } else {
            this.restApiVersion = restApiVersion;
        }
    }

    /**
     * Starts at 0, not -1 like the ports and the audit frequency, so a value never set reads as 0.
     */
    public int getDisconnectTimeoutSeconds() {
        return disconnectTimeoutSeconds;
    }

    public void setDisconnectTimeoutSeconds(int disconnectTimeoutSeconds) {
        this.disconnectTimeoutSeconds = disconnectTimeoutSeconds;
    }

    /**
     * Also 0 when never set; there is no -1 marker for this field.
     */
    public int getDtmfToneDuration() {
        return dtmfToneDuration;
    }

    public void setDtmfToneDuration(int dtmfToneDuration) {
        this.dtmfToneDuration = dtmfToneDuration;
    }

    public List<String> getCodecNames() {
        return codecNames;
    }

    /**
     * Defaults to 0 when never set, unlike the port fields, which start at -1.
     */
    public int getWebSocketIdleTimeout() {
        return webSocketIdleTimeout;
    }

    public void setWebSocketIdleTimeout(int webSocketIdleTimeout) {
        this.webSocketIdleTimeout = webSocketIdleTimeout;
    }

    public void setWebSocketServerAddress(String webSocketServerAddress) {
        this.webSocketServerAddress = webSocketServerAddress;
    }

    public void setAuditEnabled(boolean auditEnabled) {
        this.auditEnabled = auditEnabled;
    }

    public void setIceServerPort(int iceServerPort) {
        this.iceServerPort = iceServerPort;
    }

    public void setIceServerAddress(String iceServerAddress) {
        this.iceServerAddress = iceServerAddress;
    }

    public void setDisconnectOnIdle(boolean disconnectOnIdle) {
        this.disconnectOnIdle = disconnectOnIdle;
    }

    public String getRestApiVersion() {
        return restApiVersion;
    }

    public void setSubscriptionExpireTime(int subscriptionExpireTime) {
        this.subscriptionExpireTime = subscriptionExpireTime;
    }

    public String getRestProtocol() {
        return restProtocol;
    }

    public void setRestProtocol(String restProtocol) {
        this.restProtocol = restProtocol;
    }

    public String getWebSocketServerAddress() {
        return webSocketServerAddress;
    }

    public void setAuditFrequency(int auditFrequency) {
        this.auditFrequency = auditFrequency;
    }

    /**
     * Returns -1 when no frequency has been set.
     */
    public int getAuditFrequency() {
        return auditFrequency;
    }

    public void setServerCertificate(String serverCertificate) {
        this.serverCertificate = serverCertificate;
    }

    public boolean isAuditEnabled() {
        return auditEnabled;
    }

    /**
     * Returns -1 until a WebSocket port is set.
     */
    public int getWebSocketServerPort() {
        return webSocketServerPort;
    }

    public CodecSet getCodecSet() {
        return codecSet;
    }


    public void setIceOptionsMode(String iceOptionsMode) {
        // The string is converted once here and only the resulting mode is kept. If this is never
        // called, the mode stays ICE_VANILLA.
        this.iceOptionsMode = IceMode.fromString(iceOptionsMode);
    }

    /**
     * Returns -1 when no expire time has been set.
     */
    public int getSubscriptionExpireTime() {
        return subscriptionExpireTime;
    }

    public boolean isDisconnectOnIdle() {
        return disconnectOnIdle;
    }

    /**
     * Starts at 0 when never set, the same as the other timing fields declared last.
     */
    public int getIceCollectionTimeout() {
        return iceCollectionTimeout;
    }

    /**
     * The options are produced from the stored mode on each call rather than kept as a field.
     */
    public ICEOptions getIceOptions() {
        return iceOptionsMode.getOptions();
    }

    @Override
    public String toString() {
        // Only the fields named here appear in the text. Codecs, the server address list, the ICE
        // server port, the DTLS and audit settings, disconnect on idle, the DTMF tone duration,
        // the ICE collection timeout and the audio codec JSON are left out.
        return "SpidrConfigurationData [" + "restServerAddress: " + restServerAddress + " restServerPort: " + restServerPort +
                " restAPIVersion: " + restApiVersion + " webSocketServerAddress: " + webSocketServerAddress +
                " webSocketServerPort: " + webSocketServerPort + " webSocketSecure: " + webSocketSecure +
                " iceServerAddress: " + iceServerAddress + " SubscriptionExpireTime: " + subscriptionExpireTime +
                " restProtocol: " + restProtocol + " serverCertificate: " + serverCertificate +
                " disconnectTimeoutSeconds: " + disconnectTimeoutSeconds + " webSocketIdleTimeout: " + webSocketIdleTimeout +
                "]";
    }

    public JSONObject getAudioCodecConfiguration() {
        return audioCodecConfiguration;
    }

    public void setIceCollectionTimeout(int iceCollectionTimeout) {
        this.iceCollectionTimeout = iceCollectionTimeout;
    }
}
