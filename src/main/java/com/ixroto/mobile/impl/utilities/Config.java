package com.ixroto.mobile.impl.utilities;

import android.hardware.Camera;

import com.ixroto.mobile.api.utilities.AudioCodecConfiguration;
import com.ixroto.mobile.api.utilities.CallReceiveBandwidthLimit;
import com.ixroto.mobile.api.utilities.CodecSet;
import com.ixroto.mobile.api.utilities.CodecToReplace;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.ICEOptions;
import com.ixroto.mobile.api.utilities.ICEServers;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.LoggingInterface;
import com.ixroto.mobile.api.utilities.OrientationMode;
import com.ixroto.mobile.api.utilities.SlowStartCallPolicy;

import java.net.URL;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All settings are static fields shared across the process, so a change applies to every later
 * reader.
 */
public class Config {
    private static final String TAG = "Config";
    /** Will hold user name */
    public static String userName;
    /** Will hold password */
    public static String password;
    /** Will hold kandy token(used for Token based Login) */
    public static String kandyToken;
    /** Will hold authentication name */
    public static String authName;
    /** Will hold token realm */
    public static String tokenRealm;
    /** Will hold current device native id */
    public static String deviceNativeId;
    /** Will hold current device id */
    public static String deviceId;

    /** Will hold subscription id */
    public static String subscriptionID = null;
    /** Will hold subscription parameters */
    public static SubscriptionParameters subscriptionParameters = new SubscriptionParameters();
    /** Will hold login type as per login */
    public static Constants.LoginType loginType = Constants.LoginType.NORMAL;
    /** Will hold rest server ip */
    public static String restServerIp;
    /** Will hold rest server port */
    public static int restServerPort;
    /** Will hold web socket server ip  (if not provided will use restServerIp) */
    public static String webSocketServerIp = null;
    /** Will hold web socket server port (if not provided will use restServerPort+1) */
    public static int webSocketServerPort = 0;
    /** Will hold Notification Channel ID for Client */
    public static String notificationChannelID;
    /** Will hold SDK event notification type */
    public static Constants.NotificationType notificationType = Constants.NotificationType.WebSocket;
    /** Will hold whether http is used instead of https for requests */
    public static boolean requestHttpProtocol = false;
    /** Will hold security web socket value */
    public static boolean securedWSProtocol = false;
    /** Will hold Slow start call type IV,IA,IVA */
    public static SlowStartCallPolicy slowStartCallPolicy = SlowStartCallPolicy.AUDIO_ONLY;
    /** Will hold DTMF Timing */
    public static int dtmfToneDuration = 600;
    /** Will hold Logging interface */
    public static LoggingInterface log = new DefaultLogUtility();
    /** Will hold Log Level */
    public static Constants.LogLevel logLevel = Constants.LogLevel.TRACE_WEBRTC;
    /** Will hold the duration for no request defined by Websocket idle time out rule, default value in seconds */
    public static int webSocketIdleTimeout = 30;
    /** Will hold long polling time out in seconds */
    public static final int longPollingTime = 30;
    /** Will hold media on hold or mute disable  */
    public static boolean forceDisableMediaOnHold = false;
    /** Will hold Application public push server url */
    public static URL pushServerURL;
    /** Will hold media certificate hash type and value  */
    public static Constants.CertificateValues certificateValues;
    /** Will hold media certificate */
    public static Certificate serverCertificate;
    /** Will hold enable or disable call AUDIT */
    public static boolean isAudit = false;
    /** Will hold call AUDIT interval */
    public static int auditFrequence = 60;
    /** Will hold value of MOBILE_SDK_VERSION */
    public final static String MOBILE_SDK_VERSION = "4.6.1.1";
    /** Will hold ICE collection timeout **/
    public static int ICECollectionTimeout;
    /** Will hold default camera mode **/
    public static int defaultCameraMode = 1;

    /**
     * No default is given, so this is null until set.
     */
    public static OrientationMode orientationMode;
    /** Default frames per second */
    public static int fps = 30;
    /** Default iceServers */
    public static ICEServers ICEServers = new ICEServers();
    /** Preferred codec set */
    public static CodecSet preferredCodecSet = new CodecSet();
    public static List<CodecToReplace> replaceCodecSet = new ArrayList<>();
    /** Receive bandwidth limits; 0 means no limit */
    public static CallReceiveBandwidthLimit callReceiveBandwidthLimit = new CallReceiveBandwidthLimit();
    /**
     * No default is given, so this is null until set.
     */
    public static AudioCodecConfiguration audioCodecConfiguration;
    public static ICEOptions iceOption = ICEOptions.ICE_VANILLA;


    /**
     * The default ICE password
     */
    public static String defaultICEPassword = "";

    /**
     * The default ICE username
     */
    public static String defaultICEUsername = "";

    /**
     * The kandy version
     */
    public static String kandyVersion = "none";
    /**
     * will hold video resolution
     */
    public static Camera.Size videoResolution;

    /**
     * Get the base url
     *
     * @return base url
     */
    public static String getBaseUrl() {
        return restServerIp + ":" + restServerPort;
    }

    /**
     * Get the action url, parse the parameter properties to construct the action url
     *
     * @return action url
     */
    public static String getNotificationUrl() {
        String actionUrl;
        final StringBuilder notificationUrl = new StringBuilder();
        // Both notification types use this path. User "user1" and channel "ch1" give
        // "/rest/version/1/user/user1/websocket/ch1".
        notificationUrl.append("/rest/version/1/user/" + userName + "/websocket" + "/" + notificationChannelID);


        if (notificationType.equals(Constants.NotificationType.WebSocket)) {
            final String wsBaseUrl;

            if (securedWSProtocol) {
                wsBaseUrl = "wss://";
            } else {
                wsBaseUrl = "ws://";
            }

            if (webSocketServerIp == null && webSocketServerPort == 0) {
                actionUrl = wsBaseUrl + restServerIp + ":" + (restServerPort + 1) + notificationUrl;
            } else if (webSocketServerIp == null && webSocketServerPort != 0) {
                actionUrl = wsBaseUrl + restServerIp + ":" + webSocketServerPort + notificationUrl;
            } else if (webSocketServerIp != null && webSocketServerPort == 0) {
                actionUrl = wsBaseUrl + webSocketServerIp + ":" + (restServerPort + 1) + notificationUrl;
            } else {
                actionUrl = wsBaseUrl + webSocketServerIp + ":" + webSocketServerPort + notificationUrl;
            }
        } else if (notificationType.equals(Constants.NotificationType.LongPolling)) {

            // Long polling uses the REST host and port, with the prefix chosen by
            // requestHttpProtocol.
            actionUrl = getUrlPrefix() + getBaseUrl() + notificationUrl;
        } else {
            // Any other type yields null, so callers must handle a null url.
            LogManager.log(Constants.LogLevel.ERROR, TAG, "Unkonown notification type");
            return null;
        }
        return actionUrl;

    }

    /*
     * getUrlPrefix will return http or https
     * */
    public static String getUrlPrefix() {
        // The prefix is https unless requestHttpProtocol is set.
        return requestHttpProtocol ? "http://" : "https://";
    }

    /**
     * check if it's anonymous login
     *
     * @return true if it's anonymous login
     */
    public static boolean isAnonymousLogin() {
        return Constants.LoginType.REGULAR_ANONYMOUS.equals(loginType) || Constants.LoginType.TOKEN_BASED_ANONYMOUS.equals(loginType);
    }

    /**
     * check if TURN credentials need to be requested
     *
     * @return true if there is a TURN remote relay server which needs credentials
     */
    public static boolean requestTurnCredential() {
        // Returns true as soon as one turn: or turns: server has both username and password empty.
        // A server with either credential set does not count.
        for (ICEServers.ICEServer server : ICEServers.getIceServers()) {
            if ((server.getUrl().startsWith("turn:") || server.getUrl().startsWith("turns:"))
                    && server.getUsername().equals("") && server.getPassword().equals("")) {
                return true;
            }
        }

        return false;
    }

    public static boolean sendKandyTokenInRestHeader = false;
    public static boolean DTLS;
    public static ArrayList<String> nativeLibraryHashes= new ArrayList<>(Arrays.asList("9dfb729f0f8308c7f2d9d42c17611a3e","d6fa23810b70198f9a8e5f26aea8e629","b652713b2d67cef5b39da8f124e6fc2d"));
    public static SupportedFeatures supportedFeatures = new SupportedFeatures();
}
