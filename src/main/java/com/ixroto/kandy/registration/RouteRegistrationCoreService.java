/*
 * Routes session work between the session and registration components that KandyCore holds, and
 * caches what the server sends back. Login and token connect first get configuration through the
 * session component. On success they store the account, user, server and media details in the
 * state manager and access settings, start the web socket when allowed, and watch connectivity.
 * They then connect the registration component with the credentials and refresh the session. Most
 * other methods forward directly to one component's handler. The one instance field, the
 * connectivity listener, is created on the first successful connect and dropped by reset or
 * setRegistrationListener.
 */
package com.ixroto.kandy.registration;

import android.net.NetworkInfo;

import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.analytics.AnalyticsReport;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.analytics.ReportType;
import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.Domain;
import com.ixroto.kandy.api.services.events.User;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.session.ConnectionListener;
import com.ixroto.kandy.api.session.ConnectionState;
import com.ixroto.kandy.api.session.ISession;
import com.ixroto.kandy.api.session.RegistrationState;
import com.ixroto.kandy.api.session.RegistrationListener;
import com.ixroto.kandy.api.session.SessionListener;
import com.ixroto.kandy.communication.websocket.WebSocketConnectionManager;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.settings2.AccessSettings;
import com.ixroto.kandy.settings2.CallSettings;
import com.ixroto.kandy.settings2.ReportState;
import com.ixroto.kandy.settings2.ServiceListener;
import com.ixroto.kandy.settings2.SessionData;
import com.ixroto.kandy.settings2.SpidrConfigurationData;
import com.ixroto.kandy.base.connect.ConnectResponse;
import com.ixroto.kandy.base.connect.ConnectResponseHandler;
import com.ixroto.kandy.base.listeners.callback.DispatchListener;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.kandy.port.network.NetworkListener;
import com.ixroto.kandy.port.network.Reachability;
import com.ixroto.kandy.providers.ProviderType;
import com.ixroto.kandy.spidr.registration.SpidrRegistrationCore;

import org.json.JSONObject;

public final class RouteRegistrationCoreService implements SessionListener, DispatchListener, ISession {
    private static final String TAG = "RouteRegistrationCoreService";
    /**
     * Lazily created by the synchronized getInstance, so every caller shares one object and one
     * connectivity listener.
     */
    private static RouteRegistrationCoreService instance = null;
    /**
     * Null until a connect succeeds. The null checks before creating it stop repeated logins from
     * registering a second listener with Reachability. It is set back to null whenever it is
     * unregistered, so the next connect registers a new one.
     */
    private ConnectivityListener networkListener;

    private RouteRegistrationCoreService() {
        KandyLog.logDebug(TAG, "initialize RouteRegistrationCoreService");
    }

    public static synchronized RouteRegistrationCoreService getInstance() {
        if (instance == null) {
            instance = new RouteRegistrationCoreService();
        }
        return instance;
    }

    @Override
    public void reset() {
        KandyLog.logDebug(TAG, "goToSleep:  ");

        // Resets the registration handler first. Auto reconnect is then turned on only when
        // wake-up before call is enabled; otherwise the auto reconnect setting is left as it was.
        KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers().reset();
        if (KandyGlobalSettings.getInstance().isWakeupDestinationBeforeCallEnabled()) {
            KandyGlobalSettings.getInstance().setAutoReconnect(true);
        }

        // Stops session refreshes on network changes until a later connect registers a listener
        // again.
        if (networkListener != null) {
            Reachability.getInstance().unregisterListener(networkListener);
            networkListener = null;
        }
    }

    /**
     * Requires the registration handler to be a SpidrRegistrationCore; any other handler type
     * makes the cast throw ClassCastException.
     */
    public RegistrationState getRegistrationState() {
        return ((SpidrRegistrationCore) KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers())
                .getRegistrationStatus();
    }

    @Override
    public ConnectionState getState() {
        return KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers().getState();
    }

    /**
     * These listener callbacks require the registration handler to also be a SessionListener, or
     * the cast throws ClassCastException.
     */
    @Override
    public void onRegistrationStateChanged(RegistrationState registrationState) {
        ((SessionListener) KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers())
                .onRegistrationStateChanged(registrationState);
    }

    @Override
    public void onConnectionStateChanged(ConnectionState state) {
        ((SessionListener) KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers())
                .onConnectionStateChanged(state);
    }

    @Override
    public void addListener(SessionListener registrationListener) {
        // The listener is added to both services; removeListener removes it from both in the
        // same order.
        KandyCore.getInstance().getComponent(ProviderType.SESSION).getCallHandlers().addListener(registrationListener);
        KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers().addListener(registrationListener);
    }

    @Override
    public void removeListener(SessionListener registrationListener) {
        KandyCore.getInstance().getComponent(ProviderType.SESSION).getCallHandlers().removeListener(registrationListener);
        KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers().removeListener(registrationListener);
    }

    @Override
    public void onError(String URI) {
        ((SessionListener) KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers()).onError(URI);
    }

    @Override
    public AccessSettings getAccessSettings() {
        return KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers().getAccessSettings();
    }

    /** The configuration comes from the gateway registration service, which keeps it. */
    @Override
    public void setServiceListener(ServiceListener listener) {
        KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers().setServiceListener(listener);
    }

    /**
     * Only forwards the credentials. Unlike login and connectById, it caches no configuration,
     * starts no web socket and registers no connectivity listener.
     */
    @Override
    public void connect(UserUri userUri, String password, ConnectionListener listener) {
        KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers().connect(userUri, password, listener);
    }

    /**
     * kandy activation using userAccessToken only
     *
     * @param userAccessToken the user access token
     * @param listener        ConnectionListener
     */
    @Override
    public void connectById(String userAccessToken, final ConnectionListener listener) {

        // The session component resolves the token. Only the callbacks below continue the flow,
        // and a failure is passed on unchanged to the caller's listener.
        KandyCore.getInstance().getComponent(ProviderType.SESSION).getCallHandlers().connectById(userAccessToken, new ConnectResponse() {
            @Override
            public void onConnected(final SessionData response) {
                KandyLog.logDebug(TAG,
                        "connect:ConnectCoreResponseListener.onLoginSucceeded: userAccessToken - init configuration received");

                // Caching must come before handleWebSocket, because handleWebSocket reads the
                // media configuration that this call stores in the access settings.
                cacheConnectResponse(response);
                onEvent(response.getJson());
                handleWebSocket();
                // Shared guard with login: only the first successful connect registers a listener.
                if (networkListener == null) {
                    networkListener = new ConnectivityListener();
                    Reachability.getInstance().registerListener(networkListener);
                }

                UserUri userUri = null;
                try {
                    // The full id (user@domain): the user name alone is no uri.
                    String kandyAcountUserName = Kandy.getSessionService().getKandyUser().getUserId();
                    userUri = new UserUri(kandyAcountUserName);
                } catch (KandyGeneralException e) {
                    KandyLog.logError(TAG,
                            "connect:ConnectCoreResponseListener.onLoginSucceeded: "
                                    + e.getLocalizedMessage(), e);
                    // A user id that cannot form a uri is reported as code 2002. The return skips
                    // the registration connect, the refresh and the analytics report.
                    if (listener != null) {
                        listener.onRequestFailed(2002,
                                "invalid user or password");
                    }
                    return;
                }

                // Both the uri and the password come from the session service's user, which
                // cacheConnectResponse has just filled from the response.
                String kandyPass = Kandy.getSessionService().getKandyUser().getPassword();

                KandyCore.getInstance().getComponents().getRegistrationService()
                         .connect(userUri, kandyPass, listener);

                // Passes a null callback, so the refresh result is not reported through this flow.
                refresh(null);

                // Logged only after the registration connect has been started, not after it has
                // finished.
                AnalyticsReport report = new AnalyticsReport(ReportType.REGISTRATION,
                        ClientAction.KANDY_CONNECTED, null);
                KandyCore.getInstance();
                ReportCoreService.getInstance().addReport(report);
            }

            @Override
            public void onConnectionResult() {
                KandyLog.logDebug(TAG,
                        "connect:ConnectCoreResponseListener.onLoginSucceeded: userAccessToken");
            }

            @Override
            public void handleEvent(final int statusCode, final String err) {
                KandyLog.logDebug(TAG,
                        "connect:ConnectCoreResponseListener.onRequestFailed: userAccessToken");
                if (listener != null) {
                    listener.onRequestFailed(statusCode, err);
                }
            }
        });
    }

    /**
     * Uses the stored server configuration when there is one; otherwise it asks the session
     * component to log in.
     */
    @Override
    public void login(final UserUri user, final String kandyPassword, final ConnectionListener listener) {

        // Shared by the fresh-login path and by the fallback when replaying stored configuration
        // fails. It runs the full flow, including onEvent and the analytics report.
        final ConnectResponse responseListener = new ConnectResponse() {
            @Override
            public void onConnected(final SessionData responseData) {
                KandyLog.logDebug(TAG,
                        "connect: loginResponseListener.onLoginSucceeded: init configuration received");
                cacheConfiguration(user, kandyPassword, responseData);
                onEvent(responseData.getJson());
                handleWebSocket();

                if (networkListener == null) {
                    networkListener = new ConnectivityListener();
                    Reachability.getInstance().registerListener(networkListener);
                }

                KandyCore.getInstance().getComponents().getRegistrationService().connect(user, kandyPassword, listener);
                refresh(null);

                AnalyticsReport report = new AnalyticsReport(ReportType.REGISTRATION,
                        ClientAction.KANDY_CONNECTED);
                KandyCore.getInstance();
                ReportCoreService.getInstance().addReport(report);
            }

            @Override
            public void onConnectionResult() {
                KandyLog.logDebug(TAG, "connect: loginResponseListener.onLoginSucceeded");
            }

            @Override
            public void handleEvent(final int statusCode,
                                   final String err) {
                KandyLog.logError(TAG, "connect: loginResponseListener.onRequestFailed: responseCode: "
                        + statusCode + " err: " + err);
                if (listener != null) {
                    listener.onRequestFailed(statusCode, err);
                }
            }
        };

        /** Get the server configuration from the storage */
        JSONObject serverConfiguration = KandyCore.getInstance().getStateManager().getServerConfiguration();
        /** In case we dont have it get new configuration from server */
        if (serverConfiguration == null) {
            KandyLog.logDebug(TAG, "connect: serverConfiguration is null");
            // No stored configuration (for example, first use): ask the session component to log
            // in with the credentials.
            KandyCore.getInstance().getComponent(ProviderType.SESSION).getCallHandlers()
                     .login(user, kandyPassword, responseListener);
        } else { // In case we already has the configuration
            KandyLog.logDebug(TAG, "connect: serverConfiguration not null");
            // This path handles a replay of stored configuration. Unlike responseListener, its
            // success handler does not call onEvent and adds no analytics report.
            ConnectResponseHandler serverConfigListener = new ConnectResponseHandler(
                    new ConnectResponse() {
                        @Override
                        public void onConnected(final SessionData response) {
                            KandyLog.logDebug(TAG,
                                    "connect: ConnectCoreResponseListener.onLoginSucceeded: response: "
                                            + response);
                            // Recaches the replayed data and writes the caller's credentials over
                            // the stored user fields.
                            cacheConfiguration(user, kandyPassword, response);
                            handleWebSocket();

                            if (networkListener == null) {
                                networkListener = new ConnectivityListener();
                                Reachability.getInstance().registerListener(networkListener);
                            }

                            KandyCore.getInstance().getComponents().getRegistrationService()
                                     .connect(user, kandyPassword, listener);
                            refresh(null);
                        }

                        @Override
                        public void onConnectionResult() {
                            KandyLog.logDebug(TAG, "connect: ConnectCoreResponseListener.onLoginSucceeded");
                        }

                        @Override
                        public void handleEvent(final int statusCode,
                                               final String err) {
                            KandyLog.logError(TAG,
                                    "connect: ConnectCoreResponseListener.onRequestFailed: responseCode: "
                                            + statusCode + " err: " + err);
                            // If the stored configuration cannot be used, fall back to a full
                            // server login through responseListener, so the caller's listener
                            // still gets exactly one outcome from that path.
                            KandyCore.getInstance().getComponent(ProviderType.SESSION).getCallHandlers()
                                     .login(user, kandyPassword, responseListener);
                        }
                    });
            // Feeds the JSON stored by an earlier cacheConnectResponse through the handler, which
            // then drives the callbacks above.
            serverConfigListener.onSuccess(serverConfiguration);
        }
    }

    @Override
    public void setRegistrationListener(final RegistrationListener disconnectListener) {
        // Connectivity monitoring and the web socket are torn down before the listener reaches the
        // registration handler, and the next connect restarts both.
        if (networkListener != null) {
            Reachability.getInstance().unregisterListener(networkListener);
            networkListener = null;
        }
        WebSocketConnectionManager.getInstance().stop(true);
        KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers()
                 .setRegistrationListener(disconnectListener);
    }

    @Override
    public void refresh(final VoidCallback callback) {
        KandyCore.getInstance().getComponent(ProviderType.SESSION).getCallHandlers()
                 .refresh(callback);
    }

    /**
     * Save the connect response details together with the user credentials
     */
    private void cacheConfiguration(final UserUri userUri, final String password, final SessionData response) {
        // The response is cached first, so the caller's credentials then replace any user name,
        // password and user id the response carried. For example, a response user of "a" and a
        // login uri user of "b" leave "b" stored.
        cacheConnectResponse(response);
        // The user setting takes the short user name, while the user id setting takes the full uri
        // from the same UserUri.
        KandyCore.getInstance().getStateManager().getUserSettings().setUser(userUri.getUserName());
        KandyCore.getInstance().getStateManager().getUserSettings().setPassword(password);
        KandyCore.getInstance().getStateManager().getUserSettings().setUserId(userUri.getUri());
        KandyLog.logInfo(TAG, "cacheConfiguration: "
                + KandyCore.getInstance().getStateManager().getUserSettings().toString());
    }

    /**
     * Connect the web socket when it is enabled and power saving is off
     */
    private static void handleWebSocket() {
        // Static, so it reaches the access settings through the singleton. Connection needs power
        // saver off and a media configuration that is present and enabled.
        boolean isPowerSaverEnable = KandyGlobalSettings.getInstance().isPowerSaverEnabled();
        boolean hasWebSocketConfiguration = getInstance().getAccessSettings().getMediaConfig() != null;
        boolean isEnabled = hasWebSocketConfiguration && getInstance().getAccessSettings().getMediaConfig().isEnabled();

        KandyLog.logDebug(TAG,
                "handleWebSocket: " + " isPowerSaverEnable:" + isPowerSaverEnable
                        + " isEnabled:" + isEnabled
                        + " hasWebSocketConfiguration " + hasWebSocketConfiguration);

        if (!isPowerSaverEnable && isEnabled) {
            try {
                // Connecting only when not connected lets repeated logins reuse the open socket.
                // Network monitoring is started before the connection attempt.
                if (!WebSocketConnectionManager.getInstance().isConnected()) {
                    WebSocketConnectionManager.getInstance().startNetworkMonitoring();
                    WebSocketConnectionManager.getInstance().connect();
                }
            } catch (KandyGeneralException e) {
                // The failure is only logged. The caller's login flow still goes on to the
                // registration connect.
                KandyLog.logError(TAG, "onLoginSucceeded: " + " " + e.getLocalizedMessage(), e);
            }
        }
    }

    /**
     * Save the connect response details
     *
     * @param response - the params from the connect response
     */
    private void cacheConnectResponse(final SessionData response) {
        // A null response returns before anything is stored, including the server configuration
        // that a later login would replay.
        if (response == null) {
            KandyLog.logError(TAG, "cacheConnectResponse: response: " + response + " is NULL");
            return;
        }
        // set the domain details
        Domain domain = response.getAccount();
        // The alias is written only when present, but the name is written whenever the domain
        // block exists, even if that name is null.
        if (domain != null) {
            if (domain.getAlias() != null) {
                KandyCore.getInstance().getStateManager().getDomainSettings().setAlias(domain.getAlias());
            }
            KandyCore.getInstance().getStateManager().getDomainSettings().setName(domain.getName());
        }

        // set the user details
        User user = response.getService();
        // Each user field is written only when non-null, so a missing field keeps its earlier
        // stored value.
        if (user != null) {
            if (user.getAccessToken() != null) {
                KandyCore.getInstance().getStateManager().getUserSettings().setAccessToken(user.getAccessToken());
            } else {
                KandyLog.logWarn(TAG, "cacheConnectResponse: setAccessToken: " + user.getAccessToken());
            }
            if (user.getKandyDeviceId() != null) {
                KandyCore.getInstance().getStateManager().getUserSettings().setKandyDeviceId(user.getKandyDeviceId());
            } else {
                KandyLog.logWarn(TAG, "cacheConnectResponse: setKandyDeviceId: " + user.getKandyDeviceId());
            }
            if (user.getUserName() != null) {
                KandyCore.getInstance().getStateManager().getUserSettings().setUser(user.getUserName());
            } else {
                KandyLog.logWarn(TAG, "cacheConnectResponse: setUser: " + user.getUserName());
            }
            if (user.getPassword() != null) {
                KandyCore.getInstance().getStateManager().getUserSettings().setPassword(user.getPassword());
            } else {
                KandyLog.logWarn(TAG, "cacheConnectResponse: setPassword: " + user.getPassword());
            }
            if (user.getUserId() != null) {
                KandyCore.getInstance().getStateManager().getUserSettings().setUserId(user.getUserId());
            } else {
                KandyLog.logWarn(TAG, "cacheConnectResponse: setUserId: " + user.getUserId());
            }
        }

        // This is the JSON that login later reads back through getServerConfiguration to skip the
        // server round trip.
        KandyCore.getInstance().getStateManager().setServerConfiguration(response.getJson());

        // The access settings get the web socket configuration and the media configuration
        // independently. Each is updated only when the response carries it.
        SpidrConfigurationData webSocketConfigurationData = response.getConfig();
        if (webSocketConfigurationData != null) {
            getAccessSettings().applyConfiguration(webSocketConfigurationData);
        }

        CallSettings callConfigurationData = response.getMedia();
        if (callConfigurationData != null) {
            KandyLog.logWarn(TAG,
                    "cacheConnectResponse: : webSocketConfigurationData not null" + callConfigurationData);
            getAccessSettings().setMediaConfig(callConfigurationData);
        }
        // set the global settings details
        ReportState globalSettings = response.getState();
        // The wake-up, analytics filter, call termination push and SMS invite settings change only when the
        // response carries a state block; otherwise earlier values stay.
        if (globalSettings != null) {
            KandyGlobalSettings.getInstance().setWakeupDestinationBeforeCallEnabled(globalSettings.isWakeupDestinationBeforeCallEnabled());
            KandyCore.getInstance();
            ReportCoreService.getInstance().getReportFilter()
                            .fromJson(globalSettings.getReportingSettings().toJson());
            KandyGlobalSettings.getInstance().setCallTerminationPushEnabled(globalSettings.isCallTerminationPushEnabled());
            KandyGlobalSettings.getInstance()
                     .setSdkEnabled(globalSettings.isSmsInviteEnabled());
        }

    }

    /**
     * Pass the server configuration to the session service
     *
     * @param configuration the JSON configuration object
     */
    @Override
    public void onEvent(final JSONObject configuration) {
        // Passes the raw configuration on to the session handler. That handler must be a
        // SessionListener, or the cast throws ClassCastException.
        KandyLog.logDebug(TAG, "onServerConfigurationReceived:  ");
        ((SessionListener) KandyCore.getInstance().getComponent(ProviderType.SESSION).getCallHandlers())
                 .onEvent(configuration);
    }

    @Override
    public void onRegistered(final String didNumber) {
        ((SessionListener) KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers()).onRegistered(didNumber);
    }

    @Override
    public void onUnregistered(String didPrefix) {
        ((SessionListener) KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers()).onUnregistered(didPrefix);
    }

    @Override
    public void onAuthFailed(String kandyDeviceId) {
        ((SessionListener) KandyCore.getInstance().getComponent(ProviderType.REGISTRATION).getCallHandlers()).onAuthFailed(kandyDeviceId);
    }

    /**
     * The HTTP layer's session answers reach the session listeners as their events: an expired
     * access token as session expired, an invalid session as invalid user, a required update as
     * SDK not supported.
     */
    @Override
    public void onAccessTokenExpired(String message) {
        // Each of these three callbacks reuses a forwarding method above, so the message reaches
        // the registration handler through that method's callback.
        onRegistered(message);
    }

    @Override
    public void onSessionInvalid(String message) {
        onError(message);
    }

    @Override
    public void onUpdateRequired(String message) {
        onUnregistered(message);
    }

    /** No session listener event stands for it: the request's handler gets the status as well. */
    @Override
    public void onTooManyRequests(String message) {
        KandyLog.logWarn(TAG, "onTooManyRequests: " + message);
    }

    /**
     * Registered with Reachability only while a session is connected. It refreshes the session on
     * network changes, and its callback only logs the outcome.
     */
    private final class ConnectivityListener implements NetworkListener {

        @Override
        public void onNetworkChanged(NetworkInfo networkInfo) {
            KandyLog.logDebug(TAG, "onConnectivityChange: networkInfo: " + networkInfo);
            // A null network info triggers no refresh. Any non-null change, whatever its state,
            // triggers a session refresh.
            if (networkInfo != null) {
                refresh(new VoidCallback() {
                    @Override
                    public void onResult() {
                        KandyLog.logDebug(TAG, "onRequestSucceded: ");
                    }

                    @Override
                    public void handleEvent(final int statusCode, final String err) {
                        KandyLog.logError(TAG, "onRequestFailed: responseCode: " + statusCode
                                + " err: " + err);
                    }
                });
            }
        }
    }
}
