package com.tortanor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;

import android.widget.EditText;

import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.ixroto.mobile.ServiceProvider;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.ui.register.UserSMSRegistrationActivity;
import com.tortanor.ui.register.UserValidationActivity;
import com.tortanor.ui.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import standin.Backend;
import standin.ContactsStore;
import standin.Facade;

/**
 * Does the host's part for tests and the start command, as Android would on a device: starts the
 * stand-in backend, points the app's settings at it, launches the launcher activity and creates
 * every activity the app itself starts. The app's own code does the rest.
 */
public final class AppHost {

    /** The domain API key the build would ship; the stand-in refuses any other. */
    public static final String DOMAIN_API_KEY = Backend.API_KEY;

    private static Backend backend;
    private static Application facadeOn;
    private static boolean libraryCheckMet;

    /** When set, each screen is drawn into target/screenshots as it comes to the front, and listed here. */
    public static List<File> screenshots;

    /**
     * The phone's other apps (the system's permission dialog, gallery, camera, file manager, ...): for
     * an intent this app started for a result in another app, the result that app hands back; null
     * while none answers (the default). Set before launching, e.g. to {@link #userAllowsPermissions}.
     */
    public static Function<Intent, Instrumentation.ActivityResult> otherApps = intent -> null;

    /** The system's permission dialog, where the phone's user allows what the app asks for. */
    public static Instrumentation.ActivityResult userAllowsPermissions(Intent intent) {
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return null;
        }
        String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        int[] results = new int[names.length]; // all PERMISSION_GRANTED (0)
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /** Another app on the phone (a camera, a document viewer, ...) that takes what the filter names; what it hands back comes from otherApps. */
    public static void installApp(String name, android.content.IntentFilter takes) {
        android.content.ComponentName app = new android.content.ComponentName(name, name + ".Main");
        takes.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, takes);
    }

    /** The phone's camera and its camera app, which takes photos and records videos. */
    public static void phoneCamera() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        android.content.IntentFilter capture = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addAction(android.provider.MediaStore.ACTION_VIDEO_CAPTURE);
        installApp("com.phone.camera", capture);
    }

    /** The intents the app started in other apps (a mail app, a browser, ...), in order. */
    public final List<Intent> outsideIntents = new ArrayList<>();

    /** The activities reached, in order; the last one is on top. */
    public final List<Activity> activities = new ArrayList<>();

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Each activity started for a result: the one that started it, and its request code and intent. */
    private final Map<Activity, Request> requests = new HashMap<>();
    /** Results waiting for their activity to come back to the front (Android delivers them before onResume). */
    private final Map<Activity, List<Runnable>> results = new HashMap<>();
    /** The phone's download manager: the id of the next download the app queues. */
    private long nextDownload = 0;
    /** The real time up to which the main looper's clock has been run. */
    private static long clockAt;

    private static final class Request {
        final ActivityController<? extends Activity> caller;
        final Intent intent;
        final int code;

        Request(ActivityController<? extends Activity> caller, Intent intent, int code) {
            this.caller = caller;
            this.intent = intent;
            this.code = code;
        }
    }

    private AppHost() {
    }

    public static synchronized Backend backend() {
        if (backend == null) {
            try {
                backend = new Backend();
                backend.start();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return backend;
    }

    /** The settings that point the app at this machine's stand-in backend (and the phone's contacts store). */
    public static void pointAtBackend() {
        installContactsStore();
        Backend b = backend();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = context.getSharedPreferences("FringStart", Context.MODE_PRIVATE).edit();
        editor.putString("kandy_host_url", b.url());
        editor.putString("url_fring_services", b.url());
        editor.putString("url_content_server", b.url());
        editor.putString("kandy_domain_api_key", b.domainKey);
        editor.putString("kandy_domain_api_secret", b.domainSecret);
        if (Boolean.getBoolean("app.log")) {
            // -Dapp.log=true: the app's own debug switch echoes its log lines to logcat (stdout).
            editor.putBoolean("DEBUG_MODE_STATE", true);
            ShadowLog.stream = System.out;
        }
        editor.commit();
    }

    /** The phone's contacts provider (stubs/phone ContactsStore) and sign-in facade app (Facade), once per app process. */
    private static void installContactsStore() {
        if (facadeOn != RuntimeEnvironment.getApplication()) {
            facadeOn = RuntimeEnvironment.getApplication();
            facadeOn.registerReceiver(new Facade(), new android.content.IntentFilter(Facade.TOKEN_ACTION));
        }
        android.content.ContentProviderClient client = RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient(ContactsContract.AUTHORITY);
        if (client == null) {
            Robolectric.setupContentProvider(ContactsStore.class, ContactsContract.AUTHORITY);
        } else {
            client.close();
        }
    }

    /**
     * The call gateway SDK's native-library check stays in force: the library is absent here, so its
     * first call is refused. The app runs behind it, as the SDK lets its later calls through.
     */
    public static void meetLibraryCheck() {
        if (libraryCheckMet) {
            return; // refused once already in this sandbox, whose SDK classes tests share
        }
        boolean passed;
        try {
            ServiceProvider.getInstance(RuntimeEnvironment.getApplication());
            passed = true;
        } catch (RuntimeException refused) {
            passed = false;
        }
        if (passed) {
            throw new AssertionError("the native-library check passed");
        }
        libraryCheckMet = true;
    }

    /** Launches the launcher activity as the home screen does, and follows the app until it settles. */
    public static AppHost launch(long settleMillis) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        return launch(intent, settleMillis);
    }

    /** Starts the launcher activity with another app's intent (the native dialer's CALL_PRIVILEGED, ...), and follows the app. */
    public static AppHost launch(Intent intent, long settleMillis) {
        meetLibraryCheck();
        // A fresh install's bundled configuration: the manager that loads it is cached across tests, their data is not.
        if (!RuntimeEnvironment.getApplication().getSharedPreferences("FringStart", Context.MODE_PRIVATE).contains("configVersion")) {
            com.talsatix.framework.ConfigStore.getManager(com.talsatix.config.ConfigSyncState.FIRST_STATE).reloadAllStatic();
        }
        pointAtBackend();
        AppHost host = new AppHost();
        intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        host.show(Robolectric.buildActivity(SplashActivity.class, intent), null);
        host.settle(settleMillis);
        return host;
    }

    /** Waits, running the app, until the condition holds. */
    public void waitUntil(java.util.function.BooleanSupplier condition, long timeoutMillis, String what) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the app shows " + top().getClass().getSimpleName()
                        + " in state " + KandyApplication.getInstance().getApplicationState());
            }
            settle(100);
        }
    }

    /**
     * A fresh install registers a new user by SMS, as its user would: types the number on the
     * registration screen, presses Continue, and the phone receives the code the backend sends.
     * Returns once the app has a session and shows the screen that follows registration.
     */
    public static AppHost registerNewUser(String country, String phone) {
        AppHost host = launch(1000);
        UserSMSRegistrationActivity register = host.waitFor(UserSMSRegistrationActivity.class, 10000);
        ((EditText) register.findViewById(R.id.txtUserId)).setText(phone);
        register.findViewById(R.id.btnContinue).performClick();
        // a code pending for the number is the one this request sent (one from before was used up)
        host.waitUntil(() -> backend().validationCode(country, phone) != null, 10000, "the validation SMS");
        String code = backend().validationCode(country, phone);
        // The phone receives the SMS the backend sent; the SMS retriever hands it to the app if the
        // app started it (its automatic-reading setting), else the app asks for the code on the
        // validation screen once registration_sms_timeout has passed.
        host.settle(500);
        SmsRetrieverClient.smsReceived(backend().smsTo(country, phone));
        host.waitUntil(() -> host.top() instanceof UserValidationActivity || KandyApplication.getInstance().getApplicationState()
                == KandyApplication.ApplicationState.SESSION_CREATED, 90000, "the code to be read or asked for");
        if (host.top() instanceof UserValidationActivity) {
            UserValidationActivity validation = (UserValidationActivity) host.top();
            ((EditText) validation.findViewById(R.id.txtValidationCode)).setText(code);
            validation.findViewById(R.id.btnActivateFring).performClick();
        }
        host.waitUntil(() -> KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.SESSION_CREATED,
                15000, "SESSION_CREATED");
        host.settle(1000);
        return host;
    }

    /**
     * The server's configuration changes (key, value, ...) and the app pulls it, as on its server
     * command: the app's own code applies it.
     */
    public static void serverConfig(Object... keyValues) {
        SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
        prefs.edit().putString("url_config_servers", backend().configUrl()).commit();
        for (int i = 0; i < keyValues.length; i += 2) {
            backend().appConfig.put((String) keyValues[i], keyValues[i + 1]);
        }
        backend().configVersion = prefs.getInt("configVersion", 0) + 1;
        com.talsatix.command.CommandManager.getInstance().execute("updateConfig");
    }

    /** The user goes to the home screen: the screen in front is paused and stopped. */
    public void leave() {
        front().pause().stop();
        settle(300);
    }

    /** The user comes back to the app he left: the screen in front is restarted and resumed. */
    public void comeBack() {
        front().restart().resume();
        settle(300);
    }

    /** The activity in front: the last one started that has not been closed (the last one reached when all have). */
    public Activity top() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed()) {
                return controllers.get(i).get();
            }
        }
        return activities.get(activities.size() - 1);
    }

    private ActivityController<? extends Activity> front() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isDestroyed() && !a.isFinishing()) {
                return controllers.get(i);
            }
        }
        return null;
    }

    /**
     * Runs the main looper and the app's background work, and creates each activity the app starts,
     * until nothing new happens for settleMillis.
     */
    public void settle(long settleMillis) {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < settleMillis) {
            runMainLooper();
            if (runDownloads()) {
                quietSince = System.currentTimeMillis();
            }
            IntentForResult next = nextStarted();
            if (next != null && next.intent.getComponent() == null) {
                // An intent for another app (system settings, a browser, a gallery, ...): nothing of this app starts.
                System.out.println("AppHost: outside intent " + next.intent);
                outsideIntents.add(next.intent);
                Instrumentation.ActivityResult answer = next.requestCode >= 0 ? otherApps.apply(next.intent) : null;
                ActivityController<? extends Activity> caller = front();
                if (answer != null && caller != null) {
                    // The other app came to the front and went: the caller is stopped, then brought back with the result.
                    caller.pause().stop().restart();
                    shadowOf(caller.get()).receiveResult(next.intent, answer.getResultCode(), answer.getResultData());
                    caller.resume();
                }
                quietSince = System.currentTimeMillis();
            } else if (next != null) {
                show(controllerFor(next.intent), next);
                quietSince = System.currentTimeMillis();
            } else if (closeFinished()) {
                quietSince = System.currentTimeMillis();
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Waits, running the app, until the top activity is of the given class. */
    public <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!type.isInstance(top()) && System.currentTimeMillis() < end) {
            settle(100);
        }
        if (!type.isInstance(top())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but the app shows "
                    + top().getClass().getSimpleName());
        }
        return type.cast(top());
    }

    /**
     * Runs the main looper's work that is due, its clock moving on with the real time (delayed work
     * runs as its time comes).
     */
    private static void runMainLooper() {
        long now = System.currentTimeMillis();
        long behind = clockAt == 0 ? 0 : now - clockAt;
        clockAt = now;
        if (behind > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(behind, TimeUnit.MILLISECONDS);
        } else {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The phone's download manager: fetches each download the app queued into its destination,
     * marks it done (or failed) and broadcasts its completion. Returns whether any ran.
     */
    private boolean runDownloads() {
        android.app.DownloadManager downloads = RuntimeEnvironment.getApplication().getSystemService(android.app.DownloadManager.class);
        boolean ran = false;
        for (android.app.DownloadManager.Request r; (r = shadowOf(downloads).getRequest(nextDownload)) != null; nextDownload++) {
            org.robolectric.shadows.ShadowDownloadManager.ShadowRequest request = shadowOf(r);
            int status = android.app.DownloadManager.STATUS_SUCCESSFUL;
            try (java.io.InputStream in = new java.net.URL(request.getUri().toString()).openStream()) {
                java.nio.file.Files.copy(in, new File(request.getDestination().getPath()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                System.out.println("AppHost: download failed " + request.getUri() + ": " + e);
                status = android.app.DownloadManager.STATUS_FAILED;
            }
            request.setStatus(status);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, nextDownload));
            ran = true;
        }
        return ran;
    }

    /** The next activity intent the app started, with its request code (-1 when no result is wanted). */
    private IntentForResult nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        // Robolectric logs each start in two lists; the second holds the request code.
        IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        return started != null && started.intent == intent ? started : new IntentForResult(intent, -1);
    }

    /**
     * Closes the activities that finished, as Android does: a finished one in front is paused, the one
     * below comes back (restarted, given the results it waits for, resumed), then the finished one is
     * stopped and destroyed; one that finished behind the front is destroyed. Returns whether any closed.
     */
    private boolean closeFinished() {
        boolean closed = false;
        for (int i = 0; i < controllers.size(); i++) {
            ActivityController<? extends Activity> c = controllers.get(i);
            if (!c.get().isDestroyed() && c.get().isFinishing()) {
                boolean inFront = true;
                for (int k = i + 1; k < controllers.size(); k++) {
                    inFront &= controllers.get(k).get().isDestroyed();
                }
                queueResult(c.get());
                if (inFront) {
                    c.pause();
                    ActivityController<? extends Activity> below = front();
                    if (below != null) {
                        below.restart();
                        deliverResults(below.get());
                        below.resume();
                        screenshotIfAsked(below.get());
                    }
                    c.stop();
                }
                c.destroy();
                closed = true;
            }
        }
        return closed;
    }

    /** The result a finished activity set waits for the activity that started it for one. */
    private void queueResult(Activity done) {
        Request request = requests.remove(done);
        if (request == null || request.caller.get().isDestroyed()) {
            return;
        }
        int code = shadowOf(done).getResultCode();
        Intent data = shadowOf(done).getResultIntent();
        Activity caller = request.caller.get();
        // Delivered under the request code the caller used (a later start of an equal intent would
        // hide it from a lookup by intent).
        results.computeIfAbsent(caller, k -> new ArrayList<>()).add(() -> ReflectionHelpers.callInstanceMethod(Activity.class, caller,
                "dispatchActivityResult", ClassParameter.from(String.class, null), ClassParameter.from(int.class, request.code),
                ClassParameter.from(int.class, code), ClassParameter.from(Intent.class, data), ClassParameter.from(String.class, "ACTIVITY_RESULT")));
    }

    private void deliverResults(Activity activity) {
        List<Runnable> waiting = results.remove(activity);
        if (waiting != null) {
            waiting.forEach(Runnable::run);
        }
    }

    /**
     * Brings an activity to the front as Android does: the one below is paused, the new one is
     * created and resumed, then the one below is stopped, and destroyed if it has finished.
     */
    private void show(ActivityController<? extends Activity> next, IntentForResult started) {
        ActivityController<? extends Activity> below = null;
        for (ActivityController<? extends Activity> c : controllers) {
            if (!c.get().isDestroyed()) {
                below = c;
            }
        }
        if (below != null) {
            below.pause();
        }
        controllers.add(next);
        activities.add(next.get());
        if (started != null && started.requestCode >= 0 && below != null) {
            requests.put(next.get(), new Request(below, started.intent, started.requestCode));
        } else if (started != null && below != null && (started.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0
                && requests.containsKey(below.get())) {
            // the starter hands the result it owes on to the activity it starts
            requests.put(next.get(), requests.remove(below.get()));
        }
        next.setup();
        screenshotIfAsked(next.get());
        if (below != null) {
            below.stop();
            if (below.get().isFinishing()) {
                queueResult(below.get());
                below.destroy();
            }
        }
    }

    private void screenshotIfAsked(Activity activity) {
        if (screenshots != null) {
            try {
                screenshots.add(screenshot(activity, (screenshots.size() + 1) + "-" + activity.getClass().getSimpleName()));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> controllerFor(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Draws the activity's window into target/screenshots/&lt;name&gt;.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = Math.max(1, root.getWidth());
        int height = Math.max(1, root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
