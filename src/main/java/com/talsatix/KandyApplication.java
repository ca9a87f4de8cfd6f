package com.talsatix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixroto.kandy.api.services.events.Domain;
import com.ixroto.kandy.api.services.push.PushProvider;
import com.ixroto.kandy.communication.websocket.WebSocketConnectionManager;
import com.ixroto.kandy.core.KandyCore;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.appcenter.AppCenterManager;
import com.talsatix.comm.AndroidDeviceConnectivityMonitor;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.comm.subscription.BillingCreditsManager;
import com.talsatix.comm.subscription.BillingServiceProvider;
import com.talsatix.comm.termination.GracefulTerminationManager;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.config.ConfigSyncState;
import com.talsatix.config.ConfigurationManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.config.MainConfigParser;
import com.talsatix.db.DatabaseHelper;
import com.talsatix.db.FringContactsTable;
import com.talsatix.event.EventNotifier;
import com.talsatix.framework.ConfigStore;
import com.talsatix.framework.ManagerCache;
import com.talsatix.launch.LaunchRoute;
import com.talsatix.launch.LaunchRouteFactory;
import com.talsatix.launch.LaunchState;
import com.talsatix.log.LogManager;
import com.talsatix.sdk.KandySdkManager;
import com.talsatix.sticker.StickerManager;
import com.talsatix.ui.addressbook.BitmapLruCache;
import com.talsatix.ui.addressbook.ImageDownloader;
import com.talsatix.util.RootDetectUtils;
import com.tortanor.GCMIntentService;
import com.tortanor.ui.BaseHeaderActivity;
import com.tortanor.ui.SplashActivity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The application singleton: holds the context, the preferences and the managers, and runs the
 * application state machine that the screens listen to.
 */
public final class KandyApplication {

    /**
     * Declaration order matters: screens compare against STARTED, every later state counts as a
     * running application.
     */
    public enum ApplicationState {
        NOT_STARTED, STARTING, EXITING_NO_DB, STARTED, TESTING_CONNECTION,
        NO_INTERNET_CONNECTION_NO_CREDENTIALS, NO_INTERNET_CONNECTION_SAVED_CREDENTIALS,
        REGISTERING_FAILED, REGISTERING_OPTIONAL_IDS, LOGIN_CANCELED, WAITING_FOR_CREDENTIALS,
        PENDING_VALIDATION, VALIDATION_STARTED, PENDING_AUTOMATIC_VALIDATION, IN_LOGIN, LOAD_SETTINGS,
        DISCONNECTED, DISCONNECTED_FORCE, RECONNECTING, SESSION_CREATED,
        LOGIN_FAILED_WRONG_CREDENTIALS, CERTIFICATE_ERROR, UPGRADE_REQUIRED
    }

    public interface ApplicationStateListener {
        void onApplicationStateChanged(ApplicationState state);
    }

    private static final String DATABASE_NAME = "fring.db";
    private static KandyApplication instance;
    private static final ContactNameProvider contactNameProvider = new ContactNameProvider();
    /** Cleared once a restart was done, so a failing start does not loop. */
    public static boolean restartAllowed = true;

    private Context appContext;
    public ContentResolver contentResolver;
    private ChatHost settingsManager;
    private volatile ApplicationState applicationState = ApplicationState.NOT_STARTED;
    private final CopyOnWriteArrayList<ApplicationStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private Handler uiHandler;
    private Handler backgroundHandler;

    private CallManager callManager;
    private EventNotifier eventNotifier;
    private ChatManager chatManager;
    private FringConnectionManager connectionManager;
    private final MemoryDumpExceptionHandler crashHandler = new MemoryDumpExceptionHandler();
    private BuddyList commConnection;
    private FringLocationManager locationManager;
    private ForegroundListener pushHandler;
    private DialogQueue dialogQueue;
    private RegistrationState registrationState;
    private AppPreferences appPreferences;
    private StickerManager stickerManager;
    private GoogleAnalyticsManager analyticsManager;
    private AppCenterManager appCenterManager;
    private BillingCreditsManager billingManager;
    private BillingServiceProvider packagesManager;
    private SelfRecordHolder userSession;
    private NetworkState networkState;
    private LaunchRoute provisionType;
    private Intent pendingIntent;
    private BaseHeaderActivity recentActivity;
    private BaseHeaderActivity currentActivity;
    private PowerManager.WakeLock wakeLock;
    private PowerManager.WakeLock proximityWakeLock;
    private KeyguardManager.KeyguardLock keyguardLock;
    private BroadcastReceiver facadeBroadcastReceiver;
    private ArrayList<GsmContact> cachedContacts;
    private final HashSet<UserId> fringerIds = new HashSet<>();
    private final HashMap<String, GsmContact> alienContactsHash = new HashMap<>();
    private final HashMap<String, Typeface> fonts = new HashMap<>();
    private final HashMap<String, Map<String, String>> pushCallsWaiting = new HashMap<>();
    private boolean waitingForApproval;
    private boolean inForeground;
    private boolean managersStarted;
    /** The rooted-device exit stands (no start, no new connection) until the user starts the app again. */
    private volatile boolean rootedExit;

    private final Observer connectionObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof FringConnectionManager.ConnectionState) {
                onConnectionStateChanged((FringConnectionManager.ConnectionState) data);
            }
        }
    };

    public static synchronized KandyApplication getInstance() {
        if (instance == null) {
            instance = new KandyApplication();
        }
        return instance;
    }

    public static KandyApplication instance() {
        return getInstance();
    }

    private KandyApplication() {
    }

    // ---------------------------------------------------------------- context and preferences

    public void setSettingsManager(ChatHost settingsManager) {
        this.settingsManager = settingsManager;
    }

    public ChatHost getSettingsManagerInstance() {
        return settingsManager;
    }

    public void setAppContext(Context context) {
        appContext = context == null ? null : context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (appContext != null && contentResolver == null) {
            contentResolver = appContext.getContentResolver();
        }
    }

    public void setApplicationContext(Context context) {
        setAppContext(context);
    }

    public Context getAppContext() {
        if (appContext == null && AndroidApplication.instance != null) {
            setAppContext(AndroidApplication.instance);
        }
        return appContext;
    }

    public Context getApplicationContext() {
        return getAppContext();
    }

    public Context getContext() {
        return getAppContext();
    }

    public ContentResolver getContentResolver() {
        return contentResolver;
    }

    public ContentResolver getResolver() {
        return contentResolver != null ? contentResolver : getAppContext().getContentResolver();
    }

    public void setContentResolver(ContentResolver resolver) {
        contentResolver = resolver;
    }

    /** Start preferences: registration, credentials and the state of the start. */
    public SharedPreferences getStartPreferences() {
        return getAppContext().getSharedPreferences("FringStart", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return getStartPreferences();
    }

    /** Persistence preferences: user settings that survive a deactivation. */
    public SharedPreferences getPersistencePreferences() {
        return getAppContext().getSharedPreferences("fringprefs", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrefsPreferences() {
        return getPersistencePreferences();
    }

    /** Values that override the configuration while the file holds any. */
    public SharedPreferences getShadowPreferences() {
        return getAppContext().getSharedPreferences("FringShadow", Context.MODE_PRIVATE);
    }

    public boolean isPreferencesShadowed() {
        return !getShadowPreferences().getAll().isEmpty();
    }

    public static boolean isUserValidated() {
        return getInstance().getStartPreferences().getBoolean("USER_VALIDATED", false);
    }

    /** True while the session with the server stands. */
    public static boolean isLoggedIn() {
        return getInstance().applicationState == ApplicationState.SESSION_CREATED;
    }

    public String getUsername() {
        return getStartPreferences().getString("userName", null);
    }

    public String getMyUserName() {
        return getUsername();
    }

    public String getOwnUserName() {
        return getUsername();
    }

    public String getOwnUserId() {
        return getUsername();
    }

    public String getInviterId() {
        return getUsername();
    }

    public String getPassword() {
        return getStartPreferences().getString("password", null);
    }

    public static String getFacadeUsername() {
        return getInstance().getStartPreferences().getString("user_access_token", null);
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId() {
        return Settings.Secure.getString(getInstance().getResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Application type sent with profile requests: 2 for the Android client. */
    public static int getAppTypeId() {
        return 2;
    }

    /**
     * Keeps what the validation gave: the user id and password used for every later login.
     */
    public void saveUserDataAfterActivation(RegistrationData registrationData) {
        SharedPreferences.Editor editor = getStartPreferences().edit();
        if (registrationData.getUserId() != null) {
            editor.putString("userName", registrationData.getUserId());
        }
        if (registrationData.getPassword() != null) {
            editor.putString("password", registrationData.getPassword());
        }
        if (registrationData.getDomain() != null) {
            editor.putString("user_domain", registrationData.getDomain());
        }
        if (registrationData.getAccessToken() != null) {
            editor.putString("user_access_token", registrationData.getAccessToken());
        }
        editor.putBoolean("USER_VALIDATED", true);
        editor.commit();
    }

    // ---------------------------------------------------------------- resources

    public String getStringResource(int resId) {
        return getAppContext().getString(resId);
    }

    public String getResourceString(int resId) {
        return getStringResource(resId);
    }

    public int getColor(int resId) {
        return ContextCompat.getColor(getAppContext(), resId);
    }

    public int getColor2(int resId) {
        return getColor(resId);
    }

    public int resolveColor(int resId) {
        return getColor(resId);
    }

    public String formatFileSize(long size) {
        return Formatter.formatFileSize(getAppContext(), size);
    }

    /**
     * The font whose asset path is the given string resource; falls back to the default font
     * when the asset is missing.
     */
    public synchronized Typeface getFont(int resId) {
        String path = getStringResource(resId);
        Typeface typeface = fonts.get(path);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(getAppContext().getAssets(), path);
            } catch (RuntimeException e) {
                LogManager.logger.warn("KandyApplication:getFont: no font " + path);
                typeface = Typeface.DEFAULT;
            }
            fonts.put(path, typeface);
        }
        return typeface;
    }

    public Typeface getTypeface(int resId) {
        return getFont(resId);
    }

    // ---------------------------------------------------------------- threads

    public synchronized Handler getUiHandler() {
        if (uiHandler == null) {
            uiHandler = new Handler(Looper.getMainLooper());
        }
        return uiHandler;
    }

    public synchronized Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread thread = new HandlerThread("KandyBackground");
            thread.start();
            backgroundHandler = new Handler(thread.getLooper());
        }
        return backgroundHandler;
    }

    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getUiHandler().post(runnable);
        }
    }

    // ---------------------------------------------------------------- managers

    public synchronized EventNotifier getSettingsManager() {
        if (eventNotifier == null) {
            eventNotifier = settingsManager != null ? settingsManager.createEventNotifier() : new EventNotifier();
        }
        return eventNotifier;
    }

    public EventNotifier getEventNotifier() {
        return getSettingsManager();
    }

    public synchronized CallManager getCallManager() {
        if (callManager == null) {
            callManager = settingsManager != null ? settingsManager.createCallManager() : new CallManager();
        }
        return callManager;
    }

    public CallManager getInCallManager() {
        return getCallManager();
    }

    public synchronized ChatManager getImManager() {
        if (chatManager == null) {
            chatManager = new ChatManager();
        }
        return chatManager;
    }

    public ChatManager getChatManager() {
        return getImManager();
    }

    public DatabaseHelper getDataBase() {
        return DatabaseHelper.getInstance(getAppContext(), DATABASE_NAME);
    }

    public DatabaseHelper getDbManager() {
        return getDataBase();
    }

    public synchronized FringConnectionManager getConnectionManager() {
        if (connectionManager == null && !rootedExit) {
            connectionManager = new FringConnectionManager(new AndroidDeviceConnectivityMonitor(getAppContext()));
            connectionManager.addObserver(connectionObserver);
        }
        return connectionManager;
    }

    public Observable getObservable() {
        return crashHandler;
    }

    public synchronized NetworkState getNetworkState() {
        if (networkState == null) {
            networkState = new NetworkState(getAppContext());
        }
        return networkState;
    }

    public synchronized BuddyList getCommConnection() {
        if (commConnection == null) {
            commConnection = new BuddyList();
        }
        return commConnection;
    }

    public static SmsAutoValidationManager getPresenceStore() {
        return SmsAutoValidationManager.getInstance();
    }

    public static ImageDownloader getSharedConfig() {
        return ImageDownloader.getInstance();
    }

    public static ImageDownloader getImageLoader() {
        return ImageDownloader.getInstance();
    }

    public ImageDownloader getAvatarProvider() {
        return ImageDownloader.getInstance();
    }

    public static SyncEvents getSyncManager() {
        return SyncEventsManager.getInstance();
    }

    public static ContactNameProvider getContactNameProvider() {
        return contactNameProvider;
    }

    public synchronized FringLocationManager getLocationManager() {
        return locationManager;
    }

    public synchronized void initLocationManager(Context context) {
        if (locationManager == null) {
            locationManager = new FringLocationManager();
            locationManager.init(context.getApplicationContext());
        }
    }

    public synchronized ForegroundListener getPushHandler() {
        if (pushHandler == null) {
            pushHandler = new ForegroundListener();
        }
        return pushHandler;
    }

    public synchronized DialogQueue getPresenceManager() {
        if (dialogQueue == null) {
            dialogQueue = new DialogQueue();
        }
        return dialogQueue;
    }

    public synchronized RegistrationState getWakeLockHolder() {
        if (registrationState == null) {
            registrationState = new RegistrationState();
        }
        return registrationState;
    }

    public synchronized AppPreferences getFringersManager() {
        if (appPreferences == null) {
            appPreferences = new AppPreferences();
        }
        return appPreferences;
    }

    public synchronized StickerManager getStickers() {
        if (stickerManager == null) {
            stickerManager = new StickerManager(getAppContext());
        }
        return stickerManager;
    }

    public synchronized GoogleAnalyticsManager getAnalyticsReporter() {
        if (analyticsManager == null) {
            analyticsManager = new GoogleAnalyticsManager();
        }
        return analyticsManager;
    }

    public GoogleAnalyticsManager getAnalyticsManager() {
        return getAnalyticsReporter();
    }

    public synchronized AppCenterManager getEventBus() {
        if (appCenterManager == null) {
            appCenterManager = new AppCenterManager();
        }
        return appCenterManager;
    }

    public synchronized BillingCreditsManager getMultiDidManager() {
        if (billingManager == null) {
            billingManager = new BillingCreditsManager();
        }
        return billingManager;
    }

    public BillingCreditsManager getBillingManager() {
        return getMultiDidManager();
    }

    public synchronized BillingServiceProvider getPackagesManager() {
        if (packagesManager == null) {
            packagesManager = new BillingServiceProvider();
        }
        return packagesManager;
    }

    /** The own profile record; null until a user is known. */
    public synchronized SelfRecordHolder getUserSession() {
        String userName = getUsername();
        if (userSession == null && userName != null) {
            userSession = new SelfRecordHolder(new UserId(userName, TServiceId.EOFServiceId));
        }
        return userSession;
    }

    public LaunchRoute getProvisionType() {
        if (provisionType == null) {
            provisionType = LaunchRouteFactory.create(LaunchState.DEFAULT);
        }
        return provisionType;
    }

    public void setProvisionType(LaunchRoute provisionType) {
        this.provisionType = provisionType;
    }

    /**
     * The sign-in facade's token receiver, made once by its class name when the app signs in
     * through the facade (the facade library is loaded by name, as UserMenuFragment does); null
     * otherwise, or where the library is absent.
     */
    public BroadcastReceiver getFacadeBroadcastReceiver() {
        if (facadeBroadcastReceiver == null && FeatureConfig.getBoolean("featureEnable_loginWithFacade")) {
            try {
                facadeBroadcastReceiver = (BroadcastReceiver) Class.forName("com.immmr.facade.oauth.TokenBroadcastReceiver").newInstance();
            } catch (ReflectiveOperationException e) {
                LogManager.logger.debug("KandyApplication:getFacadeBroadcastReceiver no facade token receiver " + e);
            }
        }
        return facadeBroadcastReceiver;
    }

    // ---------------------------------------------------------------- contacts caches

    public Collection<UserId> getFringerIds() {
        return fringerIds;
    }

    public HashMap<String, GsmContact> getAlienContactsHash() {
        return alienContactsHash;
    }

    /** Rebuilds the map of known phone contacts by their user name. */
    public void loadAlienContactsHash(boolean force) {
        synchronized (alienContactsHash) {
            if (!force && !alienContactsHash.isEmpty()) {
                return;
            }
            FringContactsTable table = (FringContactsTable) getDataBase().getTable("Fring_Contacts_Table");
            alienContactsHash.clear();
            for (GsmContact contact : table.getContacts(false)) {
                alienContactsHash.put(contact.getUserId().getName(), contact);
            }
        }
    }

    public boolean isContactKnown(UserId userId) {
        return fringerIds.contains(userId) || alienContactsHash.containsKey(userId.getName());
    }

    public ArrayList<GsmContact> getCachedContacts() {
        return cachedContacts;
    }

    public void setCachedContacts(ArrayList<GsmContact> contacts) {
        cachedContacts = contacts;
    }

    public void notifyImagesChanged() {
        getCommConnection().refresh();
    }

    // ---------------------------------------------------------------- activities and locks

    public BaseHeaderActivity getRecentActivity() {
        return recentActivity;
    }

    public void setRecentActivity(BaseHeaderActivity activity) {
        recentActivity = activity;
    }

    public void setCurrentActivity(BaseHeaderActivity activity) {
        currentActivity = activity;
        recentActivity = activity;
    }

    public Intent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(Intent intent) {
        pendingIntent = intent;
    }

    public PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    public void setWakeLock(PowerManager.WakeLock lock) {
        wakeLock = lock;
    }

    public PowerManager.WakeLock getProximityWakeLock() {
        return proximityWakeLock;
    }

    public void setProximityWakeLock(PowerManager.WakeLock lock) {
        proximityWakeLock = lock;
    }

    public KeyguardManager.KeyguardLock getKeyguardLock() {
        return keyguardLock;
    }

    public void setKeyguardLock(KeyguardManager.KeyguardLock lock) {
        keyguardLock = lock;
    }

    public boolean isWaitingForApproval() {
        return waitingForApproval;
    }

    public void setWaitingForApproval(boolean waiting) {
        waitingForApproval = waiting;
    }

    // ---------------------------------------------------------------- device

    public boolean hasTelephony() {
        return getAppContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean hasReadySimCard() {
        TelephonyManager tm = (TelephonyManager) getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public static void startForegroundService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startServiceCompat(Context context, Intent intent) {
        startForegroundService(context, intent);
    }

    public static void openUpdateUrl(Context context) {
        String url = FeatureConfig.getString("url_updateApp");
        if (url == null || url.length() == 0) {
            url = getInstance().settingsManager.getMarketUrl();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The upgrade is required: the only way on is the store, or leaving. */
    public static void showForcedUpgradeDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.forced_upgrade_title)
                .setMessage(R.string.forced_upgrade_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.upgrade_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openUpdateUrl(activity);
                        BaseHeaderActivity.shouldExitApplication = true; // each screen closes as it comes to the front
                        getInstance().exitApplication();
                    }
                })
                .show();
    }

    /** Closes the application when the device is rooted. */
    public void checkRoot() {
        RootDetectUtils.postIfRooted(new Runnable() {
            @Override
            public void run() {
                LogManager.logger.warn("KandyApplication:checkRoot: rooted device, exiting");
                BaseHeaderActivity.shouldExitApplication = true; // each screen closes as it comes to the front
                rootedExit = true;
                exitApplication();
            }
        });
    }

    /** In Wi-Fi only mode a cellular network disconnects the application. */
    public void checkWifiOnly() {
        if (!FringConnectionManager.isWifiOnlyEnabled() && FringConnectionManager.getCurrentNetworkType() != 4) {
            disconnectApplication(true);
        } else if ((applicationState == ApplicationState.DISCONNECTED || applicationState == ApplicationState.DISCONNECTED_FORCE) && isUserValidated()) {
            if (applicationState == ApplicationState.DISCONNECTED_FORCE) {
                setStatus(ApplicationState.DISCONNECTED);
            }
            reconnect();
        }
    }

    // ---------------------------------------------------------------- foreground

    public boolean isInForeground() {
        return inForeground;
    }

    public boolean isInBackground() {
        return !inForeground;
    }

    /** Takes the foreground state from the push handler, which watches the screens. */
    public void setInForeground() {
        inForeground = getPushHandler().isAppForeground();
    }

    public void onMoveToForeground() {
        inForeground = true;
        if (applicationState == ApplicationState.DISCONNECTED && isUserValidated()) {
            reconnect();
        }
    }

    public void onMoveToBackground() {
        inForeground = false;
    }

    // ---------------------------------------------------------------- push

    public void setPushWaiting(Map<String, String> pushData) {
        String source = pushData.get("source");
        synchronized (pushCallsWaiting) {
            pushCallsWaiting.put(source, pushData);
        }
    }

    public void clearPushCallWaiting(String remoteUser) {
        synchronized (pushCallsWaiting) {
            pushCallsWaiting.remove(remoteUser);
        }
    }

    /** A push woke the application: make sure it is connected so the call or message arrives. */
    public void sendAliveAfterPushMessage() {
        if (applicationState != ApplicationState.SESSION_CREATED && isUserValidated()) {
            reconnect();
        }
    }

    public void startGracefulTerminationProcess() {
        if (FeatureConfig.getBoolean2("feature_enable_gracfull_termination_on_bg")) {
            GracefulTerminationManager.getInstance().start(FeatureConfig.getInt("gracfull_termination_on_bg_delay_minutes") * 60000L);
        }
    }

    // ---------------------------------------------------------------- state machine

    public ApplicationState getApplicationState() {
        return applicationState;
    }

    public void addStateListener(ApplicationStateListener listener) {
        if (listener != null && !stateListeners.contains(listener)) {
            stateListeners.add(listener);
        }
    }

    public void removeStateListener(ApplicationStateListener listener) {
        stateListeners.remove(listener);
    }

    /** Moves to the state and tells every listener. */
    public void setStatus(ApplicationState state) {
        LogManager.logger.debug("KandyApplication:setStatus " + applicationState + " -> " + state);
        applicationState = state;
        for (ApplicationStateListener listener : stateListeners) {
            listener.onApplicationStateChanged(state);
        }
    }

    public void forceStatus(ApplicationState state) {
        setStatus(state);
    }

    /**
     * Called by the splash screen: starts the application in the background the first time, and
     * replays the current state to the listeners afterwards.
     */
    public void initialize() {
        rootedExit = false; // the user starts the app
        if (applicationState == ApplicationState.NOT_STARTED) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // a rooted phone the configuration exits on starts nothing, so no login outlasts the splash's exit (checkRoot)
                    if (FeatureConfig.getBoolean("featureEnable_exit_on_rooted_device")
                            && !getStartPreferences().getBoolean("use_rooted_device", false) && RootDetectUtils.isRooted()) {
                        return;
                    }
                    if (startApplication()) {
                        runStartup();
                    }
                }
            }, "Application init");
            thread.start();
        } else {
            setStatus(applicationState);
        }
    }

    /**
     * Opens the database, sets the SDK going and creates the managers. False when the application
     * could not start, or exited meanwhile.
     */
    public boolean startApplication() {
        synchronized (this) {
            if (applicationState != ApplicationState.NOT_STARTED || rootedExit) {
                return applicationState != ApplicationState.EXITING_NO_DB && !rootedExit;
            }
            setStatus(ApplicationState.STARTING);
        }
        try {
            getDataBase().getWritableDatabase();
        } catch (RuntimeException e) {
            LogManager.logger.error("KandyApplication:startApplication: no database " + e);
            setStatus(ApplicationState.EXITING_NO_DB);
            return false;
        }
        Constants.loadVersionInfo(getAppContext());
        // Crashes are logged, with a heap dump when memory ran out, before the earlier handler runs;
        // installed once, so a later start does not chain it to itself.
        if (Thread.getDefaultUncaughtExceptionHandler() != crashHandler) {
            crashHandler.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        }
        KandySdkManager.getInstance().initializeSdk();
        // The SDK starts with a new domain, without the token signing up took (unless the
        // configuration gives one); the version check of each screen (BaseHeaderActivity) asks with
        // it, so every start, from the launcher or in the background, takes one with the domain key.
        Domain domain = KandyCore.getInstance().getStateManager().getDomain();
        if (TextUtils.isEmpty(domain.getAccessToken()) && !TextUtils.isEmpty(domain.getApiSecret())) {
            KandyCore.getInstance().getComponents().getProvisioningManager().requestDomainAccessToken(domain.getApiKey(), domain.getApiSecret(), null);
        }
        startManagers(getAppContext(), true);
        synchronized (this) {
            // an exit made while it started (the rooted-device check, ...) stands
            if (applicationState != ApplicationState.STARTING) {
                return false;
            }
            setStatus(ApplicationState.STARTED);
        }
        return true;
    }

    /** After the start: ask for credentials or log in with the saved ones. */
    public void runStartup() {
        if (!isUserValidated()) {
            if (getStartPreferences().getBoolean("REGISTRATION_IS_DATA_SAVED", false)) {
                setStatus(ApplicationState.PENDING_VALIDATION);
            } else if (!getConnectionManager().hasNetworkConnection()) {
                setStatus(ApplicationState.NO_INTERNET_CONNECTION_NO_CREDENTIALS);
            } else {
                setStatus(ApplicationState.WAITING_FOR_CREDENTIALS);
            }
            return;
        }
        if (!getConnectionManager().hasNetworkConnection()) {
            setStatus(ApplicationState.NO_INTERNET_CONNECTION_SAVED_CREDENTIALS);
            return;
        }
        setStatus(ApplicationState.IN_LOGIN);
        if (!getConnectionManager().reconnect() && applicationState == ApplicationState.IN_LOGIN) {
            setStatus(FringConnectionManager.isConnected() ? ApplicationState.SESSION_CREATED : ApplicationState.DISCONNECTED);
        }
    }

    /** Creates the managers that must listen from the start. */
    public synchronized void startManagers(Context context, boolean withUi) {
        if (appContext == null) {
            setAppContext(context);
        }
        if (managersStarted) {
            return;
        }
        managersStarted = true;
        getConnectionManager();
        // onScreenHidden is the managers' initialisation hook (onScreenShown cleans them up).
        getCallManager().onScreenHidden();
        getSettingsManager().onScreenHidden();
        CommHandler.getInstance().registerDispatcher(); // the chat manager hears received messages from the start, a push's too
        GroupManager.getInstance().onScreenHidden();
        ProfileManager.getInstance();
        getCommConnection().onScreenHidden();
        getPushHandler();
        initLocationManager(context);
        if (withUi) {
            getFringersManager();
            getAnalyticsReporter().onScreenHidden();
        }
    }

    public synchronized void notifyManagersStop() {
        if (commConnection != null) {
            commConnection.clear();
        }
        if (locationManager != null) {
            locationManager.stopLocationListener(null);
        }
        managersStarted = false;
    }

    private void onConnectionStateChanged(FringConnectionManager.ConnectionState connectionState) {
        ApplicationState state = applicationState;
        if (state == ApplicationState.UPGRADE_REQUIRED || state == ApplicationState.CERTIFICATE_ERROR
                || (state == ApplicationState.DISCONNECTED_FORCE && !FringConnectionManager.isWifiOnlyEnabled())
                || state.compareTo(ApplicationState.STARTED) < 0) {
            return;
        }
        switch (connectionState) {
            case CONNECTED:
                if (state != ApplicationState.SESSION_CREATED) {
                    CommHandler.getInstance().registerDispatcher();
                    setStatus(ApplicationState.SESSION_CREATED);
                    new AfterLoginThread().start();
                    if (FeatureConfig.getBoolean2("featureEnable_supportGooglePush")) {
                        // the phone's push token (refused when given before any session) goes with each new session
                        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(id -> GCMIntentService.sendPushRegistrationId(id.getToken(), PushProvider.FCM));
                    }
                    if (FeatureConfig.getBoolean2("featureEnable_packages")) {
                        // the user's numbers (DIDs) and credit are loaded with each session
                        getMultiDidManager().fetchCredits(null);
                    }
                }
                break;
            case CONNECTING:
                if (state == ApplicationState.SESSION_CREATED || state == ApplicationState.DISCONNECTED) {
                    setStatus(ApplicationState.RECONNECTING);
                }
                break;
            case WRONG_CREDENTIALS:
                setStatus(ApplicationState.LOGIN_FAILED_WRONG_CREDENTIALS);
                break;
            case NO_INTERNET:
            case DISCCONECTED:
                if (isUserValidated()) {
                    setStatus(ApplicationState.DISCONNECTED);
                }
                break;
            default:
                break;
        }
    }

    /** Logs in again with the saved credentials; false when no login was started (none after a rooted exit). */
    public boolean reconnect() {
        if (!isUserValidated() || rootedExit) {
            return false;
        }
        return getConnectionManager().reconnect();
    }

    /** Forced (Wi-Fi only off Wi-Fi, ...), the events socket closes too, until the app connects again. */
    public void disconnectApplication(boolean force) {
        if (connectionManager != null) {
            connectionManager.goToSleep();
        }
        if (force) {
            WebSocketConnectionManager.getInstance().stop(true);
        }
        setStatus(force ? ApplicationState.DISCONNECTED_FORCE : ApplicationState.DISCONNECTED);
    }

    public void cancelLogin() {
        if (connectionManager != null) {
            connectionManager.logout();
        }
        setStatus(ApplicationState.LOGIN_CANCELED);
    }

    public void requestSyncEvents() {
        SyncEventsManager.getInstance().pullAllConversations(null);
    }

    public void resetMessageLog() {
        KandySdkManager.getInstance().initializeSdk();
    }

    /** Logs out and closes the recent screen. */
    public void exitApplication() {
        if (connectionManager != null) {
            connectionManager.logout();
            // Logging out takes the manager off the server's listeners, so the next start (in
            // this same process) makes a new one; its connectivity indicator stops following the
            // state (it would make that new one at once).
            connectionManager.deleteObserver(connectionObserver);
            removeStateListener(connectionManager.getConnectivityIndicator());
            connectionManager = null;
        }
        notifyManagersStop();
        setStatus(ApplicationState.NOT_STARTED);
        if (recentActivity != null) {
            // posted: a screen the exit reaches as it opens (its window added, its first layout to
            // come) closes once laid out, as its pager's pages set themselves up only in an
            // activity that is not finishing
            getUiHandler().post(recentActivity::finish);
        }
    }

    /** A deactivation closes the screens: the first to go opens the start screen in their place, which asks to register again. */
    public void performLogOut(Activity activity) {
        BaseHeaderActivity.shouldLogout = false;
        activity.startActivity(new Intent(activity, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Removes the user data, and keeps the environment to switch to when one is given.
     */
    public void resetApplicationData(@Nullable String updateEnvironment) {
        // the domain's key and secret and its servers stay where they point; the user's choices go,
        // and the configuration comes back as at a first start: the bundled file's values and version,
        // then the server's configuration pulled at once
        Map<String, Object> servers = new HashMap<>(getStartPreferences().getAll());
        for (Iterator<String> keys = servers.keySet().iterator(); keys.hasNext(); ) {
            String key = keys.next();
            if (FeatureConfig.getParam(key) == null || !(key.startsWith("kandy_domain_") || key.startsWith("url_") || key.endsWith("_url"))) {
                keys.remove();
            }
        }
        getStartPreferences().edit().clear().commit();
        // a new configuration manager (as ConfigStore makes one) loads the bundled file and takes its version
        ManagerCache.putCached("configuration_manager", new ConfigurationManager<MainConfigParser>(MainConfigParser.class));
        SharedPreferences.Editor pointed = getStartPreferences().edit();
        for (Map.Entry<String, Object> server : servers.entrySet()) {
            pointed.putString(server.getKey(), (String) server.getValue());
        }
        pointed.commit();
        getShadowPreferences().edit().clear().commit();
        if (updateEnvironment != null) {
            getStartPreferences().edit().putString("kandy_host_url", updateEnvironment).commit();
        }
        getDataBase().resetTables();
        synchronized (this) {
            userSession = null;
            provisionType = null;
            cachedContacts = null;
        }
        fringerIds.clear();
        synchronized (alienContactsHash) {
            alienContactsHash.clear();
        }
        // the SDK's sign-off left it without its domain: it is set up again, as at a start
        KandySdkManager.getInstance().initializeSdk();
        // and the server's configuration is pulled, as the call service's start does (it runs on for the next user)
        ConfigStore.getManager(ConfigSyncState.FIRST_STATE).readConfigurationIfNeededAsync();
        setStatus(ApplicationState.WAITING_FOR_CREDENTIALS);
    }

    public void handleLowMemory() {
        fonts.clear();
        ImageDownloader.bitmapCache = new BitmapLruCache();
    }
}
