package com.tortanor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RemoteViewsService;

import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.ixroto.mobile.ServiceProvider;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.tortanor.ui.register.OnboardingSteps;
import com.tortanor.ui.register.UserSMSRegistrationActivity;
import com.tortanor.ui.register.UserValidationActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPausedSystemClock;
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
import standin.MediaIndex;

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
    /** The app process the phone's parts were set up for (storage, id, cameras, install-time grants, MIME types). */
    private static Application phoneOf;
    /** The services running in the app's process (Android creates each once and gives it each start), by class name. */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int serviceStarts;
    /**
     * The permissions the install does not grant: the dangerous (runtime) ones, which the user
     * allows when the app asks, and drawing over other apps, a special access; the other declared
     * ones come with the install.
     */
    private static final List<String> RUNTIME_PERMISSIONS = java.util.Arrays.asList(Manifest.permission.SYSTEM_ALERT_WINDOW,
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE);
    private static boolean libraryCheckMet;
    /** Where the phone is (its GPS fix). */
    public static final double LATITUDE = 40.7128, LONGITUDE = -74.0060;
    private static final String CROP = "com.android.camera.action.CROP";
    /** The token the phone's push service gave the app. */
    private static String pushToken;
    /** The phone's own number (country, national number) once set, and how many SMS and calls to it it has received. */
    private static String[] number;
    private static int smsReceived, callsReceived;
    /** When the backend's next SMS or call to the phone's number was first seen (it reaches the phone a moment later). */
    private static long smsSeen, callSeen;
    /** The number of the call on the phone's line, null while the line is free. */
    private static String onTheLine;

    /** When set, each screen is drawn into target/screenshots as it comes to the front, and listed here. */
    public static List<File> screenshots;

    /**
     * The phone's other apps (the system's permission dialog, gallery, camera, file manager, ...): for
     * an intent this app started for a result in another app, the result that app hands back; null
     * while none answers (the default). Set before launching, e.g. to {@link #userAllowsPermissions}.
     */
    public static Function<Intent, Instrumentation.ActivityResult> otherApps = intent -> null;

    /**
     * The system's permission dialog, where the phone's user allows what the app asks for. The
     * phone refuses, without asking, a permission the app's manifest does not declare.
     */
    public static Instrumentation.ActivityResult userAllowsPermissions(Intent intent) {
        if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return null;
        }
        String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        List<String> declared = declaredPermissions();
        int[] results = new int[names.length]; // PERMISSION_GRANTED (0) unless undeclared
        for (int i = 0; i < names.length; i++) {
            if (declared.contains(names[i])) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names[i]);
                if (names[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && declared.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE); // writing storage holds reading it
                }
            } else {
                results[i] = PackageManager.PERMISSION_DENIED;
            }
        }
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
    }

    /** What the phone's camera sees (a photo taken is of it); a dark scene until a test says. */
    private static Bitmap scene;

    /** The phone's camera sees this: the photos its camera app takes are of it. */
    public static void cameraSees(Bitmap what) {
        scene = what;
    }

    /**
     * The user took a photo with the phone's camera app before: of what the camera sees, saved
     * through the phone's media store into the camera's album under that name. Returns its file.
     */
    public static File cameraTook(String name) {
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        android.content.ContentValues values = new android.content.ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        Uri photo = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        photograph(photo);
        try (android.database.Cursor row = resolver.query(photo, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            return new File(row.getString(0));
        }
    }

    /** What the phone's camera records (a video file); none until a test says. */
    private static File footage;

    /** The phone's camera records this: the videos its camera app takes are of it. */
    public static void cameraRecords(File video) {
        footage = video;
    }

    /** The intents the app started in other apps (a mail app, a browser, ...), in order. */
    public final List<Intent> outsideIntents = new ArrayList<>();

    /** The intents the app started its services with, in order. */
    public final List<Intent> startedServices = new ArrayList<>();

    /** The activities reached, in order; the last one is on top. */
    public final List<Activity> activities = new ArrayList<>();

    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /** Each activity started for a result: the one that started it, and its request code and intent. */
    private final Map<Activity, Request> requests = new HashMap<>();
    /** The activity starts taken from Robolectric's log and not yet brought to the front, oldest first. */
    private final java.util.ArrayDeque<IntentForResult> starts = new java.util.ArrayDeque<>();
    /** Activities in the task that a later start covered before they came to the front: not yet created. */
    private final java.util.Set<ActivityController<? extends Activity>> unlaunched = new java.util.HashSet<>();
    /** Results waiting for their activity to come back to the front (Android delivers them before onResume). */
    private final Map<Activity, List<Runnable>> results = new HashMap<>();
    /** The phone's download manager: the id of the next download the app queues. */
    private long nextDownload = 0;
    /** The real time up to which the main looper's clock has been run. */
    private static long clockAt;
    /** The host of the app's last start from outside it (launcher, widget, another app). */
    private static AppHost lastLaunched;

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

    /** The threads of the phone's other machines (the stand-in's servers, other phones): none is of the app's process. */
    public static final ThreadGroup OTHER_MACHINES = new ThreadGroup("other machines");

    public static synchronized Backend backend() {
        if (backend == null) {
            Exception[] failed = new Exception[1];
            Thread starting = new Thread(OTHER_MACHINES, () -> {
                try {
                    backend = new Backend();
                    backend.start();
                } catch (Exception e) {
                    failed[0] = e;
                }
            });
            starting.start();
            try {
                starting.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (failed[0] != null) {
                throw new IllegalStateException(failed[0]);
            }
        }
        return backend;
    }

    /**
     * Points the connection test at this machine again when the app clears its start preferences (a
     * reset): the app may test its connection before the next start points all the settings again.
     */
    private static final SharedPreferences.OnSharedPreferenceChangeListener KEEP_PING = (prefs, key) -> {
        if (!prefs.contains("connection_test_host")) {
            prefs.edit().putString("connection_test_host", Backend.LOOPBACK).apply();
        }
    };

    /** The settings that point the app at this machine's stand-in backend (and the phone's parts: see installPhone). */
    public static void pointAtBackend() {
        installPhone();
        installContactsStore();
        Backend b = backend();
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor editor = context.getSharedPreferences("FringStart", Context.MODE_PRIVATE).edit();
        editor.putString("kandy_host_url", b.url());
        editor.putString("url_fring_services", b.url());
        editor.putString("url_content_server", b.url());
        editor.putString("url_config_servers", b.configUrl());
        editor.putString("kandy_domain_api_key", b.domainKey);
        editor.putString("kandy_domain_api_secret", b.domainSecret);
        // the reverse geocoder the location report asks for the phone's country (empty in the bundled configuration)
        editor.putString("get_external_service_location_url", b.url() + "/geocode?latlng=%1$f,%2$f");
        // the host the app's connection test pings with the phone's ping: the backend's machine, also after a reset clears it
        editor.putString("connection_test_host", Backend.LOOPBACK);
        context.getSharedPreferences("FringStart", Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(KEEP_PING);
        if (Boolean.getBoolean("app.log")) {
            // -Dapp.log=true: the app's own debug switch echoes its log lines to logcat (stdout).
            editor.putBoolean("DEBUG_MODE_STATE", true);
            ShadowLog.stream = System.out;
        }
        editor.commit();
    }

    /**
     * What the phone has before the app runs, once per app process: its storage mounted (the
     * public folders inside its root), its Android id, a back and a front camera, a SIM (its
     * telephony), a day and a half since it started, Wi-Fi, a GPS fix, its own sounds, the declared
     * permissions that are not runtime ones (granted with the install), the MIME types of the file
     * kinds it knows, its media store (stubs/phone MediaIndex), a push token given to the app's
     * messaging service, and its other apps: a camera app, a document viewer, a mail app, a
     * browser and a crop app (what they hand back comes from otherApps; the camera app takes
     * photos and videos and the crop app crops by themselves).
     */
    private static void installPhone() {
        Application app = RuntimeEnvironment.getApplication();
        if (phoneOf == app) {
            return;
        }
        phoneOf = app;
        services.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // its screen's frames come with the time (Robolectric's otherwise ran each at once, moving the clock on),
        // and a view's animation moves as its frames are drawn (Robolectric's own stepper ran it a second time, behind)
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowView.setUseRealViewAnimations(true);
        // the time since it started, without its sleep (uptime), stays the looper's
        ReflectionHelpers.callStaticMethod(ShadowPausedSystemClock.class, "deepSleep", ClassParameter.from(long.class, TimeUnit.HOURS.toMillis(36)));
        connect(ConnectivityManager.TYPE_WIFI, 0);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a touch screen, in touch mode
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LATITUDE);
        fix.setLongitude(LONGITUDE);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new java.util.Random().nextLong() | Long.MIN_VALUE));
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = facing;
            ShadowCamera.addCameraInfo(facing, camera);
        }
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        android.content.IntentFilter capture = new android.content.IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addAction(MediaStore.ACTION_VIDEO_CAPTURE);
        installApp("com.phone.camera", capture);
        installApp("com.phone.reader", android.content.IntentFilter.create(Intent.ACTION_VIEW, "application/pdf"));
        installApp("com.phone.mail", android.content.IntentFilter.create(Intent.ACTION_SEND, "message/rfc822"));
        android.content.IntentFilter links = new android.content.IntentFilter(Intent.ACTION_VIEW);
        links.addDataScheme("http");
        links.addDataScheme("https");
        installApp("com.phone.browser", links);
        installApp("com.phone.crop", android.content.IntentFilter.create(CROP, "image/*"));
        for (String permission : declaredPermissions()) {
            if (!RUNTIME_PERMISSIONS.contains(permission)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        String[][] types = {{"png", "image/png"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"gif", "image/gif"},
                {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"txt", "text/plain"}, {"pdf", "application/pdf"},
                {"amr", "audio/amr"}, {"wav", "audio/x-wav"}, {"vcf", "text/x-vcard"}};
        for (String[] type : types) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        installSounds();
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        pushToken = Long.toHexString(new java.util.Random().nextLong());
        app.startService(new Intent("com.google.firebase.messaging.NEW_TOKEN").setComponent(messagingService()).putExtra("token", pushToken));
    }

    /**
     * The phone's own sounds (in its system media folder, indexed by its media store as internal
     * audio), which its media player plays: a file path, a file URI, a media store URI of a file
     * it holds or an app's own sound (android.resource) plays for the file's length.
     */
    private static void installSounds() {
        File sounds = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("system").toFile(), "media/audio");
        String[][] named = {{"ringtones", "Marimba"}, {"ringtones", "Old Phone"}, {"notifications", "Chime"}, {"alarms", "Dawn"}};
        for (int i = 0; i < named.length; i++) {
            File sound = new File(sounds, named[i][0] + "/" + named[i][1] + ".wav");
            sound.getParentFile().mkdirs();
            byte[] samples = new byte[4000 * (i + 1)]; // 8 kHz, 8 bits, mono: half a second per step
            for (int k = 0; k < samples.length; k++) {
                samples[k] = (byte) (60 * Math.sin(k * 2 * Math.PI * (440 + 110 * i) / 8000));
            }
            javax.sound.sampled.AudioFormat format = new javax.sound.sampled.AudioFormat(8000, 8, 1, true, false);
            try {
                javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(samples), format,
                        samples.length), javax.sound.sampled.AudioFileFormat.Type.WAVE, sound);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
        MediaIndex.sounds = sounds;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String played = ReflectionHelpers.getField(source, "dataSource");
            File file = played.startsWith("/") ? new File(played) : played.startsWith("file:") ? new File(Uri.parse(played).getPath()) : null;
            if (played.startsWith("android.resource:")) { // the app's own sound, from its resources
                file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sound-" + Uri.parse(played).getLastPathSegment());
                try (java.io.InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(Integer.parseInt(Uri.parse(played).getLastPathSegment()))) {
                    java.nio.file.Files.copy(in, file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    file = null;
                }
            }
            if (played.startsWith("content:")) {
                try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse(played),
                        new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                    file = c != null && c.moveToFirst() ? new File(c.getString(0)) : null;
                }
            }
            return file == null || !file.isFile() ? null : new ShadowMediaPlayer.MediaInfo((int) Math.max(0, MediaIndex.duration(file)), 0);
        });
    }

    /** Whether one of the phone's media players plays the app's own sound (a raw resource) now. */
    public static boolean plays(int sound) throws java.io.IOException {
        byte[] wanted;
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(sound)) {
            wanted = readAll(in);
        }
        for (PhoneMediaPlayer player : new ArrayList<>(PhoneMediaPlayer.started)) {
            String played = player.getDataSource() == null ? "" : ReflectionHelpers.getField(player.getDataSource(), "dataSource");
            if (player.getState() == ShadowMediaPlayer.State.STARTED && played.startsWith("/")
                    && java.util.Arrays.equals(wanted, java.nio.file.Files.readAllBytes(new File(played).toPath()))) {
                return true;
            }
        }
        return false;
    }

    /** All that the stream holds (nothing from none). */
    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; in != null && (n = in.read(chunk)) > 0; ) {
            read.write(chunk, 0, n);
        }
        return read.toByteArray();
    }

    /**
     * The phone's media player (registered in robolectric.properties): a file descriptor source,
     * as openRawResourceFd gives an app's own sound, plays what its range of the file holds, and
     * a looping sound plays round after round.
     */
    @org.robolectric.annotation.Implements(android.media.MediaPlayer.class)
    public static class PhoneMediaPlayer extends ShadowMediaPlayer {
        @org.robolectric.annotation.Implementation
        @Override
        protected void setDataSource(java.io.FileDescriptor fd, long offset, long length) throws java.io.IOException {
            File media = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sound-fd-" + offset); // the player reads it again as it plays
            try (java.nio.channels.FileChannel out = new FileOutputStream(media).getChannel()) {
                new java.io.FileInputStream(fd).getChannel().transferTo(offset, length, out); // the app closes its descriptor
            }
            setDataSource(media.getPath());
        }

        /** The players started, to tell what the phone plays. */
        private static final java.util.Set<PhoneMediaPlayer> started = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

        @org.robolectric.annotation.Implementation
        @Override
        protected void start() {
            started.add(this);
            super.start();
        }

        @Override
        public void postEventDelayed(MediaEvent event, long delay) {
            // once: Robolectric's player schedules a looping sound's next round twice, doubling its events each round
            ((android.os.Handler) ReflectionHelpers.getField(this, "handler")).removeMessages(1, event);
            super.postEventDelayed(event, delay);
        }
    }

    /**
     * The phone's networks: the one of that type (ConnectivityManager.TYPE_WIFI or TYPE_MOBILE, of a
     * TelephonyManager.NETWORK_TYPE_ subtype) is the connected, active one; with -1 none is.
     */
    private static void connect(int type, int subtype) {
        ConnectivityManager networks = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        if (type < 0) {
            shadowOf(networks).setActiveNetworkInfo(null);
        }
        for (int t : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean wifi = t == ConnectivityManager.TYPE_WIFI;
            NetworkInfo info = org.robolectric.shadows.ShadowNetworkInfo.newInstance(t == type ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, t, wifi ? 0 : subtype, true, t == type ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", wifi ? "WIFI" : "MOBILE");
            ReflectionHelpers.setField(info, "mSubtypeName", wifi ? "" : ReflectionHelpers.callStaticMethod(TelephonyManager.class,
                    "getNetworkTypeName", ClassParameter.from(int.class, subtype)));
            if (t == type || wifi || type < 0) {
                shadowOf(networks).setNetworkInfo(t, info);
            }
            if (t == type) {
                shadowOf(networks).setActiveNetworkInfo(info);
            }
        }
    }

    /**
     * The phone moves to another network, or off the network with -1 (see connect): its open
     * connections to the backend break (its address changed), and the system tells the app, through
     * its network callbacks (the new network available, or the last one lost) and the connectivity
     * broadcast (with no connectivity off the network).
     */
    public void network(int type, int subtype) {
        backend().dropSockets(Settings.Secure.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID));
        ConnectivityManager networks = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        android.net.Network last = networks.getActiveNetwork();
        connect(type, subtype);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(networks).getNetworkCallbacks()) {
            if (type >= 0) {
                callback.onAvailable(ShadowNetwork.newInstance(type == ConnectivityManager.TYPE_WIFI ? 1 : 0));
            } else if (last != null) {
                callback.onLost(last);
            }
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, type < 0));
        settle(300);
    }

    /** Another app on the phone that takes what the filter names. */
    private static void installApp(String name, android.content.IntentFilter takes) {
        android.content.ComponentName app = new android.content.ComponentName(name, name + ".Main");
        takes.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, takes);
    }

    /** The permissions the app's manifest declares. */
    private static List<String> declaredPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            String[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return declared == null ? new ArrayList<>() : java.util.Arrays.asList(declared);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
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

    /**
     * Starts the app's screen that another app's intent names (the launcher's, the native dialer's
     * CALL_PRIVILEGED, the contacts app's VIEW of a row, ...), resolved through the app's manifest as the
     * phone does, and follows the app.
     */
    public static AppHost launch(Intent intent, long settleMillis) {
        meetLibraryCheck();
        // A fresh install's bundled configuration: the manager that loads it is cached across tests, their data is not.
        if (!RuntimeEnvironment.getApplication().getSharedPreferences("FringStart", Context.MODE_PRIVATE).contains("configVersion")) {
            com.talsatix.framework.ConfigStore.getManager(com.talsatix.config.ConfigSyncState.FIRST_STATE).reloadAllStatic();
        }
        pointAtBackend();
        // the user started it from outside the app: the app's screen he was on has been left (paused and stopped)
        ActivityController<? extends Activity> left = lastLaunched == null ? null : lastLaunched.front();
        if (left != null && left.get().getApplication() == RuntimeEnvironment.getApplication() && left.get().isResumed()) {
            stop(left.pause());
        }
        AppHost host = lastLaunched = new AppHost();
        if (intent.getComponent() == null) {
            ActivityInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                    new Intent(intent).setPackage(RuntimeEnvironment.getApplication().getPackageName()), 0).activityInfo;
            intent.setClassName(screen.packageName, screen.name);
        }
        host.show(controllerFor(intent), null, false);
        host.settle(settleMillis);
        return host;
    }

    /**
     * The launcher's widget host: the user places the app's widget of this provider on the home
     * screen. Android binds it and sends the provider its update; the launcher shows the views
     * it sets, and asks the widget's RemoteViewsService for the rows of its list. Returns the list.
     */
    public static AdapterView<?> placeWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityInfo info = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA);
        int layout = 0;
        try (android.content.res.XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
            while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
                // to the appwidget-provider element
            }
            layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
        }
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int id = shadowOf(widgets).createWidget(provider, layout);
        AbsListView list = listIn(shadowOf(widgets).getViewFor(id));
        // the views the provider set: the list's rows come from the service its remote adapter names
        Object views = ReflectionHelpers.getField(((Map<?, ?>) ReflectionHelpers.getField(shadowOf(widgets), "widgetInfos")).get(id), "lastRemoteViews");
        Intent rowsFrom = null;
        android.app.PendingIntent tap = null;
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                rowsFrom = ReflectionHelpers.getField(action, "mIntent");
            } else if (action.getClass().getSimpleName().equals("SetPendingIntentTemplate")) {
                tap = ReflectionHelpers.getField(action, "mPendingIntentTemplate");
            }
        }
        RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(
                Class.forName(rowsFrom.getComponent().getClassName()).asSubclass(Service.class), rowsFrom).create().get();
        RemoteViewsService.RemoteViewsFactory rows = service.onGetViewFactory(rowsFrom);
        rows.onCreate();
        rows.onDataSetChanged();
        List<View> cells = new ArrayList<>();
        List<Intent> fillIns = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            android.widget.RemoteViews row = rows.getViewAt(i);
            cells.add(row.apply(app, list));
            fillIns.add(fillIn(row, cells.get(i)));
        }
        list.setAdapter(new android.widget.ArrayAdapter<View>(app, 0, cells) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                return getItem(position);
            }
        });
        // a tapped row sends the list's tap template, filled in with the row's intent
        android.app.PendingIntent template = tap;
        list.setOnItemClickListener((parent, row, position, rowId) -> {
            try {
                template.send(app, 0, fillIns.get(position));
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        });
        // the home screen shows the widget: its views in a window of the screen's size, laid out
        app.getSystemService(android.view.WindowManager.class).addView(shadowOf(widgets).getViewFor(id), new android.view.WindowManager.LayoutParams());
        for (long end = System.currentTimeMillis() + 300; System.currentTimeMillis() < end; Thread.sleep(20)) {
            runMainLooper();
        }
        return list;
    }

    /** The intent a row's views fill the list's tap in with (its click fill-in), or an empty one. */
    private static Intent fillIn(android.widget.RemoteViews row, View cell) {
        for (Object action : (List<?>) ReflectionHelpers.getField(row, "mActions")) {
            for (java.lang.reflect.Field f : action.getClass().getDeclaredFields()) {
                if (f.getType() == android.widget.RemoteViews.RemoteResponse.class) {
                    f.setAccessible(true);
                    try {
                        return ((android.widget.RemoteViews.RemoteResponse) f.get(action)).getLaunchOptions(cell).first;
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return new Intent();
    }

    /** The list of a widget's views (the one its RemoteViewsService fills). */
    private static AbsListView listIn(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            AbsListView list = listIn(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * The user taps a row of a widget on the home screen: the launcher sends the list's tap with
     * the row's fill-in, and the app it starts is followed.
     */
    public static AppHost tapWidgetRow(AdapterView<?> list, int row, long settleMillis) {
        View shown = list.getChildAt(row - list.getFirstVisiblePosition());
        if (shown == null || !shown.isShown() || !shown.getGlobalVisibleRect(new android.graphics.Rect())) {
            throw new AssertionError("the widget's row is not in sight");
        }
        list.performItemClick(shown, row, list.getItemIdAtPosition(row));
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (tap == null) {
            throw new AssertionError("the widget's row started nothing");
        }
        return launch(tap, settleMillis);
    }

    /**
     * The least a wait for an answer (the server's, a call's, a screen's) gives it: a busy machine
     * takes many times a quiet one's; a wait ends as soon as the answer comes.
     */
    public static final long LOADED_MACHINE_MILLIS = 60000;

    /** Waits, running the app, until the condition holds (at least LOADED_MACHINE_MILLIS). */
    public void waitUntil(java.util.function.BooleanSupplier condition, long timeoutMillis, String what) {
        long end = System.currentTimeMillis() + Math.max(timeoutMillis, LOADED_MACHINE_MILLIS);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + "; the app shows " + top().getClass().getSimpleName()
                        + " in state " + KandyApplication.getInstance().getApplicationState());
            }
            settle(100);
        }
    }

    /**
     * A fresh install on a phone of that number registers it by SMS, as its user would: types the
     * number on the registration screen, presses Continue, and the phone receives the code the
     * backend sends. Returns once the app has a session and shows the screen that follows registration.
     */
    public static AppHost registerNewUser(String country, String phone) {
        AppHost host = launch(1000);
        phoneNumber(country, phone);
        UserSMSRegistrationActivity register = host.waitFor(UserSMSRegistrationActivity.class, 10000);
        host.allowDoNotDisturb();
        ((EditText) register.findViewById(R.id.txtUserId)).setText(phone);
        OnboardingSteps.tap(host, register, R.id.btnContinue);
        // a code pending for the number is the one this request sent (one from before was used up)
        host.waitUntil(() -> backend().validationCode(country, phone) != null, 10000, "the validation SMS");
        String code = backend().validationCode(country, phone);
        // The phone receives the SMS the backend sent; the SMS retriever hands it to the app if the
        // app started it (its automatic-reading setting), else the app asks for the code on the
        // validation screen once registration_sms_timeout has passed. Its user types the code only
        // while the app waits for it (the screen can open as the code read is being validated).
        java.util.function.BooleanSupplier asked = () -> host.top() instanceof UserValidationActivity && backend().validationCode(country, phone) != null
                && KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.PENDING_VALIDATION;
        host.waitUntil(() -> asked.getAsBoolean() || KandyApplication.getInstance().getApplicationState()
                == KandyApplication.ApplicationState.SESSION_CREATED, 90000, "the code to be read or asked for");
        if (asked.getAsBoolean()) {
            UserValidationActivity validation = (UserValidationActivity) host.top();
            host.allowDoNotDisturb();
            ((EditText) validation.findViewById(R.id.txtValidationCode)).setText(code);
            OnboardingSteps.tap(host, validation, R.id.btnActivateFring);
        }
        host.waitUntil(() -> KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.SESSION_CREATED,
                15000, "SESSION_CREATED");
        host.settle(1000);
        host.allowDoNotDisturb();
        return host;
    }

    /**
     * The app's dialog asking for Do Not Disturb access, when it shows in front (on the first screen
     * made after the app asked for its other permissions): its user taps Settings and allows the
     * access in the phone's settings the app opens.
     */
    private void allowDoNotDisturb() {
        android.app.Dialog front = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (front instanceof android.app.AlertDialog && front.isShowing() && front.getWindow().getDecorView().isAttachedToWindow()
                && front.findViewById(R.id.dont_ask_again) != null) {
            OnboardingSteps.tap(this, ((android.app.AlertDialog) front).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        }
    }

    /**
     * The server's configuration changes (key, value, ...) and the app pulls it, as on its server
     * command: the app's own code applies it.
     */
    public static void serverConfig(Object... keyValues) {
        SharedPreferences prefs = KandyApplication.getInstance().getStartPreferences();
        for (int i = 0; i < keyValues.length; i += 2) {
            backend().appConfig.put((String) keyValues[i], keyValues[i + 1]);
        }
        backend().configVersion = prefs.getInt("configVersion", 0) + 1;
        com.talsatix.command.CommandManager.getInstance().execute("updateConfig");
    }

    /** The user goes to the home screen: the screen in front is paused and stopped. */
    public void leave() {
        stop(front().pause());
        settle(300);
    }

    /**
     * The phone ends the app's process while the user is away from it (as Android reclaims one in
     * the background): its services are destroyed, and a later start creates them anew; its threads
     * stop and its sockets close with it (the backend sees its connections go); what it registered
     * with the phone (receivers, network callbacks) goes; and the next start is in a new process:
     * the app's classes hold what a new JVM gives them, and the application is created anew.
     */
    public static void endProcess() {
        services.values().forEach(ServiceController::destroy);
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        List<String> declared = new ArrayList<>(); // the manifest's receivers, which the phone keeps for the app
        try {
            for (ActivityInfo receiver : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
                declared.add(receiver.name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        for (org.robolectric.shadows.ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers()) {
            if (!(r.broadcastReceiver instanceof Facade) && !declared.contains(r.broadcastReceiver.getClass().getName())) { // nor the facade app's
                r.context.unregisterReceiver(r.broadcastReceiver);
            }
        }
        ConnectivityManager networks = app.getSystemService(ConnectivityManager.class);
        new ArrayList<>(shadowOf(networks).getNetworkCallbacks()).forEach(networks::unregisterNetworkCallback);
        // its threads: those of the main thread's group (the other machines' have theirs), but the
        // main thread, the stand-in's own and the phone's framework's, which Robolectric keeps for the next process
        List<String> framework = java.util.Arrays.asList("queued-work-looper", "SharedPreferences", "WifiManagerThread");
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t != Thread.currentThread() && t.getThreadGroup() == Thread.currentThread().getThreadGroup() && !t.getName().startsWith("standin-")
                    && !framework.contains(t.getName()) && !t.getName().startsWith("AsyncTask #")) {
                end(t);
            }
        }
        backend().dropSockets(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        try {
            newProcess();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        app.onCreate();
        libraryCheckMet = false; // the SDK's classes are new: its check refuses their first call again
        meetLibraryCheck();
    }

    /** A thread of the ended process stops: a looper's quits, another dies where it is (a read, once its socket closes). */
    @SuppressWarnings("deprecation")
    private static void end(Thread thread) {
        for (Looper looper : org.robolectric.shadows.ShadowLooper.getAllLoopers()) {
            if (looper.getThread() == thread) {
                looper.quit();
                return;
            }
        }
        thread.setUncaughtExceptionHandler((t, e) -> { });
        thread.stop();
    }

    /**
     * The app's classes in a new process (and those of the WebRTC library it links, the stand-in's,
     * which start anew with it): each one used so far holds the static values a new JVM
     * gives it. A field its static initializer does not set goes back to its default; one it sets
     * takes what the initializer, run afresh in a loader of its own, makes: a value of the phone's or
     * the JVM's classes as made (a collection or array the class holds for good filled anew), one
     * of the app's own classes made anew by its constructor. Where the initializer needs what the old
     * process had, or the value is the app's and kept for good, the old one stays.
     */
    @SuppressWarnings("unchecked")
    private static void newProcess() throws Exception {
        ClassLoader loader = KandyApplication.class.getClassLoader();
        File classes = new File("target/classes");
        String application = RuntimeEnvironment.getApplication().getClass().getName(); // the new process's, made by the phone
        ClassLoader fresh = new ClassLoader(loader) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    File file = new File(classes, name.replace('.', '/') + ".class");
                    if (c == null && appClass(name) && !name.equals(application) && file.isFile()) {
                        try {
                            byte[] code = java.nio.file.Files.readAllBytes(file.toPath());
                            c = defineClass(name, code, 0, code.length);
                        } catch (java.io.IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return c != null ? c : super.loadClass(name, resolve);
                }
            }
        };
        // whether a class was initialized (used) in the process, without initializing it
        Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
        java.lang.reflect.Field theUnsafe = unsafeType.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        java.lang.reflect.Method unused = unsafeType.getMethod("shouldBeInitialized", Class.class);
        java.lang.reflect.Method base = unsafeType.getMethod("staticFieldBase", java.lang.reflect.Field.class),
                offset = unsafeType.getMethod("staticFieldOffset", java.lang.reflect.Field.class),
                put = unsafeType.getMethod("putObjectVolatile", Object.class, long.class, Object.class);
        List<File> files = new ArrayList<>();
        for (String root : new String[]{"com/talsatix", "com/tortanor", "com/ixroto", "org/webrtc"}) {
            try (java.util.stream.Stream<java.nio.file.Path> found = java.nio.file.Files.walk(new File(classes, root).toPath())) {
                found.filter(f -> f.toString().endsWith(".class")).forEach(f -> files.add(f.toFile()));
            }
        }
        for (File file : files) {
            String name = classes.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            Class<?> old;
            try {
                old = Class.forName(name, false, loader);
            } catch (Throwable e) {
                continue;
            }
            if ((Boolean) unused.invoke(unsafe, old) || old.isEnum() || old.isInterface() || name.equals(application)) {
                continue; // not used yet (a new JVM's is the same), or values whose identity counts
            }
            java.util.Set<String> setAtLoad = setAtLoad(java.nio.file.Files.readAllBytes(file.toPath()), name.replace('.', '/'));
            Class<?> anew = null;
            for (java.lang.reflect.Field f : old.getDeclaredFields()) {
                int mods = f.getModifiers();
                boolean fixed = java.lang.reflect.Modifier.isFinal(mods);
                if (!java.lang.reflect.Modifier.isStatic(mods) || f.isSynthetic() || (fixed && (f.getType().isPrimitive() || f.getType() == String.class))
                        || (fixed && !setAtLoad.contains(f.getName()))) {
                    continue;
                }
                f.setAccessible(true);
                if (!setAtLoad.contains(f.getName())) {
                    f.set(null, java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(f.getType(), 1), 0)); // its default
                    continue;
                }
                Object value, was = f.get(null);
                try {
                    anew = anew != null ? anew : Class.forName(name, true, fresh);
                    java.lang.reflect.Field g = anew.getDeclaredField(f.getName());
                    g.setAccessible(true);
                    value = g.get(null);
                } catch (Throwable e) {
                    break; // the initializer needs what the old process had: the old values stay
                }
                if (!fixed && value != null && value.getClass().getClassLoader() == fresh) {
                    try {
                        java.lang.reflect.Constructor<?> make = Class.forName(value.getClass().getName(), false, loader).getDeclaredConstructor();
                        make.setAccessible(true);
                        f.set(null, make.newInstance());
                    } catch (Throwable e) {
                        // made otherwise: the old one stays
                    }
                } else if (!ofTheJvm(value, fresh)) {
                    continue;
                } else if (!fixed) {
                    f.set(null, value);
                } else if (was instanceof java.util.Collection && value instanceof java.util.Collection) {
                    try {
                        ((java.util.Collection<Object>) was).clear();
                        ((java.util.Collection<Object>) was).addAll((java.util.Collection<?>) value);
                    } catch (UnsupportedOperationException unmodifiable) {
                        // as made
                    }
                } else if (was instanceof Map && value instanceof Map) {
                    try {
                        ((Map<Object, Object>) was).clear();
                        ((Map<Object, Object>) was).putAll((Map<?, ?>) value);
                    } catch (UnsupportedOperationException unmodifiable) {
                        // as made
                    }
                } else if (was != null && value != null && was.getClass().isArray() && java.lang.reflect.Array.getLength(was) == java.lang.reflect.Array.getLength(value)) {
                    System.arraycopy(value, 0, was, 0, java.lang.reflect.Array.getLength(value));
                } else if (!(was instanceof java.util.Collection || was instanceof Map || (was != null && was.getClass().isArray()))) {
                    put.invoke(unsafe, base.invoke(unsafe, f), offset.invoke(unsafe, f), value); // held for good, as made (an executor: its thread new)
                }
            }
        }
    }

    /** The static fields of the class that its static initializer sets, itself or through the class's own static methods it calls. */
    private static java.util.Set<String> setAtLoad(byte[] code, String internalName) {
        Map<String, java.util.Set<String>> sets = new HashMap<>(), calls = new HashMap<>();
        new org.objectweb.asm.ClassReader(code).accept(new org.objectweb.asm.ClassVisitor(org.objectweb.asm.Opcodes.ASM9) {
            @Override
            public org.objectweb.asm.MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                java.util.Set<String> set = sets.computeIfAbsent(name + desc, k -> new java.util.HashSet<>()), call = calls.computeIfAbsent(name + desc, k -> new java.util.HashSet<>());
                return new org.objectweb.asm.MethodVisitor(org.objectweb.asm.Opcodes.ASM9) {
                    @Override
                    public void visitFieldInsn(int opcode, String owner, String field, String type) {
                        if (opcode == org.objectweb.asm.Opcodes.PUTSTATIC && owner.equals(internalName)) {
                            set.add(field);
                        }
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String method, String type, boolean isInterface) {
                        if (opcode == org.objectweb.asm.Opcodes.INVOKESTATIC && owner.equals(internalName)) {
                            call.add(method + type);
                        }
                    }
                };
            }
        }, org.objectweb.asm.ClassReader.SKIP_DEBUG | org.objectweb.asm.ClassReader.SKIP_FRAMES);
        java.util.Set<String> set = new java.util.HashSet<>(), seen = new java.util.HashSet<>();
        java.util.ArrayDeque<String> todo = new java.util.ArrayDeque<>(java.util.Collections.singleton("<clinit>()V"));
        for (String m; (m = todo.poll()) != null; ) {
            if (seen.add(m) && sets.containsKey(m)) {
                set.addAll(sets.get(m));
                todo.addAll(calls.get(m));
            }
        }
        return set;
    }

    /** Whether the class is one of the app's own, or of the library it links that holds state of its process (the stand-in WebRTC). */
    private static boolean appClass(String name) {
        return name.startsWith("com.talsatix.") || name.startsWith("com.tortanor.") || name.startsWith("com.ixroto.") || name.startsWith("org.webrtc.");
    }

    /** Whether a value (and what a collection, map or array of it holds) is of no class the fresh loader made. */
    private static boolean ofTheJvm(Object value, ClassLoader fresh) {
        if (value == null) {
            return true;
        }
        if (value.getClass().getClassLoader() == fresh) {
            return false;
        }
        Iterable<?> held = value instanceof java.util.Collection ? (java.util.Collection<?>) value : value instanceof Map
                ? ((Map<?, ?>) value).entrySet().stream().flatMap(e -> java.util.stream.Stream.of(e.getKey(), e.getValue()))
                .collect(java.util.stream.Collectors.toList()) : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : null;
        if (held != null) {
            for (Object o : held) {
                if (o != null && o.getClass().getClassLoader() == fresh) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The user comes back to the app he left: the screen in front is restarted and resumed. */
    public void comeBack() {
        front().restart().resume();
        settle(300);
    }

    /** The activity in front: the last one brought to the front that has not been closed (the last one reached when all have). */
    public Activity top() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed() && !unlaunched.contains(controllers.get(i))) {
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
            leaveIfMovedBack();
            if (runDownloads() | runServices() | runAlarms() | runPhoneLine() | runPushes() | runWebViews()) {
                quietSince = System.currentTimeMillis();
            }
            IntentForResult next = nextStarted();
            if (next != null && !ours(next)) {
                // An intent for another app (system settings, a browser, a gallery, another package's screen, ...): nothing of this app starts.
                System.out.println("AppHost: outside intent " + next.intent);
                outsideIntents.add(next.intent);
                if (Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS.equals(next.intent.getAction())) {
                    // the phone's Do Not Disturb access settings, where the user allows the app access
                    shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
                }
                Instrumentation.ActivityResult answer = next.requestCode >= 0 ? answer(next.intent) : null;
                ActivityController<? extends Activity> caller = front();
                if (answer != null && caller != null) {
                    // The other app came to the front and went: the caller is stopped, then brought back with the result.
                    caller.pause().stop().restart();
                    shadowOf(caller.get()).receiveResult(next.intent, answer.getResultCode(), answer.getResultData());
                    caller.resume();
                }
                quietSince = System.currentTimeMillis();
            } else if (next != null) {
                // of the app's starts made together Android creates the last, in front; those it covers wait below it
                show(controllerFor(next.intent), next, ours(starts.peek()));
                quietSince = System.currentTimeMillis();
            } else if (closeFinished()) {
                quietSince = System.currentTimeMillis();
            } else {
                focusFront();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * The app moved its task to the back (moveTaskToBack, as Back on its home does): the launcher
     * shows and the screen in front is paused and stopped, as when the user leaves the app.
     */
    private void leaveIfMovedBack() {
        ActivityController<? extends Activity> front = front();
        for (ActivityController<? extends Activity> c : controllers) {
            if (shadowOf(c.get()).isTaskMovedToBack() && front != null && front.get().isResumed()) {
                ReflectionHelpers.setField(shadowOf(c.get()), "isTaskMovedToBack", false); // Robolectric keeps it set: the next call is noticed too
                stop(front.pause());
            }
        }
    }

    /** As on a phone, the window of the screen in front (resumed) has the focus; the others have none. */
    private void focusFront() {
        ActivityController<? extends Activity> front = front();
        for (ActivityController<? extends Activity> c : controllers) {
            boolean focused = c == front && c.get().isResumed();
            if (!c.get().isDestroyed() && !unlaunched.contains(c) && c.get().getWindow().getDecorView().hasWindowFocus() != focused) {
                c.windowFocusChanged(focused);
            }
        }
    }

    /**
     * The other app's answer to an intent started for a result: otherApps', else the phone's
     * camera app's for a photo or a video, or its crop app's for a crop (also when asked through
     * the chooser, where it is the one app offered).
     */
    private static Instrumentation.ActivityResult answer(Intent intent) {
        Instrumentation.ActivityResult answer = otherApps.apply(intent);
        if (answer == null && MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            return photograph(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        }
        if (answer == null && MediaStore.ACTION_VIDEO_CAPTURE.equals(intent.getAction())) {
            return record(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        }
        Intent asked = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
        if (answer != null || asked == null || !CROP.equals(asked.getAction())) {
            return answer;
        }
        // the crop app: the picture cut to the aspect asked about its middle, scaled to the size asked, handed back as data
        try (java.io.InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(asked.getData())) {
            Bitmap picture = android.graphics.BitmapFactory.decodeStream(in);
            int ax = asked.getIntExtra("aspectX", 1), ay = asked.getIntExtra("aspectY", 1);
            int w = Math.min(picture.getWidth(), picture.getHeight() * ax / ay), h = w * ay / ax;
            Bitmap cut = Bitmap.createBitmap(picture, (picture.getWidth() - w) / 2, (picture.getHeight() - h) / 2, w, h);
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().putExtra("data",
                    Bitmap.createScaledBitmap(cut, asked.getIntExtra("outputX", w), asked.getIntExtra("outputY", h), true)));
        } catch (Exception e) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * The phone's camera app takes a photo of what the camera sees: a JPEG written where the app
     * asked (EXTRA_OUTPUT), or, asked for none, saved into the phone's storage through its media
     * store and handed back as data (its URI) with a small picture of it.
     */
    private static Instrumentation.ActivityResult photograph(Uri output) {
        Bitmap photo = scene != null ? scene : Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri saved = output != null ? output : resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new android.content.ContentValues());
        try (java.io.OutputStream out = resolver.openOutputStream(saved)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, output != null ? new Intent()
                    : new Intent().setData(saved).putExtra("data", Bitmap.createScaledBitmap(photo, 160, 120, true)));
        } catch (Exception e) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * The phone's camera app records a video of what the camera records (cameraRecords): written
     * where the app asked (EXTRA_OUTPUT), else saved into the phone's storage through its media
     * store; the video's URI is handed back as data. With nothing recorded, the user backs out.
     */
    private static Instrumentation.ActivityResult record(Uri output) {
        if (footage == null) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
        android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try {
            Uri video = output != null ? output : resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new android.content.ContentValues());
            try (java.io.OutputStream out = resolver.openOutputStream(video)) {
                java.nio.file.Files.copy(footage.toPath(), out);
            }
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, new Intent().setData(video));
        } catch (Exception e) {
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * The phone's alarm manager: fires each alarm that is due (on the clock its type names; a
     * repeating one is set again). Returns whether any fired.
     */
    private static boolean runAlarms() {
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.AlarmManager.class));
        boolean ran = false;
        for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == android.app.AlarmManager.RTC || alarm.type == android.app.AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
                ran = true;
            }
        }
        return ran;
    }

    /**
     * The phone's number: set, it receives the SMS and calls the backend sends to it from then on,
     * a second after they are sent (the SMS to the SMS retriever, a validation call as a call from
     * its caller's number that rings and ends, when the line is free).
     */
    public static void phoneNumber(String country, String national) {
        number = new String[]{country, national};
        smsReceived = backend().smssTo(country, national).size();
        callsReceived = backend().callsTo(country, national).size();
        smsSeen = callSeen = 0;
    }

    /** The phone's line: delivers the SMS and calls to its number that are due (see phoneNumber). Returns whether any came. */
    private static boolean runPhoneLine() {
        if (number == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        List<String> smss = backend().smssTo(number[0], number[1]), calls = backend().callsTo(number[0], number[1]);
        smsSeen = smss.size() > smsReceived ? (smsSeen == 0 ? now : smsSeen) : 0;
        callSeen = calls.size() > callsReceived && onTheLine == null ? (callSeen == 0 ? now : callSeen) : 0;
        if (smsSeen > 0 && now - smsSeen >= 1000) {
            SmsRetrieverClient.smsReceived(smss.get(smsReceived++));
            smsSeen = 0;
            return true;
        }
        if (callSeen > 0 && now - callSeen >= 1000) {
            incomingCall("+" + calls.get(callsReceived++));
            endCall();
            callSeen = 0;
            return true;
        }
        return false;
    }

    /** A call from that number rings on the phone's own line (the phone network's, not the app's). */
    public static void incomingCall(String from) {
        onTheLine = from;
        lineState(TelephonyManager.CALL_STATE_RINGING, from);
    }

    /** The phone's user answers the call ringing on its line. */
    public static void answerCall() {
        lineState(TelephonyManager.CALL_STATE_OFFHOOK, onTheLine);
    }

    /** The call on the phone's line ends (or stops ringing). */
    public static void endCall() {
        onTheLine = null;
        lineState(TelephonyManager.CALL_STATE_IDLE, "");
    }

    /**
     * The line's state changes: each call-state listener still listening when its turn comes is told
     * (one may stop listening inside its call, as on a phone; Robolectric's setCallState failed on a
     * listener gone while it told the others).
     */
    private static void lineState(int state, String number) {
        org.robolectric.shadows.ShadowTelephonyManager line = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
        String incoming = state == TelephonyManager.CALL_STATE_RINGING ? number : null;
        ReflectionHelpers.setField(line, "callState", state);
        ReflectionHelpers.setField(line, "incomingPhoneNumber", incoming);
        Map<PhoneStateListener, Integer> listening = ReflectionHelpers.getField(line, "phoneStateRegistrations");
        for (PhoneStateListener listener : new ArrayList<>(listening.keySet())) {
            Integer events = listening.get(listener); // null once it stopped listening
            if (events != null && (events & PhoneStateListener.LISTEN_CALL_STATE) != 0) {
                listener.onCallStateChanged(state, incoming);
            }
        }
    }

    /** The keypad tones the app's calls sent, in order: what each open call's audio sender carried to the far end. */
    public static String callTones() {
        StringBuilder tones = new StringBuilder();
        for (org.webrtc.PeerConnection call : org.webrtc.PeerConnection.open()) {
            for (org.webrtc.RtpSender sender : call.getSenders()) {
                if (sender.dtmf() != null) {
                    tones.append(sender.dtmf().tones());
                }
            }
        }
        return tones.toString();
    }

    /** The service the app's manifest declares for push messages (the MESSAGING_EVENT action). */
    private static ComponentName messagingService() {
        Application app = RuntimeEnvironment.getApplication();
        android.content.pm.ServiceInfo service = app.getPackageManager().queryIntentServices(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0).get(0).serviceInfo;
        return new ComponentName(service.packageName, service.name);
    }

    /** The token the phone's push service gave the app at install. */
    public static String pushToken() {
        return pushToken;
    }

    /**
     * The phone's push service: each push the backend sent for the app's token starts the app's
     * messaging service with it, while the phone has a network (those sent meanwhile come when it is back).
     */
    private static boolean runPushes() {
        boolean ran = false, online = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class).getActiveNetworkInfo() != null;
        for (Map<String, String> data : backend == null || pushToken == null || !online ? new ArrayList<Map<String, String>>() : backend.pushesFor(pushToken)) {
            Intent push = new Intent("com.google.firebase.MESSAGING_EVENT").setComponent(messagingService()).putExtra("from", "push");
            data.forEach(push::putExtra);
            RuntimeEnvironment.getApplication().startService(push.putExtra("google.sent_time", System.currentTimeMillis()));
            ran = true;
        }
        return ran;
    }

    /** The pages the phone's WebViews were given, by view (each loaded once). */
    private final Map<WebView, String> pages = new java.util.WeakHashMap<>();
    /** What each of the phone's WebViews shows: the text its page's server answered. */
    private final Map<WebView, String> shown = new java.util.WeakHashMap<>();

    /** The text the page a WebView of the app loaded shows (as its server answered it, an error page too); null until it loaded. */
    public String page(WebView web) {
        return shown.get(web);
    }

    /**
     * The phone's WebView: a page given to a view of the screen in front is fetched (its URL
     * percent-encoded as a phone's web view sends it), and the page's client told it started,
     * failed (when it could not be fetched, or is not on the stand-in's servers, the only ones the
     * phone reaches), got an HTTP error (a 4xx or 5xx answer) and finished, as Android does; its
     * chrome client hears the load's progress, from its start up to 100 once the load ends.
     * Returns whether any loaded.
     */
    private boolean runWebViews() {
        List<WebView> views = new ArrayList<>();
        Activity front = controllers.isEmpty() ? null : top();
        webViews(front == null || front.isDestroyed() ? null : front.getWindow().getDecorView(), views);
        boolean ran = false;
        for (WebView web : views) {
            String url = shadowOf(web).getLastLoadedUrl();
            if (url == null || url.startsWith("javascript:") || url.equals(pages.get(web))) {
                continue;
            }
            pages.put(web, url);
            ran = true;
            String failed = null, loaded = null;
            android.webkit.WebResourceResponse error = null;
            Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
            if (url.startsWith("http") && !Backend.LOOPBACK.equals(Uri.parse(url).getHost())) {
                failed = "net::ERR_NAME_NOT_RESOLVED"; // the phone's network has the stand-in's servers only
            } else if (url.startsWith("http")) {
                try {
                    java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(escaped(url)).openConnection();
                    page.setConnectTimeout(2000);
                    page.setReadTimeout(5000);
                    if (headers != null) {
                        headers.forEach(page::setRequestProperty);
                    }
                    int status = page.getResponseCode();
                    java.io.InputStream body = status >= 400 ? page.getErrorStream() : page.getInputStream();
                    byte[] text = readAll(body);
                    shown.put(web, loaded = new String(text, java.nio.charset.StandardCharsets.UTF_8));
                    if (status >= 400) {
                        error = new android.webkit.WebResourceResponse(String.valueOf(page.getContentType()).replaceFirst(";.*", ""), "utf-8", status,
                                page.getResponseMessage(), new HashMap<>(), new java.io.ByteArrayInputStream(text));
                    }
                    page.disconnect();
                } catch (java.io.IOException e) {
                    failed = e.toString();
                }
            }
            android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
            android.webkit.WebChromeClient chrome = shadowOf(web).getWebChromeClient();
            if (client != null) {
                client.onPageStarted(web, url, null);
            }
            if (chrome != null) {
                chrome.onProgressChanged(web, 10);
            }
            if (client != null) {
                if (failed != null) {
                    client.onReceivedError(web, android.webkit.WebViewClient.ERROR_CONNECT, failed, url);
                } else if (error != null) {
                    client.onReceivedHttpError(web, request(url, headers), error);
                }
            }
            if (loaded != null && error == null) {
                runScripts(web, loaded);
            }
            if (chrome != null) {
                chrome.onProgressChanged(web, 100);
            }
            if (client != null) {
                client.onPageFinished(web, url);
            }
        }
        return ran;
    }

    /**
     * The page's scripts run in the phone's web view (with JavaScript on): each call they make of a
     * bridge the app added to the view (addJavascriptInterface) with a text reaches that bridge's
     * method marked for the page (JavascriptInterface), as the page loads.
     */
    private static void runScripts(WebView web, String page) {
        java.util.regex.Matcher script = java.util.regex.Pattern.compile("(?s)<script>(.*?)</script>").matcher(page);
        while (web.getSettings().getJavaScriptEnabled() && script.find()) {
            java.util.regex.Matcher call = java.util.regex.Pattern.compile("(\\w+)\\.(\\w+)\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").matcher(script.group(1));
            while (call.find()) {
                Object bridge = shadowOf(web).getJavascriptInterface(call.group(1));
                try {
                    java.lang.reflect.Method method = bridge == null ? null : bridge.getClass().getMethod(call.group(2), String.class);
                    if (method != null && method.isAnnotationPresent(android.webkit.JavascriptInterface.class)) {
                        method.invoke(bridge, new org.json.JSONArray("[" + call.group(3) + "]").getString(0)); // the text as the script wrote it
                    }
                } catch (ReflectiveOperationException | org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * The user fills in the form on the page a WebView shows (the fields named, each with its text;
     * the others keep what the page gave them) and submits it: the web view goes to the form's action
     * with the fields (a GET form), asking the app's client first, as the phone's does.
     */
    public void submitForm(WebView web, String... typed) {
        String page = shown.get(web);
        java.util.regex.Matcher form = java.util.regex.Pattern.compile("<form[^>]* action=\"([^\"]*)\"").matcher(page == null ? "" : page);
        if (!form.find()) {
            throw new AssertionError("no form on the page " + pages.get(web));
        }
        Uri.Builder sent = Uri.parse(java.net.URI.create(pages.get(web)).resolve(form.group(1)).toString()).buildUpon().clearQuery();
        Map<String, String> fields = new java.util.LinkedHashMap<>();
        java.util.regex.Matcher input = java.util.regex.Pattern.compile("<input[^>]* name=\"([^\"]*)\"[^>]* value=\"([^\"]*)\"").matcher(page);
        while (input.find()) {
            fields.put(android.text.Html.fromHtml(input.group(1), 0).toString(), android.text.Html.fromHtml(input.group(2), 0).toString());
        }
        for (int i = 0; i < typed.length; i += 2) {
            fields.put(typed[i], typed[i + 1]);
        }
        fields.forEach(sent::appendQueryParameter);
        follow(web, sent.build().toString());
    }

    /**
     * The user taps the link with that text on the page a WebView shows: the web view goes to its
     * address (taken against the page's), asking the app's client first, as the phone's does.
     */
    public void tapLink(WebView web, String text) {
        String page = shown.get(web);
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("<a[^>]* href=\"([^\"]*)\"[^>]*>([^<]*)</a>").matcher(page == null ? "" : page);
        while (link.find()) {
            if (android.text.Html.fromHtml(link.group(2), 0).toString().equals(text)) {
                follow(web, java.net.URI.create(pages.get(web)).resolve(android.text.Html.fromHtml(link.group(1), 0).toString()).toString());
                return;
            }
        }
        throw new AssertionError("no link " + text + " on the page " + pages.get(web));
    }

    /** The web view goes to the address unless the app's client takes it. */
    private void follow(WebView web, String url) {
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(web, request(url, null))) {
            web.loadUrl(url);
        }
        settle(300);
    }

    /** A URL as a phone's web view sends it: spaces, quotes, brackets and non-ASCII characters percent-encoded (as UTF-8). */
    private static String escaped(String url) {
        StringBuilder sent = new StringBuilder();
        for (byte c : url.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            sent.append(c > ' ' && c < 0x7f && "\"<>`{}".indexOf(c) < 0 ? String.valueOf((char) c) : String.format("%%%02X", c & 0xff));
        }
        return sent.toString();
    }

    /** The main frame's request for a page, as the web view tells its client of it. */
    private static android.webkit.WebResourceRequest request(String url, Map<String, String> headers) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers == null ? new HashMap<>() : headers; }
        };
    }

    private static void webViews(View view, List<WebView> found) {
        if (view instanceof WebView) {
            found.add((WebView) view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            webViews(((android.view.ViewGroup) view).getChildAt(i), found);
        }
    }

    /** The phone has started up: BOOT_COMPLETED goes to the app's receivers for it. */
    public static void bootCompleted() {
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /** A new version of the app is installed over this one: PACKAGE_REPLACED, with its package, goes to its receivers for it. */
    public static void packageReplaced() {
        broadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + RuntimeEnvironment.getApplication().getPackageName())));
    }

    /** A system broadcast to each of the app's receivers the manifest declares for it. */
    private static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        for (android.content.pm.ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(new Intent(intent).setPackage(app.getPackageName()), 0)) {
            app.sendBroadcast(new Intent(intent).setClassName(receiver.activityInfo.packageName, receiver.activityInfo.name));
        }
    }

    /** The user taps the notification in the phone's shade: its content intent is sent; one that cancels itself on a tap goes. */
    public void tapNotification(android.app.Notification notification) {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications()) {
            if (shown.getNotification() == notification && (notification.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
                manager.cancel(shown.getTag(), shown.getId());
            }
        }
        try {
            notification.contentIntent.send();
        } catch (android.app.PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
        settle(300);
    }

    /** The user taps the notification's button with that title in the phone's shade: its intent is sent. */
    public void tapNotificationAction(android.app.Notification notification, String title) {
        for (android.app.Notification.Action action : notification.actions) {
            if (title.equals(String.valueOf(action.title))) {
                try {
                    action.actionIntent.send();
                } catch (android.app.PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
                settle(300);
                return;
            }
        }
        throw new AssertionError("no " + title + " button on the notification");
    }

    /** The service the app's manifest declares for the action (a sync adapter, an account authenticator). */
    private static android.content.pm.ServiceInfo declared(String action) {
        Application app = RuntimeEnvironment.getApplication();
        List<android.content.pm.ResolveInfo> found = app.getPackageManager().queryIntentServices(
                new Intent(action).setPackage(app.getPackageName()), PackageManager.GET_META_DATA);
        if (found.size() != 1) {
            throw new AssertionError(found.size() + " services declared for " + action);
        }
        return found.get(0).serviceInfo;
    }

    /** The account type in the meta-data of the service the manifest declares for the action. */
    public static String declaredAccountType(String action) throws Exception {
        try (android.content.res.XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(declared(action).metaData.getInt(action))) {
            while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG) {
                // to the root element
            }
            return xml.getAttributeValue("http://schemas.android.com/apk/res/android", "accountType");
        }
    }

    /** Android binds the service the manifest declares for the action. */
    @SuppressWarnings("unchecked")
    private static android.os.IBinder bind(String action) throws Exception {
        return Robolectric.setupService((Class<? extends Service>) Class.forName(declared(action).name)).onBind(new Intent(action));
    }

    /**
     * Android's sync manager runs the app's sync adapter for the account (when it is of the type
     * the adapter declares); returns once the sync finished.
     */
    public static void sync(android.accounts.Account account) throws Exception {
        if (!account.type.equals(declaredAccountType("android.content.SyncAdapter"))) {
            return; // Android runs a sync adapter only for accounts of its type
        }
        java.util.concurrent.CountDownLatch finished = new java.util.concurrent.CountDownLatch(1);
        org.robolectric.shadows.ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // the sync manager calls it
        android.content.ISyncAdapter.Stub.asInterface(bind("android.content.SyncAdapter")).startSync(new android.content.ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(android.content.SyncResult result) {
                finished.countDown();
            }
        }, ContactsContract.AUTHORITY, account, new android.os.Bundle());
        org.robolectric.shadows.ShadowBinder.reset();
        if (!finished.await(LOADED_MACHINE_MILLIS, TimeUnit.MILLISECONDS)) {
            throw new AssertionError("the sync did not finish");
        }
    }

    /**
     * The phone's settings add an account of the type: Android (holding the account manager's
     * permission) asks the app's authenticator, and starts the screen it answers with.
     */
    public void addAccount(String type) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        android.os.Bundle[] answer = new android.os.Bundle[1];
        android.accounts.IAccountAuthenticator.Stub.asInterface(bind("android.accounts.AccountAuthenticator")).addAccount(
                new android.accounts.IAccountAuthenticatorResponse.Stub() {
                    @Override
                    public void onResult(android.os.Bundle value) {
                        answer[0] = value;
                    }

                    @Override
                    public void onRequestContinued() {
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        // the screen closed without adding an account
                    }
                }, type, null, null, new android.os.Bundle());
        Intent screen = answer[0].getParcelable(android.accounts.AccountManager.KEY_INTENT);
        app.startActivity(screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        settle(500);
    }

    /**
     * What the phone's contacts app opens for the row the app's sync adapter wrote on a contact (the
     * kind its contacts structure declares): VIEW of that data row, of its mimetype.
     */
    public static Intent nativeContactsRow(String name) throws Exception {
        String kind;
        try (android.content.res.XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(
                declared("android.content.SyncAdapter").metaData.getInt("android.provider.CONTACTS_STRUCTURE"))) {
            while (xml.next() != org.xmlpull.v1.XmlPullParser.START_TAG || !"ContactsDataKind".equals(xml.getName())) {
                // to the data kind
            }
            kind = xml.getAttributeValue("http://schemas.android.com/apk/res/android", "mimeType");
        }
        try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data._ID}, ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data.DISPLAY_NAME + "=?",
                new String[]{kind, name}, null)) {
            if (!c.moveToFirst()) {
                throw new AssertionError("no " + kind + " row on " + name);
            }
            return new Intent(Intent.ACTION_VIEW).setDataAndType(
                    android.content.ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, c.getLong(0)), kind);
        }
    }

    /** The phone is rooted (its build signed with test keys). */
    public static void rootPhone() {
        org.robolectric.shadows.ShadowBuild.setTags("release-keys,test-keys");
    }

    /** Waits, running the app, until the top activity is of the given class (at least LOADED_MACHINE_MILLIS). */
    public <T extends Activity> T waitFor(Class<T> type, long timeoutMillis) {
        long end = System.currentTimeMillis() + Math.max(timeoutMillis, LOADED_MACHINE_MILLIS);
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
        drawFrames();
    }

    /** The windows the phone has drawn once (a window changed since is drawn again). */
    private static final java.util.Set<View> drawn = java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

    /**
     * The phone draws a frame of each window in front that changed (the resumed screen's and those
     * over it: its dialogs and popups), at the main looper's time: what moves as it is drawn (a
     * pager's smooth scroll, a side menu sliding, a view's animation) goes on as on a phone.
     */
    private static void drawFrames() {
        Object windows = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
        List<View> roots = new ArrayList<>(ReflectionHelpers.<List<View>>getField(windows, "mViews"));
        int front = -1;
        for (int i = 0; i < roots.size(); i++) {
            Context screen = roots.get(i) instanceof com.android.internal.policy.DecorView
                    ? ReflectionHelpers.<android.view.Window>getField(roots.get(i), "mWindow").getContext() : null;
            front = screen instanceof Activity && ((Activity) screen).isResumed() ? i : front;
        }
        for (int i = Math.max(front, 0); front >= 0 && i < roots.size(); i++) {
            View root = roots.get(i);
            if (root.isAttachedToWindow() && root.getVisibility() == View.VISIBLE && root.getWidth() > 0 && root.getHeight() > 0 && (root.isDirty() || drawn.add(root))) {
                ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
                android.graphics.Picture frame = new android.graphics.Picture();
                root.draw(frame.beginRecording(root.getWidth(), root.getHeight()));
                frame.endRecording();
            }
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

    /**
     * Android's part for the app's services: a service the app starts is created once and given
     * each start command; one stopped (by the app, or by itself) is destroyed. The activity
     * manager lists the running ones. Returns whether any was started or stopped.
     */
    @SuppressWarnings("unchecked")
    private boolean runServices() {
        Application app = RuntimeEnvironment.getApplication();
        boolean ran = false;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ran = true) {
            startedServices.add(started);
            String name = started.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
                    services.put(name, service);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            service.withIntent(started).startCommand(0, ++serviceStarts);
        }
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ran = true) {
            ServiceController<? extends Service> service = services.remove(stopped.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        for (java.util.Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> service = it.next();
            if (shadowOf(service.get()).isStoppedBySelf()) {
                it.remove();
                service.destroy();
                ran = true;
            }
        }
        if (ran) {
            List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
            for (ServiceController<? extends Service> service : services.values()) {
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = new ComponentName(app, service.get().getClass());
                info.started = true;
                running.add(info);
            }
            shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
        }
        return ran;
    }

    /**
     * The next activity intent the app started, in the order it started them, with its request
     * code (-1 when no result is wanted). Robolectric logs each start in two lists (the second with
     * the request code) and hands back the last first; all logged are taken from the second at once,
     * so a start made meanwhile (in another thread, or by the screen being created) queues behind them.
     */
    private IntentForResult nextStarted() {
        Application app = RuntimeEnvironment.getApplication();
        java.util.ArrayDeque<IntentForResult> logged = new java.util.ArrayDeque<>();
        for (IntentForResult s; shadowOf(app).peekNextStartedActivity() != null && (s = shadowOf(top()).getNextStartedActivityForResult()) != null; ) {
            shadowOf(app).getNextStartedActivity();
            logged.push(s);
        }
        starts.addAll(logged);
        return starts.poll();
    }

    /** Whether the start is of one of this app's activities. */
    private static boolean ours(IntentForResult started) {
        return started != null && started.intent.getComponent() != null
                && RuntimeEnvironment.getApplication().getPackageName().equals(started.intent.getComponent().getPackageName());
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
                closed = true;
                if (unlaunched.remove(c)) { // never created: it only leaves the task
                    queueResult(c.get());
                    controllers.remove(i--);
                    continue;
                }
                boolean inFront = true;
                for (int k = i + 1; k < controllers.size(); k++) {
                    inFront &= controllers.get(k).get().isDestroyed();
                }
                queueResult(c.get());
                if (inFront) {
                    c.pause();
                    ActivityController<? extends Activity> below = launchFront() ? null : front();
                    if (below != null) {
                        below.restart();
                        deliverResults(below.get());
                        below.resume();
                        screenshotIfAsked(below.get());
                    }
                    c.stop();
                }
                destroy(c);
            }
        }
        return closed;
    }

    /**
     * Stops the activity as Android does, its windows with it (Robolectric's stop keeps them going):
     * a stopped screen is not laid out (nor drawn) until it is restarted.
     */
    private static void stop(ActivityController<? extends Activity> c) {
        android.view.WindowManagerGlobal.getInstance().setStoppedState(ReflectionHelpers.getField(c.stop().get(), "mToken"), true);
    }

    /**
     * Destroys the activity as Android does: the windows it still has (a dialog it did not
     * dismiss) go with it, each logged as a leaked window.
     */
    private static void destroy(ActivityController<? extends Activity> c) {
        android.os.IBinder token = ReflectionHelpers.getField(c.get(), "mToken");
        c.destroy();
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance"), "closeAll",
                ClassParameter.from(android.os.IBinder.class, token), ClassParameter.from(String.class, c.get().getClass().getName()),
                ClassParameter.from(String.class, "Activity"));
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
     * created and resumed, then the one below is stopped (one the user left is so already), and
     * destroyed if it has finished. One that finished before it was resumed (in onCreate or
     * onStart) is closed instead, and the one below brought back. One covered by a start made with it is only put in the task, created when it
     * comes to the front.
     */
    private void show(ActivityController<? extends Activity> next, IntentForResult started, boolean covered) {
        // The flags the app starts with: NEW_TASK with CLEAR_TASK finishes the task's activities;
        // CLEAR_TOP finishes the last instance of that class and those above it (the app's are of
        // the standard launch mode and it sets no SINGLE_TOP, so that instance is created anew).
        int flags = started == null ? 0 : started.intent.getFlags(), clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        int clear = (flags & clearTask) == clearTask ? 0 : controllers.size();
        for (int i = clear - 1; i >= 0 && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; i--) {
            Activity a = controllers.get(i).get();
            if (!a.isDestroyed() && !a.isFinishing() && a.getClass() == next.get().getClass()) {
                clear = i;
                break;
            }
        }
        for (ActivityController<? extends Activity> c : controllers.subList(clear, controllers.size())) {
            ReflectionHelpers.setField(c.get(), "mFinished", true);
        }
        ActivityController<? extends Activity> below = null;
        for (ActivityController<? extends Activity> c : controllers) {
            if (!c.get().isDestroyed() && !unlaunched.contains(c)) {
                below = c;
            }
        }
        controllers.add(next);
        if (started != null && started.requestCode >= 0 && below != null) {
            requests.put(next.get(), new Request(below, started.intent, started.requestCode));
        } else if (started != null && below != null && (started.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0
                && requests.containsKey(below.get())) {
            // the starter hands the result it owes on to the activity it starts
            requests.put(next.get(), requests.remove(below.get()));
        }
        if (covered) {
            unlaunched.add(next);
            return;
        }
        boolean away = below != null && !below.get().isResumed(); // the user left the app
        if (below != null && !away) {
            below.pause();
        }
        boolean gone = !launch(next) && !launchFront();
        if (gone && below != null && !below.get().isFinishing()) { // the one below comes back
            if (away) {
                below.restart();
            }
            deliverResults(below.get());
            below.resume();
        } else if (below != null) {
            if (!away) {
                stop(below);
            }
            if (below.get().isFinishing()) {
                queueResult(below.get());
                destroy(below);
            }
        }
    }

    /**
     * Creates, starts and resumes an activity coming to the front. Android starts none that
     * finished in onCreate, and resumes none that finished by then: such a one is closed, and
     * false returned. One that finished in onResume gets no window (nothing of it is drawn).
     */
    private boolean launch(ActivityController<? extends Activity> next) {
        activities.add(next.get());
        boolean created = !next.create().get().isFinishing();
        boolean gone = !created || next.start().postCreate(null).get().isFinishing();
        if (gone) {
            if (created) {
                next.stop();
            }
            queueResult(next.get());
            destroy(next);
        } else if (next.resume().get().isFinishing()) {
            next.topActivityResumed(true); // Android adds no window for one that finished in onResume
        } else {
            next.visible().topActivityResumed(true);
            screenshotIfAsked(next.get());
        }
        return !gone;
    }

    /** Launches the activity now in front if a later start covered it before it was created (and so on below it). Returns whether one stays. */
    private boolean launchFront() {
        for (ActivityController<? extends Activity> f = front(); f != null && unlaunched.remove(f); f = front()) {
            if (launch(f)) {
                return true;
            }
        }
        return false;
    }

    private void screenshotIfAsked(Activity activity) {
        if (screenshots != null) {
            // the screen's first frame (its layout), which comes with the time
            shadowOf(Looper.getMainLooper()).idleFor(org.robolectric.shadows.ShadowChoreographer.getFrameDelay().toMillis(), TimeUnit.MILLISECONDS);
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
