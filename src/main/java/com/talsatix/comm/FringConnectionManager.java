/*
 * Keeps the app's connection to the SDK session: it logs in with a token or with stored
 * credentials, tracks whether a login is already in flight, and after a failed login schedules a
 * retry whose delay depends on a foreground or background retry count. Network changes arrive
 * through an Observer added to the NetworkMonitor; it checks the carrier, re-applies the
 * Wi-Fi-only rule and calls onConnectivityChanged, which may reconnect. Login results return
 * through registrationListener, whose failure path feeds handleConnectionError; that method either
 * schedules reconnectTask on retryTimer, starts a token refresh, or gives up. Each ConnectionState
 * change goes to this object's own observers on a single daemon thread. Atomic flags keep
 * overlapping logins, refreshes and deactivations from running twice.
 */
package com.talsatix.comm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.session.ConnectionStatus;
import com.ixroto.kandy.api.session.LoginListener;
import com.ixroto.kandy.api.session.LogoutListener;
import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.ixroto.kandy.api.services.events.z;
import com.talsatix.Buddy;
import com.talsatix.BuddyList;
import com.talsatix.CallManager;
import com.talsatix.ForegroundListener;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.RegistrationData;
import com.talsatix.SelfRecordHolder;
import com.talsatix.UserId;
import com.talsatix.UserProfileRecord;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.comm.crypto.ClientSecurity;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.tortanor.ui.BaseHeaderActivity;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import static com.talsatix.log.LogManager.logger;

/**
 * Controls connection status and schedules reconnect retries, counted separately for foreground and background.
 */
public final class FringConnectionManager extends Observable implements SharedPreferences.OnSharedPreferenceChangeListener,
        com.ixroto.kandy.api.a.ConnectionStatusListener {

    /**
     * The constant is representing the current state of the application
     */
    public static final class StateCode {
        /**
         * Default state, application can/should work with it
         */
        public static final int DEFAULT = 0x00000001;

        /**
         * State indicating that application has been
         * forcibly disconnected
         */
        public static final int FORCED_DISCONNECT = 0x00000002;

        /**
         * Default constructor
         */
        protected StateCode() {
            //nop
        }
    }

    // set while a user access token refresh request is executing
    @NonNull
    public static AtomicBoolean uatRefreshInProgress = new AtomicBoolean(false);

    /**
     * Source of Android-level availability and network type; it also owns the observer list that
     * registerObserver feeds, and login and logout call its register and unregister.
     */
    private NetworkMonitor networkService;

    /**
     * Created only when featureShow_connectivityIndicator is on, so it stays null otherwise and
     * getConnectivityIndicator then returns null.
     */
    private ConnectivityIndicator connectivityIndicator;

    /**
     * Availability read once in the constructor and not updated afterwards; isNetworkAvailable
     * uses it only when the explicit connection test has no result.
     */
    private boolean initialConnected;

    /**
     * Represents current state of the application
     */
    private int state = StateCode.DEFAULT;

    /**
     * Connection states to enable different UI indicators.
     */
    public enum ConnectionState {
        /**
         * getConnectionState maps the SDK status onto CONNECTED or DISCCONECTED only; CONNECTING
         * and WRONG_CREDENTIALS reach observers solely through setConnectionState.
         */
        INITIALIZED, NO_INTERNET, WRONG_CREDENTIALS, CONNECTING, CONNECTED, DISCCONECTED
    }

    /**
     * Background/Foreground retry counters
     */
    protected int backgroundRetryCount = 0;
    /**
     * handleConnectionError raises one of these each time it picks a delay, the foreground one
     * while an activity is visible. resetForegroundRetryCounter clears both.
     * resetBackgroundRetryCounter clears only the background one, and so does a successful
     * non-facade token refresh.
     */
    protected int foregroundRetryCount = 0;
    /**
     * Set to true by the certificate-error callback when pinning is enabled; while it is true,
     * login returns false before any other check, and this class has no line that sets it back to
     * false.
     */
    private boolean certificateErrorOccurred;

    /**
     * Timer used to attempt reconnect
     */
    @NonNull
    private Timer retryTimer = new Timer();

    /**
     * Reconnect task that executes a scheduled reconnect attempt.
     */
    @Nullable
    TimerTask reconnectTask;

    /**
     * Logging purposes
     */
    private long loginStartTime = 0;

    @Nullable
    private ClientSecurity networkMonitor = null;

    /**
     * Explicit connection test. hasNetworkConnection and isNetworkAvailable ask it before falling
     * back to Android's view, onConnectivityChanged enables or disables it, and
     * resetForegroundRetryCounter and disconnectNetwork refresh it.
     */
    private BrokerConnectionTest connectivity;

    /**
     * Lock flag to indicate if application is in the process of deactivation. Prevents multiple deactivation threads
     * from activation
     */
    @NonNull
    private AtomicBoolean deactivationInProgress = new AtomicBoolean(false);

    /**
     * Lock/state flag to indicate if application is in the process/is retrying login
     */
    @NonNull
    private AtomicBoolean reconnecting = new AtomicBoolean(false);

    /**
     * Lock flag to indicate we are currently handling and already received onSessionExpired notification
     */
    @NonNull
    private AtomicBoolean sessionExpired = new AtomicBoolean(false);

    /**
     * Set by handleConnectionError when a token-expiry code arrives and token refresh is enabled.
     * While it is set, further connection errors return early without scheduling anything. The
     * non-facade access-token request clears it on both its answers.
     */
    static AtomicBoolean tokenRefreshInProgress = new AtomicBoolean(false);

    /**
     * Predefined times for retries
     */
    protected static final int[] retryDelays = new int[]{50, 1 * 1000, 120 * 1000, 120 * 1000, 120 * 1000,
            120 * 1000,
            120 * 1000};

    private ConnectionTracker statusHandler;

    /** Tells the observers each connection state off the caller's thread, one after another in the order set. */
    private final ExecutorService notifier = Executors.newSingleThreadExecutor(new ThreadFactory() {

        // Supplies the one thread the notifier executor uses, so observers receive ConnectionState
        // values on this thread and never on the caller's.
        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, "finishedLogin");
            // Daemon, so a thread left waiting for notifications does not keep the JVM alive; the
            // executor is not shut down anywhere in this class.
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Initialize required parameters
     */
    public FringConnectionManager(NetworkMonitor networkService) {
        logger.verbose("FringConnectionManager: initializing");
        // Built first because the observer registered below calls onConnectivityChanged, which
        // calls connectivity.setEnabled.
        connectivity = new BrokerConnectionTest(networkService);
        networkMonitor = new ClientSecurity();

        this.networkService = networkService;
        if (FeatureConfig.getBoolean("featureShow_connectivityIndicator")) {
            connectivityIndicator = new ConnectivityIndicator();
        }

        // Snapshot used later as the last fallback of isNetworkAvailable.
        initialConnected = this.networkService.isAvailable();

        statusHandler = new ConnectionTracker(this);
        // This listener is added only under the v2 selection flag, but onSharedPreferenceChanged
        // itself reacts only to the featureEnable_wifiOnly key.
        if (FeatureConfig.getBoolean("featureShow_wifiOnlySelect_v2")) {
            KandyApplication.getInstance().getStartPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        // Passes this manager to the SDK connection as its ConnectionStatusListener; the
        // overridden a, b, c and d methods below implement that interface.
        KandySdk.getConnection().a(this);

        // Attached to networkService, so it runs on each network update: carrier check first, then
        // the Wi-Fi-only rule, then onConnectivityChanged with the current availability, and
        // finally the PSTN drop when the flag is set and the type is 4.
        registerObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                logger.debug("FringConnectionManager:update betwork status");

                checkNetworkCarrier();

                updateWifiOnly();
                onConnectivityChanged(networkService.isAvailable());

                byte networkType = networkService.getNetworkType();
                // network type 4 is Wi-Fi
                if (FeatureConfig.getBoolean("featureEnable_discconectPSTNCallsOnMoveToWifi")
                        && networkType == 4) {
                    logger.debug("FringConnectionManager:onConnectivityChange connected to wifi dropping PSTN if needed");
                    // dropPstnCallOnBadCarrier hangs up only an active call of type PSTN, so
                    // calling it with no call, or with a non-PSTN call, changes nothing.
                    dropPstnCallOnBadCarrier();
                }
            }
        });

        // Registered with a broadcast permission, so Android delivers only broadcasts from senders
        // holding com.talsatix.permission.INTERNAL_BROADCAST; the null scheduler means onReceive
        // runs on the main thread.
        KandyApplication.getInstance().getAppContext().registerReceiver(actionReceiver,
                new IntentFilter("com.talsatix.comm.BroadcastReceiver"), "com.talsatix.permission.INTERNAL_BROADCAST", null);
        if (FeatureConfig.getBoolean("featureEnable_loginWithFacade")) {
            logger.debug("FringConnectionManager:facadeReceiver is registered");
            // The facade token receiver is registered only when facade login is enabled; logout
            // unregisters it whenever the application returns a non-null receiver.
            KandyApplication.getInstance().getAppContext().registerReceiver(
                    KandyApplication.getInstance().getFacadeBroadcastReceiver(),
                    new IntentFilter("com.immmr.facade.oauth.TokenBroadcastReceiver"));

        }
    }

    /**
     * Adds the observer to networkService and not to this Observable, so callers receive network
     * updates here; ConnectionState values come only to observers added with the inherited
     * addObserver.
     */
    public void registerObserver(Observer observer) {
        if (networkService != null) {
            networkService.addObserver(observer);
        }
    }

    /**
     * Removes an observer that registerObserver added to networkService; if networkService is null
     * neither call does anything.
     */
    public void unregisterObserver(Observer observer) {
        if (networkService != null) {
            networkService.deleteObserver(observer);
        }
    }

    /**
     * Get the Connectivity Indicator instance
     *
     * @return the Connectivity Indicator instance
     */
    public ConnectivityIndicator getConnectivityIndicator() {
        return connectivityIndicator;
    }

    /**
     * Logout and clear remaining of the reconnect timers, if using wifi only disable network monitoring.
     */
    public void logout() {
        // Clearing reconnecting first means a later login is not refused as already connecting;
        // the SDK's logout answer goes to unregistrationListener.
        logger.debug("FringConnectionManager:logout: ");
        reconnecting.set(false);
        logger.debug("FringConnectionManager:logout: mIsDuringReconnect set to " + reconnecting);
        KandySdk.getConnection().a(unregistrationListener);

        // Cancels any pending retry so it cannot log back in after the logout request.
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }

        // Unregister from receiving connectivity change indication if using wifi only
        if (isFeatureAllowed("featureEnable_wifiOnly")) {
            networkService.unregister();
        }
        if (KandyApplication.getInstance().getFacadeBroadcastReceiver() != null) {
            logger.debug("FringConnectionManager:logout: facadeReceiver is unregistered");
            KandyApplication.getInstance().getAppContext()
                    .unregisterReceiver(KandyApplication.getInstance().getFacadeBroadcastReceiver());
        }
    }

    /**
     * On application going to background, end/pause reconnect timer and enable retry - this assures that at any point
     * we won't have 2 timers running. If connected to Wi-Fi unregister from receiving connectivity indications.
     */
    public void goToSleep() {
        // Same reset as logout: reconnecting is cleared and the pending retry dropped, so only one
        // timer task can exist after waking up again.
        logger.debug("FringConnectionManager:goToSleep");
        reconnecting.set(false);
        logger.debug("FringConnectionManager:goToSleep: mIsDuringReconnect set to " + reconnecting);
        KandySdk.getConnection().b();

        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        // Same condition as in logout: unregister runs unless wifi-only is on while the device is
        // on a type other than 4.
        if (isFeatureAllowed("featureEnable_wifiOnly")) {
            logger.debug("FringConnectionManager:goToSleep:  unregister connectivity monitor");
            networkService.unregister();
        }
        KandyApplication.getInstance().setInForeground();
    }

    /**
     * Logs in with the given access token.
     */
    public boolean loginWithToken(final String token) {
        // Builds a fresh User holding only the token and takes login's token branch, which sends
        // user.i() to the SDK connection.
        @NonNull
        z user = new com.ixroto.kandy.api.services.events.User();
        user.a(token);
        return login(user, true);
    }

    /**
     * Runs login request w/ user name & password or w/ generated token
     *
     * @param user  the User data to login
     * @param token flag to set login request
     * @return status of performing the login request
     */
    private boolean login(@NonNull z user, boolean token) {
        // The guards run in a fixed order: Wi-Fi-only rule, certificate error, user validation,
        // already connected; any of them returns false before CONNECTING is published or
        // networkService is registered.
        logger.debug("FringConnectionManager:login: user: " + user.d() + " password: ***");

        // Check for wifi only
        if (FeatureConfig.getBoolean("featureEnable_wifiOnly")
                && networkService.getNetworkType() != 4) {
            logger.warn("FringConnectionManager:reconnect no connected to wifi so setting application state back to discconected");
            KandyApplication.getInstance().disconnectApplication(true);
            return false;
        }
        if (certificateErrorOccurred) {
            logger.warn("FringConnectionManager:login:  certificate error so ignoring");
            return false;
        }

        if (!KandyApplication.isUserValidated()) {
            logger.warn("FringConnectionManager:login user is not validated so ignoring");
            return false;
        }

        // False here means no request was needed; CONNECTED is published again so observers stay
        // in step with the SDK status.
        if (isConnected() && !isSessionExpired()) {
            logger.warn("FringConnectionManager:login application alredy connected so ignoring");
            setConnectionState(ConnectionState.CONNECTED);
            return false;
        }

        // Observers see CONNECTING before the request goes out; a thrown SdkException below
        // replaces it with DISCCONECTED.
        setConnectionState(ConnectionState.CONNECTING);
        try {
            // Calls registrationListener's no-argument callback directly instead of sending a
            // request, which clears sessionExpired and reconnecting just as a real answer would.
            if (isConnected() && hasNetworkConnection() && !isSessionExpired()) {
                logger.debug("FringConnectionManager:login application is conneced so calling onLoginSucceeded");
                registrationListener.a();
            } else if (reconnecting.get()) {
                logger.debug("FringConnectionManager:login: already during connect.");
                return false;
            } else {
                // Set before the SDK call so a second login arriving meanwhile stops at the check
                // above.
                reconnecting.set(true);
                // handleConnectionError subtracts the time since this moment from the retry delay.
                loginStartTime = System.currentTimeMillis();
                if (token) {
                    logger.info("FringConnectionManager:login: with token");
                    KandySdk.getConnection().a(user.i(), registrationListener);
                } else {
                    logger.info("FringConnectionManager:login: with username and password");
                    com.ixroto.kandy.api.services.calls.UserAddress userUri =
                            new com.ixroto.kandy.api.services.calls.UserAddress(user.d());
                    KandySdk.getConnection().a(userUri, user.e(), registrationListener);
                }
            }
        } catch (com.ixroto.kandy.api.d.SdkException e) {
            // Undoes the in-flight flag so the next attempt is not blocked; execution still falls
            // through to register the monitor and return true.
            logger.error("FringConnectionManager:login:  " + e.getLocalizedMessage());
            reconnecting.set(false);
            setConnectionState(ConnectionState.DISCCONECTED);
        }

        // Register for receiving connectivity change indication
        logger.debug("FringConnectionManager:login:  Register connection monitors");
        // Reached after either request branch, after a thrown SdkException and after the direct
        // callback, but not after the already-connecting return.
        networkService.register();

        return true;
    }


    /**
     * Get the connection connectionState
     *
     * @return {@link com.talsatix.comm.FringConnectionManager.ConnectionState}
     */
    @NonNull
    public static ConnectionState getConnectionState() {
        // Any SDK status other than CONNECTED, including connecting states, maps to DISCCONECTED.
        ConnectionStatus connectionState = KandySdk.getConnection().a();
        switch (connectionState) {
            case CONNECTED:
                return ConnectionState.CONNECTED;
            default:
                return ConnectionState.DISCCONECTED;
        }
    }

    /**
     * Tells if state is what expected after registration
     */
    public static boolean isConnected() {
        // equals is called on the constant, so a null status from the SDK yields false instead of
        // throwing.
        ConnectionStatus connectionState = KandySdk.getConnection().a();
        return ConnectionStatus.CONNECTED.equals(connectionState);
    }

    /**
     * Tells if the application should work in wifi only mode
     *
     * @return true if feature is available
     */
    public static boolean isWifiOnlyEnabled() {
        // Follows isFeatureAllowed: flag off gives true on any network, flag on gives true only on
        // type 4.
        return isFeatureAllowed("featureEnable_wifiOnly");
    }

    /**
     * A feature that is enabled in the config is only allowed while connected to Wi-Fi.
     */
    public static boolean isFeatureAllowed(String feature) {
        // The static monitor is read here, not networkService, so this also works with no manager
        // instance.
        byte networkType = AndroidDeviceConnectivityMonitor.getCurrentNetworkType();
        // Example: flag on and type 1 gives false; flag on and type 4 gives true; flag off gives
        // true whatever the type.
        return !FeatureConfig.getBoolean(feature) || networkType == 4;
    }

    /**
     * Gets the currently connected network type, 4 being Wi-Fi.
     *
     * @return the current network state
     */
    public static byte getCurrentNetworkType() {
        return AndroidDeviceConnectivityMonitor.getCurrentNetworkType();
    }

    /**
     * Get the current network connection state
     *
     * @return network connection state
     */
    public byte getNetworkType() {
        // Reads the instance's networkService, whereas getCurrentNetworkType reads the static
        // monitor; the two may be asked at different moments.
        return networkService.getNetworkType();
    }

    public boolean hasNetworkConnection() {
        // A positive explicit test wins; otherwise Android's availability decides, so a failed
        // test does not mean false here, unlike isNetworkAvailable.
        if (connectivity.isConnected()) {
            return true;
        } else {
            return networkService.isAvailable();
        }
    }

    public static boolean isAirplaneModeOn(@NonNull Context context) {
        // Setting read with default 0, so a device without the value reports airplane mode off.
        return Settings.System.getInt(context.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * The server address is never available here.
     *
     * @throws UnknownHostException always
     */
    @NonNull
    public static InetSocketAddress getServerAddress() throws UnknownHostException {
        throw new UnknownHostException("Can't get server address while not connected!");
    }

    /**
     * Resets foreground and background retry counters, and refreshes the connectivity test if not connected.
     */
    public void resetForegroundRetryCounter() {
        // Refreshing the test only when it does not report connected leaves a known-good result in
        // place.
        logger.verbose("FringConnectionManager:resetConnectionForegroundRetryCounter");
        foregroundRetryCount = 0;
        if (!connectivity.isConnected()) {
            connectivity.refresh();
        }
        // Resetting foreground also resets background, so one call starts both retry schedules
        // from their shortest delays.
        resetBackgroundRetryCounter();
    }

    /**
     * Sets the {@link ConnectionState}, current state of the connection
     *
     * @param connectionState connection state to set
     */
    private void setConnectionState(@NonNull final ConnectionState connectionState) {
        logger.verbose("FringConnectionManager: setConnectionState: " + connectionState.name());
        // Posting to the single-thread notifier keeps notifications in call order and returns to
        // the caller at once.
        notifier.execute(new Runnable() {

            @Override
            public void run() {
                // setChanged must run in the same task just before notifyObservers, since
                // Observable notifies only when the changed flag is set and clears it afterwards.
                setChanged();
                notifyObservers(connectionState);
            }
        });
    }

    /**
     * Tells if the prefered network(data/wifi) is available
     *
     * @return TRUE if the network is available
     */
    public boolean isNetworkAvailable() {
        // Three-way decision: an explicit success gives true, an explicit failure gives false, and
        // no result falls back to the constructor's snapshot.
        if (connectivity.isConnected()) {
            return true;
        } else if (connectivity.isDisconnected()) {
            return false;
        } else {
            // no result from explicit test, fall back to Android
            return initialConnected;
        }

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Key comparison ignores case, and only this key triggers the Wi-Fi-only check.
        if ("featureEnable_wifiOnly".equalsIgnoreCase(key)) {
            logger.verbose("FringConnectionManager: onSharedPreferenceChanged " + key);
            updateWifiOnly();
        }
    }

    public void updateWifiOnly() {
        // Allowed means the flag is off or the type is 4; then a disconnected SDK triggers
        // reconnect.
        if (isFeatureAllowed("featureEnable_wifiOnly")) {
            boolean isDisconnected = !isConnected();
            logger.debug("FringConnectionManager:updateWiFiOnly isDisconnected = " + isDisconnected);
            if (isDisconnected) {
                logger.debug("FringConnectionManager:updateWiFiOnly reconnect");
                reconnect();
            }
        } else {
            // Reached only with wifi-only on and a type other than 4: an app not already
            // DISCONNECTED or DISCONNECTED_FORCE is disconnected. Example: moving from type 4 to
            // type 1 while connected leads to disconnectApplication(true).
            KandyApplication.ApplicationState appState = KandyApplication.getInstance().getApplicationState();
            boolean isConnected = !appState.equals(KandyApplication.ApplicationState.DISCONNECTED_FORCE)
                    && !appState.equals(KandyApplication.ApplicationState.DISCONNECTED);
            logger.debug("FringConnectionManager:updateWiFiOnly isConnected = " + isConnected);
            if (isConnected) {
                logger.debug("FringConnectionManager:updateWiFiOnly disconnect");
                KandyApplication.getInstance().disconnectApplication(true);
            }
        }
    }

    public void onConnectivityChanged(boolean isNetworkConnected) {
        // Turns the explicit test on or off with Android's availability before any reconnect
        // decision.
        connectivity.setEnabled(isNetworkConnected);
        // Reconnects whenever the SDK is disconnected and the user is validated, even when
        // isNetworkConnected is false; login's own guards then decide whether a request goes out.
        if (getConnectionState() == ConnectionState.DISCCONECTED && KandyApplication.isUserValidated()) {
            reconnect();
        }

        boolean requestContactLastSeen = FeatureConfig.getBoolean("featureShow_lastSeen");
        // The last-seen request needs network, an SDK connection, the feature flag and the
        // Wi-Fi-only rule; each link from session to user id is null-checked and a missing one
        // skips the request.
        if (isNetworkConnected && isConnected() && requestContactLastSeen) {
            if (isFeatureAllowed("featureEnable_wifiOnly")) {
                KandyApplication app = KandyApplication.getInstance();
                SelfRecordHolder sessionService = app.getUserSession();
                if (sessionService != null) {
                    UserProfileRecord selfRecord = sessionService.getSelfRecord();
                    if (selfRecord != null) {
                        UserId userId = selfRecord.getUserId();
                        if (userId != null) {
                            ContactsActionsHelper.sendGetLastSeen(userId, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * SDK status callback: CONNECTED is passed through, every other status becomes DISCCONECTED,
     * both published asynchronously.
     */
    @Override
    public void a(@NonNull ConnectionStatus connectionState) {
        logger.debug("FringConnectionManager:SPiDR_onConnectionStateChanged: state: " + connectionState);
        switch (connectionState) {
            case CONNECTED:
                setConnectionState(ConnectionState.CONNECTED);
                break;
            default:
                setConnectionState(ConnectionState.DISCCONECTED);
                break;
        }
    }

    @Override
    public void a(com.ixroto.kandy.api.a.RegistrationStatus registrationState) {
        logger.debug("FringConnectionManager:onRegistrationStateChanged: state: " + registrationState);
    }

    /**
     * Invalid-user callback; it is also called by the token-refresh failure paths and by
     * actionReceiver on 401. Both branches deactivate without shutdown; only the non-facade branch
     * records the deactivation message.
     */
    @Override
    public void a(String message) {
        logger.debug("FringConnectionManager:onInvalidUser: throw user to the registration error: " + message);
        if (FeatureConfig.getBoolean("featureEnable_loginWithFacade")) {
            deactivateUser(null, false, false);
        } else {
            deactivateUser(null, true, false);
        }
    }

    @Override
    public void b(String message) {
        // already handling
        if (isSessionExpired()) {
            logger.warn("FringConnectionManager:onSessionExpired:  ignore we already handling onSessionExpired");
            return;
        }

        logger.debug("FringConnectionManager:onSessionExpired: error: " + message);
        setSessionExpired(true);

        ((z) KandySdk.getSession().a()).a(null);
        KandySdk.getSession().a(null);

        // 419 counts as an expired token in handleConnectionError, so with refresh enabled this
        // leads to a token refresh, not a plain reconnect.
        handleConnectionError(419);
    }

    @Override
    public void c(String message) {
        // Publishes DISCCONECTED and sets UPGRADE_REQUIRED; no retry is scheduled here.
        logger.debug("FringConnectionManager:onSDKNotSupported: error: " + message);

        setConnectionState(ConnectionState.DISCCONECTED);
        KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.UPGRADE_REQUIRED);
    }

    @Override
    public void d(String message) {
        logger.debug("FringConnectionManager:onCertificateError: error: " + message);
        // If the explicit connection test fails, the error is put down to missing internet and
        // ignored, so certificateErrorOccurred stays false.
        if (!connectivity.testConnection()) {
            logger.warn("FringConnectionManager:onCertificateError: error: No Internet Connection");
            return;
        }
        if (FeatureConfig.getBoolean("featureEnable_CertificatePinning")) {
            logger.debug("FringConnectionManager:onCertificateError: certificate_pinning enabled handing error");
            // Only the first pinning error publishes and sets CERTIFICATE_ERROR; the flag then
            // makes login refuse further attempts.
            if (!certificateErrorOccurred) {
                setConnectionState(ConnectionState.DISCCONECTED);
                KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.CERTIFICATE_ERROR);
                certificateErrorOccurred = true;
            }
        } else {
            // With pinning disabled the error is only logged; no state changes and no retry is
            // scheduled.
            logger.warn("FringConnectionManager:onCertificateError: certificate_pinning disbled calling onConnectionError()");
        }
    }

    public void disconnectNetwork() {
        // Only refreshes the explicit connection test; the SDK session is left alone.
        connectivity.refresh();
    }

    /**
     * Handles connection error with error code, each error reason can be probably handled in different way.
     *
     * @param errorCode
     */
    protected synchronized void handleConnectionError(int errorCode) {
        // Synchronized so two errors cannot interleave their counter updates and the replacement
        // of reconnectTask.
        logger.debug("FringConnectionManager:onConnectionError: closing error code: " + errorCode);
        Thread.currentThread().getStackTrace();


        logger.debug("FringConnectionManager:onConnectionError: tokenRefreshInProgress: "
                + tokenRefreshInProgress.get());
        // in case of token refresh, keep reconnection behavior the same, and do not even enter the condition to
        // re-schedule
        if (tokenRefreshInProgress.get()) {
            logger.debug("FringConnectionManager:onConnectionError: already handling the token refresh, do not retry until the current task finished");
            return;
        }

        int sleepTime;

        // 419 is what the session-expiry callback passes and 10510 what reconnect passes when
        // facade login has no stored token; 403 is the third code treated the same way.
        boolean isTokenExpired = errorCode == 419 || errorCode == 403 || errorCode == 10510;
        boolean shouldRefreshToken =
                FeatureConfig.getBoolean("featureEnable_refresh_user_access_token");

        logger.debug("FringConnectionManager:onConnectionError:"
                + " isTokenExpired:" + isTokenExpired
                + " shouldRefreshToken: " + shouldRefreshToken);

        if (isTokenExpired && shouldRefreshToken) {
            // Set now, before the delay, so errors arriving while the task waits return early at
            // the check above.
            tokenRefreshInProgress.set(true);
        }

        // figure out how much we need to wait before retrying
        int logindelta = (int) (System.currentTimeMillis() - loginStartTime);
        logindelta = Math.max(logindelta, 0);

        //Have we got focus ?
        ForegroundListener handler = KandyApplication.getInstance().getPushHandler();
        // Without a ForegroundListener the app counts as in background, which uses the shorter
        // schedule that gives up.
        boolean inForeground = handler != null ? handler.isActivityVisible() : false;

        // determine retry delay
        if (inForeground) {
            // Foreground schedule by count: 0 and 1 wait 50 ms, 2 through 60 wait 1000 ms, 61
            // onward wait 120000 ms, since the last five array entries are equal; the foreground
            // schedule never gives up.
            if (foregroundRetryCount < 2) {
                sleepTime = retryDelays[0];
            } else if (foregroundRetryCount <= 60) {
                sleepTime = retryDelays[1];
            } else if (foregroundRetryCount == 61) {
                sleepTime = retryDelays[2];
            } else if (foregroundRetryCount == 62) {
                sleepTime = retryDelays[3];
            } else if (foregroundRetryCount == 63) {
                sleepTime = retryDelays[4];
            } else if (foregroundRetryCount == 64) {
                sleepTime = retryDelays[5];
            } else {
                sleepTime = retryDelays[6];
            }
            foregroundRetryCount++;
        } else {
            // Background schedule by count: 0 and 1 wait 50 ms, 2 through 12 wait 1000 ms, and
            // from 13 the delay is -1, so thirteen retries are scheduled and the next error
            // publishes DISCCONECTED without a task.
            if (backgroundRetryCount < 2) {
                sleepTime = retryDelays[0];
            } else if (backgroundRetryCount <= 12) {
                sleepTime = retryDelays[1];
            } else {
                sleepTime = -1;
            }
            backgroundRetryCount++;
        }

        logger.debug("FringConnectionManager:onConnectionError sleepTime:" + sleepTime + " mForegroundRetryCnt:"
                + foregroundRetryCount + " mBGRetryCnt:" + backgroundRetryCount);
        // A negative delay means give up: DISCCONECTED is published and no task is scheduled until
        // a counter reset.
        if (sleepTime >= 0) {
            // set connection state
            setConnectionState(ConnectionState.CONNECTING);

            // Time already spent on the failed login counts toward the wait. Example: a 1000 ms
            // delay after a login that started 300 ms ago schedules 700 ms; after one that took
            // 2000 ms it schedules 0.
            sleepTime = sleepTime - logindelta;
            sleepTime = Math.max(sleepTime, 0);

            // A TimerTask can be scheduled only once, so the old one is cancelled and a new one
            // built each time, leaving at most one pending retry.
            if (reconnectTask != null) {
                reconnectTask.cancel();
            }

            reconnectTask = new TimerTask() {

                @Override
                public void run() {
                    // Cleared first so code running while the retry proceeds sees no pending task.
                    FringConnectionManager.this.reconnectTask = null;
                    KandyApplication.ApplicationState appState =
                            KandyApplication.getInstance().getApplicationState();
                    logger.debug("FringConnectionManager:onConnectionError: appState:" + appState
                            + " shouldRefreshToken: " + shouldRefreshToken);
                    // Token-expiry codes with refresh enabled take the refresh branch; every other
                    // error just calls reconnect.
                    if (isTokenExpired && shouldRefreshToken) {

                        logger.debug("FringConnectionManager:onConnectionError: refreshToken isExecutingRequestForUAT "
                                + uatRefreshInProgress.get());
                        logger.debug("FringConnectionManager: refreshToken start Refresh Token broadcast ");

                        logger.debug("FringConnectionManager: Set isExecutingRequestForUAT to true");
                        // only a refresh that is not already executing sends the broadcast
                        boolean alreadyExecuting = uatRefreshInProgress.getAndSet(true);
                        // Facade login refreshes by broadcasting the token action that the facade
                        // receiver registered in the constructor filters for, with isWebView
                        // false.
                        if (FeatureConfig.getBoolean("featureEnable_loginWithFacade")) {
                            if (!alreadyExecuting) {
                                Intent intent = new Intent();
                                intent.putExtra("isWebView", false);
                                intent.setAction("com.immmr.facade.oauth.TokenBroadcastReceiver");
                                KandyApplication.getInstance().getAppContext().sendBroadcast(intent);
                            }
                        } else {
                            logger.debug("FringConnectionManager: Refreshing token for non-facade user starts ");
                            // Non-facade refresh asks the REST layer for a new user access token
                            // using the values the session user returns from j() and k().
                            com.ixroto.kandy.rest.api.RestRequests requester = com.ixroto.kandy.chat.service.SignupCoreService.getInstance();
                            final z user = ((z) KandySdk.getSession().a());
                            final String apikey = user.j();
                            String apisecret = user.k();

                            // Check that user data available
                            if ((apikey != null) && (!apikey.isEmpty()) && (apisecret != null) && (!apisecret.isEmpty())) {
                                requester.requestUserAccessToken(apikey, apisecret, new com.ixroto.kandy.rest.handlers.AccessTokenResponseHandler() {
                                    @Override
                                    public void onAccessTokenReceived(com.ixroto.kandy.provisioning.params.StringWrapper uAT) {
                                        logger.debug("FringConnectionManager: Refreshing token for non-facade user is succeeded.");

                                        // Clearing the flag lets later connection errors schedule
                                        // retries again.
                                        tokenRefreshInProgress.set(false);
                                        z user = ((z) KandySdk.getSession().a());
                                        if (user != null) {
                                            String at = user.i();
                                            // CONNECTED is published before the session user's i()
                                            // is sent back to the SDK connection with
                                            // registrationListener.
                                            setConnectionState(ConnectionState.CONNECTED);
                                            KandySdk.getConnection().a(at, registrationListener);
                                        }

                                        // A successful refresh restarts the background schedule
                                        // and drops any retry queued meanwhile.
                                        resetBackgroundRetryCounter();
                                        if (reconnectTask != null) {
                                            reconnectTask.cancel();
                                            reconnectTask = null;
                                        }
                                    }

                                    @Override
                                    public void handleEvent(final int responseCode, final String errorDescription) {
                                        logger.error("FringConnectionManager: Refreshing token for non-facade failed."
                                                + " ResponseCode :" + responseCode + ", Error description: " + errorDescription);
                                        tokenRefreshInProgress.set(false);
                                        // A failed refresh goes to the invalid-user callback,
                                        // which deactivates the user.
                                        FringConnectionManager.this.a(Integer.toString(responseCode));
                                    }
                                });
                            } else {
                                // No user data available, can't refresh
                                logger.error("FringConnectionManager: Can not refreshing token because userApiKey or userApiSecret is missing. ApiKey:" + apikey + ", ApiSecret:"
                                        + (apisecret == null || apisecret.isEmpty() ? apisecret : "***"));
                                // Missing key or secret also deactivates the user, through the
                                // same invalid-user callback.
                                a("Missing user data");
                            }
                        }

                    } else {
                        logger.debug("FringConnectionManager we going to reconnect, isTokenExpired: " + isTokenExpired
                                + " FEATURE_ENABLE_LOGIN_WITH_FACADE: " +
                                FeatureConfig.getBoolean("featureEnable_loginWithFacade"));
                        reconnect();
                    }
                }
            };

            // Timer runs its tasks on its own single background thread, so run() and anything it
            // calls execute there.
            retryTimer.schedule(reconnectTask, sleepTime);
        } else if (sleepTime < 0) {
            // set connection state
            setConnectionState(ConnectionState.DISCCONECTED);
        }
    }

    /**
     * Reconnects with the stored facade token if there is one, otherwise with the stored user name and password.
     */
    public boolean reconnect() {
        logger.info("FringConnectionManager:reconnect");

        KandyApplication.getInstance();

        // The stored facade username is used as the token for loginWithToken.
        String facadeUsername = KandyApplication.getFacadeUsername();
        if (FeatureConfig.getBoolean("featureEnable_heRegistration")
                || FeatureConfig.getBoolean("featureEnable_loginWithFacade")) {
            if (!StringUtils.isEmpty(facadeUsername)) {
                String basicTokenStored = facadeUsername;
                return loginWithToken(basicTokenStored);
            } else if (FeatureConfig.getBoolean("featureEnable_loginWithFacade")) {
                handleConnectionError(10510);
                return true;
            }
        }

        // Fallback for header enhancement without a stored value and for plain accounts: stored
        // user name and password go through login's credential branch.
        String username = KandyApplication.getInstance().getUsername();
        String password = KandyApplication.getInstance().getPassword();
        @NonNull
        z user = new com.ixroto.kandy.api.services.events.User();
        user.f(username);
        user.g(password);
        return login(user, false);
    }

    /**
     * Resets background retry counter.
     */
    public void resetBackgroundRetryCounter() {
        logger.verbose("FringConnectionManager:resetConnectionBackgroundRetryCounter");
        // Only the background count is cleared; the foreground schedule keeps its position.
        backgroundRetryCount = 0;
    }

    /**
     * Sets state of the application
     *
     * @param newState new state to set
     */
    public void setState(final int newState) {
        // registrationListener sets FORCED_DISCONNECT on response 4014; no line of this class sets
        // DEFAULT again.
        state = newState;
    }

    /**
     * Returns current state of the application
     *
     * @return state
     */
    public int getState() {
        return state;
    }

    /**
     * Called on invalid user error response
     *
     * @param updateEnvironment - value of environment to store on delete
     * @param showDeactivateMessage - if true will show up deactivate message
     */
    public synchronized void deactivateUser(@Nullable final String updateEnvironment,
            final boolean showDeactivateMessage, final boolean shouldShutdown) {
        logger.debug("FringConnectionManager:deactivateUser: updateEnvironment: "
                + updateEnvironment + " showDeactivateMessage: " + showDeactivateMessage
                + " shouldShutdown: " + shouldShutdown);
        // An unvalidated user is skipped unless an environment update or a shutdown is requested.
        if (!KandyApplication.isUserValidated() && updateEnvironment == null && !shouldShutdown) {
            logger.error("FringConnectionManager:deactivateUser:  user is not registered, ignore deactivate");
            return;
        }
        // The method is synchronized, so this check and the set below cannot interleave between
        // two callers; the flag is cleared only when the final runnable runs.
        if (deactivationInProgress.get()) {
            logger.error("FringConnectionManager:deactivateUser:  in deactivate process, ignore deactivate");
            return;
        }

        deactivationInProgress.set(true);
        // The dialog is shown on the UI thread because deactivation may start on any thread.
        KandyApplication.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                Activity activity = KandyApplication.getInstance().getRecentActivity();

                if (activity != null) {
                    activity.showDialog(2013);
                }
            }
        });

        // USER_VALIDATED is committed synchronously before the SDK request, so it is already false
        // when the request goes out.
        SharedPreferences.Editor edit = KandyApplication.getInstance().getStartPreferences().edit();
        edit.putBoolean("USER_VALIDATED", false);
        edit.commit();
        // A pending retry is dropped so it cannot log in during deactivation.
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        // Final step on the UI thread: optionally records the deactivation message, sets the exit
        // or logout flag, finishes the recent activity with RESULT_OK and clears
        // deactivationInProgress last.
        final Runnable runnable = new Runnable() {
            public void run() {
                logger.debug("PROVISION_FLOW: user deactivated (FringConnectionManager:deactivateUser internal)...");
                if (showDeactivateMessage) {
                    SharedPreferences.Editor edit = KandyApplication.getInstance().getStartPreferences().edit();
                    edit.putBoolean("INVALID_USER_DEACTIVATION", true);
                    edit.commit();
                }
                if (shouldShutdown) {
                    BaseHeaderActivity.shouldExitApplication = true;
                } else {
                    BaseHeaderActivity.shouldLogout = true;
                }
                Activity activity = KandyApplication.getInstance().getRecentActivity();
                if (activity != null) {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                }
                deactivationInProgress.set(false);
            }
        };

        // Both outcomes run the same cleanup: stop managers and reset data on the background
        // handler, then post the final runnable to the UI handler, so the local deactivation
        // finishes even when the server request fails.
        KandySdk.getSignup().a(new OperationCallback() {

            @Override
            public void a(int responseCode, String responseDescription) {
                logger.error("FringConnectionManager:deactivateUser:onRequestFailed code:"
                        + responseCode + " err: " + responseDescription);
                KandyApplication.getInstance().getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        KandyApplication.getInstance().notifyManagersStop();
                        KandyApplication.getInstance().resetApplicationData(updateEnvironment);
                        KandyApplication.getInstance().getUiHandler().post(runnable);
                    }
                });
            }

            @Override
            public void a() {
                logger.debug("FringConnectionManager:deactivateUser:onRequestSucceded");
                KandyApplication.getInstance().getBackgroundHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        KandyApplication.getInstance().notifyManagersStop();
                        KandyApplication.getInstance().resetApplicationData(updateEnvironment);
                        KandyApplication.getInstance().getUiHandler().post(runnable);
                    }
                });
            }
        });
    }

    /**
     * Save server configuration in internal storage.
     */
    @Override
    public void a(@NonNull JSONObject configuration) {
        // Stores the configuration JSON as a string under servre_configuration with a synchronous
        // commit, then passes it on to the session.
        logger.debug("FringConnectionManager:onServerConfigurationReceived:  ");
        KandyApplication kandyApplication = KandyApplication.getInstance();
        SharedPreferences.Editor startPrefeditor = kandyApplication.getStartPreferences().edit();
        startPrefeditor.putString("servre_configuration", configuration.toString());
        startPrefeditor.commit();
        KandySdk.getSession().a(configuration);
    }

    public void startHeaderEnhancementRegistration(@Nullable final OperationCallback callback) {
        logger.info("FringConnectionManager:startHeaderEnhancementRegistration");

        KandySdk.getSignup().a(new com.ixroto.kandy.api.b.HeaderEnhancementListener() {
            @Override
            public void a(@NonNull com.ixroto.kandy.api.b.HeaderEnhancementInfo callInfo) {
                logger.info("FringConnectionManager:startHeaderEnhancementRegistration response received");

                // Branch order: a true callInfo.a() or empty credentials or a type-4 network all
                // just call callback.a(); only the remaining case logs in with the token. A null
                // callback is skipped on every path.
                if (callInfo.a()) {
                    logger.error("FringConnectionManager:startHeaderEnhancementRegistration regular login by server response");

                    if (callback != null) {
                        callback.a();
                    }
                } else if (callInfo.d() == null || StringUtils.isEmpty(callInfo.d().a()) || StringUtils.isEmpty(callInfo.c())) {
                    logger.error("FringConnectionManager:startHeaderEnhancementRegistration regular login on empty credentials");

                    if (callback != null) {
                        callback.a();
                    }
                } else {
                    if (getCurrentNetworkType() == 4) {
                        logger.info("FringConnectionManager:startHeaderEnhancementRegistration regular login on WiFi");

                        if (callback != null) {
                            callback.a();
                        }
                    } else {

                        final z user = ((z) KandySdk.getSession().a());

                        // The token from callInfo.c() is set on the existing session user before
                        // USER_VALIDATED is committed as true and the registration data is saved.
                        user.a(callInfo.c());

                        logger.info("FringConnectionManager:startHeaderEnhancementRegistration login with token");
                        SharedPreferences startPref = KandyApplication.getInstance().getStartPreferences();
                        SharedPreferences.Editor editor = startPref.edit();
                        editor.putBoolean("USER_VALIDATED", true);
                        editor.commit();

                        RegistrationData registrationData = KandyApplication.getInstance()
                                .getWakeLockHolder().getRegistrationData();
                        // The user id stored with the registration data is callInfo.d().a(),
                        // already checked non-empty above.
                        registrationData.setUserId(callInfo.d().a());
                        KandyApplication.getInstance().saveUserDataAfterActivation(registrationData);

                        // After the token login is started, the carrier flags are updated from
                        // callInfo.b() and the callback's no-argument method runs.
                        loginWithToken(callInfo.c());
                        updateFeaturesForCarrier(callInfo.b());
                        if (callback != null) {
                            callback.a();
                        }
                    }
                }
            }

            @Override
            public void a(int code, String text) {
                logger.error("FringConnectionManager:startHeaderEnhancementRegistration failed");
                if (callback != null) {
                    callback.a(code, text);
                }
            }
        });


    }

    public void checkNetworkCarrier() {
        // Runs only with the carrier-check flag on, a validated user and a connected NetworkInfo;
        // otherwise nothing happens.
        if (FeatureConfig.getBoolean("featureEnable_check_network_carrier")
                && KandyApplication.isUserValidated()) {
            NetworkInfo nwInfo = networkService.getNetworkInfo();
            if (nwInfo != null && nwInfo.isConnected()) {
                logger.info("FringConnectionManager:checkNetworkCarrier");

                final byte networkType = getCurrentNetworkType();
                // On type 4 an active PSTN call is dropped at once, before the carrier answer
                // arrives.
                if (networkType == 4) {
                    dropPstnCallOnBadCarrier();
                }

                final com.ixroto.kandy.api.b.HeaderEnhancementListener listener = null;
                KandySdk.getSignup().a(new com.ixroto.kandy.api.b.HeaderEnhancementListener() {
                    @Override
                    public void a(@NonNull com.ixroto.kandy.api.b.HeaderEnhancementInfo callInfo) {
                        logger.info("FringConnectionManager:checkNetworkCarrier success");

                        // Carrier flags follow callInfo.b() and the operator from callInfo.e() is
                        // stored; a false b() also drops an active PSTN call.
                        updateFeaturesForCarrier(callInfo.b());
                        SharedPreferences.Editor edit = KandyApplication.getInstance().getStartPreferences().edit();
                        edit.putString("user_operator", callInfo.e());
                        edit.commit();

                        if (!callInfo.b()) {
                            dropPstnCallOnBadCarrier();
                        }
                        // The SIM alert is posted to the UI thread only when callInfo.f() is
                        // non-empty and sim_alert_dialog_shown is not yet true.
                        if (!StringUtils.isEmpty(callInfo.f())
                                && !KandyApplication.getInstance().getStartPreferences()
                                .getBoolean("sim_alert_dialog_shown", false)) {
                            KandyApplication.getInstance().getUiHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    SimAlertManager.getInstance().showSimAlert();
                                }
                            });
                        }
                        if (listener != null) {
                            listener.a(callInfo);
                        }
                    }

                    @Override
                    public void a(int code, String text) {
                        logger.error("FringConnectionManager:checkNetworkCarrier failed");
                        // Failure turns the carrier flags off and stores a null operator, which
                        // Android's editor treats as removing the key, so isSameOperator then
                        // returns false.
                        updateFeaturesForCarrier(false);
                        SharedPreferences.Editor edit = KandyApplication.getInstance().getStartPreferences().edit();
                        edit.putString("user_operator", null);
                        edit.commit();

                        dropPstnCallOnBadCarrier();

                        if (listener != null) {
                            listener.a(code, text);
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks whether SIM card operator name equals resource string
     *
     * @return true if operator names are equals
     */
    public static boolean isSameOperator() {
        // Missing or empty operator gives false; otherwise the stored value must equal the
        // operator_name resource exactly, case included.
        SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
        String preferenceOperator = preferences.getString("user_operator", null);

        if (StringUtils.isEmpty(preferenceOperator)) {
            return false;
        }

        String resourceOp = KandyApplication.getInstance().getStringResource(R.string.operator_name);
        return preferenceOperator.equals(resourceOp);
    }

    /**
     * Updates features according to has operator or not
     *
     * @param hasOperator - carrier acceptance status
     */
    public static void updateFeaturesForCarrier(boolean hasOperator) {
        // Writes both carrier-dependent flags to the start preferences in one commit.
        KandyApplication.getInstance().getStartPreferences().edit()
                .putBoolean("featureEnable_SMSText", hasOperator)
                .putBoolean("featureEnable_fringoutCall", hasOperator)
                .commit();

        // With the carrier check on, an empty list is passed to addBuddies on the comm connection,
        // if one exists.
        if (FeatureConfig.getBoolean("featureEnable_check_network_carrier")) {
            BuddyList contactsManager = KandyApplication.getInstance()
                    .getCommConnection();

            if (contactsManager != null) {
                contactsManager.addBuddies(new ArrayList<Buddy>());
            }
        }
    }

    static void dropPstnCallOnBadCarrier() {
        // With no call manager yet there is nothing to drop.
        CallManager callManager = KandyApplication.getInstance().getCallManager();
        if (callManager == null) {
            return;
        }

        if (callManager.isInCall()) {
            com.ixroto.kandy.api.services.calls.KandyCall activeCall = callManager.getActiveCall();
            // Only an active call of type PSTN is ended; calls of any other type stay up.
            if (activeCall != null && activeCall.d() == com.ixroto.kandy.call.core.spi.CallType.PSTN) {
                logger.error("FringConnectionManager:checkNetworkCarrier failed - active PSTN call stop");
                // Hang-up comes before the dialog, so a failure while showing the dialog does not
                // keep the call.
                callManager.hangupActiveCall();

                // Created with an empty message and filled in only when a recent activity exists
                // to supply the string.
                final BaseAlertDialogFragment fragment = BaseAlertDialogFragment.createWithMessage("");
                fragment.setShowCancel(false);

                try {
                    BaseHeaderActivity activity = KandyApplication.getInstance().getRecentActivity();
                    if (activity != null) {
                        fragment.setMessage(activity.getString(R.string.bad_network_carrier_pstn_end));
                        fragment.show(activity.getSupportFragmentManager(), "pstnDisconnectedDialog");
                    }

                } catch (Exception e) {
                    // Any exception while showing, for example when the activity can no longer
                    // commit fragments, is only logged.
                    logger.error("FringConnectionManager:showPSTNEndDialog:  " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Get the session expired lock flag value
     *
     * @return the session expired lock flag value
     */
    private boolean isSessionExpired() {
        // Logs on every call, including each login guard check.
        logger.debug("FringConnectionManager:isSessionExpired");
        return sessionExpired.get();
    }

    /**
     * Set the session expired lock flag with the new value
     *
     * @param newState the new value
     */
    private void setSessionExpired(boolean newState) {
        sessionExpired.set(newState);
    }

    BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Facade refresh result: isSuccess defaults to false when missing.
            if (intent.getAction().equals("com.talsatix.comm.BroadcastReceiver")) {
                boolean result = intent.getBooleanExtra("isSuccess", false);
                if (result) {
                    // On success CONNECTED is published, the session user's i() goes to the SDK
                    // connection with registrationListener, and a pending retry is cancelled.
                    z user = ((z) KandySdk.getSession().a());
                    if (user != null) {
                        String accesToken = user.i();
                        setConnectionState(ConnectionState.CONNECTED);
                        KandySdk.getConnection().a(accesToken, registrationListener);
                    }
                    if (reconnectTask != null) {
                        reconnectTask.cancel();
                        reconnectTask = null;
                    }
                } else {
                    // On failure only 401 deactivates the user; any other code, or a missing one
                    // read as -1, is ignored.
                    int errorCode = intent.getIntExtra("errorCode", -1);
                    if (errorCode == 401) {
                        a(Integer.toString(errorCode));
                    }
                }
            }
        }
    };

    @NonNull
    LoginListener registrationListener = new LoginListener() {
        @Override
        public void a(int responseCode, String text) {
            logger.debug("FringConnectionManager:onRegisterFailed responseCode=" + responseCode + " err="
                    + text);
            // Both flags are cleared on every failure so the next login is not blocked and a new
            // session expiry is handled again.
            reconnecting.set(false);
            setSessionExpired(false);
            // 4014 marks FORCED_DISCONNECT and disconnects the application without scheduling any
            // retry.
            if (responseCode == 4014) {
                setState(StateCode.FORCED_DISCONNECT);
                KandyApplication.getInstance().disconnectApplication(true);
            } else if (responseCode == 401) {
                // The user or password was refused: another try cannot succeed.
                setConnectionState(ConnectionState.WRONG_CREDENTIALS);
            } else {
                // All other codes go through handleConnectionError, which picks the retry delay or
                // starts a token refresh.
                handleConnectionError(responseCode);
            }
        }

        @Override
        public void a() {
            logger.debug("FringConnectionManager:onRegisterSucceeded");
            // CONNECTED is published here only when recovering from a session expiry; otherwise
            // this callback publishes nothing itself, and the retry counters are not reset.
            if (isSessionExpired()) {
                logger.debug("FringConnectionManager:sessionExpired - setConnectionState:CONNECTED");
                setConnectionState(ConnectionState.CONNECTED);
            }
            setSessionExpired(false);
            reconnecting.set(false);

        }
    };

    @NonNull
    LogoutListener unregistrationListener = new LogoutListener() {
        @Override
        public void a(int responseCode, String text) {
            // A failed logout is only logged; the state and listener registration stay as they
            // were.
            logger.debug("FringConnectionManager.mUnregistrationListner.new KandyRegistrationServiceListener() {...}:onUnregisterFailed error="
                    + text);
        }

        @Override
        public void a() {
            logger.debug("FringConnectionManager.mUnregistrationListner.new KandyRegistrationServiceListener() {...}:onUnregisterSucceeded text");
            // Successful logout publishes DISCCONECTED and passes this manager to the connection's
            // b method, whereas the constructor passed it to a.
            setConnectionState(ConnectionState.DISCCONECTED);
            KandySdk.getConnection().b(FringConnectionManager.this);
        }
    };

    public static boolean isOfflineOrCellular() {
        // True when the static monitor reports type 0 or 1; the type is read twice, once for each
        // comparison.
        return AndroidDeviceConnectivityMonitor.getCurrentNetworkType() == 0
                || AndroidDeviceConnectivityMonitor.getCurrentNetworkType() == 1;
    }
}
