/*
 * Coordinates calls for the app. It receives call-service callbacks from the calls SDK and
 * audio-route changes from AudioRouteController, keeps callList, activeCall and per-call state
 * maps, and drives ringing, vibration, audio mode and focus, wake lock, keyguard, Wi-Fi, ringer
 * mode and the in-call notification. onScreenHidden does the setup (SDK registration, handler
 * thread, tone generator, system services, route listening), and onScreenShown does the teardown,
 * most of it posted to the handler thread. Calls enter callList through onIncomingCall or a
 * successful establish, and onCallStateChanged keeps the entries current. Its TERMINATED branch
 * writes a history event through wrapListener before hangup removes the call and then either
 * promotes the next call or restores the device. Each SDK callback, after local handling, is
 * passed on to every registered CallServiceListener.
 */
package com.talsatix;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.ixroto.kandy.api.services.calls.KandyCall;
import com.ixroto.kandy.api.services.calls.CallOperationListener;
import com.ixroto.kandy.api.services.calls.CallServiceListener;
import com.ixroto.kandy.api.services.calls.KandyCallState;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.d.MissedCallInfo;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.audio.config.AudioConfigurationProvider;
import com.talsatix.callanalytics.CallEventTracker;
import com.talsatix.callanalytics.CallSnapshot;
import com.talsatix.camera.AudioOutput;
import com.talsatix.camera.AudioRouteControl;
import com.talsatix.camera.AudioRouteController;
import com.talsatix.camera.AudioRouteListener;
import com.talsatix.camera.CallUiState;
import com.talsatix.camera.quality.NetworkQualityReport;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.config.FeatureConfig;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.db.FringContactsTable;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.dto.DidDTO;
import com.talsatix.event.AnsweredOnOtherDeviceEvent;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.CallFailedEvent;
import com.talsatix.event.CallFailedLegacyEvent;
import com.talsatix.event.EventType;
import com.talsatix.event.FringInCallEvent;
import com.talsatix.event.FringInCallWithNumber;
import com.talsatix.event.FringOutCallEvent;
import com.talsatix.event.InCallEvent;
import com.talsatix.event.IncomingHuntGroupCallEvent;
import com.talsatix.event.IncomingVideoCallEvent;
import com.talsatix.event.IncomingVideoConferenceCallEvent;
import com.talsatix.event.IncomingVoiceCallEvent;
import com.talsatix.event.MissedFringInCallEvent;
import com.talsatix.event.MissedHuntGroupCallEvent;
import com.talsatix.event.MissedVideoCallEvent;
import com.talsatix.event.MissedVoiceCallEvent;
import com.talsatix.event.OutgoingVideoCallEvent;
import com.talsatix.event.OutgoingVideoConferenceCallEvent;
import com.talsatix.event.OutgoingVoiceCallEvent;
import com.talsatix.event.ScreenShareEvent;
import com.talsatix.event.SipOutCallEvent;
import com.talsatix.event.UnansweredCallEvent;
import com.talsatix.event.UnansweredFringOutCallEvent;
import com.talsatix.event.UnansweredHuntGroupCallEvent;
import com.talsatix.event.UnansweredIncomingVideoCallEvent;
import com.talsatix.event.UnansweredIncomingVoiceCallEvent;
import com.talsatix.event.UnansweredOutgoingVideoCallEvent;
import com.talsatix.event.UnansweredOutgoingVoiceCallEvent;
import com.talsatix.event.WaitingVoiceMailEvent;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.ProximitySensorEngine;
import com.talsatix.call.action.ActiveCallActionSynchronizer;
import com.talsatix.call.action.CallActionListener;
import com.talsatix.log.LogManager;
import com.talsatix.util.AppConfig;
import com.talsatix.ui.WindowStack;
import com.talsatix.util.PayloadRunnable;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.AudioCallScreenActivity;
import com.tortanor.ui.calltermination.CallEndReason;
import com.tortanor.ui.calltermination.CallTerminationCode;
import com.tortanor.ui.calltermination.CallTerminationReasonHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CallManager extends BaseActivity implements CallServiceListener, AudioRouteListener {

    /**
     * Prefix for every log line written here; onIncomingCall also uses it as the tag of the
     * proximity wake lock it creates.
     */
    static final String LOG_TAG = "j";

    /**
     * The ongoing-call event shown to the user. createInCallNotification builds it or updates it
     * in place, notifyScreenShare can replace it with a ScreenShareEvent, and
     * removeInCallNotification unregisters it from the settings manager and sets it back to null.
     */
    @Nullable
    private InCallEvent inCallNotification;
    /**
     * System services are fetched in onScreenHidden, so every method that uses them expects that
     * setup to have run first.
     */
    private AudioManager audioManager;
    /**
     * Shared route controller. This class adds itself as a listener and starts it listening in
     * setup, and undoes both in teardown; getAudioRoute, isSpeakerphoneOn and the bluetooth
     * queries all read through it.
     */
    private AudioRouteControl audioRouter;
    private WifiManager wifiManager;
    private PowerManager powerManager;
    private KeyguardManager keyguardManager;
    /**
     * Window entry returned by buildCallScreenUi. It is set on every incoming call, and set on
     * RINGING of the active call only while it is still null.
     */
    @Nullable
    private WindowStack.WindowEntry callScreenUi;
    /**
     * Created lazily by registerNotificationListener, so each forwarding loop checks it for null
     * first. A CopyOnWriteArraySet lets listeners unregister while a callback is being forwarded
     * and also ignores duplicate registrations.
     */
    private Set<CallServiceListener> notificationListeners;
    /**
     * Repeating timer created in onIncomingCall. stopRingingTimer cancels it on TALKING and
     * TERMINATED, and a new ring cancels the old timer before it starts another.
     */
    @Nullable
    private Timer ringingTimer;
    /**
     * Filled from CallTerminationReasonHelper during setup and public for other classes to read.
     */
    @Nullable
    public ArrayMap<Integer, Integer> conflictTerminationMap;
    /**
     * Takes hold and resume requests through holdCall and resumeCall. hangup drops a call's entry
     * by id with removeCall, and getCallRequestSender exposes it.
     */
    private ActiveCallActionSynchronizer callRequests;
    /**
     * Stays null unless the manufacturer check in onScreenHidden matched. Teardown checks this
     * before it unregisters.
     */
    private BroadcastReceiver folderReceiver;
    /**
     * Target of mute, DTMF, answer, hold, reject, transfer and hangupActiveCall. updateActiveCall
     * and setActiveCall write it, and after hangup it becomes the first remaining entry of
     * callList, or null when the list is empty.
     */
    @Nullable
    private KandyCall activeCall;
    /**
     * Contact built by buildRemoteContact whenever updateActiveCall accepts a new call. hangup may
     * clear its alt name, and getFarEnd returns it.
     */
    @Nullable
    private GsmContact activeContact;
    /**
     * Holds call.e().a() of the last call that updateActiveCall made active; getActiveCallId
     * returns this value, not call.a().
     */
    private String activeCallee;
    /**
     * Created in setup with volume 100. It stays null if creation threw, and it is released and
     * set to null in teardown, so playSound and hangup test it first.
     */
    @Nullable
    private ToneGenerator toneGenerator;
    /**
     * Stopped and cleared by hangup whenever it is set.
     */
    @Nullable
    private FringAudioPlayer ringbackTone;
    /**
     * Handler on handlerThread. wrapListener posts event writes to it, and teardown posts its
     * cleanup to it and then quits its looper.
     */
    private LooperHandler callHandler;
    private HandlerThread handlerThread;
    /**
     * Last folder state reported by the broadcast. Because it starts false, a close broadcast
     * hangs up only after an open broadcast has been seen.
     */
    boolean flipOpen = false;
    /**
     * Substring matched against the lowercased Build.MANUFACTURER to decide whether the folder
     * receiver is registered.
     */
    private  @NonNull
    String manufacturerName = "samsung";
    /**
     * Set by SESSION_PROGRESS and cleared by most other states. A RINGING that follows
     * SESSION_PROGRESS therefore plays no ringing sound and opens no call screen.
     */
    private boolean sessionProgress = false;
    /**
     * True from the moment onIncomingCall starts the vibration pattern until stopRingTone cancels
     * the vibrator.
     */
    private boolean vibrating = false;
    /**
     * Calls known to this manager, in arrival order. establish success and onIncomingCall append,
     * onCallStateChanged swaps in the latest object with the same id, and hangup and reject
     * remove. Index 0 is what getFirstCall returns and what hangup promotes to active.
     */
    private List<KandyCall> callList = new ArrayList<KandyCall>();
    /**
     * Camera flag per call key. A key that is missing reads as false, and hangup removes the entry
     * under call.a().
     */
    private HashMap<String, Boolean> videoCameraStates = new HashMap<String, Boolean>();

    /**
     * Set only when an incoming call arrives with callList empty: true when the foreground
     * listener reports no visible activity. Other classes read it to decide what to do once the
     * call ends.
     */
    public boolean shouldGoToBackground = false;
    /**
     * Callees with an establish request in flight, compared by UserAddress equality. The entry is
     * removed by either establish callback or by hangup, and while it is present a second
     * establish for the same callee is refused.
     */
    @NonNull
    Set<UserAddress> establishingCallees = new HashSet<UserAddress>();

    /**
     * Last handled state per call id. onCallStateChanged writes it after each event, and its
     * TERMINATED branch reads it to drop repeats. updateActiveCall seeds INITIAL, and
     * onIncomingCall clears the map when no earlier call is listed.
     */
    private HashMap<String, KandyCallState> lastCallStates = new HashMap<String, KandyCallState>();
    /**
     * Ids that the user put on hold through markCallHeld. An id that is absent counts as not held.
     */
    private HashMap<String, Boolean> heldCallStates = new HashMap<String, Boolean>();

    /**
     * Guarded by synchronizing on the list itself in register, unregister and notifyInCallChanged;
     * the contains check in register keeps it free of duplicates.
     */
    @NonNull
    private ArrayList<InCallChangedListener> eventListeners = new ArrayList<InCallChangedListener>();

    /**
     * Becomes true only in saveCurrentCallPrefs; until then applyCallPrefs does nothing.
     */
    private boolean savedPrefsValid = false;
    /**
     * Mute state captured by saveCurrentCallPrefs from activeCall.t() and replayed by
     * applyCallPrefs.
     */
    private boolean savedMute = false;
    /**
     * Last speaker choice passed to setSpeakerphoneOn. applyCallPrefs, updateAudioRoute and
     * onGSMCallDisconnected reapply it.
     */
    private boolean speakerphoneOn = false;

    /**
     * A no-op focus listener. hangup must pass this same instance to abandonAudioFocus, because
     * the platform matches focus requests by listener.
     */
    @NonNull
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = focusChange -> { };

    private boolean bluetoothOn = false;
    /**
     * Built once and reused across setups. Each notification from the application observable calls
     * a() on the active call with a listener that only logs.
     */
    @Nullable
    private Observer callObserver = null;
    /**
     * True once this class has changed the audio mode. restoreDeviceState switches back to
     * MODE_NORMAL only while it is set, and then clears it.
     */
    private boolean audioModeSet = false;
    /**
     * Remembers that updateActiveCall turned Wi-Fi off, so that restoreDeviceState turns it back
     * on once and then resets the flag.
     */
    private boolean wifiDisabledByCall = false;

    /**
     * Non-null only while a ringtone plays. onIncomingCall starts a player only when this is null,
     * and stopRingTone stops it and sets it to null.
     */
    @Nullable
    private RingtonePlayer ringtonePlayer = null;
    /**
     * Left null without vibrate permission, so every use checks it.
     */
    @Nullable
    private Vibrator vibrator = null;

    /**
     * Sends the establish request when activeCall is an OutgoingKandyCall. It returns true once
     * the request is issued and false when the call is not outgoing, has no callee, or is already
     * being established. True means only that the request was sent; the result arrives through the
     * listener. A null callee gets code 2003 synchronously. Example: calling twice for the same
     * callee before any callback returns true, then false.
     */
    public boolean establish(@Nullable final CallOperationListener listener){

        if(activeCall instanceof com.ixroto.kandy.api.services.calls.OutgoingKandyCall){

            // The callee is captured before the asynchronous request, so both callbacks remove the
            // same key even if activeCall changes while the request is in flight.
            final UserAddress callee = activeCall.e();

            if (callee == null) {
                if (listener != null) {
                    listener.a(activeCall, 2003, " invalid callee");
                }
                LogManager.logger.warn(LOG_TAG + ":establish(...) callee is null. mActiveCall : " + activeCall + " - ignore");
                return false;
            }

            LogManager.logger.warn(LOG_TAG + ":establish(...) callee : "+ callee);

            // The pending callee stays in establishingCallees until a callback or hangup removes
            // it. A second establish for the same callee in that window is ignored.
            if (isEstablishing(activeCall)) {
                LogManager.logger.warn(LOG_TAG + ":establish(...) we already call establish action for call with calee : " + activeCall.e() + " - ignore");
                return false;
            } else {
                // Adding the callee before the request goes out closes the window in which a
                // second establish could pass the isEstablishing check.
                establishingCallees.add(callee);
                KandyCall call = activeCall;

                // The analytics event is picked in order: p() first, then o(), otherwise the plain
                // audio event. The label is the callee's a().
                if (call.p()) {
                    GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.ESTABLISH_AUDIO_ONLY_CALL, call.e().a(),0);
                } else if (call.o()) {
                    GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.ESTABLISH_VIDEO_CALL, call.e().a(),0);
                }else {
                    GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.ESTABLISH_AUDIO_CALL, call.e().a(),0);
                }

                ((com.ixroto.kandy.api.services.calls.OutgoingKandyCall) activeCall).k(new CallOperationListener() {
                    @Override
                    public void a(@NonNull KandyCall call) {

                        // Success path: this is the only place where an outgoing call enters
                        // callList; a failed establish leaves the list as it was.
                        LogManager.logger.debug(LOG_TAG + ":establish KandyCallList size:" + callList.size());

                        callList.add(call);

                        LogManager.logger.debug(LOG_TAG + ":establish KandyCallList after add call size:" + callList.size());

                        for(KandyCall item : callList){
                            LogManager.logger.debug(LOG_TAG + ":establish KandyCallList element:" + item);
                        }

                        // Removing the callee lets a later establish for the same callee go
                        // through.
                        establishingCallees.remove(callee);
                        LogManager.logger.warn(LOG_TAG + ":establish(...) KandyCallResponseListener.onRequestSucceeded removed from mEstablishingCaleeSet");

                        GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.ESTABLISH_CALL_SUCCESS, call.e().a(),0);

                        if(listener!=null){
                            listener.a(call);
                        }
                    }

                    @Override
                    public void a(@NonNull KandyCall call , int errorCode, String err) {
                        // Failure also releases the callee. callList and activeCall are left as
                        // they were, and cleanup is left to state events or hangup.
                        establishingCallees.remove(callee);
                        LogManager.logger.warn(LOG_TAG + ":establish(...) KandyCallResponseListener.onRequestFailed callee : " + getActiveCall().e() + " removed from mEstablishingCaleeSet");

                        if (call != null) {
                            GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.ESTABLISH_CALL_FAIL, call.e().a(),0);
                        }

                        // The caller's listener, when given, gets the SDK's error code and text
                        // unchanged.
                        if(listener!= null) {
                            listener.a(call, errorCode, err);
                        }
                    }
                });

                return true;

            }

        }else {
            // Returned without touching the listener when activeCall is null or not an outgoing
            // call.
            return false;
        }

    }

    public static boolean isHuntGroupCall(KandyCall call) {
        LogManager.logger.debug(LOG_TAG + ":isHuntGroupCall");

        // Static, so it can be given a null call: null, or a call whose m() is false, yields false
        // without reaching A().
        if(call != null && call.m()) {
            return call.A();
        }else {
            return false;
        }
    }

    // get hunt group name
    public static String getHuntGroupName(KandyCall call) {
        // Returns B() only when isHuntGroupCall holds, and null otherwise; createCallEvent calls
        // it only inside its hunt-group branch.
        LogManager.logger.debug(LOG_TAG + ":getHuntGroupName");

        if(isHuntGroupCall(call)) {
            return call.B();
        }else {
            return null;
        }
    }

    // parse mpv data from call
    private HashMap<String, String> parseMpvData() {

        // Reads the value of the first entry of activeCall.w() and pulls out type, conference_id,
        // originator and name, which must appear in that order. The whole match is split on ';'
        // and each piece on its first '=', so
        // "type=video;conference_id=77;originator=alice;name=Room,x" maps conference_id to 77 and
        // name to Room. With no match the map is empty and the getters return null.
        String tempStr = (String) ((Map.Entry) activeCall.w().entrySet().iterator().next()).getValue();
        HashMap<String, String> map = new HashMap<String, String>();

        // The trailing [^,]* runs the match on to the first comma, so text after a comma is not
        // part of name.
        Pattern pattern = Pattern.compile("type+\\=(.*?);conference_id+\\=(.*?);originator=(.*?);name+\\=(.*?)[^,]*");
        Matcher matcher = pattern.matcher(tempStr);

        if(matcher.find()) {
            String parseResponse = matcher.group();
            LogManager.logger.debug(LOG_TAG + ":getMPVData parseResponse:  " + parseResponse);

            String[] arr = parseResponse.split(";");
            for (String s : arr) {
                // The limit of 2 keeps any later '=' inside the value instead of splitting it
                // again.
                String[] value = s.split("=", 2);
                map.put(value[0], value[1]);
            }
        }

        return map;
    }

    /**
     * Each getter parses again on every call; the TALKING branch calls getMpvConferenceId twice.
     */
    private String getMpvCallOriginator() {
        String originatorURI = parseMpvData().get("originator");
        LogManager.logger.debug(LOG_TAG + ":getMPVCallOriginator originatorURI:  " + originatorURI);
        return originatorURI;
    }

    private String getMpvConferenceId() {
        String conferenceId = parseMpvData().get("conference_id");
        LogManager.logger.debug(LOG_TAG + ":getMPVCallConferenceId conference_id:  " + conferenceId);
        return conferenceId;
    }

    @Nullable
    public KandyCall getActiveCall() {
        return activeCall;
    }

    public void setActiveCall(@Nullable KandyCall activeCall) {
        this.activeCall = activeCall;
    }

    /**
     * Returns the live list, not a copy, so changes a caller makes are visible to every method
     * here.
     */
    public List<KandyCall> getCallList() {
        return callList;
    }

    /**
     * Get first call of Kandy call list.
     * @return first call of Kandy call list, or null if there is none
     */
    public KandyCall getFirstCall( )
    {

        // An empty list or a null first slot both give null.
        if(callList.isEmpty() ||
                callList.get(0) == null){
            return null;
        }

        return callList.get(0);
    }

    public KandyCall getSecondCall(){

        // Index 1 is read only when hasMultipleCalls is true, which keeps the get in range.
        if(!hasMultipleCalls()
                || callList.get(1) == null){
            return null;
        }

        return callList.get(1);
    }

    /**
     * Returns the live map that onCallStateChanged uses to drop duplicate events.
     */
    public HashMap<String, KandyCallState> getLastCallStates() {
        return lastCallStates;
    }

    public void markCallHeld(@NonNull String callId) {
        heldCallStates.put(callId, true);
    }

    public void unmarkCallHeld(@NonNull String callId) {
        // Removing an id that is not present is a no-op.
        if (heldCallStates.containsKey(callId)) {
            heldCallStates.remove(callId);
        }
    }

    /**
     * The containsKey check returns false for unknown ids instead of unboxing the null that get
     * would return.
     */
    public boolean isCallHeldByUser(@NonNull String callId) {
        if (!heldCallStates.containsKey(callId)){
            LogManager.logger.debug(LOG_TAG + ": isCallHoldedByUser: call not found in the list, callID: " +  callId);
            return false;
        }

        return heldCallStates.get(callId);
    }

    public String getActiveCallId() {
        return activeCallee;
    }

    /**
     * Setup despite the method name. It passes this to the SDK calls service through
     * getCalls().a(...), registers the folder receiver on matching devices, starts the handler
     * thread, creates the tone generator, adds the observer, fetches system services, loads the
     * conflict map, creates the request synchronizer, starts route listening and restores any
     * ringer mode left saved. Teardown in onScreenShown mirrors these steps.
     */
    @Override
    public void onScreenHidden() {
        super.onScreenHidden();

        LogManager.logger.debug(LOG_TAG + ":Call manager initializeManager: ");

        com.ixroto.kandy.api.KandySdk.getServices().getCalls().a(this);

        // connecting to the broadcast receiver so Call class can receive folder change message for Samsung devices
        if(android.os.Build.MANUFACTURER .toLowerCase().contains(manufacturerName)) {
            LogManager.logger.debug(LOG_TAG + ":registerReceiverForSamsungFolderPhones: ");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.samsung.flipfolder.OPEN");
            folderReceiver = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, @NonNull Intent intent) {
                    LogManager.logger.debug(LOG_TAG + ":registerReceiverForSamsungFolderPhones().new BroadcastReceiver() {...}:onReceive: "
                            + "context: " + context + " intent: " + intent);
                    // When the extra is missing, the default of true treats the broadcast as an
                    // open and never triggers a hangup.
                    if("com.samsung.flipfolder.OPEN".equals(intent.getAction())) {
                        // bool value that contains if the folder is opened of closed
                        boolean opened = intent.getBooleanExtra("flipOpen", true);

                        // hang up if folder has been close
                        if( !opened && flipOpen ){
                            // Hangs up only on a transition from open to closed, tracked through
                            // flipOpen.
                            hangupActiveCall();
                        }

                        // save the state of the folder for future comparisons

                        flipOpen = opened;

                    }
                }
            };
            // Registered on the application context so that teardown can unregister it from that
            // same context.
            KandyApplication.getInstance().getAppContext().registerReceiver(folderReceiver, intentFilter);
        }

        // A new thread is started on each setup. Teardown quits the looper of the handler that was
        // current when it was posted.
        handlerThread = new HandlerThread("CallManagerThread");
        handlerThread.start();
        callHandler = new LooperHandler(handlerThread.getLooper());

        Context ctx = KandyApplication.getInstance().getAppContext();
        try {
            // Volume 100 is the top of ToneGenerator's 0 to 100 range. Creation can fail on some
            // devices. toneGenerator then stays null, and playSound and hangup skip it.
            toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 100);
        } catch (Exception e) {
            LogManager.logger.error(LOG_TAG + ":initializeManager Failed to create tone generator. " + e.toString());
            e.printStackTrace();
            GoogleAnalyticsManager reporter = KandyApplication.getInstance().getAnalyticsReporter();
            if (reporter != null) {
                reporter.sendEventByType(ReportCategory.ERRORS, CallEvent.FAILED_TO_CREATE_TONE_GENERATOR, DeviceDetector.getManufacturer() + "/" + android.os.Build.MODEL,0);
            }
        }
        // The guard keeps a single observer instance, so the deleteObserver in teardown removes
        // exactly the one that was added. java.util.Observable ignores adding an observer it
        // already holds.
        if (callObserver == null) {
        callObserver = new Observer() {
            @Override
            public void update(Observable arg0, Object arg1) {

                if(getActiveCall()!=null) {

                    getActiveCall().a(new CallOperationListener() {

                        @Override
                        public void a(KandyCall call) {

                            LogManager.logger.debug(LOG_TAG + ":initializeManager().new Observer() {...}.update(...).new KandyCallResponseListener() {...}:onRequestSucceeded text");

                        }

                        @Override
                        public void a(KandyCall call, int errorCode, String err) {

                            LogManager.logger.debug(LOG_TAG + ":initializeManager().new Observer() {...}.update(...).new KandyCallResponseListener() {...}:onRequestFailed text");

                        }

                    });

                }
            }
        };
        }
        KandyApplication.getInstance().getObservable().addObserver(callObserver);

        wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        powerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);


        // Without vibrate permission the vibrator stays null, and onIncomingCall then rings
        // without vibration.
        if (PermissionUtils.hasVibratePermission()) {
            vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        }else {
            LogManager.logger.debug("Call: vibrator wasn't initialised due to lack of peromission");
        }

        conflictTerminationMap = CallTerminationReasonHelper.getConflictTerminationCodeMap();

        callRequests = new ActiveCallActionSynchronizer();

        // Registering before startListening means the first route events already reach
        // onActiveAudioRouteChanged and onAvailableAudioRoutesChanged.
        audioRouter = AudioRouteController.getInstance();
        audioRouter.addListener(this);
        audioRouter.startListening();

        // A ringer mode still saved in start preferences by an earlier silenceRinger is applied
        // here and then deleted.
        restoreRingerMode();

    }

    /**
     * Teardown despite the method name. The observer is removed right away, and the rest runs as
     * one task on the handler thread, after any event writes already queued there by wrapListener.
     * It passes this to getCalls().b(...), stops route listening, unregisters the receiver,
     * releases sounds and the tone generator, and finally quits the looper.
     */
    @Override
    public void onScreenShown() {

        super.onScreenShown();

        LogManager.logger.debug(LOG_TAG + ":cleanResources: ");

        if (callObserver != null) {
            KandyApplication.getInstance().getObservable().deleteObserver(callObserver);
        }

        // If setup never ran there is no handler, and nothing beyond the observer removal happens.
        if(null == callHandler) return;

        callHandler.post(new Runnable() {

            @Override
            public void run() {
                LogManager.logger.debug(LOG_TAG + ":cleanResources().new Runnable() {...}:run: ");

                com.ixroto.kandy.api.KandySdk.getServices().getCalls().b(CallManager.this);
                audioRouter.stopListening();
                audioRouter.removeListener(CallManager.this);

                if(folderReceiver != null) {
                    KandyApplication.getInstance().getAppContext().unregisterReceiver(folderReceiver);
                }

                // release CallSoundManager
                CallSoundManager.getInstance().release();

                if (toneGenerator != null) {
                    toneGenerator.release();
                    toneGenerator = null;
                }

                // quitSafely, available from API 18, still delivers messages that are already due;
                // older devices fall back to quit, which drops pending messages.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    callHandler.getLooper().quitSafely();
                } else {
                    callHandler.getLooper().quit();
                }

            }

        });
    }

    public void registerEventListener(InCallChangedListener eventListenerToAdd) {
        LogManager.logger.debug(LOG_TAG + ":registerEventListener: eventListenerToAdd: " + eventListenerToAdd);

        synchronized (eventListeners) {
            // The contains check stops a listener from being notified twice per change.
            if(!eventListeners.contains(eventListenerToAdd)) {
                eventListeners.add(eventListenerToAdd);
            }
        }

    }

    public void unregisterEventListener(InCallChangedListener eventListenerToRemove) {
        LogManager.logger.debug(LOG_TAG + ":unregisterEventListener: eventListenerToRemove: " + eventListenerToRemove);

        synchronized (eventListeners) {
            if(eventListeners.contains(eventListenerToRemove)) {
                eventListeners.remove(eventListenerToRemove);

            }

        }
    }

    public boolean isInCall() {

        // Passes activeCall as both sides, so the result is true exactly when activeCall is
        // non-null and not TERMINATED.
        return isInCallWith(activeCall);
    }

    private boolean isInCallWith(KandyCall newCall){

        LogManager.logger.debug(LOG_TAG + ":isInCall mActiveCall = " + activeCall+" new call: "+newCall);
        LogManager.logger.debug(LOG_TAG + ":"+" isInCall  call getCallState = " + (activeCall == null ? null : activeCall.c()));

        // The ids are compared with ==, so the result depends on newCall.a() being the same object
        // as activeCall.a(); the state check looks only at activeCall.
        boolean isInCall = ( activeCall != null
                && activeCall.c() != KandyCallState.TERMINATED
                && activeCall.a() == newCall.a() );



        LogManager.logger.debug(LOG_TAG + ": isInCall = " + isInCall );

        return isInCall;

    }

    public static boolean isInGsmCall(){
        // Static query on the SDK calls service through getCalls().a(). onIncomingCall rejects new
        // calls while it is true, and restoreDeviceState keeps the current audio mode while it is
        // true.
        boolean inGsmCall = com.ixroto.kandy.api.KandySdk.getServices().getCalls().a();
        LogManager.logger.debug(LOG_TAG + ":isInGSMCall: inGSMCall = " + inGsmCall);

        return inGsmCall;
    }

    public static boolean isCallActive(@NonNull KandyCallState callState) {

        // Four states count as active: TALKING and the three hold variants. RINGING, DIALING and
        // ANSWERING do not.
        return callState == KandyCallState.TALKING
            || callState == KandyCallState.ON_HOLD
            || callState == KandyCallState.ON_DOUBLE_HOLD
            || callState == KandyCallState.REMOTELY_HELD;
    }

    /**
     * Update the state of the active call.
     */
    public void updateActiveCall(@Nullable KandyCall call) {

        // With the ad hoc conference feature off and both calls non-null, the new call replaces
        // the current one only when the current one is not in progress or the new one is TALKING,
        // and the method returns before the contact, state, Wi-Fi and notification steps.
        // Otherwise null clears activeCall and a non-null call goes through the full activation
        // below. Example: feature off, current call TALKING, new call RINGING: the new call is
        // refused.
        LogManager.logger.verbose(LOG_TAG + ":updateActiveCall " + call + ", callId:" + (call == null ? "" : call.a()));

        // allow to override an existing call.

            if(!FeatureConfig.getBoolean2("featureEnable_ad_hoc_conference")){
                if (activeCall != null && call != null) {
                    if (isInCall() && call.c() != KandyCallState.TALKING) {
                        LogManager.logger.error(LOG_TAG + ":updateActiveCall IllegalState: cant set a new active call while where is another active call. (Current=" + activeCall.toString() + " New=" + call.toString());
                        return;
                    } else {
                        activeCall = call;
                        return;
                    }
                }
            }

        // Clearing does not touch callList, lastCallStates or the notification; hangup handles
        // those before it calls this method with null.
        if (activeCall != null && call == null) {
            synchronized (activeCall) {
                activeCall = null;
            }
        }

        if (call != null) {

            activeCall = call;

            // The contact is resolved after activeCall is assigned, because buildRemoteContact
            // checks for a multiparty call through activeCall.
            activeContact = buildRemoteContact(activeCall);
            LogManager.logger.debug(LOG_TAG + ":updateActiveCall name=" + activeContact.getDisplayName() + " uri=" + activeCall.e().a());

            activeCallee = call.e().a();

            LogManager.logger.debug(LOG_TAG + ":onCallActivated: ");

            // Seeds INITIAL so that a later TERMINATED for this id is not mistaken for a repeat.
            lastCallStates.put(call.a(), KandyCallState.INITIAL);

            byte networkStatus = KandyApplication.getInstance().getConnectionManager().getNetworkType();

            int wifiState = wifiManager.getWifiState();

            // Wi-Fi is switched off only when the connection manager's network type differs from 4
            // and Wi-Fi is enabled or enabling; the flag lets restoreDeviceState undo it.
            if (networkStatus != 4 && (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING)) {
                wifiDisabledByCall = true;
                setWifiEnabled(false);
            }

            // The notification is built or updated first and then handed to the settings manager;
            // removeInCallNotification later unregisters the same object.
            createInCallNotification();
            KandyApplication.getInstance().getSettingsManager().addEvent(inCallNotification);

        }
    }

    public GsmContact buildRemoteContact(KandyCall call) {

        GsmContact remoteBuddy;

        String remoteId;

        // PSTN calls key the contact on e().b(). Every other type keys it on e().a(), which may be
        // rewritten below.
        if (call.d()== com.ixroto.kandy.call.core.spi.CallType.PSTN) {
            remoteId = call.e().b();

            // In E164 mode a plus is added only when the number without its plus is longer than
            // the configured minimum. Example: a minimum of 6 turns 4915112345 into +4915112345,
            // while 123 stays as it is.
            if (FeatureConfig.PhoneNumberFormat.E164.toString().equals(FeatureConfig.getString("pstn_normalizationFormat")) &&
                    CallHelper.stripLeadingPlus(remoteId).length() > FeatureConfig.getInt("pstn_call_number_min_length")) {
                remoteId = CallHelper.addLeadingPlus(remoteId);
            }
            // PSTN numbers resolve under EfringOut, so they match contacts stored for that
            // service.
            remoteBuddy = ContactFactory.resolveContact(new UserId(remoteId,TServiceId.EfringOut),null);
        } else {
            remoteId = call.e().a();

            if (FeatureConfig.getBoolean2("featureEnable_normalize_incoming_voip_calls") && call.m()) {
                remoteId = CallHelper.getInternationalNumber(call.e().b()) + "@" + call.e().c();
            }

            // isMultiPartyCall inspects activeCall, which updateActiveCall has already set to this
            // call.
            boolean isMpvisionCall = isMultiPartyCall();
            // When n() is true, the originator taken from the multiparty data overrides any id
            // built above.
            if (call.n()) {
                remoteId = getMpvCallOriginator();
            }
            // Multiparty calls resolve under EMpvCall, so their contact is kept apart from the
            // regular service id.
            TServiceId id = isMpvisionCall ? TServiceId.EMpvCall : TServiceId.EOFServiceId;
            remoteBuddy = ContactsManager.getContactByUserId(new UserId(remoteId, id) , ContactsManager.ContactBuildMode.IF_NOT_BUILT);
        }

        // buildFromUserId reports whether the contact exists. If it does not, and the feature is
        // on, a device contact found by e().b() may take its place.
        boolean contactExists = remoteBuddy.buildFromUserId(remoteBuddy.getUserId());
        LogManager.logger.debug("CallManager:setActiveCall:  remoteBuddy.buildFromDB with uiser id result isContactExists: " + contactExists);

        if (!contactExists && FeatureConfig.getBoolean2("featureEnable_find_contact_by_number_on_incoming_fring_call")) {

            LogManager.logger.debug("CallManager:setActiveCall:  Create contact from device comntact Id enabled");

            //attempt to get contact by phone number
            long contactId = GsmContact.getContactIdFromPhoneNumber(call.e().b());

            LogManager.logger.debug("CallManager:setActiveCall: GSMContact.getContactIdFromPhoneNumber: " + "contactId: " + contactId);

            //if we got valid contactId - build contact and set call user id
            if (contactId > -1) {

                // Any id greater than -1 is taken as a hit. The device contact replaces the
                // resolved one but keeps remoteId under EOFServiceId, so later lookups by the
                // call's id still reach it.
                remoteBuddy = ContactFactory.createContact(contactId);
                remoteBuddy.buildFromDatabase(contactId);

                LogManager.logger.debug("CallManager:setActiveCall:  create contact from contactId and buildFromDB with contactId");

                UserId userId = new UserId(remoteId, TServiceId.EOFServiceId);
                remoteBuddy.setUserId(userId);

                LogManager.logger.debug("CallManager:setActiveCall: setUser Id to the contact which was built " +
                        "from device copntact id, userId to set: " + userId.getName());

            }
        }
        return remoteBuddy;
    }

    // ------------------------- Audio Controls --------------------------

    public void applyCallPrefs() {

        // Replays the mute and speaker choices stored by saveCurrentCallPrefs and
        // setSpeakerphoneOn. It does nothing until a save has happened and when there is no active
        // call.
        LogManager.logger.debug(LOG_TAG + ":setCallAccordingToPrefs: ");

        if (!savedPrefsValid){
            return;
        }
        if (null == activeCall) return;
        // activeCall is checked again after entering the block, right before mute and speaker are
        // replayed.
        synchronized (activeCall) {
            if (null == activeCall) return;
            muteCall(savedMute);
            setSpeakerphoneOn(speakerphoneOn);

        }

    }

    public AudioOutput getAudioRoute() {

        // Any route that setAudioRoute asked for shows up here only once the controller reports it
        // active.
        return audioRouter.getActiveRoute();
    }

    public void setVideoCameraState(String callKey, boolean isVideoCameraOn){
        videoCameraStates.put(callKey, isVideoCameraOn);
    }

    public boolean getVideoCameraState(String callKey){

        // A key that was never set reads as false, with a warning in the log, instead of unboxing
        // null.
        if (videoCameraStates.containsKey(callKey)) {
            return videoCameraStates.get(callKey);
        }else {
            LogManager.logger.warn(LOG_TAG + ":getVideoCameraStateForCall: callID is not found in the videoCameraStateMap: " + callKey);
            return false;
        }
    }

    public void  setEarpieceOn() {
        LogManager.logger.debug(LOG_TAG + ":setEarpieceOn: ");

        // Used both directly and as the false branch of setSpeakerphoneOn.
        audioRouter.setAudioRoute(AudioOutput.EARPIECE);
    }

    public void setSpeakerphoneOn(boolean isSpeakerphoneOn) {
        // The choice is stored before routing, so applyCallPrefs and updateAudioRoute reapply it
        // even if the route change does not take.
        speakerphoneOn = isSpeakerphoneOn;

        LogManager.logger.debug(LOG_TAG + ":setSpeakerphoneOn: isOn: " + isSpeakerphoneOn);

            // Turning the speaker off always moves audio to the earpiece, even when bluetooth is
            // available; updateAudioRoute is the method that prefers bluetooth.
            if(isSpeakerphoneOn){
                audioRouter.setAudioRoute(AudioOutput.SPEAKER);
            } else {
                setEarpieceOn();
            }
    }

    public boolean isSpeakerphoneOn() {
        return audioRouter.isAudioRouteActive(AudioOutput.SPEAKER);
    }

    public void muteCall(boolean isMute) {

        LogManager.logger.debug( LOG_TAG +":muteCall: isMute: " + isMute);
        // Without an active call nothing is sent, and no multiparty action either.
        if (activeCall == null) {
            LogManager.logger.error( LOG_TAG +":muteCall: isMute: " + isMute + "mActiveCall = " + activeCall);
            return;
        }

        // isMute chooses between activeCall.f and activeCall.g, each tracked in analytics before
        // the request and again in its callbacks. sendMpvAction then mirrors the choice to the
        // conference when one applies.
        if(isMute) {
            GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.MUTE, activeCall.e().a(),0);
            activeCall.f(new CallOperationListener(){

                @Override
                public void a(KandyCall call) {
                    GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.MUTE_SUCCESS, getActiveCall().e().a(),0);
                    LogManager.logger.debug(LOG_TAG + ":muteCall(...).new KandyCallResponseListener() {...}:onRequestSucceeded text");
                }

                @Override
                public void a(KandyCall call, int errorCode, String err) {
                    GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.MUTE_FAIL, getActiveCall().e().a(),0);
                    LogManager.logger.error(LOG_TAG + ":muteCall(...).new KandyCallResponseListener() {...}:onRequestFailed text");
                }
            });
            sendMpvAction(com.ixroto.kandy.api.services.conference.ParticipantAction.MUTE);
        } else {
            GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.UNMUTE, activeCall.e().a(),0);
            activeCall.g(new CallOperationListener(){

                @Override
                public void a(KandyCall call) {
                    GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.UNMUTE_SUCCESS, getActiveCall().e().a(),0);
                    LogManager.logger.debug(LOG_TAG + ":muteCall(...).new KandyCallResponseListener() {...}:onRequestSucceeded text");
                }

                @Override
                public void a(KandyCall call, int errorCode, String err) {
                    GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.UNMUTE_FAIL, getActiveCall().e().a(),0);
                    LogManager.logger.error(LOG_TAG + ":muteCall(...).new KandyCallResponseListener() {...}:onRequestFailed text");
                }
            });
            sendMpvAction(com.ixroto.kandy.api.services.conference.ParticipantAction.UNMUTE);
        }


    }

    public void saveCurrentCallPrefs(){

        LogManager.logger.debug(LOG_TAG + ":saveCurrentCallPrefs: ");
        // The flag is set even with no active call; savedMute then keeps its earlier value. The
        // speaker choice needs no capture here because setSpeakerphoneOn already stored it.
        savedPrefsValid = true;
        if (null!=activeCall) {
            savedMute = activeCall.t();
        }

    }

    private void notifyInCallChanged(KandyCall call) {
        LogManager.logger.debug(LOG_TAG + ":invokeIsInCallChangedListeners: call: " + call);
        // Listeners are told only when every listed call has the same id as the changed call,
        // compared with !=. With another call still in the list the method returns silently.
        // Example: two calls listed, one changes state: nothing is sent.
        if(callList.size() > 0) {
            for (KandyCall item : callList) {
                if (item.a() != call.a()) {
                    LogManager.logger.debug(LOG_TAG + ":invokeIsInCallChangedListeners: there is a another call in list: " + getFirstCall() + " ignore it");
                    return;
                }
            }
        }

        // isInCall is read here, after the switch in onCallStateChanged. After a TERMINATED
        // handled by hangup, listeners therefore see false when no call remains active.
        boolean isCall = isInCall();

        ForegroundListener foregroundListener = KandyApplication.getInstance().getPushHandler();
        if (foregroundListener != null) {
            foregroundListener.updateInCall(isCall);
        }

        // The lock is the same list that register and unregister synchronize on. Listeners run
        // while it is held, so a listener that registers or unregisters from another thread waits
        // until the loop ends.
        synchronized (eventListeners) {
            if(eventListeners == null || eventListeners.isEmpty()){
                return;
            }

            for (InCallChangedListener eventListener : eventListeners) {
                eventListener.isInCallChanged(isCall, call);
            }
        }
    }

    public void sendDtmf(final char character) {

        LogManager.logger.debug(LOG_TAG + ":sendDTMF: keyCode: " + character);

        // The digit is sent through activeCall.a(char) and ignored when there is no call;
        // playSound is the separate local tone.
        if (activeCall != null) {
            GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.SEND_DTMF, activeCall.e().a(),0);
            activeCall.a(character  );
        }
    }

    public void playSound(int keyCode){
        LogManager.logger.debug(LOG_TAG + ":playSound: soundId: " + keyCode + " duration: " +  TONE_DURATION_MS);

        // keyCode is passed straight to ToneGenerator as the tone type and plays for
        // TONE_DURATION_MS.
        if(toneGenerator != null) {
            toneGenerator.startTone(keyCode, TONE_DURATION_MS);
        }
    }

    public void answer() {

        LogManager.logger.verbose(LOG_TAG + ":answer");

        // The ring is stopped before answering and again in both callbacks, so it does not resume
        // whichever way the request ends.
        stopRingTone();

        if (activeCall != null ){

            // activeCall is cast to IncomingKandyCall and answered through a(false, listener).
            GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.ACCEPT_CALL, activeCall.e().a(),0);
            ((com.ixroto.kandy.api.services.calls.IncomingKandyCall)activeCall).a(false, new CallOperationListener() {

                @Override
                public void a(KandyCall call) {

                    LogManager.logger.debug(LOG_TAG + ":answer(...).new Runnable() {...}.run().new KandyCallResponseListener() {...}:onRequestSucceeded text");

                    GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.ACCEPT_CALL_SUCCESS, getActiveCall().e().a(),0);

                    stopRingTone();
                }

                @Override
                public void a(KandyCall call, int errorCode, String err) {
                    LogManager.logger.debug(LOG_TAG + ":answer(...).new Runnable() {...}.run().new KandyCallResponseListener() {...}:onRequestFailed text");
                    GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.ACCEPT_CALL_FAIL, getActiveCall().e().a(),0);
                    stopRingTone();
                }
            });
        } else {
            LogManager.logger.error(LOG_TAG + ":answer there is no active call.");
        }

        // On Android 10 and later the incoming-call service may be showing the call; it is stopped
        // whatever the outcome of the answer request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (isIncomingCallServiceRunning()) {
                LogManager.logger.debug(LOG_TAG + ":answer: Incoming call service will be stopped.");
                startIncomingCallService(null, "STOP_SERVICE_ACTION");
            }
        }

    }

    public void hold(CallActionListener listener) {

        holdCall(activeCall, listener );
    }

    /**
     * Checks isInCall on activeCall, not on the call passed in, and sends the hold only while
     * call.r() is false.
     */
    public void holdCall(KandyCall call, CallActionListener listener) {
        LogManager.logger.verbose(LOG_TAG + ":hold, call:"+call );
        if(isInCall() && call != null) {

            LogManager.logger.verbose( LOG_TAG + ":hold mActiveCall.isOnHold(): " + call.r() + "mActiveCall.getCallId()" + call.a());
            if (!call.r()) {
                sendCallHoldMessage(call, listener);
            }
        }
    }

    public void unhold(CallActionListener listener) {
        unholdCall(activeCall, listener);
    }

    /**
     * Sends the resume only while call.r() is true, and only if activeCall is in progress.
     */
    public void unholdCall(KandyCall call, CallActionListener listener) {
        LogManager.logger.verbose( LOG_TAG + ":unhold: " + call );
        if (isInCall() && call != null ) {
            if(call.r()) {
                LogManager.logger.verbose( "CallManager:unhold call.isOnHold(): " + call.r() + "call.getCallId()" + call.a());
                sendCallResumeMessage(call, listener);
            }
        }
    }

    private void sendCallHoldMessage(KandyCall call, CallActionListener listener) {

        LogManager.logger.debug("CallManager:sendCallHoldMessage: " + call);

        // A null listener is replaced by one that only logs, so the synchronizer always receives a
        // listener.
        callRequests.holdCall(call, listener != null ? listener : new CallActionListener(){
            @Override
            public void onRequestSucceeded(KandyCall call) {
                LogManager.logger.debug("CallManager.sendCallHoldMessage().new KandyCallResponseListener() {...}:onRequestSucceeded text");
            }

            @Override
            public void onRequestFailed(KandyCall call, int errorCode, String err) {
                LogManager.logger.error("CallManager.sendCallHoldMessage().new KandyCallResponseListener() {...}:onRequestFailed text");
            }

            @Override
            public void onStarted() {

            }
        });

    }

    private void sendCallResumeMessage(KandyCall call, CallActionListener listener) {

        LogManager.logger.debug(LOG_TAG +":sendCallResumeMessage: " + call);

        callRequests.resumeCall(call, listener != null ? listener : new CallActionListener() {
            @Override
            public void onRequestSucceeded(KandyCall call) {
                LogManager.logger.debug(LOG_TAG + ":sendCallResumeMessage().new KandyCallResponseListener() {...}:onRequestSucceeded: " + "call: " + call);
            }


            @Override
            public void onRequestFailed(KandyCall call, int errorCode, String err) {
                LogManager.logger.error(LOG_TAG + ":sendCallResumeMessage().new KandyCallResponseListener() {...}:onRequestFailed: " + "call: " + call + " responseCode: " + errorCode + " error: " + err);
            }

            @Override
            public void onStarted() {

            }
        });

    }

    public void registerNotificationListener(CallServiceListener listener){
        LogManager.logger.debug(LOG_TAG + ":registerNotificationListener");
        // The set is created on first use, so listeners may register before setup.
        if(notificationListeners == null){
            notificationListeners = new CopyOnWriteArraySet<CallServiceListener>();
        }
        notificationListeners.add(listener);
    }

    public void unregisterNotificationListener(CallServiceListener listener){
        LogManager.logger.debug(LOG_TAG + ":unregisterNotificationListener");
        if(notificationListeners == null){
            return;
        }
        notificationListeners.remove(listener);
    }

    public boolean isVibrating() {
        return vibrating;
    }

    @Override
    public void onIncomingCall(@Nullable com.ixroto.kandy.api.services.calls.IncomingKandyCall incomingCall) {
        // A null call is logged and dropped; registered listeners are not told.
        if (incomingCall == null){
            LogManager.logger.error(LOG_TAG + ":onIncomingCall: NULL INCOMING CALL !!! ");
            return;
        }
        LogManager.logger.debug(LOG_TAG + ":onIncomingCall: call: " + incomingCall.c());

        boolean enableIncomingCall =
                FeatureConfig.getBoolean2("feature_enable_incoming_calls_on_gprs_edge_network");

        // When the feature is off and the connection is offline or cellular, the call is dropped
        // without a reject, without listeners, and without entering callList.
        if (!enableIncomingCall) {
            KandyApplication.getInstance().getConnectionManager();
            if (FringConnectionManager.isOfflineOrCellular()) {
                LogManager.logger.error(LOG_TAG
                        + ":onIncomingCall: The connection is GPRS or EDGE. Ignore the call! ");
                return;
            }
        }

        // An active call whose e().b() starts with a configured pickup prefix is hung up before
        // the new call is considered. Example: with prefix *8 and an active call to *8123, that
        // call ends.
        if(isInCall() && isPickupCall(activeCall.e().b())) {
            hangupActiveCall();
        }

        // While a GSM call is active, the new call is sent i(null), the same operation reject
        // uses, and is not listed.
        if(isInGsmCall()) {
            incomingCall.i(null);
            GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.REJECT_CALL, incomingCall.e().a(),0);
            return;

        }

        // With ad hoc conference on, a second call may ring while one is in progress; it is
        // refused only while the active call is RINGING or two calls are already listed. With the
        // feature off, any call in progress causes a refusal.
        if(FeatureConfig.getBoolean2("featureEnable_ad_hoc_conference")){

            boolean isInRinging = (  activeCall != null
                    && activeCall.c() == KandyCallState.RINGING);

            LogManager.logger.debug(LOG_TAG + ":"+" isInRinging getCallState = " + (activeCall == null ? null : activeCall.c()));
            LogManager.logger.debug(LOG_TAG + ": isInRinging = " + isInRinging );

            if(isInRinging || hasMultipleCalls()){
                incomingCall.i(null);
                GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.REJECT_CALL, incomingCall.e().a(),0);
                return;
            }
        } else if(isInCall()) {
            incomingCall.i(null);
            GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.REJECT_CALL, incomingCall.e().a(),0);
            return;
        }

        // Only the first call of a session records whether the app should return to the background
        // when calls end.
        if (callList.isEmpty()){
            ForegroundListener foregroundListener = KandyApplication.getInstance().getPushHandler();
            if (foregroundListener != null) {
                shouldGoToBackground = !foregroundListener.isActivityVisible();
                LogManager.logger.debug(LOG_TAG + ":onIncomingCall should go BG after call is ended. isShouldGoBackground: " + shouldGoToBackground);
            }
        }

        // Ringing feedback goes out through j(); its outcome is only logged.
        incomingCall.j(new CallOperationListener() {

            @Override
            public void a(@NonNull KandyCall call) {
                LogManager.logger.debug(LOG_TAG + ":onIncomingCall().sendRingingFeedback():onRequestSucceeded: " + "call " + call);
            }

            @Override
            public void a(@NonNull KandyCall call, int errorCode, String err) {
                LogManager.logger.warn(LOG_TAG + ":onIncomingCall().sendRingingFeedback():onRequestFailed: " + "call: " + call + " responseCode: " + errorCode + " err: " + err);
            }
        });

        // Both this write and the INITIAL seed from updateActiveCall are wiped by the clear below
        // when no earlier call is listed, so a first call starts from an empty state map.
        lastCallStates.put(incomingCall.a(), incomingCall.c());

        // updateActiveCall runs before the call is added to callList, so during activation the
        // list still holds only earlier calls.
        updateActiveCall(incomingCall);

        if (callList.isEmpty()){
            LogManager.logger.debug(LOG_TAG + ":onIncomingCall kandyCallList empty clear lastCallStateHashMap");
            lastCallStates.clear();
        }

        LogManager.logger.debug(LOG_TAG + ":onIncomingCall KandyCallList size:" + callList.size());
        callList.add(incomingCall);

        LogManager.logger.debug(LOG_TAG + ":onIncomingCall KandyCallList after put call size:" + callList.size());

        for(KandyCall item : callList){
            LogManager.logger.debug(LOG_TAG + "::onIncomingCall KandyCallList element " + item);
        }

        LogManager.logger.debug(LOG_TAG + ":ring: isShowIncomingCallScreen: " + "true");

        // Stops any earlier ringtone or vibration and sets the audio mode before a new ring
        // starts, which leaves at most one player.
        stopRingTone();

        // The wake lock lives on the application and is created only when none exists, so a second
        // ring reuses it; restoreDeviceState releases it and clears the slot. FULL_WAKE_LOCK with
        // ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it on briefly
        // after release.
        if(KandyApplication.getInstance().getProximityWakeLock() == null){

            KandyApplication.getInstance().setProximityWakeLock(
                    powerManager.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK|
                            PowerManager.ON_AFTER_RELEASE|
                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            LOG_TAG));

            KandyApplication.getInstance().getProximityWakeLock().acquire();

            LogManager.logger.debug("Call:ring aquire mIncomingWakeLock WakeLock " + KandyApplication.getInstance().getProximityWakeLock());
            // The keyguard is disabled only together with a new wake lock; reEnableKeyguard
            // restores it.
            disableKeyguard();
        } else {
            LogManager.logger.debug("Call:ring using existing WakeLock");
        }

        // Called again after updateActiveCall already built it, so the existing event is updated
        // in place.
        createInCallNotification();
        
        // When full-screen launches are restricted, a foreground service shows the call instead,
        // using the contact name or the fixed text when no contact was built.
        if(CallNotificationHelper.isFullScreenRestricted()) {
            LogManager.logger.debug(LOG_TAG + ":handleIncomingCallScreen: call activity restricted. Incoming call service will be started");
            final String displayName = activeContact != null ? activeContact.getName() : "Incoming call";
            startIncomingCallService(displayName, "START_SERVICE_ACTION");
        } else {
            showIncomingCallScreen();
        }

        callScreenUi = buildCallScreenUi();

        // Normal mode while ringing. stopRingTone switches to the configured in-call mode once
        // isInCall is true, and audioModeSet lets restoreDeviceState return to normal.
        audioManager.setMode(AudioConfigurationProvider.getConfiguration().getNormalMode());
        audioModeSet = true;

        LogManager.logger.debug(LOG_TAG + ":playRingTone: ");
        if(audioManager != null) {
            // Focus is requested on the ring stream for the ringing period only. hangup abandons
            // it with the same listener instance.
            audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }

        // The ringtone needs the beep preference, no player already running, and the ringer in
        // normal mode; vibration needs its own preference and the ringer in vibrate or normal
        // mode.
        AppPreferences fringPrefs = KandyApplication.getInstance().getFringersManager();

        if (fringPrefs.getPhoneBeep() && ringtonePlayer == null && audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {            
            ringtonePlayer = RingtonePlayer.getInstance();
            ringtonePlayer.play();
        }

        if (fringPrefs.getPhoneVibrate() && vibrator != null && (audioManager != null) && ((audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) || (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL))) {
            LogManager.logger.debug("Call:playRingTone vibrating");
            // The pattern waits 100 ms, then vibrates 250, pauses 250, vibrates 750 and pauses
            // 1500 milliseconds; the repeat index 0 loops it from the start until stopRingTone
            // cancels it.
            vibrating = true;

            // start vibrating.
            vibrator.vibrate(new long[]{100, 250, 250, 750, 1500},0);
        }

        // An available bluetooth route is taken as soon as the call rings.
        if (isBluetoothAvailable()) {
            setBluetoothOn(true);
        }

        GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.INCOMING_CALL, incomingCall.e().a(),0);

        LogManager.logger.debug(LOG_TAG + ":setTimerForDefaultHangUp");
        // Only one ringing timer runs at a time: any old one is cancelled first.
        if (ringingTimer != null) {
            LogManager.logger.warn(LOG_TAG + ":setTimerForDefaultHangUp: cancel old timer");
            ringingTimer.cancel();
        }
        ringingTimer = new Timer();
        int duration = FeatureConfig.getInt("ringing_state_maximum_duration");
        // The first check runs after duration milliseconds and then again every duration
        // milliseconds. Each run hangs up only while the active call reports m() and RINGING, so
        // after an answer the runs do nothing until stopRingingTimer cancels the timer. Example:
        // 30000 checks at 30 s, 60 s and so on.
        ringingTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                LogManager.logger.debug(LOG_TAG + ":setTimerForDefaultHangUp().new TimerTask() {...}:run: " + " ringing time out ");
                if(getActiveCall()!=null && getActiveCall().m() && getActiveCall().c() == KandyCallState.RINGING) {
                    hangupActiveCall();
                }
            }
        }, duration,duration);

        // Notify all registered listeners.
        if(notificationListeners != null && !notificationListeners.isEmpty()){

            // Listeners are told last, after the call is listed, active and ringing.
            for(CallServiceListener notificationListener: notificationListeners){
                notificationListener.onIncomingCall(incomingCall);
            }
        }
    }

    private static boolean isPickupCall(String number) {

        // An empty number or no configured prefixes means no pickup; otherwise the first prefix
        // that matches decides.
        if(TextUtils.isEmpty(number)) {
            return false;
        }

        ArrayList<String> stringList = FeatureConfig.getStringList("call_answer_groups_call_pickup_number_prefixes");

        if(stringList == null || stringList.isEmpty()) return false;

        for (String prefix : stringList) {
            if(number.startsWith(prefix)) {
                LogManager.logger.debug(LOG_TAG + ":isPickupCall: " +
                        "found match !!! for number: " + number);
                return true;
            }
        }

        return false;
    }

    private boolean isEstablishing(@NonNull KandyCall call)
    {

        // Looks up call.e() in establishingCallees, which establish fills and its callbacks and
        // hangup empty.
        if( establishingCallees.contains(call.e()) )
        {
            return true;
        }

        return false;
    }

    @Override
    public void onCallStateChanged(@NonNull KandyCallState callState, @Nullable KandyCall call) {

        // The active call ending before it got an id (its establish failed) is handled too.
        if (call == null || (call.a() == null && !(call == activeCall && callState == KandyCallState.TERMINATED))) {
            // Events without a call, or without an id, are dropped, except a TERMINATED for the
            // active call itself.
            LogManager.logger.debug(LOG_TAG + ":onCallStateChanged: passed call is null or has no callId - return");
            return;
        }

        LogManager.logger.debug(LOG_TAG + ":onCallStateChanged: state: " + callState + " call: " + call.a());

        // With the feature off, events for any id other than the active call's are ignored.
        // Example: active id A, event for B: nothing is handled or forwarded.
        boolean featureEnableAdHocConference = FeatureConfig.getBoolean2("featureEnable_ad_hoc_conference");

        boolean shouldIgnore = (!featureEnableAdHocConference
                && activeCall != null
                && activeCall.a() != null
                && !call.a().equals(activeCall.a()));

        if (shouldIgnore) {
            LogManager.logger.warn(LOG_TAG + ":onCallStateChanged: state: " + callState + " call: " + call.a() + " ignore event, received call id is different from our current call id");
            return;
        }

        // Swaps in the object the SDK just sent for the listed call with the same id, compared
        // with equals.
        for (KandyCall item  : callList){
            if (item.a().equals(call.a())){
                final int position = callList.indexOf(item);
                callList.set(position,call);
                LogManager.logger.debug(LOG_TAG + ":onCallStateChanged KandyCallList after replace, call size:" + callList.size());
                break;
            }
        }

        for(KandyCall item : callList){
            LogManager.logger.debug(LOG_TAG + ":onCallStateChanged KandyCallList element: " + item);
        }

        // Every state change is tracked once, before the switch, labelled with the remote a().
        GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.CALL_STATE_CHANGED, call.e().a(),0);

        switch (callState) {

            case TERMINATED :

                // lastCallStates is written only after this switch. A repeated TERMINATED for the
                // same id therefore finds TERMINATED here and is skipped, so the call event,
                // sounds and hangup run once per call.
                KandyCallState lastCallState = lastCallStates.get(call.a());

                // A TERMINATED already recorded for this id breaks out of the switch. Listeners
                // are still told again after the switch.
                if( lastCallState != null && lastCallState == KandyCallState.TERMINATED) {
                    LogManager.logger.debug(LOG_TAG + ":handleTerminatedCall: ignore : state TERMINATED is already handled. So ignore");
                    break;
                }
                LogManager.logger.debug(LOG_TAG + ":handleTerminatedCall: remove last call state for call id:" + call.a());

                // The reduced termination reason is computed from call.s() up front, because it
                // later decides the hangup sound.
                CallTerminationCode callTermination =
                    CallTerminationReasonHelper.getReducedTerminationReason(call.s());

                // The ringing timer, the session-progress flag and all call sounds are reset
                // before the event is built.
                stopRingingTimer();
                sessionProgress = false;
                CallSoundManager.getInstance().stopAll();

                // Build and register the call event.

                LogManager.logger.debug(LOG_TAG + ":registerNewCallEvent: ");

                if (call == null) {
                    LogManager.logger.error(LOG_TAG + ":registerNewCallEvent:  active call is null");
                } else if (call.y()) {
                    LogManager.logger.debug(LOG_TAG + ":registerNewCallEvent: isMissedCall==true - do nothing");
                } else if (call.n()) {
                    LogManager.logger.debug(LOG_TAG + ":registerNewCallEvent: isConferenceCall==true - do nothing");
                } else {
                    // A participant whose multiparty room has no e() gets no event when
                    // invite-by-call is enabled.
                    boolean isMpvParticipant = MultiPartyConferenceManager.getInstance().isInMPVCallWith(call.e().b());
                    if (FeatureConfig.getBoolean2("feature_enable_multi_party_invite_by_call") && isMpvParticipant
                            && MultiPartyConferenceManager.getInstance().getRoomDetails().e() == null) {
                        LogManager.logger.debug(LOG_TAG + ":registerNewCallEvent: isConferenceCall==true - do nothing for participant");
                    } else if (call instanceof com.ixroto.kandy.api.services.calls.ThreeWayKandyCall) {
                        com.ixroto.kandy.api.services.calls.ThreeWayKandyCall threeWayCall = (com.ixroto.kandy.api.services.calls.ThreeWayKandyCall) call;
                        LogManager.logger.debug(LOG_TAG + ":ThreewayCall Durations: " + "3way call duration" + call.i()
                                + " first call duration " + threeWayCall.C() +
                                " second call duration " + threeWayCall.D());
                        wrapListener(createCallEvent(call, true, threeWayCall.e(), threeWayCall.E().a(), call.i() + threeWayCall.C()  ));
                        wrapListener(createCallEvent(call, true, threeWayCall.e(), threeWayCall.F().a(), call.i() + threeWayCall.D() ));
                    } else {
                        // Ordinary calls get a single event without durations; -1 tells
                        // setCallData not to use a full duration.
                        wrapListener(createCallEvent(call, false, null,null, -1));
                    }
                }

                if (call != null) {

                    // The snapshot records isMultiPartyCall before hangup can clear or replace
                    // activeCall.
                    CallEventTracker.getInstance().trackCallEvent(new CallSnapshot(call, isMultiPartyCall()));

                }

                // hangup removes the call from callList and picks the next active call or
                // restores the device. It must run after the event above, which still reads the
                // active call for the multiparty check.
                hangup(call);

                // The network report started on TALKING is stopped once hangup is done.
                if(FeatureConfig.getBoolean2("featureEnable_network_quality_report")) {
                    NetworkQualityReport.getInstance().stopReport();
                }

                // The hangup sound plays only for the four reduced reasons below; any other reason
                // ends silently.
                boolean callReducedReason = false;
                switch (callTermination) {
                    case ctDontShowError:
                    case ctRemoteHangup:
                    case ctSelfHangup:
                    case ctUnansweredCall:
                        callReducedReason = true;
                        break;
                }

                if (callReducedReason) {
                    LogManager.logger.debug(LOG_TAG + ":onCallStateChanged:  will play hangup sound");
                    CallSoundManager.getInstance().playHangupCallSound();
                } else {
                    LogManager.logger.debug(LOG_TAG + ":onCallStateChanged:  will NOT play hangup sound");
                }

                break;

            case REMOTELY_HELD:

                // The sound name comes from config through valueOf, which needs the string to
                // match a SoundType constant exactly.
                CallSoundManager callSoundManager = CallSoundManager.getInstance();
                LogManager.logger.debug("CallManager:playRingbackTone: ");
                CallSoundManager.SoundType soundTypeRemotelyHeld =
                        CallSoundManager.SoundType.valueOf(
                                FeatureConfig.getString("feature_sound_on_hold_call_state"));
                callSoundManager.playSound(soundTypeRemotelyHeld);

            // REMOTELY_HELD has no break, so it falls through here and also clears
            // sessionProgress.
            default:
                sessionProgress = false;
                break;

            case TALKING:

                // A configured NO_SOUND stops whatever is playing instead of starting a sound.
                CallSoundManager cssm = CallSoundManager.getInstance();
                String featureValue = FeatureConfig.getString("feature_sound_on_talking_call_state");
                CallSoundManager.SoundType callSoundType = CallSoundManager.SoundType.valueOf(featureValue);
                if (CallSoundManager.SoundType.NO_SOUND.equals(callSoundType)) {
                    cssm.stopAll();
                }else {
                    cssm.playSound(callSoundType);
                }


                // The report follows activeCall, which may differ from the call in this event when
                // two calls are listed.
                if(FeatureConfig.getBoolean2("featureEnable_network_quality_report")) {
                    NetworkQualityReport.getInstance().startReport(activeCall);
                }

                // TALKING ends the incoming ringing timeout.
                stopRingingTimer();

                // Forwards k() and l() as the receiving and sending video flags.
                onVideoStateChanged(call, call.k(), call.l());
                // When activeCall.n() is true, the user joins the conference room named by the
                // multiparty data, and the room is stored first with that id.
                if (activeCall != null && activeCall.n()) {
                    LogManager.logger.debug(LOG_TAG + ":handleTalkingCall: send join request for conference call");
                    //Profile name - Profile name could be empty string, we want to have at least some name.
                    String name = ProfileManager.getProfileName();

                    // A missing or empty profile name falls back to the user's number, so the join
                    // request always carries some name.
                    if(name == null || name.isEmpty()){
                        name = CommLookup.resolveUserNumber();
                    }

                    com.ixroto.kandy.api.services.conference.ConferenceRoomInfo conferenceRoom = new com.ixroto.kandy.api.services.conference.ConferenceRoom();
                    conferenceRoom.a(getMpvConferenceId());
                    MultiPartyConferenceManager.getInstance().updateRoom(conferenceRoom);

                    com.ixroto.kandy.api.KandySdk.getServices().getConference().a(getMpvConferenceId(), name, new OperationCallback(){


                        @Override
                        public void a(int responseCode, String err) {
                            LogManager.logger.error(LOG_TAG + ":handleTalkingCall: joinRoom KandyResponseListener() {...}:onRequestFailed:" + responseCode + " - " + err);
                        }

                        @Override
                        public void a() {
                            LogManager.logger.debug(LOG_TAG + ":handleTalkingCall: joinRoom KandyResponseListener() {...}:onRequestSucceded");
                        }

                    });
                }

                break;

            case ANSWERING :

                sessionProgress = false;

                CallSoundManager.getInstance().playSound(CallSoundManager.SoundType.valueOf(FeatureConfig.getString("feature_sound_on_answering_call_state")));

                // Silences the ringer and the ringtone only when this call is the active one and
                // call.m() is true.
                if (isInCallWith(call) && call.m()) {
                    silenceRinger();
                    stopRingTone();
                }
                // Video flags are forwarded while answering as well, before TALKING arrives.
                onVideoStateChanged(call, call.k(), call.l());
                break;

            case RINGING :

                // For the active call with m() false and no session progress seen: plays the
                // ringing sound, opens the call screen if none is open, sets presence to
                // EFringCall and marks the audio mode for later restoration.
                if (!sessionProgress && isInCall() && !activeCall.m()) {

                    CallSoundManager.getInstance().playSound(CallSoundManager.SoundType.valueOf(FeatureConfig.getString("feature_sound_on_ringing_call_state")));

                    LogManager.logger.debug("Call:preDialToServer:  ");

                    if (callScreenUi == null){
                        callScreenUi = buildCallScreenUi();
                    }

                    if (KandyApplication.getInstance().getUserSession() != null) {
                        KandyApplication.getInstance().getUserSession().getSelfRecord().setStatus(PresenceStatus.EFringCall);
                    }

                    audioModeSet = true;
                }

                // Cleared here so that only a SESSION_PROGRESS arriving directly before RINGING
                // silences it.
                sessionProgress = false;
                break;

            case ON_HOLD:
            case ON_DOUBLE_HOLD:
                sessionProgress = false;
                break;

            // Outgoing setup. The mode changes first, then updateAudioRoute picks bluetooth or the
            // speaker choice, and updateProximitySensor reads the route that was just chosen.
            case DIALING :

                int audioMode = AudioConfigurationProvider
                        .getConfiguration()
                        .getInCallMode();

                audioManager.setMode(audioMode);

                updateAudioRoute();

                updateProximitySensor();
                audioModeSet = true;

                // The ringer is silenced only for calls whose m() is false; restoreDeviceState
                // later brings back the saved mode.
                if(!call.m()) {
                    silenceRinger();
                }

                CallSoundManager.getInstance().playSound(CallSoundManager.SoundType.valueOf(FeatureConfig.getString("feature_sound_on_dialing_call_state")));

                // Focus on the voice-call stream; hangup abandons it with the same listener.
                if(audioManager != null) {
                    // Focus is taken on the voice call stream for the outgoing call. hangup
                    // abandons it with the same listener.
                    audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }

                break;

            case SESSION_PROGRESS :

                // Makes the next RINGING skip its sound and call-screen steps.
                sessionProgress = true;

                // stop the calling sound if running.
                CallSoundManager.getInstance().stopAll();

                break;
        }

        // For TERMINATED this runs after hangup, so in-call listeners see the state after the call
        // was removed.
        notifyInCallChanged(call);
        // Remember current state to avoid receiving more than one event with the same state.
        lastCallStates.put(call.a(), callState);

        // Notify all registered listeners.
        if (notificationListeners != null && !notificationListeners.isEmpty()) {
            // Listeners get every event that passed the filters above, repeated TERMINATEDs
            // included.
            for (CallServiceListener notificationListener : notificationListeners) {
                notificationListener.onCallStateChanged(callState, call);
            }
        }

    }

    private void stopRingingTimer () {
        LogManager.logger.debug( LOG_TAG + ":stopRingingTimer:  " );
        // Safe to call repeatedly: the field is set to null after cancel.
        if (ringingTimer != null) {
            ringingTimer.cancel();
            ringingTimer = null;

        }
    }

    /**
     * Notify video state change.
     */
    @Override
    public void onVideoStateChanged(KandyCall call, boolean isReceivingVideo, boolean isSendingVideo) {

        // Also called from the TALKING and ANSWERING branches, not only by the SDK.
        LogManager.logger.debug(LOG_TAG + ":onVideoStateChanged: call: " + call + " isReceivingVideo: " + isReceivingVideo + " isSendingVideo: "+ isSendingVideo);

        // Notify all registered listeners.
        if(notificationListeners != null && !notificationListeners.isEmpty()) {

            for( CallServiceListener notificationListener : notificationListeners  ) {
                notificationListener.onVideoStateChanged(call, isReceivingVideo, isSendingVideo);

            }
        }
    }

    /**
     * Notify media state change.
     */
    @Override
    public void onMediaStateChanged(KandyCall call, com.ixroto.kandy.api.services.d.MediaConnectionState state) {

        // Pure pass-through; call.a() is read for the log, so a null call is not expected here.
        LogManager.logger.debug(LOG_TAG + ":onMediaStateChanged: call: " + call.a() + " state: " + state);

        // Notify all registered listeners.
        if(notificationListeners != null && !notificationListeners.isEmpty()) {

            for (CallServiceListener notificationListener : notificationListeners) {
                notificationListener.onMediaStateChanged(call, state);
            }
        }
    }

    @Override
    public void onGSMCallIncoming(KandyCall call, String phoneNumber) {

        LogManager.logger.debug(LOG_TAG + ":onGSMCallIncoming");

        // An active call in any state other than TALKING counts as ringing here, including DIALING
        // and hold states.
        boolean isFringCallRinging = (  activeCall != null
                && !KandyCallState.TALKING.equals(activeCall.c()));

        LogManager.logger.debug(LOG_TAG + ": isFringCallRinging = " + isFringCallRinging );

        // The ringtone is stopped, then the call is sent h(null) when m() is true, or a(null)
        // otherwise.
        if(isFringCallRinging) {
            stopRingTone();
            if (activeCall.m()){
                ((com.ixroto.kandy.api.services.calls.IncomingKandyCall)activeCall).h(null);
            }else {
            activeCall.a((CallOperationListener) null);
            }
        } else if(isInCall()) {
            // Only one device index hangs up the call in progress; on all others a concurrent-call
            // sound plays and presence switches to EGsmCall.
            if (DeviceDetector.getDeviceIndex() == 5) {
                // Kept because hangupActiveCall may replace or clear activeCall before a() is sent
                // on the dropped call.
                final KandyCall droppedCall = activeCall;
                hangupActiveCall();
                droppedCall.a(new CallOperationListener() {

                    @Override
                    public void a(KandyCall mCall) {

                        LogManager.logger.debug(LOG_TAG + ":createPhoneStateListener().new PhoneStateListener() {...}.onCallStateChanged(...).new ArgumentRunnable() {...}.run().new KandyCallResponseListener() {...}:onRequestSucceeded text");
                    }

                    @Override
                    public void a(KandyCall mCall, int errorCode, String err) {

                        LogManager.logger.debug(LOG_TAG + ":createPhoneStateListener().new PhoneStateListener() {...}.onCallStateChanged(...).new ArgumentRunnable() {...}.run().new KandyCallResponseListener() {...}:onRequestFailed text");
                    }

                });
            } else {
                if(activeCall!=null) {

                    CallSoundManager callSoundManager = CallSoundManager.getInstance();
                    LogManager.logger.debug("CallManager:playCongestionCallSound: ");
                    callSoundManager.playSound(CallSoundManager.SoundType.CONCURRENT_GSM_CALL_SOUND);

                }
                if (KandyApplication.getInstance().getUserSession() != null) {
                    KandyApplication.getInstance().getUserSession().getSelfRecord().setStatus(PresenceStatus.EGsmCall);
                }
            }
        }


        // Notify all registered listeners.
        if(notificationListeners != null && !notificationListeners.isEmpty()) {

            // Listeners are told whichever branch ran, even when no call was active.
            for (CallServiceListener notificationListener : notificationListeners) {
                notificationListener.onGSMCallIncoming(call, phoneNumber);
            }
        }
    }

    @Override
    public void onGSMCallConnected(KandyCall call, String phoneNumber) {

        LogManager.logger.debug(LOG_TAG + ":onGSMCallConnected");

        // Call sounds stop as soon as the GSM call connects.
        CallSoundManager.getInstance().stopAll();

        // GSM call connected - hold the call if it is not already on hold.
        if(isInCall() && activeCall != null) {

            // Holds through hold(null), so the default logging listener is used; a call whose r()
            // is already true is left alone.
            if(!activeCall.r()){
                hold(null);
            }

            if(KandyApplication.getInstance().getUserSession() != null) {
                KandyApplication.getInstance().getUserSession().getSelfRecord().setStatus(PresenceStatus.EGsmCall);
            }
        }

        // Notify all registered listeners.
        if(notificationListeners != null && !notificationListeners.isEmpty()) {

            for (CallServiceListener notificationListener : notificationListeners) {
                notificationListener.onGSMCallConnected(call, phoneNumber);

            }
        }
    }

    @Override
    public void onGSMCallDisconnected(KandyCall call, String phoneNumber) {

        LogManager.logger.debug(LOG_TAG + ":onGSMCallDisconnected");

        CallSoundManager.getInstance().stopAll();

        // GSM call ends - unhold fring call.
        if (isInCall()) {
            // A call still in progress is resumed. Without one, presence returns to online and the
            // device is restored with the saved speaker choice.
            unhold(null);
        } else {


            if(KandyApplication.getInstance().getUserSession() != null) {
                KandyApplication.getInstance().getUserSession().getSelfRecord().setStatus(PresenceStatus.EOnLineStatus);
            }

            // Passes the stored speaker choice, unlike hangup, which always passes false.
            restoreDeviceState(speakerphoneOn);
            reEnableKeyguard();


        }

        // Notify all registered listeners.
        if(notificationListeners != null && !notificationListeners.isEmpty()) {

            for (CallServiceListener notificationListener : notificationListeners) {
                notificationListener.onGSMCallDisconnected(call, phoneNumber);

            }
        }
    }

    @Override
    public void onMissedCall(@NonNull MissedCallInfo call) {

        // No missed-call event is written when call.n() is true or when j() is null.
        if (call.n()) {

            LogManager.logger.debug(LOG_TAG + ":onMissedCall: isConferenceCall==true - do nothing");
            return;

        }

        final String from = call.j() == null ? null : call.j().b();

        LogManager.logger.debug("CallManager:onMissedCall:  from: " + from +
                " call.getEventType(): " + com.ixroto.kandy.events.model.EventType.MISSED_CALL);

        com.talsatix.event.CallEvent kandyEvent = null;

        if (from == null) {
            return;
        }


        // Event type is chosen in order: i() first, then h(), then o(), otherwise voice.
        if (call.i()) {
            kandyEvent = new MissedVideoCallEvent();
        } else if (call.h()) {
            kandyEvent = new MissedFringInCallEvent();
        } else if (call.o()) {
            kandyEvent = new MissedHuntGroupCallEvent();
        } else {
            kandyEvent = new MissedVoiceCallEvent();
        }

        // h() also selects EfringOut as the service id for the contact lookup.
        TServiceId serviceId = call.h() ? TServiceId.EfringOut : TServiceId.EOFServiceId;

        GsmContact contact;

        // For o() calls the contact resolves under EServiceIdUnknown, the display name reads "p()
        // (contact name)", and the contact's id is rewritten to b()_hunt@c(). Example: b() of 100
        // and c() of host give 100_hunt@host, and that contact's new flag is reset.
        if (call.o()) {
            contact = ContactFactory.resolveContact(new UserId(call.j().a(), TServiceId.EServiceIdUnknown), null);
            kandyEvent.setDisplayName(call.p() + " (" + contact.getDisplayName() + ")");
            contact.setSyncAccount(false);
            contact.setUserId(new UserId( call.j().b() + "_hunt@" + call.j().c(), TServiceId.EServiceIdUnknown));
            FringContactsTable table = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
            table.resetNewFlag(contact.getUserId());
        } else {
            contact = ContactFactory.resolveContact(new UserId(call.j().a(), serviceId), null);
            kandyEvent.setDisplayName(contact.getName()); // named as the chat title names the contact
        }

        // A missed call carries a duration of 0.
        kandyEvent.setBuddyCallData(contact, 0);

        kandyEvent.setUuid(call.b().toString());

        // c() is used as epoch milliseconds, which is what Date(long) expects.
        kandyEvent.setTimestamp(new Date(call.c()));
        kandyEvent.setUnreadFlag(true);

        // m() supplies the DID flag of the event.
        kandyEvent.setDidIn(call.m());

        LogManager.logger.debug(LOG_TAG + "miss call event didin: " + kandyEvent.getDidIn());
        // Queued on the handler thread like the call history events.
        wrapListener(kandyEvent);
    }

    @Override
    public void onWaitingVoiceMailCall(@NonNull final com.ixroto.kandy.api.services.d.VoiceMailStatusInfo status) {
        // The old waiting-voicemail events are deleted off the main thread first; onPostExecute
        // then adds a fresh one only when h(), stored as unreadCount, is positive. Example: h() of
        // 0 leaves no voicemail event at all.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... aVoid) {

                EventsTable et = (EventsTable)KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
                et.deleteByTypes(new Vector<EventType>(Arrays.asList(EventType.WAITING_VOICE_MAIL)));
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                int unreadCount = status.h();

                if (unreadCount > 0) {

                    int totalCount = status.i();
                    WaitingVoiceMailEvent event = new WaitingVoiceMailEvent();
                    event.setVoiceMailCount(totalCount);
                    event.setUnread(unreadCount);
                    wrapListener(event);
                }
            }
        };
        // The thread-pool executor runs this task in parallel with others; execute uses the
        // default executor.
        if (AppConfig.useThreadPoolExecutor) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }

    }

    public void transfer(final String to, final CallOperationListener listener) {

        // listener must not be null, because both callbacks call it without a check.
        activeCall.a(to , new CallOperationListener() {

            @Override
            public void a(@NonNull KandyCall call) {
                LogManager.logger.debug(LOG_TAG + ":transfer succeeded " + call.c().toString());
                listener.a(call);
            }

            @Override
            public void a(@NonNull KandyCall call, int errorCode, String err) {
                LogManager.logger.debug(LOG_TAG + ":transfer failed " + call.c().toString() + err);
                listener.a(call, errorCode, err);
            }
        });
    }

    public ActiveCallActionSynchronizer getCallRequestSender() {
        return callRequests;
    }

    public void sendMpvAction(final com.ixroto.kandy.api.services.conference.ParticipantAction action) {
        // Runs only with multiparty video enabled and when the active call's e().b() is in the
        // multiparty call or activeCall.n() is true. The action targets the user's own id.
        if (FeatureConfig.getBoolean2("feature_enable_multi_party_video_call")
                && (MultiPartyConferenceManager.getInstance().isInMPVCallWith(activeCall.e().b()) || activeCall.n())) {
            LogManager.logger.debug(LOG_TAG + ":sendMPVAction: actionType: " + action);
            MultiPartyConferenceManager.getInstance().performControlActionOnParticipant(action, KandyApplication.getInstance().getOwnUserId(),
                    new com.ixroto.kandy.api.services.conference.ParticipantActionsCallback() {
                @Override
                public void a(List<com.ixroto.kandy.api.services.conference.ParticipantActionInfo> succeeded,
                        List<com.ixroto.kandy.api.services.conference.FailedParticipantActionInfo> failed) {
                    LogManager.logger.debug(LOG_TAG + ":sendMPVAction: " + String.valueOf(action)
                            + " onRequestSuceeded: suceededActionParams: " + succeeded + " failedActionParams: " + failed);
                }

                @Override
                public void a(int responseCode, String err) {
                    LogManager.logger.error(LOG_TAG + ":sendMPVAction: " + String.valueOf(action) + " onRequestFailed: responseCode: " + responseCode
                            + " err: " + err);
                }
            });
        }
    }

    public enum VideoMode {
        DISABLE_VIDEO,
        VIDEO_LOW_QUALITY,
        VIDEO_HIGH_QUALITY,
        MANUALLY_ENABLE_VIDEO
    }

    /**
     * Receives isInCall and the changed call from notifyInCallChanged, which skips changes while
     * other calls are listed.
     */
    public interface InCallChangedListener
    {
        void isInCallChanged(boolean isCall, KandyCall call);

    }

    public void stopRingTone() {

        LogManager.logger.debug(LOG_TAG + ":stopRingTone: ");

        // Stopping and nulling lets the next onIncomingCall start a fresh player.
        if (ringtonePlayer != null )
        {
            ringtonePlayer.stop();
            ringtonePlayer = null;
        }

        // Sets in-call mode while a call is in progress, and MODE_NORMAL otherwise.
        if(isInCall()) {
            audioManager.setMode(AudioConfigurationProvider.getConfiguration().getInCallMode());
        } else {
            audioManager.setMode(AudioManager.MODE_NORMAL);

        }


        if (vibrator != null) {
            vibrator.cancel();
            vibrating = false;
        }

        // Marks the mode as changed in both cases, so restoreDeviceState later returns it to
        // MODE_NORMAL.
        audioModeSet = true;
    }

    public void disableKeyguard(){
        try {
            // The lock is kept on the application so the static reEnableKeyguard can find it; any
            // failure is only logged.
            KandyApplication.getInstance().setKeyguardLock(keyguardManager.newKeyguardLock("IncomingCallKeyguard"));
            KandyApplication.getInstance().getKeyguardLock().disableKeyguard();
            LogManager.logger.debug( LOG_TAG + ":disableKeyguard KeyguardLock disabled");
        } catch (Exception e) {
            LogManager.logger.debug( LOG_TAG + ":disableKeyguard couldn't disable KeyguardLock" + e);
        }
    }

    private static void startIncomingCallService(String caller, String serviceAction) {
        LogManager.logger.debug(LOG_TAG + ":startIncomingCallService");

        // Starting and stopping both go through startForegroundService, told apart by the action;
        // the display name is null when stopping.
        Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), IncomingCallService.class);
        intent.setAction(serviceAction);
        intent.putExtra("DisplayNameKey", caller);

        Context ctx = KandyApplication.getInstance().getAppContext();
        KandyApplication.startForegroundService(ctx,intent);
    }

    public static void showIncomingCallScreen() {

        LogManager.logger.debug(LOG_TAG + ":showIncomingCallScreen: ");

        // NEW_TASK is needed because the activity is started from the application context;
        // CLEAR_TOP brings an existing call screen to the top.
        Intent callIntent = new Intent(KandyApplication.getInstance().getAppContext(), AudioCallScreenActivity.class);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        callIntent.putExtra("ui_state", CallUiState.INCOMING_CALL_SCREEN - 1);

        KandyApplication.getInstance().getAppContext().startActivity(callIntent);
    }

    private static boolean isIncomingCallServiceRunning() {
        ActivityManager manager = (ActivityManager)KandyApplication.getInstance().getAppContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name against every running service the platform reports.
        for (ActivityManager.RunningServiceInfo service :
                manager.getRunningServices(Integer.MAX_VALUE)) {
            if (IncomingCallService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    public static Class<AudioCallScreenActivity> getCallScreenClass() {
        return AudioCallScreenActivity.class;
    }
    @NonNull
    public static Class<AudioCallScreenActivity> getCallScreenActivityClass() {
        return AudioCallScreenActivity.class;
    }

    /**
     * Length in milliseconds of each local tone played by playSound.
     */
    private static final int TONE_DURATION_MS = 100;

    private void createInCallNotification() {

        LogManager.logger.debug( "CallManager:createInCallNotification: ");

        // Hunt-group calls use EServiceIdUnknown for the notification's user id, all others use
        // EOFServiceId.
        final TServiceId serviceId = isHuntGroupCall(activeCall) ? TServiceId.EServiceIdUnknown : TServiceId.EOFServiceId;
        UserAddress callee = null;
        if (activeCall != null) {
            callee = activeCall.e();
            LogManager.logger.debug( LOG_TAG + ":createInCallNotification: callee " + callee);
            if (callee.a() != null) {
                LogManager.logger.debug( LOG_TAG + ":createInCallNotification: uri " + callee.a());
            } else {
                LogManager.logger.error( LOG_TAG + ":createInCallNotification: uri null");
            }
        }else {
            LogManager.logger.error( LOG_TAG + ":createInCallNotification: callee null");
        }
        // Callers invoke this after an active call is set, since the callee's a() builds the user
        // id.
        final UserId userId = new UserId(callee.a(),serviceId);
        // The first call creates an InCallEvent, and later calls update the same object.
        // Registration is left to the caller: updateActiveCall and refreshInCallNotification add
        // it to the settings manager.
        if (inCallNotification == null) {
            LogManager.logger.verbose("AudioCall:createInCallNotification");

            InCallEvent notification = new InCallEvent();
            notification.setUserId(userId);

            GsmContact buddy = ContactFactory.resolveContact(userId, null);
            notification.setCall(buddy);
            inCallNotification = notification;

        } else {
            LogManager.logger.warn("AudioCall:createInCallNotification tried to create a notification while there is already one");
            inCallNotification.setUserId(userId);

            GsmContact buddy = ContactFactory.resolveContact(userId, null);
            inCallNotification.setCall(buddy);

        }

    }

    public void refreshInCallNotification () {

        // Unregisters the old event first, so a new InCallEvent object is built and registered.
        if (inCallNotification != null) {
            removeInCallNotification();
        }

        createInCallNotification();

        KandyApplication.getInstance().getSettingsManager().addEvent(inCallNotification);

    }

    public void notifyScreenShare() {

        LogManager.logger.debug( LOG_TAG + "notifyScreenShare: " );

        if (activeCall == null) {

            LogManager.logger.debug( LOG_TAG + "notifyScreenShare:  no active call ");
            return;
        }

        // The screen-share event is keyed on the remote a() under EOFServiceId.
        UserId remoteContact = new UserId(activeCall.e().a(), TServiceId.EOFServiceId);

        // The current notification is unregistered before the screen-share event takes its place.
        if (inCallNotification != null) {

            removeInCallNotification();
        }

        if (inCallNotification != null
            && inCallNotification.getEventType() == EventType.SCREEN_SHARE) {

            LogManager.logger.warn("AudioCall:createInCallNotification tried to create a notification while there is already one");

        } else {

            LogManager.logger.verbose( LOG_TAG + ":notifyScreenShare:  create new notification event");

            ScreenShareEvent screenShareEvent = new ScreenShareEvent();
            screenShareEvent.setUserId(remoteContact);
            GsmContact buddy = ContactFactory.resolveContact(remoteContact, null);
            screenShareEvent.setCall(buddy);
            inCallNotification = screenShareEvent;

        }

        // The new event is registered here, and removeInCallNotification unregisters it.
        KandyApplication.getInstance().getSettingsManager().addEvent(inCallNotification);
    }


    public void hangupActiveCall() {

        hangup(activeCall);
    }
    
    /**
     * Ends one call. Clears its establish entry and request queue, removes it from callList, sends
     * the end request if it is the call in progress, stops the service on Android 10 and later,
     * then either restores the device or promotes the first remaining call. Focus, ringtone,
     * ringback, tones, package and camera state are reset in both cases. The TERMINATED branch of
     * onCallStateChanged also runs this.
     */
    private void hangup(KandyCall call) {

        LogManager.logger.debug(LOG_TAG + ":hangup ");

        if(call != null) {

            // Releases the callee, so a new establish to the same party is allowed.
            if (isEstablishing(call)) {
                UserAddress callee = call.e();
                establishingCallees.remove(callee);
            }
        }

        if (call == null) {
            return;
        }

        // Drops queued hold or resume work for this id.
        callRequests.removeCall(call.a());

        LogManager.logger.debug(LOG_TAG + ":hangup KandyCallList size:" + callList.size());

        LogManager.logger.debug(LOG_TAG + ":call : " + call);

        // Calls without an id never entered callList, so the removal is skipped for them.
        if(call.a() != null) {
            callList.remove(call);
            LogManager.logger.debug(LOG_TAG + ":hangup KandyCallList after remove size:" + callList.size());
            for (KandyCall item : callList) {
                LogManager.logger.debug(LOG_TAG + ":hangup KandyCallList element: " + item);
            }
        }

        // The conference is left and the end request sent only while isInCallWith holds for this
        // call.
        if (isInCallWith(call)) {
            if (call.n()) {

                // For calls whose n() is true, the room from the multiparty data is left before
                // the call ends.
                com.ixroto.kandy.api.KandySdk.getServices().getConference().a(getMpvConferenceId(), new OperationCallback() {

                    @Override
                    public void a(int responseCode, String err) {
                        LogManager.logger.error(LOG_TAG + ":hangup: leaveRoom KandyResponseListener() {...}:onRequestFailed:" + responseCode + " - " + err);
                    }

                    @Override
                    public void a() {
                        LogManager.logger.debug(LOG_TAG + ":hangup: leaveRoom KandyResponseListener() {...}:onRequest Succeded");
                    }
                });
            }

            GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.HANGUP_CALL, call.e().a(),0);
            call.a(new CallOperationListener(){

                @Override
                public void a(KandyCall call) {
                    LogManager.logger.debug(LOG_TAG + ":hangup():onRequestSucceeded: " + "call: " + call);
                }

                @Override
                public void a(KandyCall call, int errorCode, String err) {
                    LogManager.logger.error(LOG_TAG + ":hangup():onRequestFailed: " + "call: " + call + " responseCode: " + errorCode + " err: " + err);
                }

            });


        }

        if (FeatureConfig.getBoolean2("featureShow_display_number_without_normalization") && activeContact != null) {
            activeContact.setAltName(null);
        }

        // On Android 10 and later a terminated call whose m() is true also stops the incoming-call
        // service if it is still running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (call.c() == KandyCallState.TERMINATED) {
                if (call.m() && isIncomingCallServiceRunning()) {
                    LogManager.logger.debug(LOG_TAG + ":hangup: Incoming call service will be stopped.");
                    startIncomingCallService(null, "STOP_SERVICE_ACTION");
                }
            }
        }

        // When nothing is left, the notification goes, activeCall becomes null and the device is
        // restored with the speaker off. Otherwise the first remaining call is offered to
        // updateActiveCall, which may refuse it.
        if(callList.isEmpty()){
            removeInCallNotification();
            updateActiveCall(null);
            restoreDeviceState(false);
        } else {
            updateActiveCall(getFirstCall());
        }

        // Abandons focus with the same listener instance used in both requests.
        if(audioManager != null){
            audioManager.abandonAudioFocus(audioFocusListener);
        }

        // Also resets the audio mode through isInCall, which now looks at the promoted call or
        // none.
        stopRingTone();
        LogManager.logger.debug( LOG_TAG + ":stopTone: ");

        if (ringbackTone != null) {
            ringbackTone.stop();
            ringbackTone = null;
        }

        // Either exception type is only logged, so the rest of hangup still runs.
        if (toneGenerator != null) {
            try {
                toneGenerator.stopTone();
            } catch (RuntimeException e) {
                LogManager.logger.error(LOG_TAG +":stopRingbackTone:  " + e.getLocalizedMessage());
            } catch (Exception e) {
                LogManager.logger.error(LOG_TAG +":stopRingbackTone:  " + e.getLocalizedMessage());
            }

        }

        // The active package is cleared after every hangup when packages are enabled.
        if(FeatureConfig.getBoolean2("featureEnable_packages")) {
            KandyApplication.getInstance().getMultiDidManager().setActivePackage(null);
        }

        // Drops the camera flag stored under this call's id.
        videoCameraStates.remove(call.a());
    }

    public void reject(@Nullable final CallOperationListener responseListener){

        LogManager.logger.debug(LOG_TAG + ":reject");

        // The call is copied from activeCall so both callbacks and the removal refer to the same
        // object.
        final KandyCall call = activeCall;

        if(call == null) {
            LogManager.logger.error(LOG_TAG + ":reject: call is null, so can not be rejected ");
            return;
        }

        LogManager.logger.debug(LOG_TAG + ":reject KandyCallList size:" + callList.size());

        // The call leaves callList before the request; activeCall, the notification and device
        // state are left for hangup on TERMINATED.
        callList.remove(call);

        LogManager.logger.debug(LOG_TAG + ":reject KandyCallList after remove size:" + callList.size());

        for(KandyCall item : callList){
            LogManager.logger.debug(LOG_TAG + ":reject KandyCallList element: " + item);
        }

        // The call is cast to IncomingKandyCall and rejected through i(listener), with analytics
        // before and inside both callbacks.
        GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.REJECT_CALL,  call.e().a(),0);

        ((com.ixroto.kandy.api.services.calls.IncomingKandyCall) call).i(new CallOperationListener() {

            @Override
            public void a(KandyCall call) {

                GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.REJECT_CALL_SUCCESS, call.e().a(),0);
                LogManager.logger.debug(LOG_TAG + ":reject().new KandyCallResponseListener() {...}:onRequestSucceeded");

                if (responseListener != null) {
                    responseListener.a(call);
                }
            }

            @Override
            public void a(KandyCall call, int errorCode, String err) {
                GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.REJECT_CALL_FAIL,  call.e().a(),0);
                LogManager.logger.debug(LOG_TAG + ":reject().new KandyCallResponseListener() {...}:onRequestFailed" + err);
                if (responseListener != null) {
                    responseListener.a(call, errorCode, err);
                }
            }
        });
    }

    private void wrapListener(final BaseEvent fringEvent) {

        LogManager.logger.debug(LOG_TAG + ":registerNewEvent: " + "with event "+ fringEvent);

        // Normally the setup handler. Before setup, each call starts its own new thread for the
        // write.
        LooperHandler looperHandler = callHandler;

        if (callHandler == null) {
            HandlerThread handlerThread = new HandlerThread("CallManagerThread");
            handlerThread.start();
            looperHandler = new LooperHandler(handlerThread.getLooper());
        }

        looperHandler.post(new PayloadRunnable<BaseEvent>(fringEvent) {

            @Override
            public void run() {
                // createCallEvent can return null; such a payload is skipped.
                if (payload != null) {
                    KandyApplication.getInstance().getSettingsManager().addEvent(payload);
                }
            }

        });
    }

    /**
     * Picks the call history event for a finished call. The branches depend on q(), the multiparty
     * state, the call type, m(), j(), hunt group, unanswered and error flags. Then it fills
     * display data and the DID. Example: SelfHangup with i() of 0 on a non-PSTN, non-SIP call with
     * q() and m() false gives UnansweredOutgoingVoiceCallEvent.
     */
    private BaseEvent createCallEvent(KandyCall call, boolean needDuration, UserAddress localAddress, String peerAddress, long fullDuration) {

        LogManager.logger.debug("CallManager:createCallEvent: ");

        com.talsatix.event.CallEvent callEvent = null;

        if (call == null){
            LogManager.logger.debug("CallManager:createCallEvent mActiveCall = null return FringEvent = null");
            return null;
        }

        com.ixroto.kandy.api.services.calls.TerminationReason callTerminationReason = call.s();
        // A reduced reason of ctOtherUserHandleThisCall turns an answered call whose m() is true
        // into AnsweredOnOtherDeviceEvent.
        boolean isConflictingCall = CallTerminationReasonHelper.getReducedTerminationReason(callTerminationReason) == CallTerminationCode.ctOtherUserHandleThisCall;
        CallEndReason fullReason = CallTerminationReasonHelper.getFullTerminationReason(callTerminationReason);

        // Starts as unanswered when there is no reason, or when the reason's a() is 9902 or 9903;
        // the full reason below can override this.
        boolean isUnanswered = callTerminationReason == null
                || callTerminationReason.a() == 9902
                || callTerminationReason.a() == 9903;

        // SelfHangup counts as unanswered only when i() is 0 or less. Busy, no answer, rejected
        // and failed answer always count.
        switch (fullReason) {
            case SelfHangup:
                isUnanswered = call.i() <= 0;
                break;
            case CalleeBusy:
            case CalleeNoAnswer:
            case CalleeRejectCall:
            case AnswerFailed:
                isUnanswered = true;
                break;
        }

        CallTerminationCode terminationCodeForError = CallTerminationReasonHelper.getReducedTerminationReason(callTerminationReason);

        boolean isErrorCode = false;

        // Four reduced reasons count as errors and give a failed-call event for calls whose m() is
        // false.
        switch (terminationCodeForError) {
            case ctNoCredits:
            case ctUserNotRegisteredToSPiDR:
            case ctUnableToCallDestination:
            case ctUserNotExistsOnEXP:
                isErrorCode = true;
                break;
        }

        com.ixroto.kandy.call.core.spi.CallType callType = CallHelper.resolveCallType(call);

        final boolean isEstablished = call.q();
        final boolean isMpvisionCall = isMultiPartyCall();
        final com.ixroto.kandy.api.services.conference.ConferenceRoomDetails roomDetails = MultiPartyConferenceManager.getInstance().getRoomDetails();
        // Calls that are not q() and not multiparty are handled here; all others go to the video
        // and conference branch below.
        if ( !isEstablished && !isMpvisionCall) {
            // PSTN and SIP trunk calls get an out-call event whatever m() is.
            if (callType == com.ixroto.kandy.call.core.spi.CallType.PSTN || callType == com.ixroto.kandy.call.core.spi.CallType.SIP_TRUNK) {

                if (isUnanswered) {
                    callEvent = new UnansweredFringOutCallEvent();
                } else {
                    callEvent = new FringOutCallEvent();
                }

            } else {
                if(call.m()) {
                    if(callType == com.ixroto.kandy.call.core.spi.CallType.IN) {

                        // For IN calls j() decides: a non-null j() always gives
                        // FringInCallWithNumber, even when unanswered.
                        if (call.j() == null){
                            if (isUnanswered) {
                                callEvent = new UnansweredCallEvent();
                            } else {
                                callEvent = new FringInCallEvent();
                            }
                        }else {
                            callEvent = new FringInCallWithNumber(call.j());

                        }
                    } else {
                        // Unanswered is checked before the other-device conflict, so an unanswered
                        // call never becomes AnsweredOnOtherDeviceEvent.
                        if(isUnanswered){
                            if(isHuntGroupCall(call)) {
                                callEvent = new UnansweredHuntGroupCallEvent();
                            }else {
                                callEvent = new UnansweredIncomingVoiceCallEvent();
                            }
                        }else if(isConflictingCall) {
                            callEvent = new AnsweredOnOtherDeviceEvent();
                        } else {
                            if(isHuntGroupCall(call)) {
                                callEvent = new IncomingHuntGroupCallEvent();
                            }else {
                                callEvent = new IncomingVoiceCallEvent();
                            }
                        }
                    }
                } else {
                    // SIP calls always get SipOutCallEvent, before the unanswered and error
                    // checks.
                    if (callType == com.ixroto.kandy.call.core.spi.CallType.SIP) {
                        callEvent = new SipOutCallEvent();
                    } else if (isUnanswered) {
                        callEvent = new UnansweredOutgoingVoiceCallEvent();
                    } else if (isErrorCode) {
                        callEvent = new CallFailedLegacyEvent();
                    } else {
                        callEvent = new OutgoingVoiceCallEvent();
                    }
                }
            }
            // History entries from ended calls are stored already read.
            callEvent.setUnreadFlag(false);

        } else {

            boolean isIncoming = true;
            boolean isVideoCall = call.m();

            // A multiparty call with room details counts as incoming when the room's e() is null.
            if (isMpvisionCall  && roomDetails != null ) {
                isIncoming = roomDetails.e() == null;
                if (isIncoming) {
                    callEvent = new IncomingVideoConferenceCallEvent(roomDetails);
                } else {
                    callEvent = new OutgoingVideoConferenceCallEvent(roomDetails);
                }
            } else if (isVideoCall) {
                // Here isVideoCall holds m(), and it picks the incoming video events.
                if (isUnanswered) {
                    callEvent = new UnansweredIncomingVideoCallEvent();
                } else {
                    callEvent = new IncomingVideoCallEvent();
                }
            } else {
                // Calls with m() false in this branch get outgoing video events, or
                // CallFailedEvent for the four error reasons.
                if (isUnanswered) {
                    callEvent = new UnansweredOutgoingVideoCallEvent();
                } else if (isErrorCode) {
                    callEvent = new CallFailedEvent();
                } else {
                    callEvent = new OutgoingVideoCallEvent();
                }
            }
            callEvent.setUnreadFlag(false);

        }

        // Hunt-group events use the group name plus the contact name, move the contact to
        // b()_hunt@c() and carry i() as the duration; the three-way durations are not used here.
        if(isHuntGroupCall(call)) {
            final UserId userId = new UserId(call.e().a(), TServiceId.EServiceIdUnknown);
            final GsmContact buddy = ContactFactory.resolveContact(userId, null);

            callEvent.setDisplayName(getHuntGroupName(call) + " (" + buddy.getDisplayName() + ")");

            buddy.setSyncAccount(false);
            final String uri = call.e().b() + "_hunt@" + call.e().c();
            buddy.setUserId(new UserId(uri, TServiceId.EServiceIdUnknown));
            final FringContactsTable table = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
            table.resetNewFlag(buddy.getUserId());
            callEvent.setBuddyCallData(buddy, call.i());
        } else {

            // Three-way events pass their local address, peer and summed duration; others pass
            // nulls and -1.
            if (needDuration) {
                callEvent.setCallData(call, localAddress, peerAddress, fullDuration);
            } else {
                callEvent.setCallData(call, null, null, -1);
            }
        }

        String didIn = null;

        // For calls whose m() is true the DID comes from z(). For other calls it comes from a
        // lookup of f().b(), used only when the DID found is not the default.
        if (call.m()) {

            didIn = call.z();

            LogManager.logger.debug("CallManager:createCallEvent caller didin: " + didIn);


        } else {
            // Without f() the event is returned with no DID set.
            if(call.f() == null ){
                return callEvent;
            }

            DidDTO lookupResult = CommLookup
                    .getInstance()
                    .findDid(call.f().b());

            LogManager.logger.debug("CallManager:createCallEvent caller did: " + lookupResult);

            if (lookupResult != null && lookupResult.isDefault == false) {
                didIn = lookupResult.did;
            }
        }

        // didIn stays null when the lookup found nothing or found the default DID.
        callEvent.setDidIn(didIn);

        return callEvent;
    }

    private boolean isMultiPartyCall() {
        if (activeCall != null) {
            // Uses activeCall, not a call argument, so callers must check before activeCall is
            // cleared.
            return MultiPartyConferenceManager.getInstance().isInMPVCallWith(activeCall.e().b());
        }
        return false;
    }

    public AudioManager getAudioManager() {
        return audioManager;
    }

    private void setWifiEnabled(boolean state) {

        // On Android 10 and later apps cannot switch Wi-Fi themselves, so the internet
        // connectivity panel opens instead and state is ignored; restoring therefore opens the
        // panel too.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ) {
            Intent panelIntent = new Intent("android.settings.panel.action.INTERNET_CONNECTIVITY");
            panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            KandyApplication.getInstance().getAppContext().startActivity(panelIntent);
        }else {
            wifiManager.setWifiEnabled(state);
        }
    }

    @Nullable
    private WindowStack.WindowEntry buildCallScreenUi() {

        // Opens a Call window keyed on the remote a() under EOFServiceId.
        final UserId userId =   new UserId(activeCall.e().a(), TServiceId.EOFServiceId);
        return WindowStack.getInstance().open(WindowStack.WindowType.Call, userId , activeCall.e().a());

    }

    /**
     * Undoes the call's device changes in order: analytics resume, Wi-Fi, proximity wake lock,
     * proximity sensor, ringer mode, audio mode, then speaker. Audio mode goes back to normal only
     * if this class changed it and no GSM call is active.
     */
    private void restoreDeviceState(boolean isSpeakerPhoneOn) {

        LogManager.logger.debug(LOG_TAG + ":restoreDeviceState: ");

        LogManager.preload();

        GoogleAnalyticsManager reporter = KandyApplication.getInstance().getAnalyticsReporter();

        if (reporter != null) {
            reporter.resume();
        }

        // Wi-Fi comes back only when updateActiveCall turned it off.
        if (wifiDisabledByCall) {
            setWifiEnabled(true);
            wifiDisabledByCall = false;
        }

        LogManager.logger.debug(LOG_TAG + ":releaseIncomingLocks: ");

        PowerManager.WakeLock proxWakeLock = KandyApplication.getInstance().getProximityWakeLock();

        // Releases only a held lock and then clears the slot, so the next ring creates a fresh
        // one.
        if (proxWakeLock != null
            && proxWakeLock.isHeld()){
            proxWakeLock.release();
            LogManager.logger.verbose("Incoming Incoming-WakeLock released " + proxWakeLock);
            KandyApplication.getInstance().setProximityWakeLock(null);
        }
        KandyApplication.getInstance().getWakeLock();

        if (ProximitySensorEngine.getInstance().isActive()) {
            ProximitySensorEngine.getInstance().stopListening();
        }

        // Ringer mode is restored before the audio mode changes; restoreRingerMode does nothing
        // when no mode was saved.
        restoreRingerMode();
        CallManager callManager = KandyApplication.getInstance().getCallManager();

        if(audioModeSet) {
            // The GSM check runs only when the application returns a call manager.
            boolean isAnotherGSMCall = callManager != null && isInGsmCall();

            if (!isAnotherGSMCall) {

                // Audio is moved from bluetooth to the earpiece before returning to normal mode.
                if (isBluetoothAvailable()) {
                    setEarpieceOn();
                }

                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioModeSet = false;
                LogManager.logger.verbose("AudioMode = " + AudioManager.MODE_NORMAL);

                // Dell Streak specific: switch off automatic gain control
                if (DeviceDetector.getDeviceIndex() == 6) {
                    try {
                        AudioManager.class.getMethod("setVRModeOn", boolean.class).invoke(audioManager, false);
                        LogManager.logger.verbose("AudioCall:dellStreakDisableAGC false): Success");
                    } catch (Exception exc) {
                        LogManager.logger.debug("AudioCall:dellStreakDisableAGC false): couldn't disable or enable AGC on Dell Streak, might be a different firmware");
                    }
                }
            }
        }
        // The speaker state is applied last, after the audio mode change. hangup passes false, so
        // an ended call always leaves the speaker off.
        setSpeakerphoneOn(isSpeakerPhoneOn);
        LogManager.logger.verbose("Speakerphone is off");
    }

    public static void reEnableKeyguard() {

        try {
            // Clears the stored lock after re-enabling, so a second call does nothing.
            if (KandyApplication.getInstance().getKeyguardLock() != null) {
                KandyApplication.getInstance().getKeyguardLock().reenableKeyguard();
                KandyApplication.getInstance().setKeyguardLock(null);
                LogManager.logger.debug(LOG_TAG + ":reEnableKeyguard Keyguard released");
            }
        } catch (Exception e) {
            LogManager.logger.debug(LOG_TAG + ":reEnableKeyguard Keyguard couldn't be released");
        }
    }

    // Puts the ringer into silent mode during a call and saves the previous mode.
    private void silenceRinger() {

        LogManager.logger.debug(LOG_TAG + ":silentRingtoneMode: ");

        // Changing to silent needs notification-policy access; without it the ringer is left as it
        // is.
        if (!PermissionUtils.isNotificationPolicyGranted()) {
            LogManager.logger.error(LOG_TAG + ":silentRingtoneMode there is no permission to change Notifications Policy");
            return;
        }

        SharedPreferences startPref = KandyApplication.getInstance().getStartPreferences();

        // -1 means nothing is saved. Example: the first silence saves the normal mode and goes
        // silent; a second silence finds a saved mode and changes nothing, so the original mode is
        // kept for restore.
        int savedRingerMode = startPref.getInt("saved_ringer_mode", -1);
        // If a ringer mode is already saved then silent mode is already activated
        if (savedRingerMode == -1) {
            int actualRingerMode = audioManager.getRingerMode();
            // commit writes synchronously, so the saved mode is on disk before the ringer is
            // changed.
            startPref.edit().putInt("saved_ringer_mode", actualRingerMode).commit();
            LogManager.logger.debug(LOG_TAG + ":silentRingtoneMode:  ringerMode set to: RINGER_MODE_SILENT");
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        }

    }



private void restoreRingerMode()
    {
        LogManager.logger.debug(LOG_TAG + ":restoreRingtoneMode: ");

        // Without policy access the saved mode is kept for a later attempt.
        if ( !PermissionUtils.isNotificationPolicyGranted() )
        {
            LogManager.logger.error(LOG_TAG + ":restoreRingtoneMode there is no permission to change Notifications Policy");
            return;
        }

        SharedPreferences startPref = KandyApplication.getInstance().getStartPreferences();
        int savedRingerMode = startPref.getInt("saved_ringer_mode", -1);

        // Any saved value of 0 or more is applied, then the key is removed so the restore happens
        // only once.
        if (savedRingerMode >= 0)
        {
            audioManager.setRingerMode(savedRingerMode);

            // Used only for the log line; an unknown mode logs an empty string.
            String ringerModeStr = "";

            switch (savedRingerMode)
            {
                case AudioManager.RINGER_MODE_VIBRATE:
                    ringerModeStr = "RINGER_MODE_VIBRATE";
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    ringerModeStr = "RINGER_MODE_NORMAL";
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    ringerModeStr = "RINGER_MODE_SILENT";
                    break;

            }

            LogManager.logger.debug(LOG_TAG + ":restoreRingtoneMode:  ringerMode set to: " + ringerModeStr);

            KandyApplication.getInstance().getStartPreferences().edit().remove("saved_ringer_mode").commit();

            LogManager.logger.verbose("RingerMode = " + savedRingerMode);

        }
    }

    private void removeInCallNotification() {
        LogManager.logger.verbose("Call:removeInCallNotification " + inCallNotification);
        if (inCallNotification != null) {
            // Unregistered and set to null together, so createInCallNotification builds a new
            // event next time.
            KandyApplication.getInstance().getSettingsManager().unregisterEvent(inCallNotification);
            inCallNotification = null;
        }
    }

    public void setBluetoothOn(boolean newBluetoothOnStatus) {

        LogManager.logger.debug( "AudioCall:setBluetoothOn " + newBluetoothOnStatus + " perv status:" + bluetoothOn);

        // Only true changes the route; false does nothing, and leaving bluetooth goes through
        // setEarpieceOn or setSpeakerphoneOn.
        if (newBluetoothOnStatus)
        {
            audioRouter.setAudioRoute(AudioOutput.BLUETOOTH);
        }
    }

    public boolean isBluetoothOn() {

        return audioRouter.isAudioRouteActive(AudioOutput.BLUETOOTH);
    }

    public boolean isBluetoothAvailable() {

        return audioRouter.isAudioRouteAvailable(AudioOutput.BLUETOOTH);
    }

    @Nullable
    public GsmContact getFarEnd() {
        return activeContact;
    }

    /**
     * @param activeAudioRoute the new active audio route.
     */
    @Override
    public void onActiveAudioRouteChanged(AudioOutput activeAudioRoute) {

        LogManager.logger.debug( LOG_TAG + ":onActiveAudioRouteChanged:  activeAudioRoute = " + activeAudioRoute);

        // The proximity sensor follows each route change, since only the earpiece route uses it.
        updateProximitySensor();
    }

    /**
     * Triggered each time an audio route (speaker phone, bluetooth, etc.) becomes available or unavailable.
     * @param availableAudioRoutes the new available audio routes.
     */
    @Override
    public void onAvailableAudioRoutesChanged(HashSet<AudioOutput> availableAudioRoutes) {

        LogManager.logger.debug( LOG_TAG + ":onAvailableAudioRoutesChanged:  availableAudioRoutes = " + availableAudioRoutes);

        // A newly available or lost route makes updateAudioRoute choose again.
        updateAudioRoute();
    }

    private void updateAudioRoute(){
        // During a call bluetooth wins whenever it is available; otherwise the stored speaker
        // choice is applied.
        if (isInCall() && isBluetoothAvailable()) {
            setBluetoothOn(true);
        } else {
            setSpeakerphoneOn(speakerphoneOn);
        }
    }

    public void updateProximitySensor() {

        LogManager.logger.debug( LOG_TAG + ":updateProximitySensor: ActiveAudioRoute() = " + getAudioRoute());
        // Bluetooth, headphones and speaker turn the sensor off. Earpiece starts it only during a
        // call and only if it is not already running. Any other route changes nothing.
        switch (getAudioRoute()){
            case BLUETOOTH:
            case HEADPHONES:
            case SPEAKER:
                disableProximitySensor();
                break;
            case EARPIECE:
                if(!isInCall() ||
                        ProximitySensorEngine.getInstance().isActive()){
                    return;
                }
                ProximitySensorEngine.getInstance().startListening();
        }
    }

    public static void disableProximitySensor() {

        // Checks isActive first, so stopping is skipped when the sensor is not running.
        if(ProximitySensorEngine.getInstance().isActive()) {
            ProximitySensorEngine.getInstance().stopListening();
        }
    }

    public boolean hasMultipleCalls(){
        // True only with two or more listed calls.
        return callList != null && callList.size() > 1;
    }

    public boolean isConferenceCall(){

        // True only when the active call's e().b() is exactly "conference".
        return activeCall != null && activeCall.e() != null && activeCall.e().b().equals("conference");

    }
}
