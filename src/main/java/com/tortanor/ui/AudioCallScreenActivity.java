/*
 * Runs the call screen for one call at a time. It picks an incoming or an active layout from the
 * call's state, and each switchState method redraws the screen for one call state. Runtime
 * permissions are checked before an outgoing call is established or an incoming one is answered,
 * and onRequestPermissionsResult picks the flow up again by request code. During the call it turns
 * camera video and screen sharing on and off through the call manager's request sender, swaps the
 * audio and video containers, and drives a network-quality balloon from MOS reports using
 * mPrevState, mCurrentState and stateChanged. After termination it shows the end reason with
 * cancel, redial and message buttons and can close itself on a timer.
 */
package com.tortanor.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.PopupMenu;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.services.calls.KandyView;
import com.ixroto.kandy.api.services.calls.CallOperationListener;
import com.ixroto.kandy.api.services.calls.CallMediaType;
import com.ixroto.kandy.api.services.calls.UserAddress;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.talsatix.CallManager;
import com.talsatix.CallSoundManager;
import com.talsatix.DeviceDetector;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.TimelineAdapter;
import com.talsatix.UserId;
import com.talsatix.UserProfile;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.comm.AndroidDeviceConnectivityMonitor;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.helpers.UiHelper;
import com.talsatix.call.action.CallActionListener;
import com.talsatix.log.CallControl;
import com.talsatix.log.LogManager;
import com.talsatix.camera.ScreenCapturer;
import com.talsatix.camera.quality.MosListener;
import com.talsatix.camera.quality.NetworkQualityReport;
import com.talsatix.rating.MarketRateManager;
import com.talsatix.ui.CallScreenState;
import com.talsatix.ui.ConnectingBarView;
import com.talsatix.ui.DtmfTones;
import com.talsatix.ui.SlidingTab;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.calltermination.CallEndReason;
import com.tortanor.ui.calltermination.CallTerminationCode;
import com.tortanor.ui.calltermination.CallTerminationReasonHelper;
import com.tortanor.ui.dialer.KeypadView;

import java.util.HashMap;
import java.util.Observable;

/**
 * Call, call manager, far-end contact and most view fields are inherited from CallScreenActivity.
 * The layout init methods here rebind the views after every setContentView, so view fields hold
 * nothing useful until buildUI has run for the current call.
 */
public class AudioCallScreenActivity extends CallScreenActivity {
    protected static final String TAG = "AudioCallScreenActivity";

    /**
     * Request code for the permissions an outgoing call needs. RECORD_AUDIO is always at index 0
     * and CAMERA at index 1 for a video call, and the result handler relies on that order.
     */
    private static final int OUTGOING_CALL_PERMISSIONS_REQUEST = 60022;
    /**
     * Asked after the microphone is settled for a call where mCurrentCall.m() is true. A granted
     * result reloads the far-end profile through syncProfile.
     */
    private static final int INCOMING_CALL_CONTACT_PERMISSIONS_REQUEST = 60023;
    /**
     * Shares its result branch with code 5552, but a grant under this code first re-attaches the
     * video views through refreshVideoCall before video mode is toggled.
     */
    private static final int PERMISSION_REQUEST_SET_VIDEO_FRAMES = 60011;
    /**
     * The config value is in seconds and is read once when the class loads; multiplying by 1000
     * gives the postDelayed delay in milliseconds, so a setting of 5 hides the video controls 5000
     * ms after they were shown.
     */
    private static final int CHOCOLATE_BAR_DISAPEAR_DELAY = FeatureConfig.getInt("feature_timeout_to_hide_views_in_video_call") * 1000;
    /**
     * Created anew by initIncomingCallLayout and initActiveCallLayout for the current far end;
     * syncProfile callbacks call it to reload or reset the contact image.
     */
    @Nullable
    ContactImageLoader mContactImageLoader;
    /**
     * Video-mode timer label; found again by initVideoInfoSection whenever video mode is entered,
     * and written together with the audio timer on every tick.
     */
    @Nullable
    protected TextView mActiveVideoCallTime;
    /**
     * Title shown over the video; videoOnBottomMenuBtnClicked switches it between the plain caller
     * name and the name with the video-call suffix.
     */
    @Nullable
    protected TextView mActiveVideoCallTitle;
    /**
     * Local camera preview; refreshVideoCall and the redial path hand it to the call object, and
     * setVideoFrames resizes it to a small preview or expands it.
     */
    @Nullable
    protected KandyView mLocalVideoView;
    /**
     * Remote party's video; shown whenever the call reports incoming video, and made invisible or
     * gone otherwise.
     */
    @Nullable
    protected KandyView mRemoteVideoView;
    /**
     * Top control bar of the active layout. mChocolateBarTimerCallback is posted on this view and
     * removed from it, so every pending hide is tied to it.
     */
    @Nullable
    protected ViewGroup mBottomBarFullLayout;
    /**
     * Set only by initAdMob; onResume, onPause and onDestroy pass the activity lifecycle on to it
     * when it exists.
     */
    @Nullable
    private AdView mAdView;
    /**
     * Caller title last computed by getCallTitleText; syncProfile refreshes it when the profile
     * changes.
     */
    private String mCaller;
    /**
     * Digits sent as DTMF since the active layout was last created. initActiveCallLayout resets it
     * to empty before initCallerDetailsUI reads its length.
     */
    private String mDtmfStr;
    /**
     * Stops setupDialpad from attaching the key listener twice. onCreateForNewCall clears it so a
     * new call's keypad gets the listener again.
     */
    private boolean mDialpadReady = false;
    /**
     * Holds mCurrentCall.l() as it was when screen sharing started. stopScreenShare uses it to
     * choose between switching back to the camera and turning video off altogether.
     */
    private boolean isSendingVideo = false;
    /**
     * Taken from the SHOW_PHONE_NUMBER extra for an outgoing call and passed to
     * CallHelper.updateIncomeCallNumber. It stays true when the intent has no extras at all.
     */
    private boolean showPhoneNumber = true;
    /**
     * Quality state-machine flag. It is set when a MOS report moves out of the previous band, and
     * setByGood or setByExcellent clear it when they show the balloon for the new band.
     */
    private boolean stateChanged = false;
    /**
     * Whether the outgoing call was started as a video call. It is read from the IS_SEND_VIDEO
     * extra and decides whether CAMERA is requested along with RECORD_AUDIO.
     */
    boolean isSendVideo;
    /**
     * Container for the video views; setVideoLayoutVisibility shows it and hides mAudioLayout in
     * video mode, and does the reverse otherwise.
     */
    @Nullable
    private FrameLayout mVideoLayout;
    @Nullable
    private LinearLayout mAudioLayout;
    /**
     * Points at either the audio-mode balloon or the video-mode balloon. setVideoLayoutVisibility
     * rebinds it, and mNetworkQualityText with it, whenever the mode changes.
     */
    @Nullable
    private LinearLayout mNetworkIndicatorBalloon;
    private TextView mNetworkQualityText;
    /**
     * At most one listener is registered at a time: enableNetworkQualityReportFeature removes the
     * old one before adding a new one, and onPause removes it.
     */
    private MosListener mQualityListener;

    /**
     * Looked up in initActiveCallLayout from the active call layout.
     */
    @Nullable
    LinearLayout mGroupContactsLinearayout;

    /**
     * Posted on mBottomBarFullLayout by manageViewsVisibilityOnVideoCall to hide the video
     * controls after CHOCOLATE_BAR_DISAPEAR_DELAY; every path that must keep the bar on screen
     * removes it first.
     */
    @NonNull
    private Runnable mChocolateBarTimerCallback = new Runnable() {
        @Override
        public final void run() {
            hideViewsInVideoLandscapeMode();
        }
    };

    /**
     * Each key sends one DTMF tone and appends it to mDtmfStr, which initActiveCallLayout resets
     * to empty. The title and subtitle are set to GONE so the typed digits take their place.
     */
    @NonNull
    private KeypadView.KeyPressListener mDialerButtonClick = new KeypadView.KeyPressListener() {
        @Override
        public final void onKeyPress(char c, int i) {
            // The tone goes to the remote side before the screen updates, so it is sent even if a
            // later display step fails.
            mCallManager.sendDtmf(c);
            // Digits build up across key presses, e.g. pressing 1, 2 and # shows "12#".
            mDtmfStr += c;
            mActiveCallDtmfDisplay.setText(mDtmfStr);
            // The local key sound is optional and controlled by config; the key code i picks the
            // tone through DtmfTones.fromKeyCode.
            if (FeatureConfig.getBoolean2("featureEnable_playing_dtmf_sound_in_call_keypad")) {
                mCallManager.playSound(DtmfTones.fromKeyCode(i));
            }
            mActiveCallTitle.setVisibility(View.GONE);
            mActiveCallSubTitle.setVisibility(View.GONE);
        }
    };

    /**
     * Only logs which handle triggered; answering and rejecting happen in mSlidingActionListener.
     */
    @NonNull
    private SlidingTab.OnTriggerListener mOnTriggerListener = new SlidingTab.OnTriggerListener() {
        @Override
        public final void onTrigger(int whichHandle) {
            LogManager.logger.verbose(AudioCallScreenActivity.TAG + ":OnTriggerListener whichHandle=" + whichHandle);
        }
    };

    /**
     * Handle 1 answers and handle 2 rejects; any other handle value does nothing.
     */
    @NonNull
    private SlidingTab.OnActionListener mSlidingActionListener = new SlidingTab.OnActionListener() {
        @Override
        public final void onActionEnded(int whichHandle) {
            LogManager.logger.verbose(AudioCallScreenActivity.TAG + ":onActionEnded whichHandle=" + whichHandle);
            switch (whichHandle) {
                case 1:
                    // The active layout replaces the incoming one before accept, matching
                    // handleAnswerCall's single-call path, so the following state callbacks find
                    // the active views.
                    initActiveCallLayout();
                    accept();
                    // The end-call button stays disabled while the answer is in flight;
                    // switchStateCallInProgress enables it again.
                    enableEndCallButton(false);
                    break;
                case 2:
                    // A value of -1 marks that no call layout is in use; switchStateInitial
                    // returns early on it.
                    mCurrentLayout = -1;
                    reject();
                    // If other calls remain after the reject, the screen goes back to one of them
                    // instead of closing.
                    if(mCallManager.getCallList().size() > 0 ) {
                        LogManager.logger.debug(TAG +" : onActionEnded: There is an active call in call list.");
                        backToPreviousCall();
                        break;
                    }
                    finish();
                    break;
            }
        }
    };
    /**
     * Records the last video direction seen by setVideoFrames, keyed by the string
     * mCurrentCall.a() returns; a key seen for the first time starts as UNKNOWN.
     */
    @NonNull
    private HashMap<String, VideoState> videoViewStateMap = new HashMap<>();

    /**
     * Observer callback; onResume registers this activity with the connection manager and onPause
     * unregisters it. Losing the network resets mPrevState to UNDEFINED, so the next MOS report
     * goes through setByUnderfinded and shows the balloon again; while the network is up, the
     * quality listener is registered afresh.
     */
    @Override
    public void update(Observable observable, Object obj) {
        if (!AndroidDeviceConnectivityMonitor.isNetworkAvailable(this)) {
            mPrevState = CallQualityState.UNDEFINED;
        } else if (FeatureConfig.getBoolean2("featureShow_network_quality_indicator") && FeatureConfig.getBoolean2("featureEnable_network_quality_report")) {
            enableNetworkQualityReportFeature();
        }
    }


    /**
     * The loop first scans every returned permission, so a RECORD_AUDIO denial is handled whatever
     * the request code was, and it records whether READ_CONTACTS was denied. The switch then
     * continues the flow that asked for the permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean contactsPermissionGranted = true;

        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.RECORD_AUDIO) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                // A false answer from shouldShowRequestPermissionRationale after a denial brings
                // up the app's own dialog, which ends the call; otherwise the microphone is asked
                // for again under the same request code.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    showRationaleDialogForAudio();
                } else {
                    handleAudioCallPermissions(requestCode);
                }
            }
            // contactsPermissionGranted stays true when READ_CONTACTS was not part of this request
            // at all.
            if (permissions[i].equals(Manifest.permission.READ_CONTACTS) && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                contactsPermissionGranted = false;
            }
        }

        switch (requestCode) {
            // Camera result from the video toggle, code 5552, or from the frame-refresh request;
            // only the first result is checked.
            case 5552:
            case PERMISSION_REQUEST_SET_VIDEO_FRAMES: {
                if (grantResults.length != 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        if (requestCode == PERMISSION_REQUEST_SET_VIDEO_FRAMES) {
                            refreshVideoCall();
                        }
                        // Toggles video mode again now that the camera is granted;
                        // onVideoModeClicked never reads its view argument, so null is fine.
                        onVideoModeClicked(null);
                    } else {
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                            showRationaleDialogForVideo(requestCode);
                        } else {
                            // Calling onVideoModeClicked again re-enters its permission check,
                            // which can ask for the camera once more.
                            onVideoModeClicked(null);
                        }
                    }
                }
                break;
            }
            // Code 5553 is the microphone request raised by handleAudioCallPermissions for both
            // outgoing and incoming calls.
            case 5553:
                if (grantResults.length != 0 && mCurrentCall != null) {
                    // When mCurrentCall.m() is false, a granted microphone establishes the call,
                    // but only while it is still INITIAL; the case ends here either way.
                    if (!mCurrentCall.m()) {
                        if (mCurrentCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.INITIAL) {
                            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                establishCall();
                            }
                        }
                        break;
                    } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED && !contactsPermissionGranted) {
                        // When mCurrentCall.m() is true, a granted microphone with READ_CONTACTS
                        // denied in this same result goes on to ask for contacts.
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, INCOMING_CALL_CONTACT_PERMISSIONS_REQUEST);
                    }
                }
                break;
            // Three outcomes keyed on permissions[0]: microphone granted, camera granted on its
            // own, or the first permission denied.
            case OUTGOING_CALL_PERMISSIONS_REQUEST:
                if (grantResults.length != 0 && mCurrentCall != null && !mCurrentCall.m()) {
                    // With microphone first, video goes ahead only if a second result exists and
                    // was granted. For example, [RECORD_AUDIO, CAMERA] with [GRANTED, DENIED]
                    // starts an audio-only call.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.RECORD_AUDIO)) {
                        if (mCurrentCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.INITIAL) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    handleOutgoingCall(grantResults.length == 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED);
                                }
                            });
                        }
                    } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED && permissions[0].equals(Manifest.permission.CAMERA)) {
                        // A camera-only request at index 0 means the microphone was not part of
                        // it, so a grant continues the call with video.
                        if (mCurrentCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.INITIAL) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    handleOutgoingCall(true);
                                }
                            });
                        }
                    } else if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                        // The first permission was denied and CAMERA is among the requested ones.
                        // If the system will not prompt again, the settings dialog appears;
                        // otherwise the call goes on without video. A denial of RECORD_AUDIO alone
                        // was already handled by the loop above.
                        if ((permissions[0].equals(Manifest.permission.CAMERA) || (permissions.length == 2 && permissions[1].equals(Manifest.permission.CAMERA)))
                                && !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                            showRationaleDialogForVideo(requestCode);
                        } else if (permissions[0].equals(Manifest.permission.CAMERA) || (permissions.length == 2 && permissions[1].equals(Manifest.permission.CAMERA))) {
                            handleOutgoingCall(false);
                        }
                    }
                }
                break;
            case INCOMING_CALL_CONTACT_PERMISSIONS_REQUEST:
                // With contacts readable, the far-end profile is loaded again so the real name and
                // image can replace the defaults.
                if (contactsPermissionGranted) {
                    syncProfile();
                }
                break;
        }
    }

    /**
     * The positive and negative buttons both end the call; the negative one also shows the
     * not-allowed toast first.
     */
    private void showRationaleDialogForAudio() {
        String appName = getString(R.string.app_name);
        PermissionUtils.showPermissionRationale(this,
                getString(R.string.call_screen_record_audio_permissions_required_dialog_text, appName, appName),
                new BaseAlertDialogFragment.DialogActionListener() {
                    @Override
                    public void onNeutral() {

                    }

                    @Override
                    public void onPositive() {
                        LogManager.logger.warn(TAG + ":doPositiveClick: do finish call and go to settings");
                        endCall();
                    }

                    @Override
                    public void onNegative() {
                        LogManager.logger.warn(TAG + ":doNegativeClick: No RECORD AUDIO permission granted");
                        showActionNotAllowed();
                        endCall();
                    }
                });
    }

    /**
     * requestCode decides what "not now" does. For the outgoing request the call goes on as audio
     * only; otherwise video mode is toggled again. "Settings" opens the app settings and, for the
     * outgoing request, continues the call as video.
     */
    private void showRationaleDialogForVideo(final int requestCode) {
        // requestCode is captured by the listener, so the same dialog serves both the
        // outgoing-call flow and the video toggle.
        DialogHelper.showAlertDialogWithUserResponse(this,
                getString(R.string.app_name),
                getString(R.string.call_screen_camera_permissions_required_dialog_text, getString(R.string.app_name)),
                R.string.permissions_dialog_action_settings,
                R.string.permissions_dialog_action_not_now,
                true,
                new BaseAlertDialogFragment.DialogActionListener() {
                    @Override
                    public void onNeutral() {

                    }

                    @Override
                    public void onPositive() {
                        PermissionUtils.openAppSettings(AudioCallScreenActivity.this);
                        if (requestCode == OUTGOING_CALL_PERMISSIONS_REQUEST) {
                            handleOutgoingCall(true);
                        }
                    }

                    @Override
                    public void onNegative() {
                        LogManager.logger.warn(TAG + ":doNegativeClick: No CAMERA permission granted");
                        if(requestCode == OUTGOING_CALL_PERMISSIONS_REQUEST) {
                            handleOutgoingCall(false);
                            return;
                        } else {
                            onVideoModeClicked(null);
                        }
                    }
                });
    }

    /**
     * Activity setup comes from the superclass; everything that depends on the call runs in
     * onCreateForNewCall.
     */
    public void onCreate(Bundle savedInstanceState) {
        LogManager.logger.debug(TAG + ":onCreate: savedInstanceState: " + savedInstanceState);
        super.onCreate(savedInstanceState);
        onCreateForNewCall();
    }

    /**
     * Also run from onNewIntent when a new outgoing call arrives. It resets the per-call flags,
     * builds the layout, loads the profile, and then starts the outgoing flow, the incoming
     * permission checks, or restores video for a call already in progress.
     */
    public void onCreateForNewCall() {
        LogManager.logger.debug(TAG + ":onCreateForNewCall");
        // Cleared so the keypad of the layout built below gets its listener again.
        mDialpadReady = false;
        isSendingVideo = false;
        stateChanged = false;
        // Without a call there is nothing to show: it returns to another listed call if any
        // exists, and otherwise closes.
        if (mCurrentCall == null) {
            LogManager.logger.error(TAG + ":onCreateForNewCall Active call is null");
            if (mCallManager.getCallList().size() > 0) {
                LogManager.logger.debug(TAG + " : onCreateForNewCall: There is an active call in call list.");
                backToPreviousCall();
                return;
            }
            finish();
            return;
        }
        // buildUI must run before syncProfile, because the profile callbacks write into the title
        // views and mContactImageLoader that the layout init creates.
        buildUI(CallScreenState.fromCall(mCurrentCall));
        syncProfile();

        // Outgoing flow: when mCurrentCall.m() is false and the call is still INITIAL, the extras
        // are read, permissions requested, and the call set up at once only if they are already
        // held; otherwise the OUTGOING_CALL_PERMISSIONS_REQUEST result continues it.
        if (!mCurrentCall.m() && com.ixroto.kandy.api.services.calls.KandyCallState.INITIAL == mCurrentCall.c()) {
            LogManager.logger.debug(TAG + ":onCreateForNewCall creating outgoing call");
            isSendVideo = false;

            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                isSendVideo = extras.getBoolean("IS_SEND_VIDEO");
                // getBoolean returns false for a missing key, so extras without SHOW_PHONE_NUMBER
                // turn the number off, while having no extras at all keeps the default of true.
                showPhoneNumber = extras.getBoolean("SHOW_PHONE_NUMBER");
            }

            // The array holds one or two entries and their order matters: the result handler reads
            // index 0 as the microphone and index 1 as the camera.
            String[] permissions = new String[isSendVideo ? 2 : 1];
            permissions[0] = Manifest.permission.RECORD_AUDIO;
            if (isSendVideo) permissions[1] = Manifest.permission.CAMERA;

            if(PermissionUtils.checkAndRequestPermissions(this, permissions, OUTGOING_CALL_PERMISSIONS_REQUEST)) {
                handleOutgoingCall(isSendVideo);
            }
        } else if (mCurrentCall.m() && !CallManager.isCallActive(mCurrentCall.c())) {
            // When mCurrentCall.m() is true and the call is not active yet, the microphone is
            // asked for first under 5553; contacts are asked for only once the microphone is
            // already held.
            if(!PermissionUtils.hasPermission(Manifest.permission.RECORD_AUDIO)) {
                handleAudioCallPermissions(5553);
            } else {
                PermissionUtils.checkAndRequestPermissionIfNeeded(this, Manifest.permission.READ_CONTACTS, INCOMING_CALL_CONTACT_PERMISSIONS_REQUEST);
            }
        } else if (mCallManager.isInCall()) {
            // A call that is already in progress gets its video views set up again from the call's
            // own flags.
            setVideoFrames(mCurrentCall.l(), mCurrentCall.k());
        }

        // Credit and package warnings apply only to PSTN calls where mCurrentCall.m() is false,
        // and only when packages are enabled.
        if (FeatureConfig.getBoolean2("featureEnable_packages")
                && !mCurrentCall.m()
                && mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.PSTN) {
            KandyApplication.getInstance().getBillingManager();
            long expireDate = KandyApplication.getInstance().getStartPreferences().getLong("billing_next_expire_date", 0L);
            int showPopupExpireDays = FeatureConfig.getInt("featureShow_popup_packege_expire_within_a_period_in_days");
            LogManager.logger.debug("BillingKandyManager isPackageExpireSoon expireDate: " + expireDate + " showPopupExpireDays: " + showPopupExpireDays);
            // Days are turned into milliseconds as a long, so large values do not overflow int.
            // With 3 days the window is 259,200,000 ms; an expiry 2 days away leaves 172,800,000
            // ms, which is inside it, and an expiry already past gives a negative gap, which also
            // counts as soon.
            boolean isPackageExpireSoon = showPopupExpireDays > 0 && expireDate > 0L
                    && expireDate - System.currentTimeMillis() < showPopupExpireDays * 86400000L;
            if (!isPackageExpireSoon) {
                float balance = KandyApplication.getInstance().getStartPreferences().getFloat("billing_current_balance", 0.0F);
                int showPopupBelowCredit = FeatureConfig.getInt("featureShow_popup_below_credit");
                LogManager.logger.debug("BillingKandyManager isLowBalance balance: " + balance + " showPopupBelowCredit: " + showPopupBelowCredit);
                // The low-balance check runs only when the package is not close to expiry. With a
                // threshold of 5, a balance of 3.2 shows the dialog; a balance of exactly 0 does
                // not, and neither does any threshold of 0.
                if (showPopupBelowCredit > 0 && balance > 0.0F && balance < showPopupBelowCredit) {
                    DialogHelper.showNoNetworkDialogIfNeeded(this);
                }
            } else {
                DialogHelper.showNoNetworkDialogIfNeeded(this);
            }
        }

        if (FeatureConfig.getBoolean2("featureEnable_pull_pending_message_before_call")) {
            KandyApplication.getInstance().getImManager().pullPendingMessages();
        }
        // A screen share still running for the reused activity gets its capture size recomputed
        // for the current display.
        if (mCapturerSource != null) {
            changeScreenSharingResolution();
        }
    }

    /**
     * Sets the video frames for sending only, since the remote side has no media yet, and plays
     * the connecting sound. The call is established directly if the microphone is granted;
     * otherwise the 5553 request does it once the user grants it.
     */
    private void handleOutgoingCall(boolean isSendVideo) {
        setVideoFrames(isSendVideo, false);
        LogManager.logger.info(TAG + ":handleOutgoingCall:  start endCallDelayTimer ");
        CallSoundManager.getInstance().playEstablishCallSound();

        if (PermissionUtils.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            establishCall();
        } else {
            handleAudioCallPermissions(5553);
        }
    }

    /**
     * On success the call manager receives the call's new state and the UI logger records
     * ESTABLISH; on failure the dropped-call sound plays and the logger records the response code
     * and error.
     */
    private void establishCall() {

        mCallManager.establish(new CallOperationListener() {
            @Override
            public void a(@NonNull com.ixroto.kandy.api.services.calls.KandyCall call2) {
                LogManager.logger.debug(TAG + ":establishCall(...).new KandyCallResponseListener() {...}:onRequestSucceeded establish call text");
                mCallManager.onCallStateChanged(call2.c(), call2);
                mActiveCallUiLogger.performAction(CallControl.CallAction.ESTABLISH);
            }

            @Override
            public void a(com.ixroto.kandy.api.services.calls.KandyCall call2, int responseCode, String error) {
                CallSoundManager.getInstance().playDroppedCallSound();
                mActiveCallUiLogger.performAction(CallControl.CallAction.ESTABLISH, responseCode, error);
                LogManager.logger.error(TAG + ":establishCall(...).new KandyCallResponseListener() {...}:onRequestFailed text");
            }
        });
    }

    /**
     * Loads the far-end profile. A downloaded image reloads the contact picture, a changed profile
     * rebuilds the far end and the title, and a profile without a server image id resets the
     * picture to the default. Every view change is posted with runOnUiThread.
     */
    private void syncProfile() {
        UserId userId = mCallManager.getFarEnd().getUserId();

        ProfileManager.getInstance().loadUserProfileImage(userId, new ProfileManager.ProfileCallback() {
            @Override
            public void onSuccess(Uri filePath) {
                LogManager.logger.debug(TAG + ":syncProfile().onMediaDownloadSucceed:  profile image download finished");
                // Callbacks that arrive while the activity is finishing leave the views alone.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogManager.logger.debug(TAG + ":syncProfile() profile image changed: ");
                            mContactImageLoader.loadImage();
                        }
                    });
                }
            }

            @Override
            public void onProfileLoadedWithChange(@Nullable final UserProfile userProfile, boolean hasChanged) {
                if (!isFinishing()) {
                    if (userProfile != null && hasChanged && mCallManager.getFarEnd() != null) {
                        // The far end is rebuilt from the profile's user id before it and the
                        // title are read again, so the new name is used.
                        mCallManager.getFarEnd().buildFromUserId(userProfile.getUserId());
                        mFarEnd = mCallManager.getFarEnd();
                        mCaller = getCallTitleText();

                        final String displayName;
                        // When mCurrentCall.n() is true, the name is wrapped in the
                        // mpv_incoming_call_header_title format; otherwise it is used as is.
                        if (mCurrentCall.n()) {
                            displayName = String.format(getString(R.string.mpv_incoming_call_header_title), mCaller);
                        } else {
                            displayName = mCaller;
                        }

                        LogManager.logger.debug(TAG + ":syncProfile():FringProfileManager.GetUserProfileListener().onRequestSucceeded:  profile updated mCallerDisplayName " + displayName);
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                // When mCurrentCall.m() is true the incoming title gets the
                                // possibly wrapped name; otherwise the active title gets the plain
                                // mCaller.
                                if (mCurrentCall.m()) {
                                    updateDisplayName(displayName);
                                } else if (mActiveCallTitle != null) {
                                    mActiveCallTitle.setText(mCaller);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onProfileLoaded(@NonNull final UserProfile userProfile) {
                LogManager.logger.debug(TAG + ":syncProfile():FringProfileManager.GetUserProfileListener().onMediaDeleted()");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (StringUtils.isEmpty(userProfile.getProfileImageServerId())) {
                            mContactImageLoader.showDefaultImage();
                            mContactImageLoader.loadImage();
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorId, String error) {
                LogManager.logger.error(TAG + ":syncProfile():FringProfileManager.GetUserProfileListener().onRequestFailed errorCode : " + errorId + " " + error);
            }
        });
    }

    /**
     * The menu button is shown when MultiPartyConferenceManager reports a session with the far-end
     * address, or when mCurrentCall.n() is true; without an address, only n() decides.
     */
    private void setMenuButtonVisible() {
        if (mMenuButton != null) {
            UserAddress username = mCurrentCall.e();
            boolean isInMPVCall = false;
            if (username != null) {
                isInMPVCall = MultiPartyConferenceManager.getInstance().isInMPVCallWith(username.b());
            }
            if (isInMPVCall || mCurrentCall.n()) {
                mMenuButton.setVisibility(View.VISIBLE);
            } else {
                mMenuButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The ad view is destroyed before the superclass tears the activity down.
     */
    public void onDestroy() {
        LogManager.logger.verbose(TAG + ":onDestroy");
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * The keyguard is disabled and full screen applied before super.onResume. Connectivity and
     * quality listeners are registered here and removed in onPause, so they only run while the
     * screen is in front.
     */
    public void onResume() {
        LogManager.logger.debug(TAG + ":onResume: ");
        mCallManager.disableKeyguard();
        setFullScreen();

        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        KandyApplication.getInstance().getConnectionManager().registerObserver(this);
        if (FeatureConfig.getBoolean2("featureShow_network_quality_indicator") && FeatureConfig.getBoolean2("featureEnable_network_quality_report")) {
            enableNetworkQualityReportFeature();
        }
        Intent intentData = getIntent();
        intentData.getAction();
        // The finishScreenShare extra stops a running share only when a capture source exists. The
        // extra is removed first, so a later resume with the same intent does not toggle sharing
        // again.
        if (intentData.getBooleanExtra("finishScreenShare", false) && mCapturerSource != null) {
            LogManager.logger.debug(TAG + ":onResume: stop screen share");
            intentData.removeExtra("finishScreenShare");
            // With mCapturerSource set, this call always takes the stop branch of
            // onScreenShareModeClicked.
            onScreenShareModeClicked(mScreenshareButton);
        }
        enableEndCallButton(true);

        if (mBottomBarFullLayout != null) {
            // In landscape the controls start hidden, the menu closed and the bottom menu button
            // marked selected; in portrait the bar and its opacity layer are shown.
            if (getResources().getBoolean(R.bool.is_landscape)) {
                hideViewsInVideoLandscapeMode();
                closeChocolateBar();
                if (mBottomMenu != null) {
                    mBottomMenu.setSelected(true);
                }
            } else {
                mBottomBarFullLayout.setVisibility(View.VISIBLE);
                if (mVideoCallOpacityLayer != null) {
                    mVideoCallOpacityLayer.setVisibility(View.VISIBLE);
                }
            }
        }
        setMenuButtonVisible();
    }

    /**
     * When the call manager asks to go to the background, the flag is cleared and the home screen
     * is launched before finishing, so the next finish behaves normally.
     */
    @Override
    public void finish() {
        LogManager.logger.verbose(TAG + ":finish");
        if (mCallManager != null && mCallManager.shouldGoToBackground) {
            mCallManager.shouldGoToBackground = false;
            LogManager.logger.verbose(TAG + ":finish should go BG after call is ended: " + mCallManager.shouldGoToBackground);
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        super.finish();
    }

    /**
     * Passes mLocalVideoView to mCurrentCall.a and mRemoteVideoView to mCurrentCall.b; without a
     * call it does nothing.
     */
    @Override
    protected void refreshVideoCall() {
        if (mCurrentCall != null) {
            mCurrentCall.a(mLocalVideoView);
            mCurrentCall.b(mRemoteVideoView);
        }
    }

    /**
     * Video mode is on when either flag is true. Any missing view raises a NullPointerException
     * that is caught and logged, which also skips the remaining steps and the orientation update.
     */
    private void setVideoLayoutVisibility(boolean isSendingVideo, boolean isReceivingVideo) {
        LogManager.logger.debug(TAG + ":setVideoLayoutVisibility isSending=" + isSendingVideo + " isRecivingVideo=" + isReceivingVideo);
        boolean isVideoMode = isSendingVideo || isReceivingVideo;
        try {
            if (isVideoMode) {
                mVideoLayout.setVisibility(View.VISIBLE);
                mAudioLayout.setVisibility(View.INVISIBLE);
                mincomingCallBgImageView.setVisibility(View.GONE);
                initVideoInfoSection();
                if (FeatureConfig.getBoolean2("featureShow_network_quality_indicator") && FeatureConfig.getBoolean2("featureEnable_network_quality_report") && mNetworkIndicatorBalloon != null) {
                    // The old balloon's visibility is saved before it is hidden and rebound to the
                    // video-mode balloon, so the indicator stays on screen across the switch only
                    // if it was showing.
                    int state = mNetworkIndicatorBalloon.getVisibility();
                    mNetworkIndicatorBalloon.setVisibility(View.GONE);
                    mNetworkIndicatorBalloon = (LinearLayout) findViewById(R.id.networkQualityBalloonVideoMode);
                    if (mNetworkIndicatorBalloon != null) {
                        mNetworkQualityText = (TextView) mNetworkIndicatorBalloon.findViewById(R.id.networkQualityText);
                    }
                    if (state == View.VISIBLE) {
                        show(mCurrentState);
                    }
                }
            } else {
                mVideoLayout.setVisibility(View.INVISIBLE);
                mAudioLayout.setVisibility(View.VISIBLE);
                mActiveVideoCallTitle.setVisibility(View.GONE);
                mActiveVideoCallTime.setVisibility(View.GONE);
                mincomingCallBgImageView.setVisibility(View.VISIBLE);
                mBottomBarFullLayout.setVisibility(View.VISIBLE);
                // Any pending hide is cancelled so the bar stays visible in audio mode.
                mBottomBarFullLayout.removeCallbacks(mChocolateBarTimerCallback);
                if (FeatureConfig.getBoolean2("featureShow_network_quality_indicator") && FeatureConfig.getBoolean2("featureEnable_network_quality_report") && mNetworkIndicatorBalloon != null) {
                    int state = mNetworkIndicatorBalloon.getVisibility();
                    mNetworkIndicatorBalloon.setVisibility(View.GONE);
                    // Same handover in the other direction, back to the audio-mode balloon.
                    mNetworkIndicatorBalloon = (LinearLayout) findViewById(R.id.networkQualityBalloon);
                    mNetworkQualityText = (TextView) mNetworkIndicatorBalloon.findViewById(R.id.networkQualityText);
                    if (state == View.VISIBLE) {
                        show(mCurrentState);
                    }
                }
            }
            // The argument is true only in audio mode.
            updateOrientationForAudioCalls(!isVideoMode);
        } catch (NullPointerException event) {
            LogManager.logger.error(TAG + ":setVideoLayoutVisibility:  " + event.getLocalizedMessage());
        }
    }

    /**
     * Empty override; this screen inflates no extra bottom view.
     */
    protected void inflateBottomView() {

    }


    /**
     * Empty override; this screen draws no bluetooth button image.
     */
    protected void setBluetoothButtonImage() {

    }

    /**
     * Toggles camera video and ignores its view argument. A GSM call blocks it. The camera flag
     * the call manager keeps for this call decides the direction: on means stop the video, off
     * means check the camera permission and start it.
     */
    protected void onVideoModeClicked(View view) {
        KandyApplication.getInstance().getCallManager();
        if (CallManager.isInGsmCall()) {
            CallHelper.showOperationBlockedToast(this);
            LogManager.logger.debug(TAG + ": onVideoModeClicked: there is an active GSM call, video mode button cannot be used");
            return;
        }
        // The camera flag is updated ahead of the network result: onStarted sets it at once and
        // onRequestFailed restores it. A second tap during a request therefore takes the opposite
        // branch.
        if (mCallManager.getVideoCameraState(mCurrentCall.a())) {
            // Pending hides are cancelled and the bar shown, because the controls must stay while
            // leaving video.
            mBottomBarFullLayout.removeCallbacks(mChocolateBarTimerCallback);
            mBottomBarFullLayout.setVisibility(View.VISIBLE);
            LogManager.logger.debug(TAG + ":onVideoModeClicked off");

            mVideoModeButton.setSelected(false);
            if (FeatureConfig.getBoolean2("featureEnable_ad_hoc_conference")) {
                updateSwipeIndicator(0);
            }

            mCallManager.getCallRequestSender().stopVideo(mCurrentCall, new CallActionListener() {
                @Override
                public void onRequestSucceeded(@NonNull com.ixroto.kandy.api.services.calls.KandyCall call2) {
                    LogManager.logger.debug(TAG + ":onVideoModeClicked(...).new KandyCallResponseListener() {...}:onRequestSucceeded text");
                    setVideoFrames(call2.l(), call2.k());
                    boolean isVidoeCall = call2.l() || call2.k();

                    // The video controls are torn down only when the call has neither incoming nor
                    // outgoing video left.
                    if (!isVidoeCall) {
                        manageViewsVisibilityOnVideoCall(false);
                    }

                    mActiveCallUiLogger.performAction(CallControl.CallAction.STOP_VIDEO_SHARING);

                    // mCurrentCall.a is called with two nulls, the same overload that receives the
                    // capture intent in onScreenShareModeClicked; screenShareStopped then clears
                    // the share state if a share was running.
                    mCurrentCall.a((Intent) null, (OperationCallback) null);
                    screenShareStopped();
                    disableSpeaker();
                }

                @Override
                public void onRequestFailed(com.ixroto.kandy.api.services.calls.KandyCall call2, int responseCode, String err) {
                    LogManager.logger.debug(TAG + ":.onVideoModeClicked(...).new KandyCallResponseListener() {...}:onRequestFailed text");
                    mActiveCallUiLogger.performAction(CallControl.CallAction.STOP_VIDEO_SHARING, responseCode, err);
                    // On failure the button and the camera flag both go back to on, matching the
                    // video that is still running.
                    mVideoModeButton.setSelected(true);
                    mCallManager.setVideoCameraState(mCurrentCall.a(), true);
                }

                @Override
                public void onStarted() {
                    mCallManager.setVideoCameraState(mCurrentCall.a(), false);
                }
            });
        } else {
            // turnOnVideo runs only when the check returns true. If the camera still has to be
            // granted, the 5552 result calls onVideoModeClicked again.
            if (PermissionUtils.checkPermissionWithRationale(this, Manifest.permission.CAMERA, 5552,
                    getString(R.string.app_name),
                    getString(R.string.call_screen_camera_permissions_required_dialog_text, getString(R.string.app_name)),
                    new PermissionUtils.SettingsPermissionCallback(this, Manifest.permission.CAMERA, 5552) {
                        @Override
                        public void onNeutral() {

                        }

                        @Override
                        public void onNegative() {

                        }
                    })) {
              turnOnVideo();
            }
        }
    }

    /**
     * The button is selected before the request and the camera flag set on start. Success shows
     * the video controls with their hide timer, finishes a pending screen share and switches to
     * the speaker; failure undoes the button and flag on the UI thread and shows a toast.
     */
    private void turnOnVideo() {
        LogManager.logger.debug(TAG + ":onVideoModeClicked on");
        mVideoModeButton.setSelected(true);
        if (FeatureConfig.getBoolean2("featureEnable_ad_hoc_conference")) {
            updateSwipeIndicator(0);
        }
        mCallManager.getCallRequestSender().startVideo(mCurrentCall, new CallActionListener() {
            @Override
            public void onRequestSucceeded(@NonNull com.ixroto.kandy.api.services.calls.KandyCall call2) {
                LogManager.logger.debug(TAG + ":turnOnVideo(...).new KandyCallResponseListener() {...}:onRequestSucceeded text");
                mActiveCallUiLogger.performAction(CallControl.CallAction.START_VIDEO_SHARING);
                setVideoFrames(call2.l(), call2.k());
                manageViewsVisibilityOnVideoCall(true);

                // Reached when screen sharing turned video on itself: onCaptureGranted found the
                // camera off and came through onVideoModeClicked, so the share is finished here.
                if (mCapturerSource != null) {
                    screenShareStarted();
                }

                enableSpeaker();
            }

            @Override
            public void onRequestFailed(com.ixroto.kandy.api.services.calls.KandyCall call2, final int responseCode, final String err) {
                LogManager.logger.debug(TAG + ":turnOnVideo(...).new KandyCallResponseListener() {...}:onRequestFailed text");
                mCallManager.setVideoCameraState(mCurrentCall.a(), false);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoModeButton.setSelected(false);

                        mActiveCallUiLogger.performAction(CallControl.CallAction.START_VIDEO_SHARING, responseCode, err);
                        Toast.makeText(AudioCallScreenActivity.this, R.string.in_call_operation_video_sharing_error, Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onStarted() {
                mCallManager.setVideoCameraState(mCurrentCall.a(), true);
            }
        });
    }

    /**
     * Toggles on mCapturerSource: a non-null source means a share is running or pending and stops
     * it; null starts a new capture request.
     */
    protected void onScreenShareModeClicked(View view) {
        if (mCapturerSource != null) {
            LogManager.logger.debug(TAG + ":onScreenShareModeClicked:  stop");
            stopScreenShare();
        } else {
            LogManager.logger.debug(TAG + ":onScreenShareModeClicked:  start");
            //send screen share instead of camera
            isSendingVideo = mCurrentCall.l();

            // The source is stored before the capture is granted, so onActivityResult can pass the
            // result to it, and a second tap meanwhile takes the stop branch.
            mCapturerSource = new ScreenCapturer(this);
            mCapturerSource.requestCapture(new ScreenCapturer.ScreenCaptureListener() {
                @Override
                public void onCaptureGranted(Intent data) {
                    mCurrentCall.a(data, new OperationCallback() {
                        @Override
                        public void a() {
                            LogManager.logger.debug(TAG + ":start screen share onRequestSucceded: ");
                            // With the camera off, video is started first and turnOnVideo finishes
                            // the share; with the camera on, the share finishes here.
                            if (!mCallManager.getVideoCameraState(mCurrentCall.a())) {
                                onVideoModeClicked(mVideoModeButton);
                            } else {
                                screenShareStarted();
                            }
                        }

                        @Override
                        public void a(int errorCode, String errorMessage) {
                            // Clearing the source after a failure lets the next tap start a fresh
                            // capture request.
                            mCapturerSource = null;
                            LogManager.logger.error(TAG + ": start screen share onRequestFailed: " + errorMessage);
                        }
                    });
                }
            });
        }
    }


    /**
     * If the camera was sending before the share, the call is switched back to the camera with the
     * current resolution and the share state cleared on success. Otherwise video is turned off
     * completely, and that path clears the share state itself.
     */
    private void stopScreenShare() {
        if (isSendingVideo) {
            com.ixroto.kandy.api.KandySdk.getServices().getCalls().b();
            // A null resolution is only skipped in the log and is still passed to the call.
            Camera.Size videoResolution = com.ixroto.kandy.api.services.calls.VideoResolution.a();
            if (videoResolution != null) {
                LogManager.logger.debug("CallScreenActivity:onClick: switch camera : height X width: " + "(" + videoResolution.height + "X" + videoResolution.width + ")");
            }
            mCurrentCall.a(mCurrentCall.x(), videoResolution, new OperationCallback() {
                @Override
                public void a() {
                    screenShareStopped();
                    LogManager.logger.debug("CallScreenActivity:onRequestSucceded:  ");
                }

                @Override
                public void a(int responseCode, String error) {
                    LogManager.logger.error("CallScreenActivity:onRequestFailed: responseCode: " + responseCode + " err: " + error);
                }
            });
        } else {
            LogManager.logger.debug(TAG + ":onVideoModeClicked off");
            onVideoModeClicked(null);
        }
    }

    /**
     * Marks the share button, tells the call manager about the share, sets the capture size, and
     * then launches the home screen with NEW_TASK, moving this call screen to the background.
     */
    private void screenShareStarted() {
        mScreenshareButton.setSelected(true);
        mCallManager.notifyScreenShare();
        changeScreenSharingResolution();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        LogManager.logger.debug(TAG + ":Screen share started");
    }

    /**
     * Returns at once when no share is active, so the stop-video path can call it every time.
     */
    private void screenShareStopped() {
        if (mCapturerSource == null) {
            return;
        }
        mCapturerSource = null;
        mCallManager.refreshInCallNotification();
        mScreenshareButton.setSelected(false);
        LogManager.logger.debug(TAG + ": Screen share stopped");
    }


    /**
     * The capture size is half the display size in each direction, e.g. a 1080×2160 display gives
     * 540×1080, passed to mCurrentCall.a.
     */
    private void changeScreenSharingResolution() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int outerResolutionX = size.x / 2;
        int outerResolutionY = size.y / 2;
        mCurrentCall.a(outerResolutionX, outerResolutionY);
    }

    /**
     * The progress spinner is shown and the button disabled before the request goes out. When
     * mCurrentCall.r() is true the active call is unmarked and unheld, otherwise marked and held,
     * both keyed by getActiveCall().a().
     */
    protected void onHoldBtnClicked() {
        LogManager.logger.debug(TAG + ":onHoldButtonClicked");
        mHoldButtonProgressBar.setVisibility(View.VISIBLE);
        mHoldButton.setEnabled(false);
        if (mCurrentCall.r()) {
            mCallManager.unmarkCallHeld(mCallManager.getActiveCall().a());
            mCallManager.unhold(null);
        } else {
            mCallManager.markCallHeld(mCallManager.getActiveCall().a());
            mCallManager.hold(null);
        }
    }

    /**
     * Writes the elapsed seconds to both timer labels through setElapsedTime.
     */
    protected void onCallTimerTick(int sec) {
        setElapsedTime(sec);
    }

    /**
     * Same total time for the two-call rows; see setDoubleElapsedTime.
     */
    @Override
    protected void onDoubleCallTimerTick(int totalTime) {
        setDoubleElapsedTime(totalTime);
    }

    /**
     * The superclass handles the state first. On TERMINATED the slider is hidden unless the end
     * reason is the local user's own hangup, and the video timer is hidden with its pending hide
     * cancelled; both changes are posted to the UI thread.
     */
    protected void handleCallStateChange(@NonNull com.ixroto.kandy.api.services.calls.KandyCall call,
            final com.ixroto.kandy.api.services.calls.KandyCallState state) {
        super.handleCallStateChange(call, state);
        if (state == com.ixroto.kandy.api.services.calls.KandyCallState.TERMINATED) {
            if (mSlider != null && CallTerminationReasonHelper.getFullTerminationReason(call.s())
                    != CallEndReason.SelfHangup) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        LogManager.logger.debug(TAG + ":handleCallStateChange hiding slider ");
                        mSlider.setVisibility(View.INVISIBLE);
                    }
                });
            }
            if (state == com.ixroto.kandy.api.services.calls.KandyCallState.TERMINATED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (mActiveVideoCallTime != null) {
                            mActiveVideoCallTime.setVisibility(View.GONE);
                            mBottomBarFullLayout.removeCallbacks(mChocolateBarTimerCallback);
                        }
                    }
                });
            }
        }
    }

    /**
     * Builds the incoming layout, then fills in the hunt-group header, the caller title and
     * subtitle, and the optional number. It wires either the answer and reject buttons or the
     * slider, as config decides, and handles a CALL_ACCEPT or CALL_REJECT action that came with
     * the intent.
     */
    protected synchronized void switchStateIncomingCall() {
        LogManager.logger.verbose(TAG + ":switchStateIncomingCall ");
        buildUI(CallScreenState.INCOMING);
        if (CallManager.isHuntGroupCall(mCallManager.getActiveCall())) {
            String huntGroupName = CallManager.getHuntGroupName(mCallManager.getActiveCall());
            LogManager.logger.debug(TAG + "::switchStateIncomingCall: Hunt Group Name: " + huntGroupName);

            // A null or empty hunt-group name falls back to the generic unknown-group label.
            if (huntGroupName == null || huntGroupName.isEmpty()) {
                huntGroupName = getString(R.string.call_header_title_unknown_hunt_group);
            }

            mIncomingCallHeaderTitle.setText(huntGroupName);
            mIncomingCallHeaderTitle.setVisibility(View.VISIBLE);
            // The SIP display name row appears only when mCurrentCall.g() has text.
            if (!TextUtils.isEmpty(mCurrentCall.g())) {
                mIncomingCallSipDisplayName.setVisibility(View.VISIBLE);
                mIncomingCallSipDisplayName.setText(mCurrentCall.g());
            } else {
                mIncomingCallSipDisplayName.setVisibility(View.GONE);
            }
        } else {
            mIncomingCallHeaderTitle.setVisibility(View.GONE);
        }

        if (mIncomingCallTitle != null) {
            String callerName = getCallTitleText();
            if (mCurrentCall.n()) {
                callerName = String.format(getString(R.string.mpv_incoming_call_header_title), callerName);
            }

            CallHelper.updateCallTitleText(mIncomingCallTitle, callerName);
            // A null mCurrentCall.j() gives the plain incoming label; otherwise the forward label
            // is followed by that value.
            if (mCurrentCall.j() == null) {
                mIncomingCallSubTitle.setText(R.string.call_screen_incoming_audio_call);
            } else {
                mIncomingCallSubTitle.setText(getString(R.string.call_screen_incoming_audio_call_forward) + mCurrentCall.j());
            }
        }

        boolean showIncomingCallNumber = FeatureConfig.getBoolean2("feature_show_incoming_call_number");
        if (mIncomingCallNumber != null && showIncomingCallNumber) {
            CallHelper.updateCallTitleText(mIncomingCallNumber, mCurrentCall.e().b());
            GsmContact.PhoneType phoneTypeForUser = GsmContact.getPhoneTypeForUser(mFarEnd.getUserId());
            if (phoneTypeForUser != null) {
                // The phone type is added after a slash, e.g. the number followed by "/" and the
                // type's toString.
                String type = "/" + phoneTypeForUser.toString();
                mIncomingCallNumber.append(type);
            }
        }

        if (!FeatureConfig.getBoolean2("feature_enable_slider_buttons_in_call_screen")) {
            Button rejectBtn = (Button) findViewById(R.id.call_screen_incoming_call_reject_btn);
            Button answerBtn = (Button) findViewById(R.id.call_screen_incoming_call_answer_btn);

            if (FeatureConfig.getBoolean2("featureEnable_ad_hoc_conference")) {
                // With ad-hoc conferencing, a second incoming call while the first is not held,
                // judged by its r(), relabels answer as hold-and-accept.
                if (mCallManager.hasMultipleCalls() && !mCallManager.getFirstCall().r()) {
                    answerBtn.setText(R.string.active_call_hold_and_accept);
                }
            }

            // A notification's accept or reject action is carried out once; the action is then
            // cleared so a rebuild of this layout does not repeat it.
            String action = getIntent().getAction();
            if (action != null) {
                LogManager.logger.debug(TAG + ":switchStateIncomingCall: action: " + action);
                switch (action) {
                    case "CALL_ACCEPT":
                        handleAnswerCall();
                        break;
                    case "CALL_REJECT":
                        handleRejectCall();
                        break;
                }
            }
            getIntent().setAction(null);

            rejectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleRejectCall();
                }
            });

            answerBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleAnswerCall();

                }
            });
        } else {
            mSlider = (SlidingTab) findViewById(R.id.incoming_call_sliding_tab);
            if (mSlider != null) {
                mSlider.setOnActionListener(mSlidingActionListener);
                mSlider.setOnTriggerListener(mOnTriggerListener);
            }
        }
    }

    /**
     * Rejects, then returns to another listed call if one remains; mCurrentLayout is set to -1
     * only on the path that closes the screen.
     */
    private void handleRejectCall() {
        LogManager.logger.verbose(TAG + ":switchStateIncomingCall rejectBtn.onClick ");
        reject();
        if(mCallManager.getCallList().size() > 0 ) {
            LogManager.logger.debug(TAG +" : switchStateIncomingCall: rejectBtn.onClick: There is an active call in call list.");
            backToPreviousCall();
            return;
        }
        mCurrentLayout = -1;
        finish();
    }

    /**
     * With several calls the current layout is kept while accepting; a single call switches to the
     * active layout first. Both paths disable the end-call button until the call is in progress.
     */
    private void handleAnswerCall() {
        if (mCallManager.hasMultipleCalls()) {
            accept();
        } else {
            initActiveCallLayout();
            accept();
        }
        enableEndCallButton(false);
    }

    /**
     * Returns early after a reject (layout -1) or while the active title does not exist, as on the
     * incoming layout. Otherwise it sets the title and subtitle, shows the dialing bar when
     * mCurrentCall.m() is false, and picks the call-type label.
     */
    protected synchronized void switchStateInitial() {
        LogManager.logger.debug(TAG + ":switchStateInitial: ");
        if (mCurrentLayout == -1) {
            return;
        }
        if (mActiveCallTitle == null) {
            return;
        }
        CallHelper.updateCallTitleText(mActiveCallTitle, getCallTitleText());
        setSubtitleText();
        if (!mCurrentCall.m() && isShowAnimatedCallStates()) {
            if (mProgressCallAnsweringBar != null) {
                mProgressCallAnsweringBar.setText(getString(R.string.dialing));
                mProgressCallAnsweringBar.setVisibility(View.VISIBLE);
            }
        }

        int callTypeVisibility = FeatureConfig.getBoolean2("feature_show_call_type_on_call_screen_top") ? View.VISIBLE : View.GONE;

        boolean isManagedUser = false;
        if (FeatureConfig.getBoolean2("featureEnable_loginWithFacade")) {
            // A missing user_type reads as empty, so the user counts as not managed.
            isManagedUser = KandyApplication.getInstance().getStartPreferences().getString("user_type", "").equals("MANAGED");
            LogManager.logger.debug(TAG + ":switchStateInitial: isManagedUser: " + isManagedUser);
        }

        // PSTN and SIP labels depend only on the managed-user check; IN, TEST and VOIP follow the
        // call-type config flag; SIP_TRUNK needs both; any other type hides the label.
        if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.PSTN) {
            mActiveCallCallingTypeTitle.setText(R.string.method_call_screen_fring_out);
            mActiveCallCallingTypeTitle.setVisibility(isManagedUser ? View.GONE : View.VISIBLE);
        } else if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.SIP) {
            mActiveCallCallingTypeTitle.setText(R.string.method_sip_out);
            mActiveCallCallingTypeTitle.setVisibility(isManagedUser ? View.GONE : View.VISIBLE);
        } else if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.IN) {
            mActiveCallCallingTypeTitle.setText(getString(R.string.fring_in_call));
            mActiveCallCallingTypeTitle.setVisibility(callTypeVisibility);
        } else if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.TEST) {
            mActiveCallCallingTypeTitle.setText(getString(R.string.fring_out_call));
            mActiveCallCallingTypeTitle.setVisibility(callTypeVisibility);
        } else if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.VOIP) {
            mActiveCallCallingTypeTitle.setText(getString(R.string.call_screen_info_fring_call));
            mActiveCallCallingTypeTitle.setVisibility(callTypeVisibility);
        } else if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.SIP_TRUNK) {
            mActiveCallCallingTypeTitle.setText(getString(R.string.method_call_out));
            mActiveCallCallingTypeTitle.setVisibility(isManagedUser ? View.GONE : callTypeVisibility);
        } else {
            mActiveCallCallingTypeTitle.setVisibility(View.GONE);
        }

        // The busy panel left from an earlier end is hidden and the normal bottom controls shown.
        mBusyLayout.setVisibility(View.GONE);
        mActiveCallBottomSectionLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Shows the dialing text, refreshes the proximity sensor, and shows the animated bar if config
     * enables it.
     */
    protected synchronized void switchStateDialing() {
        LogManager.logger.debug(TAG + ":switchStateDialing: ");
        CallHelper.updateCallTitleText(mActiveCallInfoTitle, getString(R.string.dialing));
        mCallManager.updateProximitySensor();
        if (isShowAnimatedCallStates()) {
            if (mProgressCallAnsweringBar != null) {
                mProgressCallAnsweringBar.setText(getString(R.string.dialing));
                mProgressCallAnsweringBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Same as dialing but with the calling text and no proximity refresh.
     */
    protected synchronized void switchStateRinging() {
        LogManager.logger.debug(TAG + ":switchStateRinging: ");
        CallHelper.updateCallTitleText(mActiveCallInfoTitle, getString(R.string.calling));
        if (isShowAnimatedCallStates()) {
            if (mProgressCallAnsweringBar != null) {
                mProgressCallAnsweringBar.setText(getString(R.string.calling));
                mProgressCallAnsweringBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks up the subtitle text on a background thread and applies it in onPostExecute. Nothing
     * runs without a far end, and nothing is applied while finishing, without a subtitle view, or
     * with several calls.
     */
    protected void setSubtitleText() {
        final GsmContact farEnd = mCallManager.getFarEnd();

        if (farEnd == null) {
            return;
        }

        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... voids) {
                // The result defaults to empty, which is what onPostExecute receives when the
                // phone-type lookup finds nothing.
                String typeForDisplay = "";
                if (FeatureConfig.getBoolean2("contacts_showPhoneNumberInCallInfo")) {
                    typeForDisplay = mCallManager.getActiveCallId();
                } else {
                    final GsmContact.PhoneType phoneTypeForUser = GsmContact.getPhoneTypeForUser(farEnd.getUserId());
                    if (phoneTypeForUser != null) {
                        typeForDisplay = phoneTypeForUser.toString();
                    }
                }
                return typeForDisplay;
            }

            @Override
            protected void onPostExecute(String displayText) {
                if (mActiveCallSubTitle != null && !isFinishing() && !mCallManager.hasMultipleCalls()) {
                    String title = null;
                    if (mActiveCallTitle != null && mActiveCallTitle.getText() != null) {
                        title = mActiveCallTitle.getText().toString();
                    }

                    if (FeatureConfig.getBoolean2("feature_show_incoming_call_number")) {
                        try {
                            // The text is first parsed as a UserAddress and its b() part shown;
                            // when parsing throws SdkException, the raw text is shown instead.
                            UserAddress remoteUserName = new UserAddress(displayText);
                            CallHelper.updateIncomeCallNumber(mActiveCallSubTitle, remoteUserName.b(), title, showPhoneNumber);
                        } catch (com.ixroto.kandy.api.d.SdkException e) {
                            CallHelper.updateIncomeCallNumber(mActiveCallSubTitle, displayText, title, showPhoneNumber);
                            e.printStackTrace();
                        }
                    } else {
                        CallHelper.updateIncomeCallNumber(mActiveCallSubTitle, null, title, showPhoneNumber);
                    }

                    // The phone type is added only while the subtitle is visible, so a hidden
                    // subtitle stays empty.
                    if (FeatureConfig.getBoolean2("feature_enable_add_phone_type_in_call_screen_in_sub_title") && mActiveCallSubTitle.getVisibility() == View.VISIBLE) {
                        final GsmContact.PhoneType phoneTypeForUser = GsmContact.getPhoneTypeForUser(mFarEnd.getUserId());
                        if (phoneTypeForUser != null) {
                            String type = "/" + phoneTypeForUser.toString();
                            mActiveCallSubTitle.append(type);
                        }
                    }
                }
                super.onPostExecute(displayText);
            }
        }.execute();
    }

    /**
     * Runs when the call connects. It resets the menu pager, builds the active layout if it is
     * still missing, shows the timer unless the keypad covers it, enables the controls, starts the
     * call timer, cancels the answer countdown, and builds either the single-call or the
     * multiple-call UI.
     */
    protected synchronized void switchStateCallInProgress() {
        LogManager.logger.verbose(TAG + ":switchStateCallInProgress ");
        initCallButton();

        if (FeatureConfig.getBoolean2("featureEnable_ad_hoc_conference")) {
            updateSwipeIndicator(0);
        }

        mPager.setCurrentItem(0);
        if (mActiveCallTitle == null) {
            // The active title is missing when the call was accepted from the incoming layout
            // without switching, as handleAnswerCall does with several calls.
            initActiveCallLayout();
        }

        if (!mIsKeyPadOpen) {
            mActiveCallInfoTime.setVisibility(View.VISIBLE);
        }
        initCallerDetailsUI();
        enableEndCallButton(true);
        mCallManager.applyCallPrefs();
        mIsCallInProgress = true;

        mBusyLayout.setVisibility(View.GONE);
        mActiveCallBottomSectionLayout.setVisibility(View.VISIBLE);
        mAudioLayout.setBackground(getResources().getDrawable(R.drawable.call_screen_opacity_background));

        if (mBottoKeyPad != null) {
            mBottoKeyPad.setEnabled(true);
        }
        setupCallChocklateButtonsEnablee(true);
        startTheCallTimer();
        // The countdown is cancelled and cleared now that the call is up, so it cannot fire later.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        if (mProgressCallAnsweringBar != null) {
            mProgressCallAnsweringBar.setVisibility(View.GONE);
        }

        if (mCallManager.hasMultipleCalls()) {
            initMultipleCallUI();
        } else {
            initSingleCallUI();
        }
        if (FeatureConfig.getBoolean2("featureEnable_admob")) {
            initAdMob();
        }
    }

    /**
     * Does nothing without an ad view in the layout or without an app id string; otherwise it
     * initialises the ads library, loads one request and shows the view.
     */
    private void initAdMob() {
        mAdView = (AdView) findViewById(R.id.active_call_adview);
        if (mAdView == null) {
            return;
        }

        String adIdKey = getString(R.string.admob_app_id);
        if (StringUtils.isEmpty(adIdKey)) {
            LogManager.logger.error(TAG + ":initAdMob: missing adMob key");
            return;
        }

        MobileAds.initialize(this, adIdKey);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mAdView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the caller title and the call-type labels. Under the top-of-screen config the
     * calling-type label is shown and the info title hidden; without it the reverse. The
     * managed-user check then overrides only the calling-type label.
     */
    private void initCallerDetailsUI() {
        CallHelper.updateCallTitleText(mActiveCallTitle, getCallTitleText());

        int callTypeVisibility = FeatureConfig.getBoolean2("feature_show_call_type_on_call_screen_top") ? View.VISIBLE : View.GONE;
        int callInfoTitleVisibility = FeatureConfig.getBoolean2("feature_show_call_type_on_call_screen_top") ? View.GONE : View.VISIBLE;

        // The subtitle is rebuilt unless the keypad is open with digits typed, e.g. keypad open
        // with "12" keeps the digits in place.
        if (!mIsKeyPadOpen || mDtmfStr.length() == 0) {
            setSubtitleText();
        }

        if (FeatureConfig.getBoolean2("featureEnable_loginWithFacade")) {
            boolean isManagedUser = KandyApplication.getInstance().getStartPreferences().getString("user_type", "").equals("MANAGED");
            LogManager.logger.debug(TAG + ":initCallerDetailsUI: isManagedUser: " + isManagedUser);
            // When facade login is on, this replaces the config-based choice: managed users never
            // see the calling-type label, others always do.
            callTypeVisibility = isManagedUser ? View.GONE : View.VISIBLE;
        }

        if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.PSTN) {
            mActiveCallInfoTitle.setText(getString(R.string.method_fring_out));
            mActiveCallInfoTitle.setVisibility(callInfoTitleVisibility);
            mActiveCallCallingTypeTitle.setText(getString(R.string.method_fring_out));
            mActiveCallCallingTypeTitle.setVisibility(callTypeVisibility);
        } else if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.IN) {
            mActiveCallInfoTitle.setText(getString(R.string.fring_in_call));
            mActiveCallCallingTypeTitle.setText(getString(R.string.fring_in_call));
            mActiveCallInfoTitle.setVisibility(callInfoTitleVisibility);
            mActiveCallCallingTypeTitle.setVisibility(callTypeVisibility);
        } else if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.SIP) {
            mActiveCallInfoTitle.setText(getString(R.string.sip_out_call));
            mActiveCallInfoTitle.setVisibility(callInfoTitleVisibility);
            mActiveCallCallingTypeTitle.setText(getString(R.string.sip_out_call));
            mActiveCallCallingTypeTitle.setVisibility(callTypeVisibility);
        } else if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.TEST) {
            mActiveCallInfoTitle.setText(getString(R.string.fring_out_call));
            mActiveCallInfoTitle.setVisibility(callInfoTitleVisibility);
            mActiveCallCallingTypeTitle.setText(getString(R.string.fring_out_call));
            mActiveCallCallingTypeTitle.setVisibility(callTypeVisibility);
        } else if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.VOIP) {
            mActiveCallInfoTitle.setText(getString(R.string.call_screen_info_fring_call));
            mActiveCallInfoTitle.setVisibility(callInfoTitleVisibility);
            mActiveCallCallingTypeTitle.setText(getString(R.string.call_screen_info_fring_call));
            mActiveCallCallingTypeTitle.setVisibility(callTypeVisibility);
        } else if (mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.SIP_TRUNK) {
            mActiveCallInfoTitle.setText(getString(R.string.method_call_out));
            mActiveCallInfoTitle.setVisibility(callInfoTitleVisibility);
            mActiveCallCallingTypeTitle.setText(getString(R.string.method_call_out));
            mActiveCallCallingTypeTitle.setVisibility(callTypeVisibility);
        } else {
            // Any other call type shows its enum name in both labels.
            mActiveCallInfoTitle.setText(mCurrentCall.d().toString());
            mActiveCallInfoTitle.setVisibility(callInfoTitleVisibility);
            mActiveCallCallingTypeTitle.setText(mCurrentCall.d().toString());
            mActiveCallCallingTypeTitle.setVisibility(callTypeVisibility);
        }
    }

    /**
     * Empty override; ending a test call needs no extra step here.
     */
    @Override
    protected void handleTestCallTermination() {

    }

    /**
     * Shows the termination text with a single OK button, which returns to another listed call or
     * closes the screen.
     */
    private void displayTestCallPopup(String terminationTitle, String terminationDesc) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(terminationTitle);
        alertDialogBuilder.setMessage(terminationDesc);
        alertDialogBuilder.setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                if(mCallManager.getCallList().size() > 0 ) {
                    backToPreviousCall();
                    return;
                }
                finish();
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Hides the timers, quality views and progress bar, shows the remote-hangup title, and
     * disables the controls. For VOIP calls worth rating it updates the rating counters. Unless
     * the double-login dialog is showing, it may start a short auto-close timer before showing the
     * end message.
     */
    protected synchronized void switchStateTerminated() {
        LogManager.logger.debug(TAG + ":switchStateTerminated: " + mCurrentCall.s());

        if (mActiveVideoCallTime != null) {
            mActiveVideoCallTime.setVisibility(View.GONE);
        }

        if (mNetworkQualityIndicator != null) {
            mNetworkQualityIndicator.setVisibility(View.GONE);
        }

        if (mNetworkIndicatorBalloon != null) {
            mNetworkIndicatorBalloon.setVisibility(View.GONE);
        }

        if (isShowAnimatedCallStates()) {
            if (mProgressCallAnsweringBar != null) {
                mProgressCallAnsweringBar.setVisibility(View.GONE);
            }
        }

        if (mActiveCallInfoTitle != null) {
            mActiveCallInfoTitle.setText(getString(R.string.ct_remote_hangup));
            mActiveCallInfoTitle.setVisibility(View.VISIBLE);
        }
        if (mActiveCallInfoTime != null) {
            mActiveCallInfoTime.setVisibility(View.GONE);
        }

        boolean isTestCallFlow = mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.TEST;
        if(isTestCallFlow) {
            // Test calls run their own end hook and later skip the auto-close timer.
            handleTestCallTermination();
        }

        setupCallChocklateButtonsEnablee(false);
        // Any running termination timer is stopped before a new one may be started below.
        stopTerminationTimer();

        if(mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.VOIP) {
            if (isCallWorthRating()) {
                MarketRateManager.increaseCallCount();
                SharedPreferences startPreferences = KandyApplication.getInstance().getStartPreferences();
                // The stored value grows by one for each rated call, not by the call's length,
                // e.g. 7 becomes 8; commit writes it at once.
                long audioDuration = startPreferences.getLong("rate_total_audio_duration", 0L);
                SharedPreferences.Editor editor = startPreferences.edit();
                editor.putLong("rate_total_audio_duration", audioDuration + 1L);
                LogManager.logger.debug("Rate, MarketRateManager:increaseCallCount - value = " + (audioDuration + 1L));
                editor.commit();
            }
        }
        // While the double-login dialog is up, the timer and the end message are both skipped.
        if (isShowingDoubleLoginDialog) {
            LogManager.logger.debug("CallScreenActivity:: switchStateTerminated isShowingDoubleLoginDialog");
            return;
        }

        if (shouldTerminate()) {
            CallTerminationCode callTerminationCode = CallTerminationReasonHelper.getReducedTerminationReason(mCurrentCall.s());

            if (!isTestCallFlow && !needToShowPostSmsDialog(callTerminationCode)) {
                // Closes after 2000 ms unless this is a test call or a post-SMS dialog is due.
                startTerminationTimer(2000);
            }
        }

        try {
            showMessageAfterTermination();
        } catch (NullPointerException e) {
            LogManager.logger.error(TAG + "::switchStateTerminated::updateUIAfterTermination: " + e.getMessage());
            return;
        } catch (IllegalStateException e) {
            LogManager.logger.error(TAG + "::switchStateTerminated::updateUIAfterTermination: " + e.getMessage());
            return;
        }
        // The capture source is cleared only when the message was shown without an exception.
        mCapturerSource = null;
    }

    /**
     * Hides the quality and timer views, switches to the busy panel, and sets the end title. It
     * then closes the keypad, releases the media player, and returns the code from
     * showMessageAfterTermination. Without a call it returns ctUserOffline after the hiding steps.
     */
    @NonNull
    protected CallTerminationCode updateUIAfterTermination() {
        if (mNetworkQualityIndicator != null) {
            mNetworkQualityIndicator.setVisibility(View.GONE);
        }

        if (mNetworkIndicatorBalloon != null) {
            mNetworkIndicatorBalloon.setVisibility(View.GONE);
        }

        if (mActiveCallInfoTime != null) {
            mActiveCallInfoTime.setVisibility(View.GONE);
        }

        if (mCurrentCall == null) {
            return CallTerminationCode.ctUserOffline;
        }

        if (mActiveCallBottomSectionLayout != null) {
            mActiveCallBottomSectionLayout.setVisibility(View.GONE);
        }
        if (mActiveMenu != null) {
            mActiveMenu.setVisibility(View.GONE);
        }
        mIsChocolateBarMenuOpen = false;

        if (mBusyLayout != null) {
            mBusyLayout.setVisibility(View.VISIBLE);
            mBottomBarFullLayout.setVisibility(View.VISIBLE);
            mBottomBarFullLayout.removeCallbacks(mChocolateBarTimerCallback);
        }

        if (mActiveCallInfoTitle != null) {
            CallTerminationCode terminationCode = CallTerminationReasonHelper.getReducedTerminationReason(mCurrentCall.s());
            final String title;

            // The listed codes all show the generic remote-hangup text; any other code asks
            // getTerminationMessage for a call-specific text.
            switch (terminationCode) {
                case ctUserOffline:
                case ctNoCredits:
                case crrMaxConcurrentCalls:
                case ctNoFringoutCredit:
                case ctOtherUserOnACall:
                case ctBlockedNumber:
                case ctUnableToCallDestination:
                case ctDestinationNotAllowed:
                case ctUserBlocked:
                case ctUnallowedSource:
                case ctUserLocationNotAllowed:
                case ctUpgradeIsNeeded:
                case ctCallUserLocationBlocked:
                case ctServiceTemporarilyUnavailable:
                case ctUserPolicyViolation:
                case stCallUserLocationUnknown:
                case stUnallowedDestinationNumber:
                case stServiceDeniedDueToBillingIssues:
                case stCallUserNotRegisterInBillingSystem:
                    title = getResources().getString(R.string.ct_remote_hangup);
                    mActiveCallInfoTitle.setText(title);
                    break;
                default:
                    title = getTerminationMessage(mCurrentCall);
                    mActiveCallInfoTitle.setText(title);
                    break;
            }

            // The animated bar gets the same title but stays hidden.
            if (isShowAnimatedCallStates() && mProgressCallAnsweringBar != null) {
                mProgressCallAnsweringBar.setText(title);
                mProgressCallAnsweringBar.setVisibility(View.GONE);
            }

            if (mActiveCallInfoTitle != null) {
                mActiveCallInfoTitle.setVisibility(View.VISIBLE);
            }
            if (mActiveCallCallingTypeTitle != null) {
                mActiveCallCallingTypeTitle.setVisibility(View.GONE);
            }
        }

        if (mIsKeyPadOpen) {
            closeKeypad();
        }
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        return showMessageAfterTermination();
    }

    /**
     * Builds the redial screen after an end. It cancels the call timer and the pending control
     * hide, updates the end UI, and wires cancel, redial and message buttons. It may hide redial
     * and starts a 10-second auto-close when allowed; a layout without a cancel button closes at
     * once.
     */
    protected void switchStateTerminating() {
        LogManager.logger.verbose(TAG + ":switchStateBusy mIsResumed=" + mIsResumed);

        updateCallRateVisibility(false);

        if (mActiveVideoCallTime != null) {
            mActiveVideoCallTime.setVisibility(View.GONE);
        }

        mBottomBarFullLayout.removeCallbacks(mChocolateBarTimerCallback);

        if (callTime != null) {
            callTime.cancel();
            callTime = null;
        }

        CallTerminationCode callTerminationCode;
        try {
            // A NullPointerException while updating the UI aborts the rest of the button setup.
            callTerminationCode = updateUIAfterTermination();
        } catch (NullPointerException e) {
            LogManager.logger.error(TAG + "::switchStateTerminating::updateUIAfterTermination: " + e.getMessage());
            return;
        }

        Button backButton = (Button) findViewById(R.id.btnCancel);
        if (backButton == null) {
            LogManager.logger.debug(TAG + ":switchStateBusy no cancelButton so closing");
            if(mCallManager.getCallList().size() > 0 ) {
                backToPreviousCall();
                return;
            }
            mCallManager.updateActiveCall(null);
            this.finish();
            return;
        }

        backButton.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
        backButton.setTransformationMethod(null);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                LogManager.logger.verbose(TAG + ":onCancel cancel button clicked.");
                GoogleAnalyticsManager.trackEvent(ReportCategory.NAVIGATION, CallEvent.GENERIC_BUTTON_CLICKED, "Cancel redial button", 0);
                CallSoundManager.getInstance().stopAll();

                // The termination timer is stopped before returning to another call.
                if(mCallManager.getCallList().size() > 0 ) {
                    stopTerminationTimer();
                    backToPreviousCall();
                    return;
                }

                mCallManager.updateActiveCall(null);
                finish();
            }
        });

        Button redialButton = (Button) findViewById(R.id.btnRedial);
        redialButton.setTransformationMethod(null);
        redialButton.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
        redialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Unless config allows calls on slow networks, redial is refused while offline or
                // on cellular data and the low-network dialog is shown.
                if (!FeatureConfig.getBoolean2("feature_enable_outgoing_calls_on_gprs_edge_network")) {
                    KandyApplication.getInstance().getConnectionManager();
                    if (FringConnectionManager.isOfflineOrCellular()) {
                        LogManager.logger.info(TAG + ":switchStateTerminating():redialButton: OnClickListener: disable calls on GPRS network");
                        CallHelper.showLowNetworkDialog(AudioCallScreenActivity.this);
                        return;
                    }
                }
                mActiveCallUiLogger.finish();

                LogManager.logger.verbose(TAG + ":onRedial redial button clicked.");
                GoogleAnalyticsManager.trackEvent(ReportCategory.NAVIGATION, CallEvent.GENERIC_BUTTON_CLICKED, "Redial button", 0);

                // Redial needs ad-hoc conferencing or no other call in progress, and no GSM call
                // in either case. For example, with conferencing off and another call in progress,
                // the can't-make-a-call dialog appears.
                boolean canRedial = FeatureConfig.getBoolean2("featureEnable_ad_hoc_conference") || !KandyApplication.getInstance().getCallManager().isInCall();
                if (canRedial) {
                    KandyApplication.getInstance().getCallManager();
                    canRedial = !CallManager.isInGsmCall();
                }
                if (!canRedial) {
                    CallHelper.showCantMakeCallDialog(AudioCallScreenActivity.this, KandyApplication.getInstance().getStringResource(R.string.ct_cant_make_a_call_while_in_another_call_message));
                    return;
                }

                GsmContact farEnd = mCallManager.getFarEnd();
                if (BlockContactsHelper.isCallAllowed(farEnd, AudioCallScreenActivity.this)) {
                    LogManager.logger.debug("ContactsActionsHelper:establishPSTNCallAfterSessionCreated: contact: " + farEnd);
                    return;
                }

                // The end timer and sounds stop before the new attempt so the screen does not
                // close under it.
                stopTerminationTimer();
                CallSoundManager.getInstance().stopAll();

                if (mProgressCallAnsweringBar != null) {
                    if (isShowAnimatedCallStates()) {
                        mProgressCallAnsweringBar.setVisibility(View.GONE);
                        if (mActiveCallInfoTitle != null) {
                            mActiveCallInfoTitle.setVisibility(View.GONE);
                        }
                    }
                }

                if (mCurrentCall != null) {
                    // The new call takes its media type from the ended call's l() and k() flags.
                    CallMediaType mode = ContactsActionsHelper.getCallType(mCurrentCall.l() || mCurrentCall.k());
                    com.ixroto.kandy.call.core.spi.CallType callType = mCurrentCall.d();
                    CallSoundManager.getInstance().playEstablishCallSound();
                    com.ixroto.kandy.api.services.calls.OutgoingKandyCall tmpCall;
                    // PSTN dials the number string from e().b() with the caller-id type, SIP_TRUNK
                    // passes the address itself, and any other type passes the address with the
                    // media type, each through an overload of the calls service's a.
                    switch (callType) {
                        case PSTN:
                            tmpCall = com.ixroto.kandy.api.KandySdk.getServices().getCalls().a(null,
                                    mCurrentCall.e().b(), ContactsActionsHelper.getCallerIdType());
                            break;
                        case SIP_TRUNK:
                            tmpCall = com.ixroto.kandy.api.KandySdk.getServices().getCalls().a(null, mCurrentCall.e());
                            break;
                        default:
                            tmpCall = com.ixroto.kandy.api.KandySdk.getServices().getCalls().a(mCurrentCall.e(), mode);
                            break;
                    }

                    // The new call replaces the old one in this activity and in the call manager
                    // before the views are attached and establish runs, so state callbacks refer
                    // to it.
                    updateActiveCall(tmpCall);
                    mCallManager.updateActiveCall(tmpCall);

                    tmpCall.b(mRemoteVideoView);
                    tmpCall.a(mLocalVideoView);
                    LogManager.logger.debug(TAG + ":switchStateTerminating().new OnClickListener() {...}:onClick: start endCallDelayTimer ");

                    enableEndCallButton(true);

                    mCallManager.establish(new CallOperationListener() {
                        @Override
                        public void a(@NonNull com.ixroto.kandy.api.services.calls.KandyCall call2) {
                            LogManager.logger.debug(TAG + ":switchStateTerminating().new OnClickListener() {...}.onClick(...).new KandyCallResponseListener() {...}:onRequestSucceeded text");
                            mCallManager.onCallStateChanged(call2.c(), call2);
                            mActiveCallUiLogger.performAction(CallControl.CallAction.ESTABLISH);
                        }

                        @Override
                        public void a(com.ixroto.kandy.api.services.calls.KandyCall call2, int responseCode, String error) {
                            LogManager.logger.error(TAG + ":switchStateTerminating().new OnClickListener() {...}.onClick(...).new KandyCallResponseListener() {...}:onRequestFailed text");
                            CallSoundManager.getInstance().playDroppedCallSound();
                            // A failed redial forces the TERMINATED UI and shows the failure text
                            // in the info title.
                            mUiCallState = CallScreenState.TERMINATED;
                            updateScreenLayout();
                            String displayString = getString(R.string.kandy_error_failed_call_failed);
                            displayMessageOnScreen(displayString);
                            mActiveCallUiLogger.performAction(CallControl.CallAction.ESTABLISH, responseCode, error);
                        }
                    });

                    // The layout is redrawn for the new call's initial state and the menu opened
                    // at once, without waiting for a callback.
                    mUiCallState = CallScreenState.fromCall(tmpCall);
                    updateScreenLayout();
                    mActiveMenu.setVisibility(View.VISIBLE);
                    mIsChocolateBarMenuOpen = true;
                } else {
                    LogManager.logger.debug(TAG + ":switchStateTerminating().new OnClickListener() {...}:onClick:  mCurrentCall is null - will close AudioCallScreenActivity");
                    if(mCallManager.getCallList().size() > 0 ) {
                        backToPreviousCall();
                        return;
                    }
                    mCallManager.updateActiveCall(null);
                    finish();
                }
            }
        });

        Button messageButton = (Button) findViewById(R.id.btnMessage);
        if (messageButton != null) {
            if (!FeatureConfig.getBoolean2("featureShow_messageInCallScreen")) {
                messageButton.setVisibility(View.GONE);
            } else {
                messageButton.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
                messageButton.setTransformationMethod(null);
                messageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        LogManager.logger.verbose(TAG + ":onMessage message button clicked.");
                        GoogleAnalyticsManager.trackEvent(ReportCategory.NAVIGATION, CallEvent.GENERIC_BUTTON_CLICKED, "Message button", 0);

                        ContactsActionsHelper.startTimelineForContact(mCallManager.getFarEnd(), AudioCallScreenActivity.this, TimelineAdapter.TimelineFilter.CHATS_ONLY);
                        CallSoundManager.getInstance().stopAll();

                        if(mCallManager.getCallList().size() > 0 ) {
                            backToPreviousCall();
                            return;
                        }
                        mCallManager.updateActiveCall(null);
                        finish();
                    }
                });
            }
        }

        // Invalid calls and calls refused for lack of credit get no redial button.
        if (callTerminationCode == CallTerminationCode.ctCallInvalid
                || callTerminationCode == CallTerminationCode.ctNoFringoutCredit) {
            redialButton.setVisibility(View.GONE);
        }

        CallScreenState state = CallScreenState.BUSY;
        // The auto-close runs only while the activity is resumed, no post-SMS dialog is due, and
        // the code allows it; 5 * 2 * 1000 gives 10,000 ms.
        boolean autoRejectScreen = mIsResumed && !needToShowPostSmsDialog(callTerminationCode) && isEnableTerminationTimer(callTerminationCode);
        if (autoRejectScreen) {
            startTerminationTimer(5 * 2 * 1000);
        }
        GoogleAnalyticsManager.trackEvent(ReportCategory.NAVIGATION, CallEvent.REDIAL_UI_SHOWN, DeviceDetector.getDeviceDescription(), 0);
    }

    /**
     * Under the blur-only-in-call config no background is passed, so only the contact picture
     * loads while ringing.
     */
    protected void initIncomingCallLayout() {
        super.initIncomingCallLayout();

        ImageView imageToBlur = mincomingCallBgImageView;
        if (FeatureConfig.getBoolean2("feature_show_blur_contact_img_only_in_call_state")) {
            imageToBlur = null;
        }

        mContactImageLoader = new ContactImageLoader(mCallManager.getFarEnd(), imageToBlur, mContactImage);
        mContactImageLoader.loadImage();
    }

    /**
     * Replaces the whole content view and rebinds every active-call view, so it must run before
     * any of them is used. It also resets the DTMF digits, sets up the contact image, the quality
     * balloon and the video views, and fits the video area above the bottom controls.
     */
    protected void initActiveCallLayout() {
        // Layout markers used across this class: 1 for active, 0 for incoming, -1 for none.
        mCurrentLayout = 1;
        LogManager.logger.verbose(TAG + ":initActiveCallLayout - setContentView(R.layout.active_call_main_layout)");
        setContentView(R.layout.active_call_main_layout);
        // Reset before the superclass init and initCallerDetailsUI, which reads its length.
        mDtmfStr = "";

        super.initActiveCallLayout();

        ImageView imageToSet = mincomingCallBgImageView;
        // Under the same config, the blurred background is drawn only once the call is active.
        if (FeatureConfig.getBoolean2("feature_show_blur_contact_img_only_in_call_state") && !CallManager.isCallActive(mCurrentCall.c())) {
            imageToSet = null;
        }

        if (CallManager.isCallActive(mCurrentCall.c())) {
            if (mKeypadDependentWrapper != null) {
                mKeypadDependentWrapper.setVisibility(View.GONE);
            }
        }

        mContactImageLoader = new ContactImageLoader(mCallManager.getFarEnd(), imageToSet, mContactImage);
        mContactImageLoader.loadImage();

        mActiveMenu.setVisibility(View.VISIBLE);

        mActiveCallInfoTime = (TextView) findViewById(R.id.active_call_info_time);
        mActiveCallInfoTime.setText(R.string.initial_call_info_time);
        mActiveCallInfoTime.setTypeface(KandyApplication.getInstance().getFont(R.string.call_screen_timer_font));

        mNetworkQualityIndicator = (ImageView) findViewById(R.id.network_quality_indicator);
        mGroupContactsLinearayout =(LinearLayout) findViewById(R.id.active_call_group_linear_layout);
        mNetworkIndicatorBalloon = (LinearLayout) findViewById(R.id.networkQualityBalloon);
        if (mNetworkIndicatorBalloon != null) {
            mNetworkQualityText = (TextView) mNetworkIndicatorBalloon.findViewById(R.id.networkQualityText);
        }

        if (FeatureConfig.getBoolean2("featureShow_network_quality_indicator") && FeatureConfig.getBoolean2("featureEnable_network_quality_report")) {
            enableNetworkQualityReportFeature();
        }
        mVideoLayout = (FrameLayout) findViewById(R.id.videoFullLayout);
        mAudioLayout = (LinearLayout) findViewById(R.id.audio_call_main_layout);

        initCallerDetailsUI();

        mRemoteVideoView = (KandyView) findViewById(R.id.remoteVideoView);
        mLocalVideoView = (KandyView) findViewById(R.id.localVideoView);
        // The video container starts visible; the next setVideoFrames call decides the real mode.
        mVideoLayout.setVisibility(View.VISIBLE);

        refreshVideoCall();

        mActiveVideoCallTitle = (TextView) findViewById(R.id.active_call_video_info_title);
        mActiveVideoCallTime = (TextView) findViewById(R.id.active_call_video_info_time);
        if (mActiveVideoCallTime != null) {
            mActiveVideoCallTime.setTypeface(KandyApplication.getInstance().getFont(R.string.call_screen_timer_font));
        }

        if (!FeatureConfig.getBoolean2("feature_enable_full_screen_video_call")) {
            // wait until the view is initialized to make the needed layout calculation.
            mActiveCallBottomSectionLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself, so the margin is computed once, after the first
                    // layout pass has measured both views.
                    mActiveCallBottomSectionLayout.getViewTreeObserver().removeOnPreDrawListener(this);

                    // The bottom margin is the swipe indicator's height plus the bottom section's,
                    // e.g. 48 px + 300 px leaves 348 px under the video. Returning false cancels
                    // this draw so the next one uses the new margin.
                    int keyboardHeight = mSwipeIndLayout.getHeight() + mActiveCallBottomSectionLayout.getHeight();
                    ((FrameLayout.LayoutParams) mVideoLayout.getLayoutParams()).bottomMargin = keyboardHeight;
                    mVideoLayout.requestLayout();
                    return false;
                }
            });

        }

        mProgressCallAnsweringBar = (ConnectingBarView)findViewById(R.id.active_call_progress_bar_waiting_for_answer);

        mBottomBarFullLayout = (ViewGroup) findViewById(R.id.active_call_menu_layout_top);

        mMenuButton = (ImageButton) findViewById(R.id.call_menu_button);
        if (mMenuButton != null) {
            setMenuButtonVisible();

            mMenuButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    openCallScreenPopupMenu(view);
                }
            });
        }
    }

    /**
     * The popup is built once, anchored to the view of the first tap, and reused after that. Only
     * the info item is handled here; it opens the call details screen.
     */
    private void openCallScreenPopupMenu(View view) {
        if (mCallScreenPopupMenu == null) {
            mCallScreenPopupMenu = new PopupMenu(this, view);
            mCallScreenPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(@NonNull MenuItem item) {
                    if (item.getItemId() == R.id.call_screen_info) {
                        Intent intent = new Intent(AudioCallScreenActivity.this, MultiPartiVideoCallDetailsActivity.class);
                        startActivity(intent);
                        return true;
                    }
                    return false;
                }
            });

            MenuInflater inflater = mCallScreenPopupMenu.getMenuInflater();
            inflater.inflate(R.menu.call_screen_menu, mCallScreenPopupMenu.getMenu());
        }

        mCallScreenPopupMenu.show();
    }

    /**
     * Run by the hide timer and by onResume in landscape; the bar is expected to exist at that
     * point.
     */
    private void hideViewsInVideoLandscapeMode() {
        mBottomBarFullLayout.setVisibility(View.GONE);
        if (mVideoCallOpacityLayer != null) {
            mVideoCallOpacityLayer.setVisibility(View.GONE);
        }
        if (mActiveVideoCallTime != null) {
            mActiveVideoCallTime.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the video controls and restarts their hide timer, but only when the bar is hidden, the
     * call is still up with video, and the screen is in landscape or the hide feature is on.
     */
    private boolean handleLandscapeLayoutClick() {
        LogManager.logger.debug(TAG + ":handleLandscapeLayoutClick");

        boolean isShowHideEnabled = FeatureConfig.getBoolean2("feature_enable_hide_views_on_video_call");
        boolean isVideoCall = mCurrentCall != null && (mCurrentCall.k() || mCurrentCall.l());
        boolean isTerminated = mCurrentCall != null && mCurrentCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.TERMINATED;
        boolean isLandscapeMode = getResources().getBoolean(R.bool.is_landscape);
        if (mBottomBarFullLayout != null && !isTerminated && isVideoCall && (isLandscapeMode || isShowHideEnabled)
                && mBottomBarFullLayout.getVisibility() != View.VISIBLE) {
            manageViewsVisibilityOnVideoCall(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {

        // The touch-down that brings the controls back is consumed, so it does not also press
        // whatever lies underneath.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (handleLandscapeLayoutClick()) {
                return true;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Locks orientation for audio-only calls from mCurrentCall.q(). When mCurrentCall.m() is true
     * and the state is INCOMING or INACTIVE, the incoming layout is used; every other case uses
     * the active layout.
     */
    protected void buildUI(CallScreenState i) {
        LogManager.logger.verbose(TAG + ":buildNewUI");

        updateOrientationForAudioCalls(!mCurrentCall.q());

        if (mCurrentCall.m()) {
            if (i == CallScreenState.INCOMING || i == CallScreenState.INACTIVE) {
                mCurrentLayout = 0;
                LogManager.logger.verbose(TAG + ":buildUI - setContentView(R.layout.incoming_call_main_layout)");
                setContentView(R.layout.incomiong_call_main_layout);
                showActiveCallLoggerIfEnabled();
                initIncomingCallLayout();
                mCaller = getCallTitleText();

                String displayName = mCaller;
                if (mCurrentCall.n()) {
                    displayName = String.format(getString(R.string.mpv_incoming_call_header_title), mCaller);
                }

                CallHelper.updateCallTitleText(mIncomingCallTitle, displayName);
                mIncomingCallSubTitle.setText(R.string.calling);
                if (FeatureConfig.getBoolean2("feature_show_animated_call_states")) {
                    mProgressCallAnsweringBar.setTextResId(R.string.calling);
                }
            } else {
                initActiveCallLayout();
                mCaller = getCallTitleText();
            }
        } else {
            initActiveCallLayout();
            mCaller = getCallTitleText();
        }

        if (isShowAnimatedCallStates()) {
            if (mProgressCallAnsweringBar != null) {
                mProgressCallAnsweringBar.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Flags are ORed onto the current ones; hiding the navigation bar needs API 14 and sticky
     * immersive mode API 19, so older devices get whichever applies.
     */
    private void setFullScreen() {
        final View decorView = getWindow().getDecorView();
        int uiOptions = decorView.getSystemUiVisibility();
        // Hide navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        // Keep the immersive mode sticky
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        decorView.setSystemUiVisibility(uiOptions);
    }

    /**
     * The incoming title, when present, shows the same name the superclass was given.
     */
    protected void updateDisplayName(@NonNull String displayName) {
        super.updateDisplayName(displayName);
        if (mIncomingCallTitle != null) {
            CallHelper.updateCallTitleText(mIncomingCallTitle, displayName);
        }
    }

    protected void setupCallButtons() {
        LogManager.logger.verbose(TAG + ":setupCallButtons mUiCallState=" + mUiCallState);
        setupDialpad();
    }

    /**
     * Stays unready while the keypad view is missing, so a later call tries again.
     */
    private void setupDialpad() {
        LogManager.logger.verbose(TAG + ":setupDialpad mDialpadReady=" + mDialpadReady);
        if (mDialpadReady) {
            return;
        }
        // Here we can init our dialpad view
        KeypadView keypadView = (KeypadView) findViewById(R.id.callscreen_dtmf);
        if (keypadView != null) {
            keypadView.setKeyPressListener(mDialerButtonClick);
            mDialpadReady = true;
        }
    }

    /**
     * Negative values are ignored. formatElapsedTime turns 75 into "01:15" and 3725 into
     * "1:02:05", and both the audio and video labels get the same text.
     */
    private void setElapsedTime(int time) {
        if (time >= 0) {
            mActiveCallInfoTime.setText(DateUtils.formatElapsedTime(time));
            mActiveVideoCallTime.setText(DateUtils.formatElapsedTime(time));
        }
    }

    /**
     * Both rows show the same total time; a row whose call's r() is true shows the hold text
     * instead.
     */
    private void setDoubleElapsedTime(int callDuration) {
        if (callDuration >= 0 && mCallManager.hasMultipleCalls()) {
            mTextViewFirstActiveCallTime.setText((mCallManager.getFirstCall().r()) ? getString(R.string.multiple_call_hold_text) : DateUtils.formatElapsedTime(callDuration));
            mTextViewSecondActiveCallTime.setText((mCallManager.getSecondCall().r()) ? getString(R.string.multiple_call_hold_text) : DateUtils.formatElapsedTime(callDuration));
        }
    }

    /**
     * The video views are looked up again after the mode switch. The menu starts open in portrait
     * and closed in landscape, and the swipe indicators are hidden.
     */
    private void initVideoInfoSection() {
        mActiveVideoCallTitle = (TextView) findViewById(R.id.active_call_video_info_title);
        mActiveVideoCallTime = (TextView) findViewById(R.id.active_call_video_info_time);
        mVideoCallOpacityLayer = findViewById(R.id.active_call_video_opacity_layer);

        mActiveMenu.setVisibility(View.VISIBLE);

        mIsChocolateBarMenuOpen = !getResources().getBoolean(R.bool.is_landscape);
        mSwipeIndLayout.setVisibility(View.GONE);
        mSwipeIndLeft.setVisibility(View.GONE);
        mSwipeIndRight.setVisibility(View.GONE);
        if (mCurrentCall != null) {
            mActiveVideoCallTitle.setText(getCallTitleText());
        }
    }

    protected void onBottomMenuBtnClicked() {
        // The selected state reflects whether the menu was open before this tap.
        mBottomMenu.setSelected(mIsChocolateBarMenuOpen);
        if (mVideoLayout.getVisibility() == View.VISIBLE) {
            videoOnBottomMenuBtnClicked();
        } else {
            if (mIsChocolateBarMenuOpen) {
                if (mCurrentCall.t()) {
                    mMuteIndicator.setVisibility(View.VISIBLE);
                }
                if (mIsKeyPadOpen) {
                    this.closeKeypad();
                }
                this.closeChocolateBar();
            } else if (mCurrentLayout != 0) {
                // Opening the menu is not possible on the incoming layout (marker 0).
                if (mMuteIndicator != null) {
                    mMuteIndicator.setVisibility(View.INVISIBLE);
                }
                if (mIsKeyPadOpen) {
                    this.closeKeypad();
                }
                mActiveMenu.setVisibility(View.VISIBLE);
                mIsChocolateBarMenuOpen = true;
            }
        }
    }

    /**
     * Closing shows the mute indicator if mCurrentCall.t() is true and adds the video-call suffix
     * to the title; opening shows the swipe indicators, with arrows only when there is more than
     * one menu page, and puts back the plain title.
     */
    protected void videoOnBottomMenuBtnClicked() {
        LogManager.logger.verbose("onBottomMenuBtnClicked()");
        if (mIsChocolateBarMenuOpen) {
            if (mCurrentCall.t() && mMuteIndicator != null) {
                mMuteIndicator.setVisibility(View.VISIBLE);
            }

            if (mIsKeyPadOpen) {
                this.closeKeypad();
            }

            this.closeChocolateBar();
            String call_state = getCallTitleText() + " - " + getString(R.string.fring_video_call);
            mActiveVideoCallTitle.setText(call_state);
        } else {
            if (mMuteIndicator != null) {
                mMuteIndicator.setVisibility(View.INVISIBLE);
            }
            if (mIsKeyPadOpen) {
                this.closeKeypad();
            }
            mSwipeIndLayout.setVisibility(View.VISIBLE);
            mSwipeIndLeft.setVisibility(NUM_OF_ACTIVE_MENU_PAGES > 1 ? View.VISIBLE : View.GONE);
            mSwipeIndRight.setVisibility(NUM_OF_ACTIVE_MENU_PAGES > 1 ? View.VISIBLE : View.GONE);
            mActiveMenu.setVisibility(View.VISIBLE);


            mIsChocolateBarMenuOpen = true;

            String callTitleText = getCallTitleText();
            mActiveVideoCallTitle.setText(callTitleText);
        }
    }

    /**
     * Incoming video moves the call to the video call screen.
     */
    void handleIncomingVideoStarted() {
        launchVideoCallScreen();
    }

    /**
     * Writes msg to the info title only while a call and the title both exist.
     */
    protected void displayMessageOnScreen(String msg) {
        if (mCurrentCall != null && mActiveCallInfoTitle != null) {
            mActiveCallInfoTitle.setText(msg);
        }
    }

    /**
     * Does nothing before the active layout exists.
     */
    protected void closeChocolateBar() {
        LogManager.logger.debug(TAG + "closeChocolateBar started");
        if (mActiveMenu == null) {
            return;
        }
        mActiveMenu.setVisibility(View.GONE);
        mIsChocolateBarMenuOpen = false;
    }

    protected void openChocolateBar() {
        LogManager.logger.debug(TAG + "openChocolateBar started");
        if (mActiveMenu == null) {
            LogManager.logger.debug(TAG + "mActiveMenu null");
            return;
        }
        mActiveMenu.setVisibility(View.VISIBLE);
        mIsChocolateBarMenuOpen = true;
    }

    /**
     * Resize the local preview video window to 22% of the screen width, with a height of 1.25 times its width.
     */
    private void minimizeLocalVideoView(@NonNull KandyView viewToResize) {
        // For a 1080 px wide screen, 1080 × 0.22 = 237.6 truncates to 237 px wide, and 237 × 1.25
        // = 296.25 truncates to 296 px high.
        int previewSize = (int) (UiHelper.getScreenSize(this).x * 0.22);
        viewToResize.getLayoutParams().width = previewSize;
        viewToResize.getLayoutParams().height = (int) (previewSize * 1.25);
        viewToResize.requestLayout();
    }

    /**
     * The arguments only choose between the audio and video containers. The video views follow the
     * call's own k() and l() flags: both give a full remote view with a small local preview, l()
     * alone an expanded local view, k() alone an expanded remote view; with neither, the views are
     * left as they are.
     */
    protected synchronized void setVideoFrames(boolean isSendingVideo, boolean isReceivingVideo) {
        LogManager.logger.debug(TAG + ":setVideoFrames isSendingVideo=" + isSendingVideo + " isReceivingVideo=" + isReceivingVideo);

        boolean isMPVCall = false;
        if (mCurrentCall != null && mCurrentCall.e() != null) {
            isMPVCall = MultiPartyConferenceManager.getInstance().isInMPVCallWith(mCurrentCall.e().b()) ||
                    mCurrentCall.n();
        }
        setVideoLayoutVisibility(isSendingVideo, isReceivingVideo);
        // A call seen for the first time is recorded as UNKNOWN before its real direction is
        // stored.
        if (videoViewStateMap.get(mCurrentCall.a()) == null) {
            videoViewStateMap.put(mCurrentCall.a(), VideoState.UNKNOWN);
        }
        if (mRemoteVideoView != null && mLocalVideoView != null) {
            if (mCurrentCall.k() && mCurrentCall.l()) {
                videoViewStateMap.put(mCurrentCall.a(), VideoState.SENDING_RECIVING);
                mRemoteVideoView.setVisibility(View.VISIBLE);
                // The local preview is never shown in a multi-party call.
                mLocalVideoView.setVisibility(isMPVCall ? View.GONE : View.VISIBLE);
                minimizeLocalVideoView(mLocalVideoView);
            } else if (mCurrentCall.l()) {
                videoViewStateMap.put(mCurrentCall.a(), VideoState.SENDING);
                mRemoteVideoView.setVisibility(View.INVISIBLE);
                mLocalVideoView.setVisibility(isMPVCall ? View.GONE : View.VISIBLE);
                expandVideoView(mLocalVideoView);
                mRemoteVideoView.invalidate();
            } else if (mCurrentCall.k()) {
                videoViewStateMap.put(mCurrentCall.a(), VideoState.RECIVING);
                expandVideoView(mRemoteVideoView);
                mRemoteVideoView.setVisibility(View.VISIBLE);
                mLocalVideoView.setVisibility(View.GONE);
                mRemoteVideoView.invalidate();
            }
        }

        if (mVideoLayout != null) {
            mVideoLayout.requestLayout();
        }
    }

    /**
     * In landscape the video timer is lifted by 170 dp in pixels: at density 2.0, 170 × 2 + 0.5 =
     * 340.5 truncates to 340 px; portrait removes the padding. With the MPV orientation config on,
     * a multi-party call also tells the far end about the rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (mActiveVideoCallTime != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                final float scale = getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (170 * scale + 0.5f);
                mActiveVideoCallTime.setPadding(0, 0, 0, dpAsPixels);

            } else {
                mActiveVideoCallTime.setPadding(0, 0, 0, 0);
            }
        }

        if (FeatureConfig.getBoolean2("feature_enable_video_orientation_in_mpv")) {
            boolean isMPVCall = false;
            if (mCurrentCall != null && mCurrentCall.e() != null) {
                isMPVCall = MultiPartyConferenceManager.getInstance().isInMPVCallWith(mCurrentCall.e().b()) ||
                        mCurrentCall.n();
            }

            if (isMPVCall && mCallManager != null) {
                switch (newConfig.orientation) {
                    case Configuration.ORIENTATION_PORTRAIT:
                        mCallManager.sendMpvAction(com.ixroto.kandy.api.services.conference.ParticipantAction.ROTATE_PORTRAIT);
                        return;
                    case Configuration.ORIENTATION_LANDSCAPE:
                        mCallManager.sendMpvAction(com.ixroto.kandy.api.services.conference.ParticipantAction.ROTATE_LANDSCAPE);
                        return;
                }
            }
        }
    }

    /**
     * Both sizes go back to WRAP_CONTENT, undoing minimizeLocalVideoView.
     */
    private void expandVideoView(@NonNull KandyView viewToExpand) {
        viewToExpand.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
        viewToExpand.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
        viewToExpand.requestLayout();
    }

    /**
     * Reuses the initial screen, keeps the end-call button off while answering, and shows the
     * connecting text when animated states are on.
     */
    protected void switchStateAnswering() {
        switchStateInitial();
        enableEndCallButton(false);
        if (isShowAnimatedCallStates()) {
            if (mProgressCallAnsweringBar != null) {
                mCallManager.updateProximitySensor();
                mProgressCallAnsweringBar.setTextResId(R.string.call_connection_progress_bar);
                mProgressCallAnsweringBar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only ctUpgradeIsNeeded leaves the redial screen open with no auto-close; every other code
     * allows it.
     */
    private boolean isEnableTerminationTimer(@NonNull CallTerminationCode callTerminationCode) {
        switch (callTerminationCode) {
            case ctUpgradeIsNeeded:
                return false;

            default:
                return true;
        }
    }

    /**
     * Video direction per call, written by setVideoFrames.
     */
    enum VideoState {
        UNKNOWN,
        SENDING,
        RECIVING,
        SENDING_RECIVING
    }

    /**
     * Undoes onResume's registrations. The quality listener is removed under the same config check
     * that added it, and the keyguard is enabled again.
     */
    @Override
    protected void onPause() {
        LogManager.logger.info(TAG + ":onPause:  cancel and clean endCallDelayTimer");
        KandyApplication.getInstance().getConnectionManager().unregisterObserver(this);
        if (FeatureConfig.getBoolean2("featureShow_network_quality_indicator") && FeatureConfig.getBoolean2("featureEnable_network_quality_report")) {
            NetworkQualityReport.getInstance().removeListener(mQualityListener);
        }

        if (mAdView != null) {
            mAdView.pause();
        }
        CallManager.reEnableKeyguard();

        super.onPause();
    }

    /**
     * Replaces any earlier listener, so repeated calls from onResume, update and
     * initActiveCallLayout never leave two registered. Each MOS value is passed to
     * updateQualityIndicator on the UI thread.
     */
    private void enableNetworkQualityReportFeature() {
        if (mQualityListener != null) {
            NetworkQualityReport.getInstance().removeListener(mQualityListener);
        }
        mQualityListener = new MosListener() {
            @Override
            public void onMosReceived(final float quality) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateQualityIndicator(quality);
                    }
                });
            }
        };
        NetworkQualityReport.getInstance().addListener(mQualityListener);
    }

    /**
     * MEDIA_LOSS stays on screen whatever the score. Scores below 0 or outside 1.0 to 4.5 hide the
     * balloon. Otherwise the score picks a band and the previous band decides whether the balloon
     * shows, e.g. UNDEFINED then 3.0 shows GOOD, and a second 3.1 hides it.
     */
    protected void updateQualityIndicator(float quality) {
        if (CallQualityState.MEDIA_LOSS.equals(mCurrentState)) {
            show(CallQualityState.MEDIA_LOSS);
        } else if (quality < 0) {
            LogManager.logger.debug(TAG + ":enableNetworkQualityReportFeature().new NetworkQualityReportListener() {...}.onNetworkQualityReportUpdated(...).new Runnable() {...}:run:  quaolity is: < 0 - won't show quality call indicator");
            hide();
        } else if (quality < 1.0 || quality > 4.5) {
            LogManager.logger.debug(TAG + ":enableNetworkQualityReportFeature().new NetworkQualityReportListener() {...}.onNetworkQualityReportUpdated(...).new Runnable() {...}:run:  quaolity is: " + quality + " - won't show quality call indicator");
            hide();
        } else {
            int qualityState;

            // Bands are half-open except the top one: [1.0, 2.5) is POOR with the fair label,
            // [2.5, 3.8) GOOD, [3.8, 4.5] EXCELLENT. The label string is only logged.
            if (quality >= 1.0 && quality < 2.5) {
                qualityState = R.string.network_quality_indicator_fair_label;
                mCurrentState = CallQualityState.POOR;
            } else if (quality >= 2.5 && quality < 3.8) {
                qualityState = R.string.network_quality_indicator_good_label;
                mCurrentState = CallQualityState.GOOD;
            } else if (quality >= 3.8 && quality <= 4.5) {
                qualityState = R.string.network_quality_indicator_excellent_label;
                mCurrentState = CallQualityState.EXCELLENT;
            } else {
                mCurrentState = CallQualityState.UNDEFINED;
                qualityState = R.string.network_quality_indicator_no_service_label;
            }
            String qualityString = getString(qualityState);
            LogManager.logger.debug(TAG + ":initActiveCallLayout().new NetworkQualityReportListener():onNetworkQualityReportUpdated:new Runnable():run: Quality: " + qualityString + " From: " + mPrevState.name() + " to: " + mCurrentState);

            switch (mPrevState) {
                case POOR:
                    setByPoor(mCurrentState);
                    break;
                case GOOD:
                    setByGood(mCurrentState);
                    break;
                case EXCELLENT:
                    setByExcellent(mCurrentState);
                    break;
                case UNDEFINED:
                    setByUnderfinded(mCurrentState);
                    break;
            }
            // The new band becomes the previous one whichever handler ran.
            mPrevState = mCurrentState;
        }
    }

    /**
     * Leaving EXCELLENT marks a change and hides the balloon unless the new band is POOR. Staying
     * in EXCELLENT shows it once after a change and hides it otherwise.
     */
    private void setByExcellent(CallQualityState newState) {
        if (CallQualityState.EXCELLENT != newState) {
            stateChanged = true;
            if (newState != CallQualityState.POOR) {
                hide();
            }
        } else if (stateChanged) {
            show(CallQualityState.EXCELLENT);
            stateChanged = false;
        } else {
            hide();
        }
    }

    /**
     * From UNDEFINED, any defined band is shown at once, hiding first so the balloon is redrawn.
     */
    private void setByUnderfinded(@NonNull CallQualityState newState) {
        if (CallQualityState.UNDEFINED != newState) {
            hide();
            show(newState);
        }
    }

    /**
     * Same rules as setByExcellent, applied to GOOD.
     */
    private void setByGood(CallQualityState newState) {
        if (CallQualityState.GOOD != newState) {
            stateChanged = true;
            if (newState != CallQualityState.POOR) {
                hide();
            }
        } else if (stateChanged) {
            show(CallQualityState.GOOD);
            stateChanged = false;
        } else {
            hide();
        }
    }

    /**
     * Leaving POOR only marks a change and leaves the balloon as it is. Staying in POOR shows it
     * while the flag is set, and since this method never clears the flag, every further POOR
     * report shows it again.
     */
    private void setByPoor(CallQualityState newState) {
        if (CallQualityState.POOR != newState) {
            stateChanged = true;
            return;
        }
        if (stateChanged) {
            show(CallQualityState.POOR);
        }
    }

    /**
     * UNDEFINED is never shown. Under MEDIA_LOSS the media-loss label replaces the state name and
     * the title row is hidden; otherwise the enum name appears, e.g. "GOOD". The balloon becomes
     * visible only while the keypad is not on screen.
     */
    private void show(@NonNull CallQualityState state) {
        if (CallQualityState.UNDEFINED.equals(state)) {
            LogManager.logger.debug(TAG + ":show() state is UNDEFINED. Don't show balloon");
            return;
        }
        int mColorId;
        // The colour is chosen by the state's position in CallQualityState
        switch (state.ordinal()) {
            // Ordinals 0 and 3 share the poor colour, 1 takes the good colour, and every other
            // ordinal the excellent one.
            case 0:
            case 3:
                mColorId = R.color.network_quality_indicator_poor_label_color;
                break;
            case 1:
                mColorId = R.color.network_quality_indicator_good_label_color;
                break;
            default:
                mColorId = R.color.network_quality_indicator_excellent_label_color;
                break;
        }

        View titeView = null;
        if (mNetworkIndicatorBalloon != null) {
            titeView = mNetworkIndicatorBalloon.findViewById(R.id.networkQualityTextTitle);
        }

        String stateString;
        if (CallQualityState.MEDIA_LOSS.equals(mCurrentState)) {
            stateString = getString(R.string.network_quality_indicator_media_loss_label);
            if (titeView != null) {
                titeView.setVisibility(View.GONE);
            }
        } else {
            stateString = state.name();
            if (titeView != null) {
                titeView.setVisibility(View.VISIBLE);
            }
        }
        mNetworkQualityText.setText(stateString);
        mNetworkQualityText.setTextColor(getResources().getColor(mColorId));

        if (mNetworkIndicatorBalloon != null && mKeypad.getVisibility() != View.VISIBLE) {
            mNetworkIndicatorBalloon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Hides the balloon without touching the quality state fields.
     */
    private void hide() {
        if (mNetworkIndicatorBalloon != null) {
            mNetworkIndicatorBalloon.setVisibility(View.GONE);
        }
    }

    /**
     * With featureShow_display_number_without_normalization on, a non-empty alt name is preferred;
     * otherwise the contact's name (its number when it has none) is used. Returns an empty string when there is no far end or no
     * name.
     */
    private String getCallTitleText() {
        String title = "";

        if (mCallManager.getFarEnd() != null) {
            if (FeatureConfig.getBoolean2("featureShow_display_number_without_normalization") &&
                    !StringUtils.isEmpty(mCallManager.getFarEnd().getAltName())) {
                title = mCallManager.getFarEnd().getAltName();
            } else if (!StringUtils.isEmpty(mCallManager.getFarEnd().getName())) {
                title = mCallManager.getFarEnd().getName();
            }
        }

        return title;
    }

    /**
     * Result code 1232 goes to the capture source created in onScreenShareModeClicked, which then
     * reports through its capture listener.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1232) {
            mCapturerSource.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * setIntent makes later getIntent calls see the new extras. The call set up again only when
     * the current call's m() is false, with the superclass getting the new extras before this
     * class's onCreateForNewCall.
     */
    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        LogManager.logger.debug(TAG + ":onNewIntent: ");
        super.onNewIntent(intent);
        setIntent(intent);
        if (mCurrentCall != null && !mCurrentCall.m()) {
            super.onCreateForNewCall(intent.getExtras());
            onCreateForNewCall();
        }
    }

    /**
     * Runs the microphone check on the UI thread with the caller's request code, while the
     * settings path always uses 5553. Declining shows the not-allowed toast, then hangs up when
     * mCurrentCall.m() is false and rejects otherwise.
     */
    private void handleAudioCallPermissions(final int requestCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String appName = getString(R.string.app_name);
                PermissionUtils.checkPermissionWithRationale(AudioCallScreenActivity.this, Manifest.permission.RECORD_AUDIO, requestCode,
                        appName,
                        getString(R.string.call_screen_record_audio_permissions_required_dialog_text, appName, appName),
                        new PermissionUtils.SettingsPermissionCallback(AudioCallScreenActivity.this, Manifest.permission.RECORD_AUDIO, 5553) {
                            @Override
                            public void onNeutral() {
                            }

                            @Override
                            public void onNegative() {
                                LogManager.logger.warn(TAG + ":doNegativeClick: No RECORD AUDIO permission granted");
                                showActionNotAllowed();
                                if (!mCurrentCall.m()) {
                                    hangUp();
                                } else {
                                    reject();
                                }
                            }
                        });
            }
        });
    }

    /**
     * Posted to the UI thread because it can be reached from permission callbacks.
     */
    private void showActionNotAllowed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AudioCallScreenActivity.this, "Can not perform action", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Read on every call, so a config change takes effect at the next state switch.
     */
    protected boolean isShowAnimatedCallStates() {
        return FeatureConfig.getBoolean2("feature_show_animated_call_states");
    }

    /**
     * Showing a hidden bar reveals it with its opacity layer and, for a single call, the video
     * timer, then schedules the hide. Showing an already visible bar restarts the countdown.
     * Hiding keeps the bar visible with no pending hide and removes the opacity layer and the
     * timer.
     */
    @Override
    protected void manageViewsVisibilityOnVideoCall(boolean show) {
        if (show) {
            if (mBottomBarFullLayout.getVisibility() != View.VISIBLE) {
                mBottomBarFullLayout.setVisibility(View.VISIBLE);
                if (mVideoCallOpacityLayer != null) {
                    mVideoCallOpacityLayer.setVisibility(View.VISIBLE);
                }
                if (mActiveVideoCallTime != null && !mCallManager.hasMultipleCalls()) {
                    mActiveVideoCallTime.setVisibility(View.VISIBLE);
                }
                mBottomBarFullLayout.postDelayed(mChocolateBarTimerCallback, CHOCOLATE_BAR_DISAPEAR_DELAY);
            } else {
                if (mVideoCallOpacityLayer != null) {
                    mVideoCallOpacityLayer.setVisibility(View.VISIBLE);
                }
                if (mActiveVideoCallTime != null && !mCallManager.hasMultipleCalls()) {
                    mActiveVideoCallTime.setVisibility(View.VISIBLE);
                }
                // The old callback is removed before posting, so the countdown restarts from the
                // full delay.
                mBottomBarFullLayout.removeCallbacks(mChocolateBarTimerCallback);
                mBottomBarFullLayout.postDelayed(mChocolateBarTimerCallback, CHOCOLATE_BAR_DISAPEAR_DELAY);
            }
        } else {
            if (mBottomBarFullLayout != null) {
                mBottomBarFullLayout.setVisibility(View.VISIBLE);
                mBottomBarFullLayout.removeCallbacks(mChocolateBarTimerCallback);
            }

            if (mVideoCallOpacityLayer != null) {
                mVideoCallOpacityLayer.setVisibility(View.GONE);
            }
            if (mActiveVideoCallTime != null && !mCallManager.hasMultipleCalls()) {
                mActiveVideoCallTime.setVisibility(View.GONE);
            }
        }
    }

}
