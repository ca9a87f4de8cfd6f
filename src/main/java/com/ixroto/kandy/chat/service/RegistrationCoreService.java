/*
 * Sends the platform HTTP requests for fetching configuration, opening a user session and
 * reporting the device's network type, all as one lazily created singleton. Each public request
 * method reads credentials from shared state or its arguments, rejects missing ones through the
 * caller's listener without sending anything, builds QueryParams and issues an asynchronous
 * request. The handler wraps an anonymous callback that relays the outcome to that listener. On
 * success the configuration fetch writes the domain, global flags, report filter and access
 * settings into shared singletons before handing back the access token. On success login also
 * stores the user's name, password and URI in user settings. Four interface methods throw
 * UnsupportedOperationException, so sessions here can only be opened through login or connectById.
 */
package com.ixroto.kandy.chat.service;

import android.net.NetworkInfo;
import android.text.TextUtils;

import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.session.ConnectionListener;
import com.ixroto.kandy.api.session.ConnectionState;
import com.ixroto.kandy.api.session.RegistrationListener;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.base.listeners.EventDispatcher;
import com.ixroto.kandy.base.connect.ConfigurationResponseCallback;
import com.ixroto.kandy.base.connect.ConnectResponse;
import com.ixroto.kandy.base.connect.ConnectResponseHandler;
import com.ixroto.kandy.base.connect.GlobalConfigurationResponseHandler;
import com.ixroto.kandy.settings2.AccessSettings;
import com.ixroto.kandy.settings2.ReportState;
import com.ixroto.kandy.settings2.ServiceListener;
import com.ixroto.kandy.settings2.SessionData;
import com.ixroto.kandy.settings2.SpidrConfigurationData;
import com.ixroto.kandy.settings2.SpidrConfigurationHolder;
import com.ixroto.kandy.response.DefaultResponseHandler;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.port.device.DeviceInfo2;
import com.ixroto.kandy.port.network.Reachability;
import com.ixroto.kandy.port.telephony.TelephonyInfo;

/**
 * The Kandy Service for the login and registration (setup) functionalities.
 */
public final class RegistrationCoreService extends EventDispatcher{
    /**
     * Created on first use by getInstance under the class lock; the constructor is private, so
     * this is the only instance.
     */
    private static RegistrationCoreService instance;

    /** The HTTP request path for the configurations request. */
    private static final String configurationsPath = SdkConfig.sdkVersion + "/api_wrappers/configurations";

    /** The HTTP request path for the domain session creation URL. */
    private static final String domainConnectionPath = SdkConfig.sdkVersion + "/api_wrappers/connection/domain";
    /** The HTTP request path for the user session creation URL. */
    private static final String userConnectionPath  = SdkConfig.sdkVersion + "/api_wrappers/connection/user";
    /** The HTTP request path for the user session creation URL with a user access token. */
    private static final String userAccessTokenPath  = SdkConfig.sdkVersion + "/api_wrappers/connections/user/access_token";
    /** The HTTP request path for the user login. */
    private static final String userLoginPath  = SdkConfig.sdkVersion + "/api_wrappers/login/user";
    /** The HTTP request path for the connection type reporting. */
    private static final String connectionTypePath = SdkConfig.sdkVersion + "/devices/connection_type";

    /**
     * Sends request to platform to get current SPiDR configuration and applies the received settings.
     * If success invokes {@link ServiceListener#onServiceMessage(Object)} with the received access token,
     * otherwise invokes {@link ServiceListener#handleEvent(int, String)} with error
     *
     * @param listener instance of {@link ServiceListener}, which receives the information from platform
     */
    @Override
    public final void setServiceListener(final ServiceListener listener){
        // Despite its name, this method does not keep the listener in a field; it starts a
        // configuration fetch at once, and the listener is reached only through the callback built
        // below.
        KandyLog.logDebug("KandyRegistrationCoreService", "getConfiguration: listener: " + listener);
        // A null or empty api key ends the call here with code 10510, and no request is sent.
        final String apiKey = KandyCore.getInstance().getStateManager().getAuthSettings().getApiKey();
        final String apiSecret;

        if (apiKey == null || TextUtils.isEmpty(apiKey)) {
            KandyLog.logError("KandyRegistrationCoreService", "getConfiguration:  invalid apiKey");

            if (listener != null) {
                listener.handleEvent(10510, "invalid apiKey: " + apiKey);
            }

            return;
        }

        // The secret is checked only for null, so an empty secret passes and is sent as
        // domain_api_secret.
        apiSecret = KandyCore.getInstance().getStateManager().getAuthSettings().getApiSecret();

        if (apiSecret == null) {
            KandyLog.logError("KandyRegistrationCoreService", "getConfiguration:  invalid apiSecret");

            if (listener != null) {
                listener.handleEvent(10510, "invalid apiSecret: " + apiSecret);
            }

            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(apiKey);
        queryParams.put("domain_api_secret", apiSecret);

        // The callback runs later, when the response arrives, and writes into shared singletons
        // rather than returning anything to the caller.
        GlobalConfigurationResponseHandler globalConfigurationResponseHandler = new GlobalConfigurationResponseHandler(new ConfigurationResponseCallback() {
            @Override
            public void onConfigurationReceived(SpidrConfigurationHolder response) {
                KandyLog.logDebug("KandyRegistrationCoreService", "onRequestSuccess: response: " + response);

                // The domain is stored before the other fields are read, so auth settings hold it
                // even when the response has no connection state or configuration.
                String domain = response.getDomain();
                KandyCore.getInstance().getStateManager().getAuthSettings().setDomain(domain);
                SpidrConfigurationData spidrConfig = response.getConfiguration();
                ReportState connectionState = response.getConnectionState();

                // Without a connection state, the global flags and the report filter keep whatever
                // values they had before.
                if (connectionState != null) {
                    KandyGlobalSettings.getInstance().setWakeupDestinationBeforeCallEnabled(
                            connectionState.isWakeupDestinationBeforeCallEnabled());

                    //Adding filter for report
                    KandyCore.getInstance();
                    // The report filter is rebuilt by serialising the reporting settings to JSON
                    // and parsing that JSON into the existing filter.
                    ReportCoreService.getInstance().getReportFilter().fromJson(connectionState.getReportingSettings().toJson());
                    KandyGlobalSettings.getInstance().setCallTerminationPushEnabled(
                            connectionState.isCallTerminationPushEnabled());
                    KandyGlobalSettings.getInstance().setSdkEnabled(
                            connectionState.isSmsInviteEnabled());
                }

                // Access settings change only when the response carries a configuration.
                if (spidrConfig != null) {
                    getAccessSettings().applyConfiguration(spidrConfig);
                }

                // The token is delivered after every state update above, so a listener reacting to
                // it sees the new domain and settings.
                if (listener != null) {
                    listener.onServiceMessage(response.getAccessToken());
                }
            }

            // Failures are forwarded unchanged; no shared state is touched on this path.
            @Override
            public void handleEvent(int responseCode, String err) {
                KandyLog.logError("KandyRegistrationCoreService", "onRequestFailed: responseCode: " + responseCode + " err: " + err);

                if (listener != null) {
                    listener.handleEvent(responseCode, err);
                }
            }
        });

        // Asynchronous GET to apiBaseUrl plus configurationsPath; the method returns before any
        // response.
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl, configurationsPath, queryParams, globalConfigurationResponseHandler);
    }


    /**
     * Sends request to platform to connect current user.
     * If success stores the user credentials and passes the response to the listener when it is a
     * {@link ConnectResponse}, otherwise invokes method {@link ConnectionListener#handleEvent(int, String)}
     * with the error code and error message.
     *
     * @param userId id of user
     * @param password user password
     * @param listener instance of {@link ConnectionListener}, which receives the information from platform
     *
     * @see ConnectionListener
     */
    @Override
    public final void login(final UserUri userId, final String password, final ConnectionListener listener) {
        // Each credential is reduced to a presence flag, and these flags choose one of four
        // endpoints below.
        KandyLog.logDebug("KandyRegistrationCoreService", "connect: userId: " + userId);
        String apiKey;
        final String apiSecret= KandyCore.getInstance().getStateManager().getAuthSettings().getApiSecret();
        final boolean isApiSecretExists = (apiSecret != null && !TextUtils.isEmpty(apiSecret));
        final boolean isApiKeyExists;
        apiKey = KandyCore.getInstance().getStateManager().getAuthSettings().getApiKey();
        if (apiKey!= null && !TextUtils.isEmpty(apiKey)) {
            isApiKeyExists = true;
        }
        else {
            isApiKeyExists = false;
        }

        final boolean isUserIdExists = (userId != null && !TextUtils.isEmpty(userId.getUri()));
        final boolean isUserPwdExists = (password != null && !TextUtils.isEmpty(password));
        // The user access token comes from stored tokens, not from the arguments.
        final String userAccessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        final boolean isUserAccessTokenExists = (userAccessToken != null && !TextUtils.isEmpty(userAccessToken));

        // The app version is read for every call but is sent only on the access-token path.
        String appVersion = Kandy.getAccountSettings().getAppVersion();

        // secrets are masked, only their presence is logged
        KandyLog.logVerbose("KandyRegistrationCoreService", "connect: " +
                "apiSecret: " + (isApiSecretExists ? "***" : apiSecret) + "\napiKey: " + apiKey + "\nuser: " + userId
                + "\npassword: " + (isUserPwdExists ? "***" : password)
                + "\naccessToken: " + (isUserAccessTokenExists ? "***" : userAccessToken));

        // Client and device info is added before a path is chosen, so every endpoint receives it.
        QueryParams queryParams = new QueryParams();
        addClientInfo(queryParams);

        String path;

        // Branches are tried in order, and the first match wins. Example: with an api key, a
        // secret, a user id and a password, the domain path is used and the password is not sent.
        if (isApiSecretExists && isApiKeyExists && isUserIdExists) {
            queryParams.put("key", apiKey);
            queryParams.put("domain_api_secret", apiSecret);
            // Both key-based paths send only the user name, while the login path sends the full
            // URI as full_user_id.
            queryParams.put("user_id", userId.getUserName());
            path = domainConnectionPath;
        }
        else if (isApiKeyExists && isUserIdExists && isUserPwdExists) {
            queryParams.put("key", apiKey);
            queryParams.put("user_id", userId.getUserName());
            queryParams.put("user_password", password);
            path = userConnectionPath;
        }
        else if (isUserIdExists && isUserPwdExists) {
            // This path sends a fixed literal as key instead of the stored api key.
            queryParams.put("key", "KANDY_BASIC_API_KEY_PLACEHOLDER");
            queryParams.put("full_user_id", userId.getUri());
            queryParams.put("user_password", password);
            path = userLoginPath;
        }
        else if (isUserAccessTokenExists && isUserIdExists) {
            // The user access token itself is sent as key, and app_version is added only when it
            // is non-empty.
            queryParams.put("key", userAccessToken);
            queryParams.put("user_id", userId.getUserName());
            if (!TextUtils.isEmpty(appVersion)) {
                queryParams.put("app_version", appVersion);
            }
            path = userAccessTokenPath;
        }
        else {
            // The error is chosen only by whether a token exists. With no token the caller gets
            // 403 even when the user id is what is missing; 2002 is reported only when a token
            // exists, which here means the user id is absent.
            if (listener != null) {
                if (!isUserAccessTokenExists) {
                    KandyLog.logWarn("KandyRegistrationCoreService", "connect: error: 403");
                    listener.handleEvent(403, "access token does not exist");
                }
                else {
                    KandyLog.logWarn("KandyRegistrationCoreService", "connect: error: 2002");
                    listener.handleEvent(2002, "invalid user id: " + userId);
                }
            }
            else {
                // With no listener the rejection is only logged, and the caller gets no signal.
                KandyLog.logError("KandyRegistrationCoreService", "connect: error: loginResponseListener is null");
            }
            return;
        }

        ConnectResponse connectResponse = new ConnectResponse() {

            @Override
            public void handleEvent(int responseCode, String err) {
                KandyLog.logError("KandyRegistrationCoreService", "onRequestFailed: responseCode: " + responseCode + " err: " + err);
                if (listener != null) {
                    listener.handleEvent(responseCode, err);
                }
            }

            // This notification is ignored; only failure and connected results reach the listener.
            @Override
            public void onConnectionResult() {

            }

            // Credentials are stored only after a successful connect, and the password is stored
            // as it was passed in.
            @Override
            public void onConnected(SessionData response) {
                KandyLog.logDebug("KandyRegistrationCoreService", "onRequestSuccess: response: " + response);
                KandyCore.getInstance().getStateManager().getUserSettings().setUserName(userId.getUserName());
                KandyCore.getInstance().getStateManager().getUserSettings().setPassword(password);
                KandyLog.logDebug("KandyRegistrationCoreService", "onRequestSuccess: userId: " + userId.getUri());
                KandyCore.getInstance().getStateManager().getUserSettings().setUserId(userId.getUri());

                // Session data reaches only listeners that also implement ConnectResponse; a plain
                // ConnectionListener gets no success call. The instanceof test is already false
                // for null.
                if (listener != null && listener instanceof ConnectResponse) {
                    ((ConnectResponse)listener).onConnected(response);
                }
            }
        };

        ConnectResponseHandler connectResponseHandler = new ConnectResponseHandler(connectResponse);
        // Asynchronous GET to the endpoint chosen above; results arrive through connectResponse.
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                                path, queryParams, connectResponseHandler);
    }

    /**
     * Sends request to platform to connect a user based on his User Access Token.
     * If success passes the response to the listener when it is a {@link ConnectResponse},
     * otherwise invokes method {@link ConnectionListener#handleEvent(int, String)} with the error code
     * and error message.
     *
     * @param userAccessToken User Access Token string
     * @param listener        instance of {@link ConnectionListener}, which receives the information from platform
     */
    @Override
    public final void connectById(final String userAccessToken, final ConnectionListener listener) {
        // the token itself is masked
        KandyLog.logDebug("KandyRegistrationCoreService", "connect: userAccessToken: "
                + (TextUtils.isEmpty(userAccessToken) ? userAccessToken : "***"));
        // A null or empty token fails with 10510 before any request is sent.
        if (TextUtils.isEmpty(userAccessToken)) {
            KandyLog.logError("KandyRegistrationCoreService", "connect:  invalid user access token");

            if (listener != null) {
                listener.handleEvent(10510,
                        "invalid user access token");
            }

            return;
        }

        // Unlike login's access-token branch, no user_id and no app_version are sent, only the
        // token as key plus client info.
        QueryParams queryParams = HttpQueryBuilder.withKey(userAccessToken);
        addClientInfo(queryParams);

        ConnectResponse connectResponse = new ConnectResponse() {

            @Override
            public void handleEvent(int responseCode, String err) {
                KandyLog.logError("KandyRegistrationCoreService", "onRequestFailed: responseCode: " + responseCode + " err: " + err);
                if (listener != null) {
                    listener.handleEvent(responseCode, err);
                }
            }

            @Override
            public void onConnectionResult() {

            }

            // Unlike login, nothing is stored in user settings on success; the session data is
            // only relayed.
            @Override
            public void onConnected(SessionData response) {
                KandyLog.logDebug("KandyRegistrationCoreService", "onRequestSuccess: response: " + response);

                if (listener != null && listener instanceof ConnectResponse) {
                    ((ConnectResponse)listener).onConnected(response);
                }
            }
        };

        ConnectResponseHandler connectResponseHandler = new ConnectResponseHandler(connectResponse);
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl,
                userAccessTokenPath, queryParams, connectResponseHandler);
    }


    /**
     * Looked up through the session components on every call rather than kept in a field, so the
     * settings applied by the configuration fetch are always the ones returned.
     */
    @Override
    public final AccessSettings getAccessSettings() {
        return KandyCore.getInstance().getComponents().getSession().getAccessSettings();
    }


    /**
     * Despite its name, this method posts the device's current network and cell details to the
     * connection-type endpoint.
     */
    @Override
    public final void refresh(final VoidCallback callback) {
        KandyLog.logDebug("KandyRegistrationCoreService", "sendNetworkReport: ");

        final String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);

        // Only a null token is rejected, so an empty token is still sent as key.
        if (accessToken == null) {
            KandyLog.logError("KandyRegistrationCoreService", "sendNetworkReport:  invalid accessToken");

            if (callback != null) {
                callback.handleEvent(10510, "invalid access token");
            }

            return;
        }

        // Without a stored device id the call fails with 10501 and nothing is sent.
        String deviceId = KandyCore.getInstance().getStateManager().getUserSettings().getDeviceId();

        if (deviceId == null) {
            KandyLog.logError("KandyRegistrationCoreService", "sendNetworkReport:  invalid device ID");

            if (callback != null) {
                callback.handleEvent(10501, "invalid device ID");
            }

            return;
        }

       // With no active network both type and subtype become "NONE"; otherwise they are Android's
       // NetworkInfo type and subtype names.
       Reachability reachability= Reachability.getInstance();
        final NetworkInfo networkInfo = reachability.getActiveNetworkInfo(Kandy.getContext());
        final String connectionType;

        if (networkInfo == null) {
            connectionType = "NONE";
        }
        else {
            connectionType = networkInfo.getTypeName();
        }
        // The subtype is taken from a second lookup of the active network rather than the one used
        // for the type.
        NetworkInfo nwkInfo=reachability.getActiveNetworkInfo(Kandy.getContext());
        final String connectionSubType;

        if (nwkInfo == null) {
            connectionSubType = "NONE";
        }
        else {
            connectionSubType = nwkInfo.getSubtypeName();
        }

        int cellId;
        int lac;

        // A SecurityException from the cell id lookup becomes -1, which keeps the cellId parameter
        // out of the query below.
        try {
            cellId = TelephonyInfo.getInstance().getCellId();
        } catch (SecurityException e) {
            KandyLog.logError("KandyRegistrationCoreService", e.getLocalizedMessage());
            cellId = -1;
        }

        // MCC and MNC are read without catching SecurityException and are sent only when
        // non-empty.
        final String mcc = TelephonyInfo.getInstance().getMcc();
        final String mnc = TelephonyInfo.getInstance().getMnc();

        try {
            lac = TelephonyInfo.getInstance().getLac();
        } catch (SecurityException e) {
            KandyLog.logError("KandyRegistrationCoreService", e.getLocalizedMessage());

            lac = -1;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        queryParams.put("connection_type", connectionType);
        queryParams.put("connection_sub_type", connectionSubType);

        // -1 marks a value as unavailable, so a cell id or LAC that really equals -1 is also left
        // out.
        if (cellId != -1) {
            queryParams.putInt("cellId", cellId);
        }

        if (!TextUtils.isEmpty(mcc)) {
            queryParams.put("MCC", mcc);
        }

        if (!TextUtils.isEmpty(mnc)) {
            queryParams.put("MNC", mnc);
        }

        if (lac != -1) {
            queryParams.putInt("LAC", lac);
        }

        // The default handler reports the outcome to the callback, which may be null.
        DefaultResponseHandler responseHandler = new DefaultResponseHandler(callback);

        // Unlike the other requests, this one is a POST.
        HttpRequestHelper.postAsync(KandyGlobalSettings.getInstance().apiBaseUrl, connectionTypePath, queryParams, null, responseHandler);
    }

    /**
     * Adds the same client description to each connection request; the platform name is sent both
     * as client_sw_type and as device_family.
     */
    private static void addClientInfo(QueryParams queryParams) {
        // The software version is a fixed number sent with every connection request.
        queryParams.putInt("client_sw_version", 661);
        queryParams.put("client_sw_type", DeviceInfo2.getInstance().getDeviceInfo().getPlatform());
        queryParams.put("device_os_version", DeviceInfo2.getInstance().getDeviceInfo().getOsVersion());
        queryParams.put("device_family", DeviceInfo2.getInstance().getDeviceInfo().getPlatform());
        queryParams.put("device_name", DeviceInfo2.getInstance().getDeviceInfo().getDeviceModel());
        // The native device id is put as returned, with no null check here.
        String nativeDeviceId = KandyCore.getInstance().getStateManager().getUserSettings().getNativeDeviceId();
        queryParams.put("device_native_id", nativeDeviceId);
    }

    private RegistrationCoreService() {
        KandyLog.logDebug("KandyRegistrationCoreService", "initialize KandyRegistrationCoreService");
    }

    /**
     * The synchronized lock stops two threads from each creating an instance on first use.
     */
    public static synchronized RegistrationCoreService getInstance() {

        if (instance == null) {
            instance = new RegistrationCoreService();
        }

        return instance;
    }



    /**
     * These four interface methods always throw, so callers must open sessions with login or
     * connectById.
     */
    @Override
    public final void reset() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final ConnectionState getState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void setRegistrationListener(RegistrationListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void connect(UserUri userId, String password, ConnectionListener listener) {
        throw new UnsupportedOperationException();
    }
}
