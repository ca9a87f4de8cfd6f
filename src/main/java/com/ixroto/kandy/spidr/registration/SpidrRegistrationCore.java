/*
 * Manages registration of this endpoint with a SPiDR server through the mobile RegistrationService
 * and relays its state to Kandy listeners. getConfiguration fetches the server settings over HTTP
 * using the account API key, stores the returned domain and applies the data to the shared
 * AccessSettings. connect writes the user's URI and password into that configuration and registers
 * with its subscription parameters, while setRegistrationListener unregisters from the server.
 * State changes from the service are mapped through RegistrationStateMapper, dispatched through
 * EventDispatcher and recorded as analytics reports. The single lazily created instance registers
 * itself as the service's application listener.
 */
package com.ixroto.kandy.spidr.registration;

import android.text.TextUtils;

import com.ixroto.kandy.analytics.AnalyticsReport;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.analytics.ReportCoreService;
import com.ixroto.kandy.analytics.ReportType;
import com.ixroto.kandy.api.Kandy;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.session.ConnectionListener;
import com.ixroto.kandy.api.session.ConnectionState;
import com.ixroto.kandy.api.session.RegistrationListener;
import com.ixroto.kandy.api.session.RegistrationState;
import com.ixroto.kandy.api.session.SessionListener;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.base.listeners.EventDispatcher;
import com.ixroto.kandy.base.connect.ConfigurationResponseCallback;
import com.ixroto.kandy.base.connect.GlobalConfigurationResponseHandler;
import com.ixroto.kandy.settings2.AccessSettings;
import com.ixroto.kandy.settings2.ServiceListener;
import com.ixroto.kandy.settings2.SpidrConfigurationData;
import com.ixroto.kandy.settings2.SpidrConfigurationHolder;
import com.ixroto.kandy.settings.KandyGlobalSettings;
import com.ixroto.mobile.NotificationStates;
import com.ixroto.mobile.OnCompletionListener;
import com.ixroto.mobile.RegistrationApplicationListener;
import com.ixroto.mobile.RegistrationService;
import com.ixroto.mobile.RegistrationStates;
import com.ixroto.mobile.ServiceProvider;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.impl.utilities.SubscriptionParameters;

/**
 * Class to manage an endpoint registration against the SPiDR server.
 *
 */
public final class SpidrRegistrationCore extends EventDispatcher implements RegistrationApplicationListener {

    private static SpidrRegistrationCore instance;

    private RegistrationService registrationService;

    private AccessSettings configHandler;

    /**
     * Path under the global API base URL, prefixed with the SDK version, from which
     * getConfiguration requests the SPiDR settings.
     */
    private static final String configUrl = SdkConfig.sdkVersion + "/domains/configurations/communications/spidr";

    /**
     * Returns the singleton instance of the class
     *
     */
    public synchronized static SpidrRegistrationCore getInstance() {
        if (instance == null) {
            instance = new SpidrRegistrationCore();
        }
        return instance;
    }

    private SpidrRegistrationCore() {
        KandyLog.logDebug("SpidrRegistrationCoreService", "initialize SpidrRegistrationCoreService");
        registrationService = ServiceProvider.getInstance(Kandy.getContext()).getRegistrationService();
        // Registers this instance with the service so the service's state and error callbacks are
        // delivered to the overrides below.
        registrationService.setRegistrationApplicationListener(this);
        // Holds the server configuration that getConfiguration fills and that connect reads for
        // credentials and subscription parameters.
        configHandler = new AccessSettings();
    }

    @Override
    public void setRegistrationListener(final RegistrationListener listener) {
        KandyLog.logDebug("SpidrRegistrationCoreService", "unregister: ");
        // Nothing to unregister from when no server is configured
        if (configHandler.getConfiguration() == null
                || TextUtils.isEmpty(configHandler.getConfiguration().getRestServerIp())) {
            if (listener != null)
                listener.onSuccess();
            return;
        }
        // On failure, onInternalError first checks for an expired key, and then the listener
        // receives the error code and message.
        registrationService.unregisterFromServer(new OnCompletionListener() {

            @Override
            public void onSuccess() {
                KandyLog.logDebug("SpidrRegistrationCoreService", "unregister:onSuccess: ");
                if (listener != null)
                    listener.onSuccess();
            }

            @Override
            public void onFail(MobileError error) {
                onInternalError(error);
                KandyLog.logError("SpidrRegistrationCoreService", "unregister:onFail: error: " + error);
                if (listener != null)
                    listener.handleEvent(error.getErrorCode(), error.getErrorMessage());
            }
        });

    }

    @Override
    public void connectById(String token, ConnectionListener listener) {
        // Throws on every call, so token-based connection is not available through this class.
        throw new UnsupportedOperationException();
    }

    @Override
    public void refresh(VoidCallback listener) {
        // Throws on every call.
        throw new UnsupportedOperationException();
    }

    @Override
    public void setServiceListener(final ServiceListener listener) {
        KandyLog.logDebug("SpidrRegistrationCoreService", "getConfiguration: listener: " + listener);
        // Delegates to the callback overload, which stores the domain and applies the
        // configuration before this listener receives the domain name.
        getConfiguration(new ConfigurationResponseCallback() {
            @Override
            public void handleEvent(int responseCode, String response) {
                KandyLog.logError("SpidrRegistrationCoreService", "onRequestFailed: responseCode: " + responseCode + " err: " + response);
                if (listener != null)
                    listener.handleEvent(responseCode, response);
            }

            @Override
            public void onConfigurationReceived(SpidrConfigurationHolder spidrConfigurationHolder) {
                KandyLog.logDebug("SpidrRegistrationCoreService", "onRequestSuccess: response: " + spidrConfigurationHolder);
                if (listener != null)
                    listener.onServiceMessage(spidrConfigurationHolder.getDomain());
            }
        });
    }

    @Override
    public void connect(UserUri username, String password, final ConnectionListener listener) {
        KandyLog.logDebug("SpidrRegistrationCoreService", "register: username: " + username + " password: ***");
        // When already registered, success is reported at once, with no request and no analytics
        // report. A null listener is allowed.
        if (RegistrationStates.REGISTERED.equals(registrationService.getRegistrationState())) {
            KandyLog.logDebug("SpidrRegistrationCoreService", "register:  already registed");
            if (listener != null)
                listener.onSuccess();
            return;
        }
        // Stores the user's URI and password in the configuration held by configHandler before
        // registration is requested.
        configHandler.getConfiguration().setUsername(username.getUri());
        configHandler.getConfiguration().setPassword(password);

        SubscriptionParameters parameters = configHandler.getSubscriptionParameters();
        // The services array and expiry time come from the subscription parameters. The completion
        // callbacks notify the listener first and then add a success or fail analytics report.
        registrationService.registerToServer(parameters.getServicesAsArray(), parameters.getExpireTime(),
                new OnCompletionListener() {
                    @Override
                    public void onSuccess() {
                        KandyLog.logDebug("SpidrRegistrationCoreService", "register:onSuccess: ");
                        if (listener != null)
                            listener.onSuccess();
                        AnalyticsReport report = new AnalyticsReport(ReportType.REGISTRATION, ClientAction.SPIDR_REGISTER_SUCCESS);
                        KandyCore.getInstance();
                        ReportCoreService.getInstance().addReport(report);
                    }

                    @Override
                    public void onFail(MobileError error) {
                        KandyLog.logError("SpidrRegistrationCoreService", "register:onFail: error: " + error);
                        onInternalError(error);
                        if (listener != null)
                            listener.handleEvent(error.getErrorCode(), error.getErrorMessage());
                        AnalyticsReport report = new AnalyticsReport(ReportType.REGISTRATION, ClientAction.SPIDR_REGISTER_FAIL);
                        KandyCore.getInstance();
                        ReportCoreService.getInstance().addReport(report);
                    }
                });

        // The request report is added after registerToServer returns. If the service completes
        // synchronously, the success or fail report is added before this one.
        AnalyticsReport report = new AnalyticsReport(ReportType.REGISTRATION, ClientAction.SPIDR_REGISTER_REQUEST);
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(report);
    }

    @Override
    public void onInternalError(MobileError mobileError) {
        KandyLog.logError("SpidrRegistrationCoreService", "onInternalError: mobileError: " + mobileError.getErrorMessage());
        // Only code 403 or 419 together with a message containing this phrase counts as an expired
        // key. For example, a 403 with any other message is only logged.
        if ((mobileError.getErrorCode() == 403 || mobileError.getErrorCode() == 419 )
                && mobileError.getErrorMessage().contains("is not a valid key.")) {
            KandyLog.logError("SpidrRegistrationCoreService", "onInternalError: the access token you used for this API call has expired");
            // The session manager is cast to SessionListener and told that authentication failed,
            // which hands session handling to that manager.
            SessionListener sessionListener = (SessionListener) KandyCore.getInstance().getComponents()
                    .getSessionManager();
            sessionListener.onAuthFailed("Key is not valid");
        }
    }

    @Override
    public void registrationStateChanged(RegistrationStates state) {
        KandyLog.logDebug("SpidrRegistrationCoreService", "registrationStateChanged: state: " + state);
        // A null or unlisted state maps to UNREGISTERED before it is dispatched.
        super.onRegistrationStateChanged(RegistrationStateMapper.toRegistrationStatus(state));

        // Any state other than REGISTERED, including null, is reported as SPIDR_DEREGISTERED.
        ClientAction clientAction = RegistrationStates.REGISTERED.equals(state) ? ClientAction.SPIDR_REGISTERED
                : ClientAction.SPIDR_DEREGISTERED;
        AnalyticsReport report = new AnalyticsReport(ReportType.REGISTRATION, clientAction);
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(report);
    }

    @Override
    public void notificationStateChanged(NotificationStates state) {
        KandyLog.logDebug("SpidrRegistrationCoreService", "notificationStateChanged: state: " + state);
        // A null or unlisted state maps to DISCONNECTED.
        super.onConnectionStateChanged(RegistrationStateMapper.toNotificationStatus(state));

        // Any state other than CONNECTED, including null, is reported as SPIDR_DISCONNECTED.
        ClientAction clientAction = state == NotificationStates.CONNECTED ? ClientAction.SPIDR_CONNECTED
                : ClientAction.SPIDR_DISCONNECTED;
        AnalyticsReport report = new AnalyticsReport(ReportType.REGISTRATION, clientAction);
        KandyCore.getInstance();
        ReportCoreService.getInstance().addReport(report);
    }

    @Override
    public void login(UserUri username, String password, ConnectionListener listener) {
        KandyLog.logDebug("SpidrRegistrationCoreService", "connect: UnsupportedOperationException");
        // Throws on every call; connect is the supported way to register.
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        // Unregisters from the server with no listener to notify, and does nothing when no REST
        // server address is configured.
        setRegistrationListener(null);
    }

    @Override
    public ConnectionState getState() {
        // Reads the service's notification state each time, and a null or unlisted value gives
        // DISCONNECTED.
        return RegistrationStateMapper.toNotificationStatus(registrationService.getNotificationState());
    }

    public RegistrationState getRegistrationStatus() {
        // Reads the service's registration state each time, and a null or unlisted value gives
        // UNREGISTERED.
        return RegistrationStateMapper.toRegistrationStatus(registrationService.getRegistrationState());
    }

    @Override
    public void onRegistered(String alert) {
        KandyLog.logError("SpidrRegistrationCoreService", "onSessionExpired: error: " + alert);
        // Logs the alert and then passes it unchanged to the EventDispatcher handler.
        super.onRegistered(alert);
    }

    @Override
    public void onError(String message) {
        KandyLog.logError("SpidrRegistrationCoreService", "onGotInvalidUser: error: " + message);
        // Logs the message and then passes it unchanged to the EventDispatcher handler.
        super.onError(message);
    }

    @Override
    public void onUnregistered(String message) {
        KandyLog.logError("SpidrRegistrationCoreService", "onSDKNotSupported: error: " + message);
        // Logs the message and then passes it unchanged to the EventDispatcher handler.
        super.onUnregistered(message);
    }

    @Override
    public AccessSettings getAccessSettings() {
        // Returns the same AccessSettings object that getConfiguration updates and connect reads.
        return configHandler;
    }

    public void getConfiguration(final ConfigurationResponseCallback callback) {
        KandyLog.logDebug("SpidrRegistrationCoreService", "getConfiguration: listener: " + callback);
        String apiKey = KandyCore.getInstance().getStateManager().getAccountSettings().getApiKey();
        // A missing or empty key fails at once with code 10510 passed to handleEvent, and no HTTP
        // request is made.
        if (apiKey == null || TextUtils.isEmpty(apiKey)) {
            KandyLog.logError("SpidrRegistrationCoreService", "getConfiguration:  invalid apiKey");
            callback.handleEvent(10510, "invalid apiKey: " + apiKey);
            return;
        }
        // The API key becomes the query parameters of the request.
        QueryParams queryParams = HttpQueryBuilder.withKey(apiKey);

        GlobalConfigurationResponseHandler responseHandler = new GlobalConfigurationResponseHandler(
                new ConfigurationResponseCallback() {
                    @Override
                    public void onConfigurationReceived(SpidrConfigurationHolder response) {
                        KandyLog.logDebug("SpidrRegistrationCoreService", "onRequestSuccess: response: " + response);
                        String domain = response.getDomain();
                        // The domain is saved to the account settings even when the response
                        // carries no configuration data.
                        KandyCore.getInstance().getStateManager().getAccountSettings().setDomain(domain);
                        SpidrConfigurationData data = response.getConfiguration();
                        // The configuration is applied only when present and before the caller's
                        // callback runs, so a caller such as setServiceListener sees settings that
                        // are already updated.
                        if (data != null)
                            getAccessSettings().applyConfiguration(data);

                        if (callback != null)
                            callback.onConfigurationReceived(response);

                    }

                    @Override
                    public void handleEvent(int responseCode, String response) {
                        // The failure code and body are forwarded unchanged, and neither the
                        // domain nor the configuration is modified.
                        KandyLog.logError("SpidrRegistrationCoreService", "onRequestFailed: responseCode: " + responseCode
                                + " err: " + response);
                        if (callback != null)
                            callback.handleEvent(responseCode, response);

                    }
                });

        // Asynchronous GET to the global API base URL with this path and key. The handler created
        // above forwards the result to the callback methods defined inside it.
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl, configUrl, queryParams, responseHandler);
    }
}
