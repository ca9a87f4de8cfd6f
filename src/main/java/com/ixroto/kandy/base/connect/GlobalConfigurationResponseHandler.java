/*
 * Turns the global configuration JSON response into a SpidrConfigurationHolder and hands it to the
 * ConfigurationResponseCallback given to the constructor. onSuccess reads the domain name and
 * access token. When spidr_configuration is present, it parses that section twice: once as sent,
 * and once with the fields of its pstn-typed entries laid over it. The two results are stored as
 * the primary and backup configs in the access settings. It also parses kandy_configuration into a
 * ReportState used as the holder's connection state. Each field is read in its own try block, so a
 * missing or wrongly typed key only logs a warning and leaves that setter uncalled.
 */
package com.ixroto.kandy.base.connect;

import static com.ixroto.mobile.api.utilities.CodecSet.AudioCodecType.AC_G722;
import static com.ixroto.mobile.api.utilities.CodecSet.AudioCodecType.AC_ILBC;
import static com.ixroto.mobile.api.utilities.CodecSet.AudioCodecType.AC_ISAC;
import static com.ixroto.mobile.api.utilities.CodecSet.AudioCodecType.AC_OPUS;
import static com.ixroto.mobile.api.utilities.CodecSet.AudioCodecType.AC_PCMA;
import static com.ixroto.mobile.api.utilities.CodecSet.AudioCodecType.AC_PCMU;
import static com.ixroto.mobile.api.utilities.CodecSet.VideoCodecType.VC_H264;
import static com.ixroto.mobile.api.utilities.CodecSet.VideoCodecType.VC_VP8;
import static com.ixroto.mobile.api.utilities.CodecSet.VideoCodecType.VC_VP9;

import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.settings2.AccessSettings;
import com.ixroto.kandy.settings2.AnalyticsReportingSettings;
import com.ixroto.kandy.settings2.ReportState;
import com.ixroto.kandy.settings2.SpidrConfigurationData;
import com.ixroto.kandy.settings2.SpidrConfigurationHolder;
import com.ixroto.kandy.response.ResponseHandler;
import com.ixroto.mobile.api.utilities.CodecSet;
import com.ixroto.mobile.api.utilities.CodecSet.AudioCodecType;
import com.ixroto.mobile.api.utilities.CodecSet.VideoCodecType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse Spidr Configuration information and Kandy Configuration information
 */
public final class GlobalConfigurationResponseHandler extends ResponseHandler {

    /**
     * Log tag shared by the instance and static parsers, so warnings from all of them carry the
     * same prefix.
     */
    private static final String TAG = "GlobalConfigurationResponseHandler";

    /**
     * Domain name and access token are top-level keys of the response. The keys from here to
     * ICE_option are read inside the spidr_configuration object, and the kandy keys further down
     * are read inside kandy_configuration.
     */
    private static final String GLOBAL_CONFIGURATION_DOMAIN_NAME = "domain_name";
    private static final String GLOBAL_CONFIGURATION_DOMAIN_ACCESS_TOKEN = "domain_access_token";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION = "spidr_configuration";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_DTMF_TONE_DURATION = "dtmf_tone_duration";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_REST_SERVER_ADDRESS = "REST_server_address";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_REST_SERVER_PORT = "REST_server_port";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_REST_API_VERSION = "REST_API_version";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_WEB_SOCKET_SERVER_ADDRESS = "webSocket_server_address";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_WEB_SOCKET_SERVER_PORT = "webSocket_server_port";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_WEB_SOCKET_IDLE_TIMEOUT = "webSocket_idle_timeout_seconds";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_WEB_SOCKET_SECURE = "webSocket_secure";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_ICE_SERVER_ADDRESS = "ICE_server_address";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_ICE_SERVER_PORT = "ICE_server_port";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_ICE_SERVERS = "ICE_servers";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_SUBSCRIPTION_EXPIRE_TIME_SECONDS = "subscription_expire_time_seconds";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_REST_PROTOCOL = "REST_protocol";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_SERVER_CERTIFICATE = "server_certificate";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_USE_DTLS = "use_DTLS";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_AUDIT_ENABLE = "audit_enable";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_AUDIT_PACKET_FREQUENCY = "audit_packet_frequency";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_PREFERRED_AUDIO_CODEC_LIST = "preferred_audio_codec_list";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_PREFERRED_VIDEO_CODEC_LIST = "preferred_video_codec_list";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_DISCONNECT_ON_IDLE = "disconnect_on_idle";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_DISCONNECT_TIMEOUT_SECONDS = "disconnect_timeout_seconds";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_CALL_FEATURES = "supported_call_features";
    private static final String GLOBAL_CONFIGURATION_SPIDR_AUDIO_CODEC_CONFIGURATION = "audio_codec_configuration";
    private static final String GLOBAL_CONFIGURATION_SPIDR_ICE_COLLECTION_TIMEOUT = "ice_collection_timeout";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_ICE_OPTION = "ICE_option";
    /**
     * Name of the array inside spidr_configuration whose entries are checked by their type key.
     * Only entries whose type is exactly "pstn" (case-sensitive equals) are merged into the backup
     * config.
     */
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_CONFIG_JSONARRAY_NAME = "configuration";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_CONFIG_JSONARRAY_TYPE = "type";
    private static final String GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_CONFIG_JSONARRAY_TYPE_PSTN = "pstn";
    private static final String GLOBAL_CONFIGURATION_KANDY_CONFIGURATION = "kandy_configuration";
    private static final String GLOBAL_CONFIGURATION_KANDY_CONFIGURATION_ENABLE_WAKE_UP_FROM_PUSH_CALL = "wakeup_destination_before_call_enabled";
    private static final String GLOBAL_CONFIGURATION_KANDY_CONFIGURATION_ENABLE_TERMINATE_CALL_WITH_PUSH = "is_call_termination_push_enabled";
    private static final String GLOBAL_CONFIGURATION_KANDY_CONFIGURATION_ANALYTICS_CONFIGURATION = "analytics_report_configuration";
    private static final String GLOBAL_CONFIGURATION_KANDY_CONFIGURATION_SMS_INVITE_ENABLED = "is_sms_invite_enabled";

    /**
     * Codec names from the preferred lists are matched against these case-insensitively, so "opus"
     * and "Opus" both map to AC_OPUS.
     */
    private static final String AUDIO_CODEC_OPUS = "OPUS";
    private static final String AUDIO_CODEC_PCMA = "PCMA";
    private static final String AUDIO_CODEC_PCMU = "PCMU";
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    private static final String AUDIO_CODEC_G722 = "G722";
    private static final String AUDIO_CODEC_ILBC = "ILBC";

    /**
     * Video names are matched the same way; any other name leaves a null slot in the parsed array.
     */
    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String VIDEO_CODEC_H264 = "H264";

    /**
     * Access settings fetched once at construction. onSuccess writes the primary and backup
     * configs into it.
     */
    private AccessSettings spidrStore;

    /**
     * Constructor of GlobalConfigurationResponseHandler
     *
     * @param callback receives the parsed configuration
     */
    public GlobalConfigurationResponseHandler(ConfigurationResponseCallback callback) {
        // The callback becomes the inherited listener, which onSuccess later casts back to
        // ConfigurationResponseCallback to deliver the holder.
        super(callback);

        // Reads the KandyCore singleton, so the core and its components must already be set up
        // when this handler is built.
        spidrStore = KandyCore.getInstance().getComponents().getSettings().getAccessSettings();
    }

    @Override
    public final void onSuccess(JSONObject data) {
        // A null body is reported through handleEvent with code 10501, and onConfigurationReceived
        // is not called in that case.
        if(data == null) {
            handleEvent(10501, " empty response");
            return;
        }

        // If domain_name is missing or unreadable, the domain stays null and parsing continues.
        // The access token below is handled the same way.
        String domainName = null;
        try {
            domainName = data.getString(GLOBAL_CONFIGURATION_DOMAIN_NAME);
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        String domainAccessToken = null;
        try {
            domainAccessToken = data.getString(GLOBAL_CONFIGURATION_DOMAIN_ACCESS_TOKEN);
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        // The holder gets domain and token before any Spidr parsing, so even the early-return path
        // below delivers them.
        SpidrConfigurationHolder result = new SpidrConfigurationHolder();
        result.setAccessToken(domainAccessToken);
        result.setDomain(domainName);

        {
            // Without spidr_configuration the callback still gets the holder, carrying only domain
            // and token. The stored primary and backup configs are left unchanged.
            if(!data.has(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION)) {
                KandyLog.logWarn(TAG, "parseResponse:  missing spidrConfiguration in JSON resnse");
                ((ConfigurationResponseCallback) listener).onConfigurationReceived(result);
                return;
            }

            // Both parses read the same data. The PSTN parse works on a copy, so data is not
            // modified. Either result can be null if spidr_configuration exists but is not a JSON
            // object.
            SpidrConfigurationData spidrConfiguration = parseSpidrConfiguration(data);
            SpidrConfigurationData spidrPstnConfiguration = parsePstnSpidrConfiguration(data);
            // parsePstnSpidrConfiguration has already run at this point. Its fallback therefore
            // came from the primary config stored before this response, not from the one just
            // parsed.
            spidrStore.setPrimaryConfig(spidrConfiguration);
            spidrStore.setBackupConfig(spidrPstnConfiguration);
            result.setConfiguration(spidrConfiguration);
            // Null when kandy_configuration is missing or is not an object, in which case the
            // holder's connection state is null.
            result.setConnectionState(parseKandyConfiguration(data));
        }
        ((ConfigurationResponseCallback) listener).onConfigurationReceived(result);
    }

    /**
     * Returns null when data is null or spidr_configuration is missing or not an object. Otherwise
     * it returns a SpidrConfigurationData in which a setter has run only for each key that is
     * present and readable as the expected type. Unset fields keep whatever defaults
     * SpidrConfigurationData has.
     */
    public static SpidrConfigurationData parseSpidrConfiguration(JSONObject data) {
        KandyLog.logDebug(TAG, "parseSpidrConfiguration:");
        if(data == null) {
            KandyLog.logWarn(TAG, "parseSpidrConfiguration:  empty data");
            return null;
        }
        if(!data.has(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION)) {
            KandyLog.logWarn(TAG, "parseSpidrConfiguration:  data not contain spidr_configuration");
            return null;
        }

        SpidrConfigurationData spidrConfigurationData = new SpidrConfigurationData();

        JSONObject spidrConfiguration = null;
        try {
            spidrConfiguration = data.getJSONObject(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION);
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
            KandyLog.logWarn(TAG, "parseResponse:  missing spidrConfiguration in JSON data");
            return null;
        }

        try {
            // The setters that follow are independent: a failure on one key, such as
            // dtmf_tone_duration missing, does not stop the later ones from being read.
            spidrConfigurationData.setDtmfToneDuration(spidrConfiguration.getInt(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_DTMF_TONE_DURATION));
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	spidrConfigurationData.setRestServerAddress(spidrConfiguration.getString(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_REST_SERVER_ADDRESS));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	spidrConfigurationData.setRestServerPort(spidrConfiguration.getInt(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_REST_SERVER_PORT));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	spidrConfigurationData.setRestApiVersion(spidrConfiguration.getString(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_REST_API_VERSION));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	spidrConfigurationData.setWebSocketServerAddress(spidrConfiguration.getString(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_WEB_SOCKET_SERVER_ADDRESS));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	spidrConfigurationData.setWebSocketServerPort(spidrConfiguration.getInt(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_WEB_SOCKET_SERVER_PORT));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	spidrConfigurationData.setWebSocketIdleTimeout(spidrConfiguration.getInt(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_WEB_SOCKET_IDLE_TIMEOUT));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	// Read with getBoolean, so a value that cannot be taken as a boolean only logs and
        	// leaves the flag unset.
        	spidrConfigurationData.setWebSocketSecure(spidrConfiguration.getBoolean(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_WEB_SOCKET_SECURE));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
            spidrConfigurationData.setIceServerAddress(spidrConfiguration.getString(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_ICE_SERVER_ADDRESS));
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	spidrConfigurationData.setIceServerPort(spidrConfiguration.getInt(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_ICE_SERVER_PORT));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
            // The list is passed to setServerAddresses only after every element has been read. If
            // any element fails, the exception skips the setter and no addresses are set at all.
            JSONArray serverList = spidrConfiguration.getJSONArray(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_ICE_SERVERS);
            List<String> servers = new ArrayList<String>(serverList.length());
            for(int i = 0; i < serverList.length(); i++) {
            	servers.add(serverList.getString(i));
            }
            spidrConfigurationData.setServerAddresses(servers);
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	spidrConfigurationData.setSubscriptionExpireTime(spidrConfiguration.getInt(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_SUBSCRIPTION_EXPIRE_TIME_SECONDS));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	spidrConfigurationData.setRestProtocol(spidrConfiguration.getString(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_REST_PROTOCOL));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	spidrConfigurationData.setServerCertificate(spidrConfiguration.getString(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_SERVER_CERTIFICATE));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	spidrConfigurationData.setDtlsEnabled(spidrConfiguration.getBoolean(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_USE_DTLS));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	spidrConfigurationData.setAuditEnabled(spidrConfiguration.getBoolean(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_AUDIT_ENABLE));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	spidrConfigurationData.setAuditFrequency(spidrConfiguration.getInt(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_AUDIT_PACKET_FREQUENCY));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        // Stays null when the key is missing, the array is empty, or an element cannot be read. A
        // null list is still passed on to CodecSet below.
        AudioCodecType[] preferredAudioCodecList = null;
        try {
            preferredAudioCodecList = parseAudioCodecList(spidrConfiguration.getJSONArray(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_PREFERRED_AUDIO_CODEC_LIST));
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        VideoCodecType[] preferredVideoCodecList = null;
        try {
            preferredVideoCodecList = parseVideoCodecList(spidrConfiguration.getJSONArray(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_PREFERRED_VIDEO_CODEC_LIST));
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        // A CodecSet is always set here, even when both lists are null, so any earlier codec set
        // on this object is replaced.
        spidrConfigurationData.setCodecSet(new CodecSet(preferredAudioCodecList, preferredVideoCodecList));

        try {
        	spidrConfigurationData.setDisconnectOnIdle(spidrConfiguration.getBoolean(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_DISCONNECT_ON_IDLE));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	spidrConfigurationData.setDisconnectTimeoutSeconds(spidrConfiguration.getInt(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_DISCONNECT_TIMEOUT_SECONDS));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
            // Entries of supported_call_features are copied in order into the list given to
            // setCodecNames. As with ICE_servers, one unreadable element drops the whole list.
            JSONArray codecNamesJsonArray = spidrConfiguration.getJSONArray(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_CALL_FEATURES);
            List<String> codecNames = new ArrayList<String>(codecNamesJsonArray.length());
            for(int i = 0; i < codecNamesJsonArray.length(); i++) {
                codecNames.add(codecNamesJsonArray.getString(i));
            }
            spidrConfigurationData.setCodecNames(codecNames);
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	// The audio codec configuration is kept as the raw JSONObject and is not interpreted
        	// here.
        	spidrConfigurationData.setAudioCodecConfiguration(spidrConfiguration.getJSONObject(GLOBAL_CONFIGURATION_SPIDR_AUDIO_CODEC_CONFIGURATION));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse: " + e.getLocalizedMessage());
        }
        
        try {
        	spidrConfigurationData.setIceCollectionTimeout(spidrConfiguration.getInt(GLOBAL_CONFIGURATION_SPIDR_ICE_COLLECTION_TIMEOUT));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	spidrConfigurationData.setIceOptionsMode(spidrConfiguration.getString(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_ICE_OPTION));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        // Returned even if every field failed, so a non-null result only means that
        // spidr_configuration was an object.
        return spidrConfigurationData;
    }

    /**
     * Returns null for a null or empty array. Otherwise it returns an array of the same length in
     * which each position holds the matched type, or null for an empty or unknown name. For
     * example, ["opus", "AMR", "PCMU"] gives [AC_OPUS, null, AC_PCMU]. A JSONException from
     * reading an element is thrown to the caller, which then keeps the list null.
     */
    private static AudioCodecType[] parseAudioCodecList(JSONArray preferredAudioCodecList) throws JSONException {
        KandyLog.logDebug(TAG, "parseAudioCodecList: preferredAudioCodecList: " + preferredAudioCodecList);
        if(preferredAudioCodecList == null || preferredAudioCodecList.length() <= 0) {
            KandyLog.logError(TAG, "parseAudioCodecList: " + " empty preferredAudioCodecList ");
            return null;
        }

        // The output keeps the input's positions, so the preference order from the server is
        // preserved, with gaps for skipped names.
        int codecsCount = preferredAudioCodecList.length();
        AudioCodecType[] codecs = new AudioCodecType[codecsCount];

        for(int i = 0; i < codecsCount; i++) {
            String codecName = preferredAudioCodecList.getString(i);

            if(TextUtils.isEmpty(codecName)) {
                continue;
            }
            if(codecName.equalsIgnoreCase(AUDIO_CODEC_OPUS)) {
                codecs[i] = AC_OPUS;
            } else if(codecName.equalsIgnoreCase(AUDIO_CODEC_PCMA)) {
                codecs[i] = AC_PCMA;
            } else if(codecName.equalsIgnoreCase(AUDIO_CODEC_PCMU)) {
                codecs[i] = AC_PCMU;
            } else if(codecName.equalsIgnoreCase(AUDIO_CODEC_ISAC)) {
                codecs[i] = AC_ISAC;
            } else if(codecName.equalsIgnoreCase(AUDIO_CODEC_G722)) {
                codecs[i] = AC_G722;
            } else if(codecName.equalsIgnoreCase(AUDIO_CODEC_ILBC)) {
                codecs[i] = AC_ILBC;
            }
        }
        return codecs;
    }

    /**
     * Same scheme as the audio list. For example, ["VP8", "H265", "h264"] gives [VC_VP8, null,
     * VC_H264], and an empty array gives null.
     */
    private static VideoCodecType[] parseVideoCodecList(JSONArray preferredVideoCodecList) throws JSONException {
        KandyLog.logDebug(TAG, "parseVideoCodecList: preferredVideoCodecList: " + preferredVideoCodecList);
        if(preferredVideoCodecList == null || preferredVideoCodecList.length() <= 0) {
            KandyLog.logError(TAG, "parseVideoCodecList: " + " empty preferredVideoCodecList ");
            return null;
        }

        int codecsCount = preferredVideoCodecList.length();
        VideoCodecType[] codecs = new VideoCodecType[codecsCount];

        for(int i = 0; i < codecsCount; i++) {
            String codecName = preferredVideoCodecList.getString(i);

            if(TextUtils.isEmpty(codecName)) {
                continue;
            }
            if(codecName.equalsIgnoreCase(VIDEO_CODEC_VP8)) {
                codecs[i] = VC_VP8;
            } else if(codecName.equalsIgnoreCase(VIDEO_CODEC_VP9)) {
                codecs[i] = VC_VP9;
            } else if(codecName.equalsIgnoreCase(VIDEO_CODEC_H264)) {
                codecs[i] = VC_H264;
            }
        }
        return codecs;
    }
    
    /**
     * Parse the Spidr Configuration with the fields of its PSTN entries merged in
     * 
     * @param data - JSON return From Global Configuration
     * @return parsed configuration, the stored primary configuration when the configuration
     *         array can't be read, or <code>null</code> when spidr_configuration is missing
     */
    public static SpidrConfigurationData parsePstnSpidrConfiguration(JSONObject data) {
    	// Stored primary configuration, returned when the configuration array can't be read
    	SpidrConfigurationData result = KandyCore
			.getInstance()
			.getComponents()
			.getSettings()
			.getAccessSettings()
			.getPrimaryConfig();
    	
    	// The merge is done on a copy made by serialising data and parsing it back, so the
    	// caller's data and its spidr_configuration object are never changed.
    	JSONObject copyData;
    	JSONObject spidrJsonData;
    	try {
    		copyData = new JSONObject(data.toString());
    		spidrJsonData = copyData.getJSONObject(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION);
    	} catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        	KandyLog.logWarn(TAG, "parseResponse:  missing spidrConfiguration in JSON data");
        	// When spidr_configuration is missing or not an object, this returns null, not the
        	// stored primary config.
        	return null;
    	}
    	
    	try {
	    	// If the configuration array is missing, the JSONException skips to the catch below
	    	// and the stored primary config is returned.
	    	JSONArray configurationArray = spidrJsonData.getJSONArray(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_CONFIG_JSONARRAY_NAME);
	    	
	    	// Look for PSTN entries in the configuration array
	    	for (int i = 0; i < configurationArray.length(); i++) {
	    		JSONObject tmpObj = configurationArray.getJSONObject(i);
	    		// Each entry must be an object with a readable type key. One bad entry aborts the
	    		// whole merge and also falls back to the stored primary config.
	    		String type = tmpObj.getString(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_CONFIG_JSONARRAY_TYPE);
	    		
	    		// Every key of a pstn entry overwrites the same key in the Spidr object, including
	    		// the type key itself. With several pstn entries, later ones win. For example,
	    		// REST_server_port 443 at the top and 8443 in a pstn entry yields 8443 in the
	    		// backup config.
	    		if(type.equals(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION_CONFIG_JSONARRAY_TYPE_PSTN)) {
	    			Iterator<String> keys = tmpObj.keys();
	    			
	    			// Put all fields from pstn object to main spidrJsonData Object
	    			while(keys.hasNext() ){
	                    String key = keys.next();
	                    // The value is re-put using the getter that matches its runtime type, so
	                    // numbers and booleans keep their JSON types. Anything else, such as
	                    // strings or JSONObject.NULL, is stored as its toString() text.
	                    Object tmpObjRef = tmpObj.get(key);
	                    
	                    if(tmpObjRef instanceof JSONObject) {
	                         spidrJsonData.put(key, tmpObj.getJSONObject(key));
	                    }
	                    else if(tmpObjRef instanceof JSONArray){
	                         spidrJsonData.put(key,tmpObj.getJSONArray(key));
	                    }
	                    else if(tmpObjRef instanceof Boolean){
	                         spidrJsonData.put(key, tmpObj.getBoolean(key));
	                    }
	                    else if(tmpObjRef instanceof Double){
	                         spidrJsonData.put(key, tmpObj.getDouble(key));
	                    }
	                    else if(tmpObjRef instanceof Long){
	                         spidrJsonData.put(key, tmpObj.getLong(key));
	                    }
	                    else if(tmpObjRef instanceof Integer){
	                         spidrJsonData.put(key, tmpObj.getInt(key));
	                    }
	                    else{
	                         spidrJsonData.put(key,tmpObjRef.toString());
	                    }
	                }
	    		}
	    	}
	    	
	    	// Refresh data in copyData
	    	copyData.put(GLOBAL_CONFIGURATION_SPIDR_CONFIGURATION, spidrJsonData);
	    	
	    	// The merged copy goes through the same parser as the primary config. Fields that no
	    	// pstn entry overrides therefore come from the main spidr_configuration.
	    	return parseSpidrConfiguration(copyData);
    	} catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        	
        	// The fallback is whatever primary config the access settings held when this method
        	// started, and it can be null if none was stored.
        	return result;
        }
    }
   
    /**
     * Parsing JSONObject from a response which should be in according format.
     * @param data JSONObject that contains data from HTTP response in JSON Format.
     * @return Structure of KandyConfiguration when parsing was successful, <code>null</code> otherwise
     */
    public static ReportState parseKandyConfiguration(JSONObject data) {
    	// A ReportState is created up front but is discarded by each early return, all of which
    	// yield null.
    	ReportState result = new ReportState();
        if(data == null) {
            KandyLog.logWarn(TAG, "parseKandyConfigurationData:  empty data");
            return null;
        }
        // Both a missing kandy_configuration key and one that is not an object give null.
        if(!data.has(GLOBAL_CONFIGURATION_KANDY_CONFIGURATION)) {
            KandyLog.logWarn(TAG, "parseKandyConfigurationData:  data not contain kandy_configuration");
            return null;
        }

        JSONObject kandyConfiguration = null;
        try {
            kandyConfiguration = data.getJSONObject(GLOBAL_CONFIGURATION_KANDY_CONFIGURATION);
        } catch (JSONException e) {
            KandyLog.logWarn(TAG, "parseKandyConfigurationData:  data not contain kandy_configuration");
            return null;
        }

        try {
        	// The wake-up and call-termination flags are read separately, so a missing one leaves
        	// only that flag at its default.
        	result.setWakeupDestinationBeforeCallEnabled(kandyConfiguration.getBoolean(GLOBAL_CONFIGURATION_KANDY_CONFIGURATION_ENABLE_WAKE_UP_FROM_PUSH_CALL));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        try {
        	result.setCallTerminationPushEnabled(kandyConfiguration.getBoolean(GLOBAL_CONFIGURATION_KANDY_CONFIGURATION_ENABLE_TERMINATE_CALL_WITH_PUSH));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
            // Reporting settings come from AnalyticsReportingSettings.fromJson on the analytics
            // object. A missing object, or a JSONException thrown by fromJson, switches to the
            // fixed defaults below.
            JSONObject analyticsJSONReportConfiguration = kandyConfiguration.getJSONObject(GLOBAL_CONFIGURATION_KANDY_CONFIGURATION_ANALYTICS_CONFIGURATION);

            AnalyticsReportingSettings reportingSettings = new AnalyticsReportingSettings();
            
            KandyLog.logDebug(TAG, "setAnalyticsReportingSettings: json: "
                                                    + analyticsJSONReportConfiguration.toString());
            reportingSettings.fromJson(analyticsJSONReportConfiguration);
            result.setReportingSettings(reportingSettings);
        } catch (JSONException e) {
            // Fall back to default reporting settings
            try {
                // Fixed defaults: verbose for provision, access, call and push, and none for chat,
                // billing and mpv.
                JSONObject defaultReportingSettings = new JSONObject("{\"provision\": \"verbose\", \"access\": \"verbose\", \"call\": \"verbose\", \"push\": \"verbose\", \"chat\": \"none\", \"billing\": \"none\", \"mpv\": \"none\"}");
                AnalyticsReportingSettings reportingSettings = new AnalyticsReportingSettings();
                reportingSettings.fromJson(defaultReportingSettings);
                result.setReportingSettings(reportingSettings);
            } catch (JSONException ex) {
                e.printStackTrace();
            }
            // The original failure is still logged after the defaults are applied.
            KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }
        
        try {
        	// Read last and independently of the analytics result, so a failed analytics parse
        	// does not block this flag.
        	result.setSmsInviteEnabled(kandyConfiguration.getBoolean(GLOBAL_CONFIGURATION_KANDY_CONFIGURATION_SMS_INVITE_ENABLED));
        } catch (JSONException e) {
        	KandyLog.logWarn(TAG, "parseResponse:  " + e.getLocalizedMessage());
        }

        // The result always holds reporting settings unless the default JSON itself fails to load.
        // The other flags are set only where their keys were readable.
        return result;
    }
}
