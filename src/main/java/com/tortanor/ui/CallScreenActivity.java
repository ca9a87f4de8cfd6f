/*
 * Drives an in-call screen: it mirrors the CallManager's active call into mCurrentCall and
 * mFarEnd, maps call events to a CallScreenState, and lets subclasses draw each state through the
 * abstract switchState methods. Call, in-call, video and GSM callbacks post their view work with
 * runOnUiThread; onCallStateChanged drops events for other calls, and handleCallStateChange
 * re-runs updateScreenLayout only when the derived state changes. onCreateForNewCall must run
 * first, since it fetches the manager and active call and registers the listeners that onDestroy
 * removes. Menu buttons are wired once the last menu page is created. It also swaps, holds and
 * merges two calls, routes audio, and reports why a call ended.
 */
package com.tortanor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.PopupMenu;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.services.d.VoiceMailStatusInfo;
import com.ixroto.kandy.api.services.d.MediaConnectionState;
import com.ixroto.kandy.api.services.d.MissedCallInfo;
import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.Buddy;
import com.talsatix.CallManager;
import com.talsatix.CallSoundManager;
import com.talsatix.ContactFactory;
import com.talsatix.DeviceDetector;
import com.talsatix.DialogButtonsModel;
import com.talsatix.DialogQueue;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.UserIdConverter;
import com.talsatix.audio.config.AudioConfigurationProvider;
import com.talsatix.camera.AudioOutput;
import com.talsatix.camera.AudioRouteController;
import com.talsatix.camera.AudioRouteListener;
import com.talsatix.camera.DialPlanFactory;
import com.talsatix.camera.PreviewHost;
import com.talsatix.camera.ScreenCapturer;
import com.talsatix.camera.quality.NetworkQualityReport;
import com.talsatix.comm.answer.CallException;
import com.talsatix.comm.crypto.ClientSecurity;
import com.talsatix.comm.subscription.BillingServiceProvider;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.comm.subscription.OperationRateParams;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.dto.ContactDTO;
import com.talsatix.dto.DidDTO;
import com.talsatix.fring2Libs.ExtensionsLoader;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.helpers.NetworkQualityHelper;
import com.talsatix.helpers.call.HoldCallListener;
import com.talsatix.log.ActiveCallLogger;
import com.talsatix.log.CallControl;
import com.talsatix.log.LogManager;
import com.talsatix.ui.AvatarView;
import com.talsatix.ui.CallScreenState;
import com.talsatix.ui.ConnectingBarView;
import com.talsatix.ui.PhoneEditText;
import com.talsatix.ui.SlidingTab;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.ImageDownloader;
import com.talsatix.ui.callscreens.ChocolateBarFragement;
import com.talsatix.ui.callscreens.NewTextDialogFragment;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.ShapeLabelView;
import com.talsatix.ui.widget.TransparentProgressDialog;
import com.talsatix.util.HexUtils;
import com.tortanor.ui.calltermination.CallTerminationCode;
import com.tortanor.ui.calltermination.CallTerminationReasonHelper;
import com.tortanor.ui.register.ProvisionedFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

/**
 * A subclass supplies the layouts and the per-state drawing through the abstract methods below,
 * while this class keeps the call bookkeeping. It registers with CallManager as an event and
 * notification listener in onCreateForNewCall and with AudioRouteController in onResume. It is an
 * Observer whose update is left to the subclass.
 */
public abstract class CallScreenActivity
        extends KandyTitleActivity
        implements com.ixroto.kandy.api.services.calls.CallServiceListener, AudioRouteListener, CallManager.InCallChangedListener, Observer {

    /**
     * Kept in mCurrentState and mPrevState for the subclass's updateQualityIndicator.
     * onMediaStateChanged sets MEDIA_LOSS when media disconnects and drops back to UNDEFINED on
     * the next media event after a loss; POOR and GOOD are not assigned in this class.
     */
    protected enum CallQualityState {
        POOR,
        GOOD,
        EXCELLENT,
        MEDIA_LOSS,
        UNDEFINED,
    }

    private static final String          TAG                    = "CallScreenActivity";
    /**
     * Bundle key for the speaker button's selected state; onSaveInstanceState writes it and
     * onRestoreInstanceState turns it into mIsSpeakerWasMutedFromInstanceState.
     */
    private static final String          SPEAKER_STATE          = "speaker_state";

    /**
     * Both flags are read once, when the class is initialised, so a later FeatureConfig change in
     * the same process is not seen. IS_TRANSFER_ENABLE decides in setupCallChocklateButtons
     * whether the transfer button or the chat button is kept; IS_ADD_2_CALL_ENABLE gates the
     * add-to-call button in setupCallChocklateButtonsEnablee.
     */
    private static final boolean IS_TRANSFER_ENABLE    = FeatureConfig.getBoolean2("featureEnable_CallTransfer");
    private static final boolean IS_ADD_2_CALL_ENABLE  = FeatureConfig.getBoolean2("featureEnable_Add2Call");

    /**
     * Page count of the bottom menu pager, also fixed at class initialisation.
     * ChocolateBarPagerAdapter creates one fragment per page, and onFinishCreateMenuFragment wires
     * the buttons when page NUM_OF_ACTIVE_MENU_PAGES - 1 reports creation. updateSwipeIndicator
     * draws dots for pages 0 and 1, and initBottomMenu hides the dots when the count is 1.
     */
    protected static final int NUM_OF_ACTIVE_MENU_PAGES = FeatureConfig.getInt("chocolate_barPagesNum");

    /**
     * Layout markers; mCurrentLayout starts at -1, the value of CURRENT_LAYOUT_NONE.
     */
    protected static final int CURRENT_LAYOUT_INCOMING = 0;
    protected static final int CURRENT_LAYOUT_ACTIVE = 1;
    protected static final int CURRENT_LAYOUT_NONE = -1;
    /**
     * Dialog id handled by onCreateDialog, which builds the invite dialog from
     * createFringOutInviteDialog instead of delegating to the superclass.
     */
    protected static final int FRINGOUT_INVITE_DIALOG_ID = 2017;
    public static final String IS_SEND_VIDEO = "IS_SEND_VIDEO";
    /**
     * Intent extra that initDidLabel reads to look up the DID badge when the current call's m() is
     * false.
     */
    public static final String ORIGINATOR_NUMBER = "ORIGINATOR_NUMBER";
    public static final String SHOW_PHONE_NUMBER = "SHOW_PHONE_NUMBER";
    public static final String START_VIDEO = "START_VIDEO";
    /**
     * Milliseconds passed to startTerminationTimer when the invite dialog is dismissed, so the
     * screen leaves two seconds later.
     */
    public static final int TERMINATION_TIMER = 2000;

    /**
     * Static, so a single value is shared by every instance of this activity and its subclasses
     * and outlives a recreated activity in the same process. When it is non-null and a call is
     * current, setupCallChocklateButtonsEnablee shows the screen-share button as selected.
     */
    @Nullable
    protected static ScreenCapturer mCapturerSource;

    /** callManager. */
    @Nullable
    protected CallManager mCallManager;
    /** current call. */
    @Nullable
    protected com.ixroto.kandy.api.services.calls.KandyCall mCurrentCall;
    /** boolean if call is in progress. */
    protected boolean mIsCallInProgress;

    /** while true, updateScreenLayout does not rebuild the layout. */
    protected boolean mSwitchingOrientation = false;

    // incoming and active call screen
    // ///////////////////////////////

    @Nullable
    private ShapeLabelView mDidLabelBadge;

    @Nullable
    protected TextView       mIncomingCallTitle;
    @Nullable
    protected TextView       mIncomingCallHeaderTitle;
    /** incoming call subtitle. */
    @Nullable
    protected TextView       mIncomingCallSubTitle;
    @Nullable
    protected TextView       mIncomingCallNumber;
    @Nullable
    protected TextView       mIncomingCallSipDisplayName;

    /** active call title text view. */
    @Nullable
    protected TextView mActiveCallTitle;
    /** active call sub title text view. */
    @Nullable
    protected TextView       mActiveCallSubTitle;
    /** active call info title text view. */
    @Nullable
    protected TextView       mActiveCallInfoTitle;
    /** active call info time view. */
    @Nullable
    protected TextView       mActiveCallInfoTime;
    /**
     * Text rows of the two-call layout, looked up in initMultipleCallUI.
     * updateMultipleCallUITextStatus enlarges the active row to 24sp, shrinks the other to 18sp
     * and disables the active row.
     */
    protected TextView       mTextViewFirstActiveCallTitle;
    protected TextView       mTextViewFirstActiveCallTime;
    protected TextView       mTextViewSecondActiveCallTitle;
    protected TextView       mTextViewSecondActiveCallTime;
    protected LinearLayout   mFirstActiveCallLayout;
    protected LinearLayout   mSecondActiveCallLayout;

    @Nullable
    protected TextView       mActiveCallCallingTypeTitle;

    /**
     * Rate label for outgoing PSTN audio calls. It is filled by the updateCallRate callback and
     * hidden again 30 seconds after it appears.
     */
    @Nullable
    private TextView mActiveCallRate;

    @Nullable
    protected TextView mFreeCallBadge;

    /** contact image on incoming and active call screen. */
    @Nullable
    protected ImageView      mContactImage;

    /** end call button. */
    @Nullable
    protected Button         mEndCallButton;
    /**
     * Shown in landscape while the call is muted; tapping it only hides the indicator and leaves
     * mute on.
     */
    @Nullable
    protected ImageView      mMuteIndicator;

    /**
     * Per-second call duration timer, created lazily by startTheCallTimer. stopCallTimer cancels
     * it and nulls the field so that a later start creates a fresh timer.
     */
    @Nullable
    protected CountDownTimer callTime       = null;
    /**
     * Timer for the two-call layout. initMultipleCallUI starts it, and backToFirstCallLayout
     * cancels it when the screen returns to a single call.
     */
    @Nullable
    protected CountDownTimer doubleCallTime = null;
    /**
     * Not started in this class; onDestroy cancels it if a subclass has set it.
     */
    @Nullable
    protected CountDownTimer mCountDownTimer;

    /** termination timer, closes the screen when it finishes. */
    @Nullable
    private CountDownTimer              mTerminationTime         = null;
    /** current call state. */
    @Nullable
    protected CallScreenState         mUiCallState             = null;
    /** image loader. */
    @Nullable
    protected ImageDownloader           imageLoader              = null;

    /** the fragment pager used for chocolate bar UI. */
    @Nullable
    protected ViewPager                 mPager;
    /** the adapter between the fragment pager and the menu fragments. */
    protected ChocolateBarPagerAdapter mAdapter;
    /**
     * Forwards the pager's selected page to updateSwipeIndicator. initBottomMenu sets it only when
     * the pager view exists.
     */
    protected SwipeIndicatorPageListener mPageListener;

    @Nullable
    protected ImageView        mKeypadButton;
    @Nullable
    protected ImageView        mContactListButton;
    @Nullable
    protected ImageView        mMessagingButton;
    @Nullable
    protected ImageView        mSpeakerButton;
    @Nullable
    protected ImageView        mTransferButton;
    @Nullable
    protected ImageView        mAddToCallButton;
    @Nullable
    protected ImageView        mMergeButton;
    @Nullable
    protected ImageView        mMuteButton;
    @Nullable
    protected ImageView        mVideoModeButton;
    @Nullable
    protected ImageView        mScreenshareButton;
    @Nullable
    protected ImageView        mChatInCallBtn;
    @Nullable
    protected ImageView        mNetworkQualityIndicator;
    @Nullable
    protected ImageView        mSwipeIndLeft;
    @Nullable
    protected ImageView        mSwipeIndRight;
    @Nullable
    protected RelativeLayout   mSwipeIndLayout;
    @Nullable
    protected ImageView        mBottomMenu;
    @Nullable
    protected RelativeLayout   mActiveMenu;
    protected LinearLayout     mMultipleCallMenuLayout;
    @Nullable
    protected RelativeLayout   mActiveCallBottomSectionLayout;
    @Nullable
    protected LinearLayout     mBusyLayout;
    /** for displaying progress while on hold button clicked. */
    @Nullable
    protected ProgressBar      mHoldButtonProgressBar;
    @Nullable
    protected ConnectingBarView mProgressCallAnsweringBar;
    protected TransparentProgressDialog mProgressDialog;
    @Nullable
    protected SlidingTab mSlider;
    @Nullable
    protected View mVideoCallOpacityLayer;

    /** the selected state of the speaker button restored from the saved instance state. */
    @Nullable
    protected Boolean mIsSpeakerWasMutedFromInstanceState = null;

    /**
     * Released and nulled in onDestroy; no playback is started in this class.
     */
    @Nullable
    public  MediaPlayer        mMediaPlayer;

    @Nullable
    protected RelativeLayout   mActiveCallBottomSectionActionBtns;

    /**
     * Shows the DTMF digits and is visible only while the keypad is open. openKeypad also hides
     * the call title and subtitle when the display already holds digits.
     */
    @Nullable
    protected PhoneEditText mActiveCallDtmfDisplay;

    /** true iif the number key pad is open. */
    protected boolean mIsKeyPadOpen;
    /**
     * Keypad view toggled by onKeyPadButtonClicked; while it is null the toggle logs an error and
     * does nothing.
     */
    @Nullable
    protected View    mKeypad;

    /**Keypad Header - close button */
    protected ImageView closeKeypadCross;

    /**
     * Hidden once the call becomes active, when the feature that loads the blurred contact
     * background in the call state is on.
     */
    @Nullable
    protected View mKeypadDependentWrapper;

    /**  Active call colour header  */
    protected RelativeLayout headerRowCallInfo;

    /**
     * Hidden while the keypad is open; closeKeypad restores it only when there is a single call.
     */
    protected LinearLayout networkQualityBalloon;

    /** main remote host field. */
    @Nullable
    protected Buddy                     mFarEnd;
    /**
     * Set at the start of setupCallChocklateButtons. Until then setupCallChocklateButtonsEnablee
     * returns at once, because the menu buttons it touches have not been looked up by that method
     * yet.
     */
    private boolean mIsMenuItemsInitialize;
    /**
     * Whether a post-call SMS prompt may be offered. It is read from CHECK_POST_SMS in the launch
     * intent or saved state, overwritten by onNewIntent and onRestoreInstanceState, and checked
     * first by needToShowPostSmsDialog.
     */
    private boolean mCheckPostSms;
    @Nullable
    protected ImageView mSwitchCamera;
    @Nullable
    protected ImageView mBottoKeyPad;
    @Nullable
    protected ImageButton mMenuButton;
    /**
     * Request codes for contact selection, switched on in onActivityResult. The transfer flow
     * starts its picker with SELECT_CONTACT_TO_TRANSFER_TO_CALL.
     */
    private static final int SELECT_CONTACT_TO_ADD_TO_CALL = 1000;
    private static final int SELECT_CONTACT_TO_TRANSFER_TO_CALL = 1001;
    @Nullable
    protected ImageView mHoldButton;
    public static final int REDIAL_TERMINATION_TIMER = 10000;
    @Nullable
    protected ImageView mincomingCallBgImageView;

    /**
     * Route chooser anchored on the speaker button. It is created on the first press while
     * Bluetooth is available, reused afterwards, and dismissed in onStop and when Bluetooth leaves
     * the available routes.
     */
    @Nullable
    PopupMenu mAudioRoutePopupMenu;
    protected PopupMenu mCallScreenPopupMenu;

    /** extra for checking if need to send SMS to remote party. */
    public static final String CHECK_POST_SMS = "CHECK_POST_SMS";

    /**
     * Current link quality; it starts at EXCELLENT and is changed by onMediaStateChanged.
     */
    @NonNull
    protected CallQualityState mCurrentState = CallQualityState.EXCELLENT;

    /**
     * Set in onDestroy before the rest of the teardown; subclasses can read it to tell that the
     * screen has been destroyed.
     */
    protected boolean mDestroyed = false;
    /**
     * Pager page last reported to updateSwipeIndicator; it starts at 1.
     */
    protected int mCurrentPage = 1;
    protected boolean mIsChocolateBarMenuOpen = true;
    protected int mCurrentLayout = -1;
    /**
     * Bundle key for mUiCallState, stored as the enum ordinal, so reordering CallScreenState
     * changes what a saved state restores to.
     */
    public static final String UI_STATE_KEY = "ui_state";

    /**
     * Debug overlay logger obtained from ActiveCallLogger.getInstance(). onResume attaches its
     * view, onPause restarts it when no calls remain, and onDestroy releases it.
     */
    protected CallControl mActiveCallUiLogger = ActiveCallLogger.getInstance();
    /**
     * Previous quality state; onMediaStateChanged resets it to UNDEFINED on every media event
     * before it recomputes mCurrentState.
     */
    @NonNull
    protected CallQualityState mPrevState = CallQualityState.UNDEFINED;

    /**
     * Headset plug receiver, non-null while registered; unregisterHeadSetReciever nulls it after a
     * successful unregister.
     */
    @Nullable private BroadcastReceiver mHeadPhonesConnectedReceiver;

    /**
     * Flip detector built in onCreateForNewCall. Its listener is added in onStart and removed in
     * onStop and when the call becomes active; the field stays null when onCreateForNewCall
     * returns early.
     */
    @Nullable private AccelerometerManager mAccelerometerManager;

    protected LinearLayout pagerLayout;

    /**
     * Outcome flags of the last transfer request. The transfer callback sets them, and
     * showMessageAfterTermination resets them to false when it reports the matching termination
     * reason.
     */
    private boolean isTransferSucceed = false;
    private boolean isTransferFailed = false;

    /**
     * this boolean is used to decide to turn the speaker on in the next video switch.
     */
    protected boolean mTurnSpeakerOnNextVideoSwitch = true;

    /**
     * A single shared click handler, so setupCallChocklateButtons can either attach it or leave
     * the speaker button without a listener when the speaker is forced on.
     */
    @NonNull
    protected View.OnClickListener mSpeakerButtonClickHandler = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            onSpeakerButtonPressed();
        }
    };

    /***********************************************
     * Abstract Methods
     **********************************************/

    /**
     * A method to update the buttons in the bottom menu.
     */
    protected abstract void setupCallButtons();
    /**
     * Updating the current call timer.
     *
     * @param seconds the seconds ticks for the watch.
     */
    protected abstract void onCallTimerTick(int seconds);

    /**
     * A method to handle the test call with country code.
     */
    protected abstract void handleTestCallTermination();

    /**
     * Displays the message before return to the previous screen.
     *
     * @param message the message.
     */
    protected abstract void displayMessageOnScreen(String message);

    /**
     * updating the terminating UI.
     */
    protected abstract void switchStateTerminating();

    /**
     * updating the Incoming UI.
     */
    protected abstract void switchStateIncomingCall();

    /**
     * updating the setup UI.
     */
    protected abstract void switchStateInitial();

    /**
     * updating the ringing UI.
     */
    protected abstract void switchStateRinging();

    /**
     * updating the answering UI.
     */
    protected abstract void switchStateAnswering();

    /**
     * updating the Dialing UI.
     */
    protected abstract void switchStateDialing();

    /**
     * updating the Terminate UI.
     */
    protected abstract void switchStateTerminated();

    /**
     * updating the OnLine UI.
     */
    protected abstract void switchStateCallInProgress();

    /**
     * a method to set the state of the bluethooth button.
     */
    protected abstract void setBluetoothButtonImage();

    /**
     * A method to update the buttons in the top text area.
     */
    protected abstract void setSubtitleText();

    /**
     * change the layout according to video being sent and/or received.
     *
     * @param isSent true if need to show that we send video.
     * @param isReceived true if we need to show that we receive video
     */
    protected abstract void setVideoFrames(boolean isSent, boolean isReceived);

    /**
     * Called by refreshMultipleCallState after a swap when the newly active call's k() or l() is
     * true.
     */
    protected abstract void refreshVideoCall();

    /**
     * Receives the value of NetworkQualityReport's getMos() each time onMediaStateChanged runs
     * with quality reporting on; mCurrentState is already updated when this is called.
     */
    protected abstract void updateQualityIndicator(float quality);

    /**
     * Called when a call ends with the hide-menu-on-end feature on; openChocolateBar is called by
     * onNewIntent and backToFirstCallLayout.
     */
    protected abstract void closeChocolateBar();

    protected abstract void openChocolateBar();

    /**
     * Observer callback; its handling is left to subclasses.
     */
    @Override
    public abstract void update(Observable observable, Object data);
    protected abstract void buildUI(CallScreenState screenState);
    /**
     * Receives, once a second from the two-call timer, the active call's elapsed seconds, or -1
     * while that call is RINGING with no connect date.
     */
    protected abstract void onDoubleCallTimerTick(int seconds);
    protected abstract void onVideoModeClicked(View view);
    protected abstract void onScreenShareModeClicked(View view);
    /**
     * Handles pressing the bottom menu button.
     */
    protected abstract void onBottomMenuBtnClicked();
    /**
     * The hold button's click handler calls this only after it has checked that no GSM call is in
     * progress.
     */
    protected abstract void onHoldBtnClicked();
    /**
     * updateAccordingToVideoState passes its isVideo value here, which is true when the current
     * call's l() or k() is true. It calls this only while CallManager.isCallActive holds for the
     * call state.
     */
    protected abstract void manageViewsVisibilityOnVideoCall(boolean isAudio);

    /***********************************************
     * Method Implementations
     **********************************************/

    protected void handleCallStateChange(@NonNull final com.ixroto.kandy.api.services.calls.KandyCall call,
            com.ixroto.kandy.api.services.calls.KandyCallState callState) {
        // Runs on the UI thread, posted by onCallStateChanged after that method has dropped events
        // for calls other than the one shown.
        LogManager.logger.debug(TAG + ":handleCallStateChange: call: " + call + " state: " + callState);
        // Refreshes the hold button, video button and subtitle from mCurrentCall first, so this
        // step still reflects the call that was shown before any replacement below.
        updateActiveCallState();

        // Once the call counts as active, the flip listener is removed, so a flip no longer stops
        // the ringtone. mAccelerometerManager is created in onCreateForNewCall before this
        // activity registers for call events.
        if (CallManager.isCallActive(callState)) {
            mAccelerometerManager.removeSensorListener();
            // With this feature, the blurred contact background is loaded only at this point, and
            // the keypad-dependent views are hidden.
            if (FeatureConfig.getBoolean2("feature_show_blur_contact_img_only_in_call_state")) {
                new BlurredBackgroundLoader(mCallManager.getFarEnd(), mincomingCallBgImageView, null).load();
                if (mKeypadDependentWrapper != null) {
                    mKeypadDependentWrapper.setVisibility(View.GONE);
                }
            }
        }

        // A BUSY screen whose call has m() true is closed at once. The screen returns to a
        // remaining call or finishes, and the rest of the update is skipped.
        if (mUiCallState == CallScreenState.BUSY && call.m()) {
            if (!mCallManager.getCallList().isEmpty()) {
                backToPreviousCall();
            } else {
                finish();
            }
            return;
        }

        // On termination the headset receiver and the duration timer are stopped. With the
        // hide-on-end feature, the menu closes and the bottom section becomes INVISIBLE, which
        // keeps its layout space.
        if (callState == com.ixroto.kandy.api.services.calls.KandyCallState.TERMINATED) {
            unregisterHeadSetReciever();
            stopCallTimer();
            if (FeatureConfig.getBoolean2("feature_enable_hide_chocolate_bar_on_end_call")) {
                closeChocolateBar();
                if (mActiveCallBottomSectionLayout != null) {
                    mActiveCallBottomSectionLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
        // mCurrentCall is replaced when the event's call has the same a() as the shown call, or
        // when the event's call has c() equal to TALKING.
        if (call != null && mCurrentCall != null && mCurrentCall.a() != null && (call.a().equals(mCurrentCall.a())
                || call.c() == com.ixroto.kandy.api.services.calls.KandyCallState.TALKING)) {
            LogManager.logger.debug(TAG + ":onCallStateChanged updating active call");
            updateActiveCall(call);
        }
        /* we change UI state (Busy, Terminating, Terminated, etc.) only if the call state is different than hold. */
        if (!(com.ixroto.kandy.api.services.calls.KandyCallState.ON_DOUBLE_HOLD.equals(callState)
                || com.ixroto.kandy.api.services.calls.KandyCallState.ON_HOLD.equals(callState)
                || com.ixroto.kandy.api.services.calls.KandyCallState.REMOTELY_HELD.equals(callState))) {
            // Hold states skip this block, so holding or resuming leaves mUiCallState unchanged.
            // Example: TALKING then ON_HOLD does not relayout; a later TERMINATED event is mapped
            // by CallScreenState.fromCall, and if the result differs from the stored state,
            // updateScreenLayout runs.
            final CallScreenState newUIState = CallScreenState.fromCall(call);
            if (mUiCallState != newUIState) {
                mUiCallState = newUIState;
                LogManager.logger.debug(TAG + ":onCallStateChanged: newUIState is not same  updateScreenLayout()");
                updateScreenLayout();
            }
            else {
                LogManager.logger.debug(TAG + ":onCallStateChanged: newUIState is same  mUiCallState");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        LogManager.logger.debug(TAG + ":onCreate: savedInstanceState: " + savedInstanceState);
        super.onCreate(savedInstanceState);
        // Delegates all call setup and passes on the saved bundle, which onCreateForNewCall may
        // replace with the intent extras.
        onCreateForNewCall(savedInstanceState);
    }

    /**
     * to be called only from onCreate or from onNewIntent when the intent has an incoming call included
     */
    public void onCreateForNewCall(Bundle savedInstanceState) {
        LogManager.logger.debug(TAG + ":onCreateForNewCall: bundle: " + savedInstanceState);
        // Reset before any buttons exist. setupCallChocklateButtons later passes this flag to
        // setupCallChocklateButtonsEnablee, so the menu starts disabled until something sets it to
        // true.
        mIsCallInProgress = false;
        // Mask and values are the same three flags, so all three are switched on: turn the screen
        // on, show over the lock screen and keep the screen on.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // When the application is not ready, setup stops here and leaves mCallManager and
        // mAccelerometerManager unset.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }

        mCallManager = KandyApplication.getInstance().getCallManager();

        // A flip stops the ringtone only while a call is current; onStart adds the sensor
        // listener.
        mAccelerometerManager = new AccelerometerManager(this) {
            @Override
            public final void onPhoneFlipped() {
                if (mCurrentCall != null) {
                    mCallManager.stopRingTone();
                }
            }
        };

        // Devices that DeviceDetector reports as index 8 or 20 are locked to landscape.
        if (DeviceDetector.getDeviceIndex() == 8 || DeviceDetector.getDeviceIndex() == 20) {
            LogManager.logger.verbose(TAG+":onCreateForNewCall Toshiba laptop setScreenOrientation Landscape");
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // The Exception is created only so a stack trace of how the screen was reached can be
        // printed; nothing is thrown.
        com.ixroto.kandy.api.services.calls.KandyCall activeCall = mCallManager.getActiveCall();
        if ((activeCall == null) || (activeCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.TERMINATED)) {
            Exception ee = new Exception();
            ee.printStackTrace();
            LogManager.logger.error(TAG + ":onCreateForNewCall: Call Screen cant be shown when there is no active call:"+ee.getLocalizedMessage());
            // If other calls remain, the screen switches to the first of them instead of closing.
            if (!mCallManager.getCallList().isEmpty()) {
                LogManager.logger.debug(TAG + " : onCreateForNewCall : There is an active call in call list.");
                backToPreviousCall();
            } else {
                finish();
            }
            return;
        }

        // Registration comes after the active-call check, so a screen that finished above receives
        // no call events.
        mCallManager.registerEventListener(this);

        // Sets mCurrentCall and mFarEnd before the UI state is restored and before the rate lookup
        // below reads mCurrentCall.
        updateActiveCall(activeCall);

        // Restores the ordinal written by onSaveInstanceState. When the key is absent,
        // updateScreenLayout derives the state from the call later.
        if (savedInstanceState != null && savedInstanceState.containsKey(UI_STATE_KEY)) {
            mUiCallState = CallScreenState.values()[savedInstanceState.getInt(UI_STATE_KEY)];
        }

        onConnectivityChange();

        KandyApplication.getInstance();
        imageLoader = KandyApplication.getImageLoader();

        // With this feature, the far end, cast to GsmContact, is rebuilt from its own user id.
        if(mFarEnd != null && FeatureConfig.getBoolean2("featureEnable_isContactAHintMessage")) {
            ((GsmContact)mFarEnd).buildFromUserId(mFarEnd.getUserId());
            TextUtils.isEmpty(((GsmContact)mFarEnd).resolveDisplayName(true, false, true));
        }

        // The rate request is sent only for PSTN calls whose m() is false, and only when both the
        // operation-rate and packages features are on.
        boolean isAudioCall = !mCurrentCall.m();
        boolean isPstnCall = (com.ixroto.kandy.call.core.spi.CallType.PSTN.equals(mCurrentCall.d()));
        if (FeatureConfig.getBoolean2("featureEnable_operationRate") && isPstnCall && isAudioCall &&
                FeatureConfig.getBoolean2("featureEnable_packages")) {
            updateCallRate();
        }

        // Pairs with unregisterNotificationListener in onDestroy.
        mCallManager.registerNotificationListener(this);
        // When the launch intent has extras, they replace the saved bundle as the source of
        // CHECK_POST_SMS. On recreation, onRestoreInstanceState runs afterwards and sets
        // mCheckPostSms again from the saved bundle.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            savedInstanceState = extras;
        }

        if (savedInstanceState != null) {
            mCheckPostSms = savedInstanceState.getBoolean(CHECK_POST_SMS, false);
        }
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls, such as the ORIGINATOR_NUMBER
        // lookup in initDidLabel, see the new extras.
        setIntent(intent);
        // The call and UI state are taken fresh from CallManager rather than through
        // handleCallStateChange. As a result, mFarEnd is not refreshed here, and the layout is
        // rebuilt even if the state is unchanged.
        mCurrentCall = mCallManager.getActiveCall();
        mUiCallState = CallScreenState.fromCall(mCurrentCall);
        updateScreenLayout();
        openChocolateBar();

        // A missing extra reads as false, so a new intent without it turns the SMS prompt off.
        mCheckPostSms = intent.getBooleanExtra(CHECK_POST_SMS, false);
    }

    @Override
    protected void setActionBar() {
        // Clears the title before the superclass builds the action bar.
        getSupportActionBar().setTitle("");
        super.setActionBar();
    }

    /**
     * Set a time delay for dismissing the call rate label
     *
     * @param dismissRateTimeout
     */
    private void dismissCallRate(int dismissRateTimeout) {
        // The tick interval is one millisecond longer than the duration, so the timer acts as a
        // single delay and onTick has no work. Example: dismissCallRate(30000) hides the rate
        // label 30 seconds later through updateCallRateVisibility(false).
        new CountDownTimer(dismissRateTimeout, dismissRateTimeout + 1) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                updateCallRateVisibility(false);
            }
        }.start();
    }

    /**
     * Shows the call rate label only for outgoing PSTN calls.
     */
    protected void updateCallRateVisibility(boolean show) {
        // Does nothing once the screen is finishing, or before the rate label or a current call
        // exists.
        if (isFinishing() || mActiveCallRate == null || mCurrentCall == null) {
            return;
        }
        boolean isAudioCall = !mCurrentCall.m();
        boolean isPstnCall = (com.ixroto.kandy.call.core.spi.CallType.PSTN == mCurrentCall.d());
        // The label shows only when asked to and the call is PSTN with m() false. Every other case
        // sets it INVISIBLE, which keeps its layout space.
        if (show && mCurrentCall != null && isPstnCall && isAudioCall) {
            mActiveCallRate.setVisibility(View.VISIBLE);
        } else {
            mActiveCallRate.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Updating the call rate according to the destination number and the source
     * number of the call from the rate table.
     */
    private void updateCallRate() {
        LogManager.logger.debug(TAG + ":updateCallRate: ");

        // Asynchronous: the request goes to the packages manager and the answer arrives through
        // the callback built below, so the label is filled later.
        BillingServiceProvider packagesManager = KandyApplication.getInstance().getPackagesManager();
        OperationRateParams params = new OperationRateParams();

        // The destination is the a() string of the call's e() address, sent as the single CALL
        // destination in a one-element list.
        String destinationNumber = mCurrentCall.e().a();

        OperationRateParams.Destination dest = new OperationRateParams.Destination(OperationRateParams.Operation.CALL, destinationNumber);

        ArrayList<OperationRateParams.Destination> list = new ArrayList<>(1);
        list.add(dest);

        params.setDestinations(list);

        OperationRateParams.RateCallback callback = new OperationRateParams.RateCallback() {
            @Override
            public final void onRatesReceived(@Nullable ArrayList<OperationRateParams.DestinationRate> destinationRateList) {
                // The reply can arrive after the screen has started finishing; it is dropped then.
                if (isFinishing()) {
                    return;
                }

                LogManager.logger.debug("CallScreenActivity.updateCallRate():onResult: destinationRates: " + destinationRateList);
                // Only the first returned rate is shown; a null or empty list leaves the label
                // hidden.
                if (destinationRateList != null && !destinationRateList.isEmpty()) {
                    OperationRateParams.DestinationRate destinationRate = destinationRateList.get(0);
                    if (destinationRate != null) {
                        // The displayed text is the rate's toString(); a null text falls back to
                        // the unavailable string.
                        String rate = destinationRate.toString();
                        if (rate != null) {
                            mActiveCallRate.setText(rate);
                        } else {
                            mActiveCallRate.setText(getString(R.string.rate_call_unavailable));
                        }
                        animateCallRate();
                    }
                }
            }

            // Slides the label in from the top with an overshoot, schedules it to hide after 30
            // seconds, and makes it visible.
            private void animateCallRate() {
                Animation callRateInAnimation = AnimationUtils.loadAnimation(CallScreenActivity.this, R.anim.slide_in_top);
                callRateInAnimation.setInterpolator(new OvershootInterpolator());
                mActiveCallRate.startAnimation(callRateInAnimation);
                dismissCallRate(30000);
                updateCallRateVisibility(true);
            }

            @Override
            public final void onRateRequestFailed(int responseCode, String errorMessage) {
                // On failure the label still appears, with the unavailable text, and hides after
                // the same 30 seconds.
                LogManager.logger.error("CallScreenActivity.updateCallRate():onError: code: " + responseCode + " error: " + errorMessage);
                mActiveCallRate.setText(getString(R.string.rate_call_unavailable));
                updateCallRateVisibility(true);
                animateCallRate();
            }
        };

        params.setCallback(callback);
        packagesManager.sendRateRequest(params);
    }

    /**
     * A method that updates the current call item and the far end.
     */
    protected void updateActiveCall(com.ixroto.kandy.api.services.calls.KandyCall activeCall) {
        LogManager.logger.verbose(TAG + ":updateActiveCall activeCall="+activeCall);
        // mFarEnd is read from CallManager.getFarEnd rather than derived from the argument.
        mCurrentCall = activeCall;
        LogManager.logger.debug(TAG + ":updateActiveCall register event listener");
        mFarEnd = mCallManager.getFarEnd();
    }

    @Override
    public void isInCallChanged(final boolean isInCall, @Nullable final com.ixroto.kandy.api.services.calls.KandyCall call) {
        super.isInCallChanged(isInCall, call);
        LogManager.logger.verbose(TAG + ":isInCallChanged isInCall="+isInCall+" call="+call);
        // The swap is posted to the UI thread and applied only when a non-null call differs by
        // reference from mCurrentCall; a null call leaves the screen's call unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (call != null && call != mCurrentCall) {
                    LogManager.logger.verbose(TAG + ":isInCallChanged:Run activeCall=" + String.valueOf(call));
                    LogManager.logger.verbose(TAG + ":isInCallChanged:Run mCurrentCall=" + mCurrentCall);

                    updateActiveCall(call);
                }
            }
        });
    }

    @Override
    public void onResume() {
        LogManager.logger.info(TAG + ":onResume mSwitchingOrientation=" + mSwitchingOrientation);
        super.onResume();
        // When the debug logger is active, its overlay view is attached again on each resume.
        if (mActiveCallUiLogger.isActive()) {
            mActiveCallUiLogger.attachView(findViewById(R.id.active_call_debug_info_root));
        }

        com.ixroto.kandy.api.services.calls.KandyCall activeCall = mCallManager.getActiveCall();
        // Unlike onCreateForNewCall, this check aborts only when the call is missing; a terminated
        // active call goes on to the layout update.
        if (activeCall == null) {
            Exception ee = new Exception();
            ee.printStackTrace();
            LogManager.logger.error(TAG + "onResume:Call Screen cant be shown when there is no active call:"+ee.getLocalizedMessage());
            if (!mCallManager.getCallList().isEmpty()) {
                LogManager.logger.debug(TAG + ":onResume There is an active call in call list.");
                backToPreviousCall();
            } else {
                finish();
            }
            return;
        }
        // Proximity handling is refreshed before the call is mirrored and the layout rebuilt.
        mCallManager.updateProximitySensor();
        updateActiveCall(activeCall);
        // Route changes reach this activity from here on; onDestroy removes the listener.
        AudioRouteController audioRouteController = AudioRouteController.getInstance();
        audioRouteController.addListener(this);

        // The layout is rebuilt unconditionally, so returning to the screen redraws the current
        // state even when it has not changed.
        updateScreenLayout();
    }

    @Override
    protected void onStart(){
        super.onStart();
        LogManager.logger.debug(TAG + ":onStart: ");
        // Pairs with removeSensorListener in onStop. handleCallStateChange also removes it once
        // the call is active, so a restart during an active call adds it again.
        mAccelerometerManager.addSensorListener();
    }

    @Override
    protected void onPause() {
        LogManager.logger.debug(TAG + ":onPause: ");
        super.onPause();
        // The proximity sensor is disabled and the debug logger released and begun anew only when
        // no calls remain.
        if (mCallManager.getCallList().isEmpty()) {
            CallManager.disableProximitySensor();
            mActiveCallUiLogger.release();
            mActiveCallUiLogger.begin();
        }
    }

    @Override
    public void onDestroy() {
        LogManager.logger.verbose(TAG + ":onDestroy");
        // Null when onCreateForNewCall stopped early because the application was not ready.
        if (mCallManager != null) {
            mCallManager.unregisterNotificationListener(this);
            mCallManager.unregisterEventListener(this);
        }
        mDestroyed=true;
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // Both timers are cancelled so their callbacks do not reach a destroyed screen.
        stopCallTimer();
        stopTerminationTimer();

        super.onDestroy();
        // Runs after super.onDestroy; the helper logs and continues when the receiver is not
        // registered.
        unregisterHeadSetReciever();

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }

        // We remove current activity as listener
        AudioRouteController audioRouteController = AudioRouteController.getInstance();
        audioRouteController.removeListener(this);

        MultiPartyConferenceManager.getInstance().resetIfTerminated();

        if (mActiveCallUiLogger != null && mActiveCallUiLogger.isActive()) {
            mActiveCallUiLogger.release();
        }
    }

    private void unregisterHeadSetReciever() {
        if ( mHeadPhonesConnectedReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that case is logged, and the field keeps its value.
            try {
                unregisterReceiver(mHeadPhonesConnectedReceiver);
                mHeadPhonesConnectedReceiver = null;
            } catch (IllegalArgumentException ie) {
                LogManager.logger.warn(TAG + ":unregisterHeadSetReciever:  " + ie.getLocalizedMessage());
            }
        }
    }

    private void stopCallTimer() {
        // Nulling the field lets startTheCallTimer create a new timer later.
        if (callTime != null) {
            callTime.cancel();
            callTime = null;
        }
    }

    protected void initIncomingCallLayout() {
        // Views are looked up in the incoming layout that the subclass has set. The title, header,
        // subtitle, number and SIP name views are used without null checks, so that layout must
        // contain them.
        mincomingCallBgImageView = (ImageView) findViewById(R.id.call_bg_image);

        mIncomingCallTitle = (TextView) findViewById(R.id.incoming_call_header_text);
        mIncomingCallTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_bold));

        mIncomingCallHeaderTitle = (TextView) findViewById(R.id.incoming_call_header_title);
        mIncomingCallHeaderTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_bold));

        mIncomingCallSubTitle = (TextView) findViewById(R.id.incoming_call_info_text);
        mIncomingCallSubTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));

        mIncomingCallNumber = (TextView) findViewById(R.id.incoming_call_number);
        mIncomingCallNumber.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

        mIncomingCallSipDisplayName = (TextView) findViewById(R.id.incoming_call_sip_display_name);
        mIncomingCallSipDisplayName.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

        mContactImage = (ImageView) findViewById(R.id.iv_contact_image);
        // An AvatarView is asked to update its bitmap each time the layout is set up.
        if (mContactImage instanceof AvatarView) {
            ((AvatarView) mContactImage).updateBitmap();
        }

        mFreeCallBadge = (TextView) findViewById(R.id.free_call_badge);
        // The DID badge is looked up only when the layout has a free-call badge. The free-call
        // badge is visible when the feature is on and the call is neither PSTN nor SIP_TRUNK, and
        // invisible otherwise; mCurrentCall must be non-null here.
        if (mFreeCallBadge != null) {
            mDidLabelBadge = (ShapeLabelView) findViewById(R.id.did_label);
            if (FeatureConfig.getBoolean2("feature_show_free_call_badge") &&
                    mCurrentCall.d() != com.ixroto.kandy.call.core.spi.CallType.PSTN &&
                    mCurrentCall.d() != com.ixroto.kandy.call.core.spi.CallType.SIP_TRUNK &&
                    mFreeCallBadge != null) {
                mFreeCallBadge.setVisibility(View.VISIBLE);
            } else {
                mFreeCallBadge.setVisibility(View.INVISIBLE);
            }
        }

        mProgressCallAnsweringBar = (ConnectingBarView) findViewById(R.id.active_call_progress_bar_waiting_for_answer);
        // Runs last so that the badge lookup above is done. When the layout has no free-call
        // badge, mDidLabelBadge keeps the reference from an earlier layout.
        initDidLabel();
    }

    protected void initEndCallButton() {
        mEndCallButton = (Button) findViewById(R.id.active_call_end_call_btn);
        // The button is re-enabled each time the layout is set up. A click disables it before
        // endCall, so a second tap is not delivered.
        enableEndCallButton(true);

        if (mEndCallButton != null) {
            mEndCallButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    enableEndCallButton(false);
                    endCall();
                }
            });
        }
    }

    /**
     * A method to initialize the layout of the active call screen.
     */
    protected void initActiveCallLayout() {
        // This also runs from backToFirstCallLayout and acceptNewCallAfterHold, so the references
        // below are refreshed to whatever layout is current at that moment.
        mincomingCallBgImageView = (ImageView) findViewById(R.id.call_bg_image);
        mActiveCallRate = (TextView) findViewById(R.id.call_rate);
        mActiveCallRate.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        // The rate label starts hidden; the updateCallRate callback shows it when a rate arrives.
        updateCallRateVisibility(false);

        mActiveCallTitle = (TextView) findViewById(R.id.active_call_title);
        mActiveCallTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_bold));

        mActiveCallSubTitle = (TextView) findViewById(R.id.active_call_subtitle);
        mActiveCallSubTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));

        mActiveCallInfoTitle = (TextView) findViewById(R.id.active_call_info_title);
        mActiveCallInfoTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));

        mActiveCallCallingTypeTitle = (TextView) findViewById(R.id.active_call_info_call_type_title);
        mActiveCallCallingTypeTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

        mContactImage = (ImageView) findViewById(R.id.iv_contact_image);
        if (mContactImage instanceof AvatarView) {
            ((AvatarView) mContactImage).updateBitmap();
        }

        mKeypadDependentWrapper = findViewById(R.id.keypad_dependent_layout);

        mFreeCallBadge = (TextView) findViewById(R.id.free_call_badge);
        if (mFreeCallBadge != null) {
            Typeface badgeFont = KandyApplication.getInstance().getFont(R.string.call_screen_did_badge_font);
            mFreeCallBadge.setTypeface(badgeFont);
        }

        mDidLabelBadge = (ShapeLabelView) findViewById(R.id.did_label);

        mKeypad = findViewById(R.id.callscreen_dtmf);

        mActiveCallDtmfDisplay = (PhoneEditText) findViewById(R.id.active_call_dtmf_display);

        mProgressCallAnsweringBar = (ConnectingBarView) findViewById(R.id.active_call_progress_bar_waiting_for_answer);

        // Caps the DTMF text size at 30.
        mActiveCallDtmfDisplay.setMaxTextSize(30);

        // Need to prevent Android native keypad to popup
        mActiveCallDtmfDisplay.setInputType(InputType.TYPE_NULL);

        // On API 11 and later, the raw input type is set to text and the digits become selectable,
        // on top of the TYPE_NULL input type set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mActiveCallDtmfDisplay.setRawInputType(InputType.TYPE_CLASS_TEXT);
            mActiveCallDtmfDisplay.setTextIsSelectable(true);
        }

        mActiveCallDtmfDisplay.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

        // The keypad flag is reset with the layout, so the next keypad press opens the keypad.
        mIsKeyPadOpen = false;

        initDidLabel();

        initMuteIndicator();
        initEndCallButton();

        // Creates the menu pager and then calls setupCallButtons; the menu buttons themselves are
        // wired later, when the last menu fragment reports creation.
        initBottomMenu();
        // Here the badge is only ever made visible; otherwise it keeps the layout's default
        // visibility, unlike initIncomingCallLayout, which sets it invisible.
        if (FeatureConfig.getBoolean2("feature_show_free_call_badge") &&
                mCurrentCall.d() != com.ixroto.kandy.call.core.spi.CallType.PSTN &&
                mCurrentCall.d() != com.ixroto.kandy.call.core.spi.CallType.SIP_TRUNK &&
                mFreeCallBadge != null) {
            mFreeCallBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * if feature enabled and did is found. show it on the screen
     */
    private void initDidLabel() {
        CommLookup.getInstance();
        // The badge is shown only when DID lookup is enabled and the layout has a badge view; it
        // is set back to GONE when no DID is found.
        if (CommLookup.isFeatureEnabled() && mDidLabelBadge != null) {
            mDidLabelBadge.setVisibility(View.VISIBLE);
            DidDTO did = null;
            // for an incoming call the DID label is taken from the call itself
            if (mCurrentCall != null && mCurrentCall.m()) {
                LogManager.logger.debug(TAG + " initDidLabel isIncomingCall: " + mCurrentCall.m() + "get didin: " + mCurrentCall.z());
                did = CommLookup.getInstance().findDid(mCurrentCall.z());
            } else {
                // Otherwise the DID comes from the ORIGINATOR_NUMBER extra. Missing extras leave
                // did null, which hides the badge.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    String did_number = extras.getString(ORIGINATOR_NUMBER);
                    did = CommLookup.getInstance().findDid(did_number);
                }
            }

            if (did != null) {
                // Label text and background colour come from the DID; Color.parseColor throws
                // IllegalArgumentException for a colour string it cannot parse.
                mDidLabelBadge.setText(did.label);
                mDidLabelBadge.setTextColor(Color.WHITE);
                mDidLabelBadge.setBackgroundColor(Color.parseColor(did.color));

            } else {
                mDidLabelBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * init mute indicator, clicking it hides it.
     */
    protected void initMuteIndicator() {
        // Optional view; layouts without it get no listener.
        mMuteIndicator = (ImageView) findViewById(R.id.muteIndicator);
        if (mMuteIndicator != null) {
            mMuteIndicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMuteIndicator.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * updates the swipe dots according to the page which is about to be displayed.
     * @param currentPage the page which is about to be displayed.
     */
    protected void updateSwipeIndicator(int currentPage) {
        mCurrentPage = currentPage;
        if (NUM_OF_ACTIVE_MENU_PAGES == 1) {
            return; // one page: its dots stay hidden, as initBottomMenu leaves them
        }
        // The big dot marks the current page: page 0 enlarges the left dot and page 1 the right
        // one. Pages above 1 leave the dots as they were.
        switch (mCurrentPage) {
            case 0:
                mSwipeIndLeft.setVisibility(View.VISIBLE);
                mSwipeIndRight.setVisibility(View.VISIBLE);
                mSwipeIndLeft.setImageResource(R.drawable.active_call_dot_big_2);
                mSwipeIndRight.setImageResource(R.drawable.active_call_dot_small);
                return;
            case 1:
                mSwipeIndLeft.setVisibility(View.VISIBLE);
                mSwipeIndRight.setVisibility(View.VISIBLE);
                mSwipeIndLeft.setImageResource(R.drawable.active_call_dot_small);
                mSwipeIndRight.setImageResource(R.drawable.active_call_dot_big_2);
                break;
            default:
                break;
        }
    }

    protected void setHoldButtonImage(boolean selected) {
        // The selected state drives the button's drawable; mHoldButton must already have been
        // looked up by setupCallChocklateButtons.
        mHoldButton.setSelected(selected);
    }

    /**
     * updates the selected state of the speaker button according to the speaker state.
     */
    protected void setSpeakerButtonImage() {
        if (mSpeakerButton == null) {
            return;
        }
        // Shows the real speakerphone state from CallManager rather than the button's previous
        // selection.
        mSpeakerButton.setSelected(mCallManager.isSpeakerphoneOn());
    }

    protected void setMuteButtonImage(boolean selected) {
        mMuteButton.setSelected(selected);
    }

    protected void setupCallChocklateButtonsEnablee(boolean isClickable) {
        LogManager.logger.verbose("setupCallChocklateButtonsEnablee isClickable=" + isClickable);
        // Until setupCallChocklateButtons has run, the menu buttons have not been looked up by it,
        // so the call is ignored; setupCallChocklateButtons calls this method again at its end.
        if (!mIsMenuItemsInitialize) {
            return;
        }
        // Without the always-show feature, the row of bottom action buttons follows isClickable,
        // except while the keypad is open, when openKeypad has hidden that row.
        if (!FeatureConfig.getBoolean2("feature_show_active_call_bottom_section_buttons")) {
            int visibility = isClickable ? View.VISIBLE : View.INVISIBLE;
            if (mActiveCallBottomSectionActionBtns != null && !mIsKeyPadOpen) {
                mActiveCallBottomSectionActionBtns.setVisibility(visibility);
            }
        }
        // For calls whose d() is IN, add-to-call, transfer, video, screen share and hold are
        // disabled whatever isClickable says. Other calls enable those buttons from isClickable
        // combined with their feature flags.
        boolean isInCallType = mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.IN;
        if (isInCallType) {
            if (mAddToCallButton != null) {
                mAddToCallButton.setEnabled(false);
            }
            if (mTransferButton != null) {
                mTransferButton.setEnabled(false);
            }
            if (mVideoModeButton != null) {
                mVideoModeButton.setEnabled(false);
            }
            if (mScreenshareButton != null) {
                mScreenshareButton.setEnabled(false);
            }
            if (mHoldButton != null) {
                mHoldButton.setEnabled(false);
            }
        } else {
            if (mAddToCallButton != null) {
                mAddToCallButton.setEnabled(isClickable && IS_ADD_2_CALL_ENABLE);
            }
            if (mTransferButton != null) {
                mTransferButton.setEnabled(isClickable && !mCallManager.isConferenceCall());
            }
            if (mVideoModeButton != null) {
                mVideoModeButton.setEnabled(isClickable && FeatureConfig.getBoolean2("featureEnable_videoCalls"));
            }
            if (mScreenshareButton != null) {
                mScreenshareButton.setEnabled(isClickable);
            }
            if (mHoldButton != null) {
                mHoldButton.setEnabled(isClickable);
            }
        }
        // The keypad button is disabled for VOIP calls.
        if (mKeypadButton != null) {
            boolean keypadEnabled = isClickable && mCurrentCall.d() != com.ixroto.kandy.call.core.spi.CallType.VOIP;
            mKeypadButton.setEnabled(keypadEnabled);
        }
        // Contact selection is disabled during a conference or while two calls exist.
        if (mContactListButton != null) {
            if (!mCallManager.isConferenceCall() && !mCallManager.hasMultipleCalls()) {
                mContactListButton.setEnabled(isClickable);
            } else {
                mContactListButton.setEnabled(false);
            }
        }
        if (mMessagingButton != null) {
            mMessagingButton.setEnabled(isClickable);
        }
        if (mMuteButton != null) {
            mMuteButton.setEnabled(isClickable);
        }
        // The speaker button is enabled in every case, and its selection follows the real
        // speakerphone state.
        if (mSpeakerButton != null) {
            mSpeakerButton.setEnabled(true);
            mSpeakerButton.setSelected(mCurrentCall != null && mCallManager.isSpeakerphoneOn());
        }
        // The block below runs only when isClickable is true and overrides some of the choices
        // made above.
        if (isClickable) {
            if (mVideoModeButton != null) {
                // Video: disabled in a conference; when l() is true, selected with the camera
                // state set on; for non-VOIP calls, camera state off and button disabled;
                // otherwise camera state off and unselected. setVideoCameraState stores the value
                // in CallManager, and refreshVideoMode reads it after a swap.
                if (mCallManager.isConferenceCall()) {
                    mVideoModeButton.setEnabled(false);
                } else if (mCurrentCall != null && mCurrentCall.l()) {
                    mCallManager.setVideoCameraState(mCurrentCall.a(), true);
                    mVideoModeButton.setSelected(true);
                } else if (mCurrentCall != null && mCurrentCall.d() != com.ixroto.kandy.call.core.spi.CallType.VOIP) {
                    mCallManager.setVideoCameraState(mCurrentCall.a(), false);
                    mVideoModeButton.setEnabled(false);
                } else {
                    mCallManager.setVideoCameraState(mCurrentCall.a(), false);
                    mVideoModeButton.setSelected(false);
                }
            }
            if (mScreenshareButton != null) {
                // Screen share is selected while a capturer exists and disabled for non-VOIP
                // calls.
                if (mCurrentCall != null && mCapturerSource != null) {
                    mScreenshareButton.setSelected(true);
                } else if (mCurrentCall != null && mCurrentCall.d() != com.ixroto.kandy.call.core.spi.CallType.VOIP) {
                    mScreenshareButton.setEnabled(false);
                } else {
                    mScreenshareButton.setSelected(false);
                }
            }
            // mCurrentCall is read here without a null check, so this block expects a current
            // call. For audio-only calls the keypad follows the VOIP rule, and a call whose
            // e().b() equals the configured voicemail number opens the keypad at once. Because
            // onKeyPadButtonClicked toggles, running this pass again would close the keypad.
            boolean isVideoCall = mCurrentCall.l() || mCurrentCall.k();
            if (mCurrentCall != null && !isVideoCall) {
                mKeypadButton.setEnabled(mCurrentCall.d() != com.ixroto.kandy.call.core.spi.CallType.VOIP);
                String voiceMailNumber = FeatureConfig.getString("voice_mail_number");
                if (!TextUtils.isEmpty(voiceMailNumber) && mCurrentCall.e().b().equals(voiceMailNumber)) {
                    onKeyPadButtonClicked();
                }
            } else {
                mKeypadButton.setEnabled(false);
            }
            // Example: with isClickable true on a VOIP call and IS_ADD_2_CALL_ENABLE set,
            // add-to-call is enabled above and then disabled here. Transfer ends up enabled only
            // for a non-IN VOIP call outside a conference.
            boolean canTransfer = mCurrentCall != null && !isInCallType
                    && mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.VOIP;
            if (mAddToCallButton != null) {
                mAddToCallButton.setEnabled(false);
            }
            if (mTransferButton != null) {
                mTransferButton.setEnabled(canTransfer && !mCallManager.isConferenceCall());
            }
            // The mute selection follows the call's t(); in landscape, a selected mute button also
            // shows the mute indicator.
            if (mMuteButton != null) {
                mMuteButton.setSelected(mCurrentCall != null && mCurrentCall.t());
                if (getResources().getBoolean(R.bool.is_landscape) && mMuteButton.isSelected() && mMuteIndicator != null) {
                    mMuteIndicator.setVisibility(View.VISIBLE);
                }
            }
            if (mCurrentCall != null) {
                mCallManager.isBluetoothAvailable();
            }
        }
    }

    protected void setupCallChocklateButtons() {
        // Set first so the setupCallChocklateButtonsEnablee call at the end is not ignored.
        mIsMenuItemsInitialize = true;
        LogManager.logger.debug(TAG + ":setupCallChocklateButtons");
        mChatInCallBtn = (ImageView) findViewById(R.id.active_call_chat_btn);
        if (mChatInCallBtn != null) {
            mChatInCallBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    startInCallChat();
                }
            });
        }
        mSpeakerButton = (ImageView) findViewById(R.id.btnSpeaker);
        if (mSpeakerButton != null) {
            // The restored instance state takes precedence over the speaker-always-on
            // configuration. The click handler is not attached in the speaker-always-on case,
            // so there the button shows a state but reacts to no clicks.
            boolean speakerAlwaysOn = AudioConfigurationProvider.getConfiguration().isSpeakerphoneForced();
            if (mIsSpeakerWasMutedFromInstanceState != null) {
                LogManager.logger.debug(TAG + ":setupCallChocklateButtons: mIsSpeakerWasMutedFromInstanceState "
                        + mIsSpeakerWasMutedFromInstanceState.booleanValue());
                mSpeakerButton.setSelected(mIsSpeakerWasMutedFromInstanceState);
                mSpeakerButton.setOnClickListener(mSpeakerButtonClickHandler);
            } else if (speakerAlwaysOn) {
                LogManager.logger.debug(TAG + ": Speaker button always on");
                mSpeakerButton.setSelected(true);
            } else {
                mSpeakerButton.setOnClickListener(mSpeakerButtonClickHandler);
            }
        }
        // Registering first removes any earlier receiver, so repeated setup leaves one receiver
        // registered.
        initAndRegisterHeadSetPlugReciever();
        mTransferButton = (ImageView) findViewById(R.id.btnTransfer);
        // Transfer and in-call chat share a slot. With transfers disabled, the transfer button is
        // hidden and its field nulled; otherwise the chat button is hidden and its field nulled,
        // so later code that null-checks these fields leaves them alone.
        if (!IS_TRANSFER_ENABLE) {
            if (mTransferButton != null) {
                mTransferButton.setVisibility(View.GONE);
                mTransferButton.setEnabled(false);
                mTransferButton = null;
            }
        } else {
            if (mChatInCallBtn != null) {
                mChatInCallBtn.setVisibility(View.GONE);
                mChatInCallBtn.setEnabled(false);
                mChatInCallBtn = null;
            }
            if (mTransferButton != null && !mCallManager.isConferenceCall()) {
                mTransferButton.setEnabled(true);
            }
        }
        mAddToCallButton = (ImageView) findViewById(R.id.btnAddToCall);
        mVideoModeButton = (ImageView) findViewById(R.id.btnVideoMode);
        // The screen-share field is assigned only when the feature is on; otherwise it keeps any
        // earlier value.
        if (FeatureConfig.getBoolean2("feature_enable_screen_share")) {
            mScreenshareButton = (ImageView) findViewById(R.id.btnShareScreen);
            if (mScreenshareButton != null) {
                mScreenshareButton.setVisibility(View.VISIBLE);
            }
        }
        // Add-to-call, transfer, video and screen-share clicks are wired only for VOIP calls; for
        // other call types these buttons get no click listener here.
        if (mCurrentCall != null && mCurrentCall.d() == com.ixroto.kandy.call.core.spi.CallType.VOIP) {
            if (mAddToCallButton != null) {
                mAddToCallButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onAddToCallButtonClicked();
                    }
                });
            }
            if (mTransferButton != null) {
                mTransferButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onTransferButtonClicked();
                    }
                });
            }
            if (mVideoModeButton != null) {
                mVideoModeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onVideoModeClicked(view);
                    }
                });
            }
            if (mScreenshareButton != null) {
                mScreenshareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onScreenShareModeClicked(view);
                    }
                });
            }
        }
        // The keypad button is used without a null check, so the menu layout must contain it.
        mKeypadButton = (ImageView) findViewById(R.id.btnKeyPad);
        mKeypadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onKeyPadButtonClicked();
            }
        });
        mBottomMenu = (ImageView) findViewById(R.id.active_call_bottom_menu);
        mBottoKeyPad = (ImageView) findViewById(R.id.active_call_bottom_key_pad);
        if (mBottoKeyPad != null) {
            // The bottom keypad shortcut is enabled only when the active call is TALKING at this
            // point; setupCallChocklateButtonsEnablee does not re-evaluate it.
            mBottoKeyPad.setEnabled(mCallManager.getActiveCall() != null
                    && mCallManager.getActiveCall().c() == com.ixroto.kandy.api.services.calls.KandyCallState.TALKING);
            mBottoKeyPad.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onKeyPadButtonClicked();
                }
            });
        }
        mSwitchCamera = (ImageView) findViewById(R.id.btnSwitchCamera);
        if (mSwitchCamera != null) {
            mSwitchCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    KandyApplication.getInstance().getCallManager();
                    // A running GSM call blocks the camera switch and shows a toast.
                    if (CallManager.isInGsmCall()) {
                        CallHelper.showOperationBlockedToast(CallScreenActivity.this);
                        LogManager.logger.debug(TAG
                                + ": mSwitchCamera: onClick: there is an active GSM call, switch camera button cannot be used");
                        return;
                    }
                    // The switch requests the opposite of x(): FACING_BACK leads to a FACING_FRONT
                    // request that unselects the button on success, and any other value leads to a
                    // FACING_BACK request that selects it. Failures are only logged and leave the
                    // selection unchanged.
                    if (mCallManager.getActiveCall().x() == com.ixroto.kandy.api.services.d.k.FACING_BACK) {
                        // getCalls().b() is called before the size is read from
                        // VideoResolution.a(); that size is passed along with the new camera
                        // facing.
                        com.ixroto.kandy.api.KandySdk.getServices().getCalls().b();
                        Camera.Size size = com.ixroto.kandy.api.services.calls.VideoResolution.a();
                        LogManager.logger.debug("CallScreenActivity:onClick: switch camera FACING_FRONT front: height X width: ("
                                + size.height + "X" + size.width + ")");
                        mCallManager.getActiveCall()
                                .a(com.ixroto.kandy.api.services.d.k.FACING_FRONT, size, new OperationCallback() {
                            @Override
                            public final void a() {
                                LogManager.logger.debug("CallScreenActivity:onRequestSucceded:  ");
                                mSwitchCamera.setSelected(false);
                            }

                            @Override
                            public final void a(int responseCode, String error) {
                                LogManager.logger.error("CallScreenActivity:onRequestFailed: responseCode: " + responseCode + " err: "
                                        + error);
                            }
                        });
                    } else {
                        com.ixroto.kandy.api.KandySdk.getServices().getCalls().b();
                        Camera.Size size = com.ixroto.kandy.api.services.calls.VideoResolution.a();
                        LogManager.logger.debug("CallScreenActivity:onClick: switch camera FACING_FRONT front: height X width: ("
                                + size.height + "X" + size.width + ")");
                        mCallManager.getActiveCall()
                                .a(com.ixroto.kandy.api.services.d.k.FACING_BACK, size, new OperationCallback() {
                            @Override
                            public final void a() {
                                LogManager.logger.debug("CallScreenActivity.initBottomMenu().new OnClickListener() {...}.onClick(...).new KandyResponseListener() {...}:onRequestSucceded:  switch camera success");
                                mSwitchCamera.setSelected(true);
                            }

                            @Override
                            public final void a(int responseCode, String error) {
                                LogManager.logger.error("CallScreenActivity:initBottomMenu: switch camera failed with code: "
                                        + responseCode + " error: " + error);
                            }
                        });
                    }
                    // The rotate animation plays once and starts at once, without waiting for the
                    // switch result.
                    Animation rotateAnimation = AnimationUtils.loadAnimation(CallScreenActivity.this, R.anim.rotate);
                    rotateAnimation.setRepeatCount(0);
                    mSwitchCamera.startAnimation(rotateAnimation);
                }
            });
        }
        mActiveCallBottomSectionActionBtns = (RelativeLayout) findViewById(R.id.active_call_bottom_section_action_buttons);
        pagerLayout = (LinearLayout) findViewById(R.id.pager_layout);
        networkQualityBalloon = (LinearLayout) findViewById(R.id.networkQualityBalloon);
        headerRowCallInfo = (RelativeLayout) findViewById(R.id.hll_header_row_call_info);
        // The hold button and its progress bar are used without null checks in both branches; with
        // the feature off, both are hidden.
        if (FeatureConfig.getBoolean2("featureShow_bottom_menu_side_hold_button")) {
            mHoldButton = (ImageView) findViewById(R.id.active_call_hold_btn);
            mHoldButtonProgressBar = (ProgressBar) findViewById(R.id.buttonProgressBar);
            mHoldButtonProgressBar.setVisibility(View.GONE);
            mHoldButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    KandyApplication.getInstance().getCallManager();
                    // Same GSM check as the camera switch, after which the subclass handles the
                    // hold.
                    if (CallManager.isInGsmCall()) {
                        CallHelper.showOperationBlockedToast(CallScreenActivity.this);
                        LogManager.logger.debug(TAG
                                + ": mHoldButton: onClick: there is an active GSM call, hold button cannot be used");
                        return;
                    }
                    onHoldBtnClicked();
                }
            });
        } else {
            mHoldButton = (ImageView) findViewById(R.id.active_call_hold_btn);
            mHoldButton.setVisibility(View.GONE);
            mHoldButtonProgressBar = (ProgressBar) findViewById(R.id.buttonProgressBar);
            mHoldButtonProgressBar.setVisibility(View.GONE);
        }
        // With the feature off, the contact list button is hidden; it is used without a null check
        // in that case.
        if (FeatureConfig.getBoolean2("featureShow_bottom_menu_side_contact_button")) {
            mContactListButton = (ImageView) findViewById(R.id.btnContactList);
            if (mContactListButton != null) {
                mContactListButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onContactListButtonClicked();
                    }
                });
            }
        } else {
            mContactListButton = (ImageView) findViewById(R.id.btnContactList);
            mContactListButton.setVisibility(View.GONE);
        }
        mMessagingButton = (ImageView) findViewById(R.id.btnMessaging);
        if (mMessagingButton != null) {
            mMessagingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onMessagingButtonClicked();
                }
            });
        }
        mMuteButton = (ImageView) findViewById(R.id.btnMute);
        mMuteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                onMuteButtonClicked();
            }
        });
        // The close cross is used without a null check, so the layout must contain it.
        closeKeypadCross = (ImageView) findViewById(R.id.close_keypad_cross);
        closeKeypadCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                closeKeypad();
            }
        });
        // Applies the enabled state last, after the button references above are set.
        setupCallChocklateButtonsEnablee(mIsCallInProgress);
    }

    /**
     * A method to initialize the text view in the multiple call layout.
     */
    protected void initMultipleCallUI() {
        LogManager.logger.debug(TAG + ":initMutipleCallUI");

        // The two-call rows are looked up on each call. The single-call title, subtitle and time
        // views must already exist, since they are hidden here without null checks.
        mTextViewFirstActiveCallTitle = (TextView) findViewById(R.id.first_active_call_title);
        mTextViewFirstActiveCallTime = (TextView) findViewById(R.id.first_active_call_time);

        mTextViewSecondActiveCallTitle = (TextView) findViewById(R.id.second_active_call_title);
        mTextViewSecondActiveCallTime = (TextView) findViewById(R.id.second_active_call_time);

        mFirstActiveCallLayout = (LinearLayout) findViewById(R.id.first_active_call);
        mSecondActiveCallLayout = (LinearLayout) findViewById(R.id.second_active_call);

        mActiveCallInfoTime.setVisibility(View.INVISIBLE);
        mActiveCallTitle.setVisibility(View.INVISIBLE);

        mActiveCallSubTitle.setVisibility(View.GONE);

        if (mMultipleCallMenuLayout != null) {
            mMultipleCallMenuLayout.setVisibility(View.VISIBLE);
        }

        // Each row's title is the remote contact name of the first or second call, or an empty
        // string; the times show the initial string until the timer ticks.
        if (mTextViewFirstActiveCallTitle != null && mTextViewFirstActiveCallTime != null) {
            mTextViewFirstActiveCallTitle.setText(getCallTitleTextForCall(mCallManager.getFirstCall()));
            mTextViewFirstActiveCallTime.setText(R.string.initial_call_info_time);
        }

        if (mTextViewSecondActiveCallTitle != null &&
                mTextViewSecondActiveCallTime != null) {
            mTextViewSecondActiveCallTitle.setText(getCallTitleTextForCall(mCallManager.getSecondCall()));
            mTextViewSecondActiveCallTime.setText(R.string.initial_call_info_time);
        }

        // The second row starts disabled, the same row state that
        // updateMultipleCallUITextStatus(1) leaves.
        if (mSecondActiveCallLayout != null) {
            mSecondActiveCallLayout.setEnabled(false);
        }

        if (mMergeButton != null) {
            mMergeButton.setEnabled(true);
        }

        // Starts the two-call timer if it is not already running.
        startDoubleCallTimer();

        // A tap passes the row index to switchMultipleCall, and unHoldPreviousCall later uses that
        // index into CallManager's call list.
        mFirstActiveCallLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        switchMultipleCall(0);
                    }
                });

        mSecondActiveCallLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        switchMultipleCall(1);
                    }
                });
    }

    private void switchMultipleCall(int index) {
        final com.ixroto.kandy.api.services.calls.KandyCall firstCall = mCallManager.getFirstCall();
        final com.ixroto.kandy.api.services.calls.KandyCall secondCall = mCallManager.getSecondCall();
        LogManager.logger.debug(TAG + "switchMultipleCall: callIndex:" + index + ", mActiveCallIndex: " + (!mCallManager.getActiveCall().equals(firstCall) ? 1 : 0));
        // A tap on the row of the call that is already CallManager's active call does nothing.
        // Example: with the first call active, tapping row 1 starts the swap and tapping row 0
        // returns at once.
        if (index == 0) {
            if (mCallManager.getActiveCall().equals(firstCall)) {
                LogManager.logger.debug(TAG + "switchMultipleCall ignored already in first call");
                return;
            }

            switchHoldStateOfMultipleCall(index);
        } else {
            if (mCallManager.getActiveCall().equals(secondCall)) {
                LogManager.logger.debug(TAG + "switchMultipleCall ignored already in second call");
                return;
            }

            switchHoldStateOfMultipleCall(index);
        }
    }

    private void switchHoldStateOfMultipleCall(final int index) {
        LogManager.logger.debug(TAG + ": switchHoldStateOfMultipleCall index:" + index);

        // A blocking progress dialog is stored in mProgressDialog, and each path below dismisses
        // it.
        mProgressDialog = TransparentProgressDialog.showNonCancelable(this, null);
        // If the active call's r() is true, the target is unheld directly. Otherwise the active
        // call is held first and the target is unheld from the hold success callback. With fewer
        // than two calls, only the dialog is dismissed.
        if (mCallManager.getActiveCall().r()) {
            if (mCallManager.getCallList().size() > 1) {
                LogManager.logger.debug(TAG + "switchHoldStateOfMultipleCall kandyCallList.size() = " + mCallManager.getCallList().size());
                unHoldPreviousCall(mProgressDialog, index);
            } else {
                LogManager.logger.debug(TAG + "switchHoldStateOfMultipleCall kandyCallList.size() < callIndex");
                mProgressDialog.dismiss();
            }

            return;
        }

        LogManager.logger.debug(TAG + ": switchHoldStateOfMultipleCall start hold for call:" + mCallManager.getActiveCall());
        if (mCallManager.getCallList().size() > 1) {
            mCallManager.hold(new HoldCallListener() {
                @Override
                public final void onRequestSucceeded(com.ixroto.kandy.api.services.calls.KandyCall call) {
                    LogManager.logger.debug(TAG + ": switchHoldStateOfMultipleCall hold onRequestSucceeded for call:" + call);
                    unHoldPreviousCall(mProgressDialog, index);
                }

                @Override
                public final void onRequestFailed(com.ixroto.kandy.api.services.calls.KandyCall call, int responseCode, String error) {
                    LogManager.logger.error(TAG + ":switchHoldStateOfMultipleCall hold onRequestFailed for call : " + call + ", responseCode:" + responseCode + ", error:" + error);
                    // A hold failure only dismisses the dialog.
                    mProgressDialog.dismiss();
                }

                @Override
                public final void onActionStarted() {
                }
            });
        } else {
            mProgressDialog.dismiss();
        }
    }

    private void unHoldPreviousCall(final TransparentProgressDialog progressDialog, final int index) {
        LogManager.logger.debug(TAG + ":unHoldPreviousCall: callIndex: " + index);
        // The target becomes CallManager's active call first, so the unhold below and the far end
        // read by updateActiveCall both refer to it. index must be below the list size; the
        // caller's check for more than one call covers indices 0 and 1.
        mCallManager.updateActiveCall(mCallManager.getCallList().get(index));
        LogManager.logger.debug(TAG + ": unHoldPreviousCall start unhold for call:" + mCallManager.getActiveCall());
        updateActiveCall(mCallManager.getActiveCall());

        mCallManager.unhold(new HoldCallListener() {
            @Override
            public final void onRequestSucceeded(com.ixroto.kandy.api.services.calls.KandyCall call) {
                LogManager.logger.debug(TAG + ": unHoldPreviousCall unHold onRequestSucceeded for call:" + call);
                // On success the large text moves to the chosen row and audio, video and mute are
                // refreshed; on failure only the refresh runs. Both paths dismiss the dialog
                // passed in.
                updateMultipleCallUITextStatus(index);
                refreshMultipleCallState(call);
                progressDialog.dismiss();
            }

            @Override
            public final void onRequestFailed(com.ixroto.kandy.api.services.calls.KandyCall call, int responseCode, String error) {
                LogManager.logger.error(TAG + ":unHoldPreviousCall unHold onRequestFailed for call : " + call + ", responseCode:" + responseCode + ", error:" + error);
                refreshMultipleCallState(call);
                progressDialog.dismiss();
            }

            @Override
            public final void onActionStarted() {
            }
        });
    }

    private void refreshMultipleCallState(com.ixroto.kandy.api.services.calls.KandyCall call) {
        LogManager.logger.debug(TAG + ":refreshMultipleCallState: call " + call);
        // Video views are refreshed when the call has k() or l() set.
        if (call.k() || call.l()) {
            refreshVideoCall();
        }

        // The speakerphone follows l(): on when it is true, off otherwise, with the button
        // selection kept in step.
        if (call.l()) {
            mCallManager.setSpeakerphoneOn(true);
            mSpeakerButton.setSelected(true);
        } else {
            mCallManager.setSpeakerphoneOn(false);
            mSpeakerButton.setSelected(false);
        }
        // Reads the camera state that setVideoCameraState stored for this call's a(), and reads
        // mute from mCurrentCall, which unHoldPreviousCall has already set to the chosen call.
        refreshVideoMode(call);
        refreshMuteMode();
    }

    private void refreshVideoMode(com.ixroto.kandy.api.services.calls.KandyCall call) {
        if (mCallManager.getVideoCameraState(call.a())) {
            mVideoModeButton.setSelected(true);
        } else {
            mVideoModeButton.setSelected(false);
        }
    }

    private void refreshMuteMode() {
        mMuteButton.setSelected(mCurrentCall.t());
    }

    private void updateMultipleCallUITextStatus(int index) {
        LogManager.logger.debug(TAG + ":updateMultipleCallUITextStatus: index" + index);
        // The chosen row gets 24sp text and is disabled, so tapping it again does nothing; the
        // other row gets 18sp text and becomes tappable.
        if (index == 0) {
            mTextViewFirstActiveCallTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 24);
            mTextViewFirstActiveCallTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 24);

            mTextViewSecondActiveCallTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 18);
            mTextViewSecondActiveCallTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 18);

            mFirstActiveCallLayout.setEnabled(false);
            mSecondActiveCallLayout.setEnabled(true);
        } else {
            mTextViewSecondActiveCallTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 24);
            mTextViewSecondActiveCallTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 24);

            mTextViewFirstActiveCallTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 18);
            mTextViewFirstActiveCallTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) 18);

            mSecondActiveCallLayout.setEnabled(false);
            mFirstActiveCallLayout.setEnabled(true);
        }
    }

    /**
     * A method to initialize the time update in multiple call for both calls.
     */
    protected void startDoubleCallTimer() {

        // Created once. Integer.MAX_VALUE milliseconds is about 24.8 days with a tick each second,
        // so the timer runs until it is cancelled.
        if (doubleCallTime == null) {
            doubleCallTime = new CountDownTimer(Integer.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    // The timer stops itself and clears the field when no active call remains, so
                    // a later start creates a new one.
                    if (mCallManager.getActiveCall() == null) {
                        cancel();
                        doubleCallTime = null;
                        return;
                    }

                    Date dateConnected = mCallManager.getActiveCall().h();

                    int passedTimeInSeconds;

                    // Whole seconds since the active call's h() date. Example: connected 65,700 ms
                    // ago gives 65700 / 1000 = 65. Without a date, a RINGING call reports -1 and
                    // any other state reports 0.
                    if (dateConnected != null) {
                        long currTime = System.currentTimeMillis();
                        long conTime = dateConnected.getTime();
                        passedTimeInSeconds = (int) ((currTime - conTime) / 1000);
                    } else if (mCallManager.getActiveCall().c() == com.ixroto.kandy.api.services.calls.KandyCallState.RINGING) {
                        passedTimeInSeconds = -1;
                    } else {
                        passedTimeInSeconds = 0;
                    }

                    onDoubleCallTimerTick(passedTimeInSeconds);
                }

                @Override
                public void onFinish() {
                    // Do nothing
                }
            }.start();
        }
    }

    /**
     * A method to get the display name of the far end of the given call.
     * @return The given string.
     */
    @NonNull
    private String getCallTitleTextForCall(final com.ixroto.kandy.api.services.calls.KandyCall call) {

        // buildRemoteContact is called before the null check, so it receives null calls too. The
        // result is the contact name, or an empty string when the call or the name is null.
        GsmContact c = mCallManager.buildRemoteContact(call);

        if (call != null) {
            if (c.getName() != null) {
                return c.getName();
            }
        }

        // Default case
        return "";
    }

    /**
     * A method to hang up the active call.
     */
    protected void hangUp() {
        LogManager.logger.debug(TAG + ":hangUp");
        // After the active call is hung up, the screen goes back to a remaining call, or finishes
        // when none remain.
        mCallManager.hangupActiveCall();
        if (!mCallManager.getCallList().isEmpty()) {
            LogManager.logger.debug(TAG + " : hangUp : There is an active call in call list.");
            backToPreviousCall();
        } else {
            finish();
        }
    }

    /**
     * Switches the screen back to the first call, unholding it if it was held automatically.
     */
    protected void backToPreviousCall() {
        // The screen and CallManager both switch to the first call. getFirstCall is used without a
        // null check, so callers check first that the call list is not empty.
        updateActiveCall(mCallManager.getFirstCall());
        mCallManager.updateActiveCall(mCallManager.getFirstCall());
        LogManager.logger.debug(TAG + " : backToPreviousCall : " + mCallManager.getFirstCall().a());
        // Three cases keep the first call as it is and only restore its layout: its r() is false,
        // the user held it, or a GSM call is running. Otherwise the call is unheld behind a
        // blocking dialog, and the layout is restored whether the unhold succeeds or fails.
        if (!mCallManager.getFirstCall().r()) {
            LogManager.logger.debug(TAG + ": backToPreviousCall: call is already on unHold, backToFirstCallLayout");
            backToFirstCallLayout();
        } else if (mCallManager.isCallHeldByUser(mCallManager.getFirstCall().a())) {
            LogManager.logger.debug(TAG + " : backToPreviousCall: call holded manually by the user, don't unhold");
            backToFirstCallLayout();
        } else {
            KandyApplication.getInstance().getCallManager();
            if (CallManager.isInGsmCall()) {
                LogManager.logger.debug(TAG + " : backToPreviousCall: there is an active GSM call, don't unhold");
                backToFirstCallLayout();
                return;
            }
            LogManager.logger.debug(TAG + " : backToPreviousCall: call holded automatically while accepting the second call, unhold");
            final TransparentProgressDialog waitDialog = TransparentProgressDialog.showNonCancelable(this, null);
            KandyApplication.getInstance().getCallManager().unholdCall(mCallManager.getFirstCall(), new HoldCallListener() {
                @Override
                public void onActionStarted() {
                    LogManager.logger.debug(TAG + " : backToPreviousCall: unHold actionStarted");
                }

                @Override
                public void onRequestSucceeded(com.ixroto.kandy.api.services.calls.KandyCall call) {
                    LogManager.logger.debug(TAG + ": backToPreviousCall: unHold  success for call: " + call);
                    waitDialog.dismiss();
                    backToFirstCallLayout();
                }

                @Override
                public void onRequestFailed(com.ixroto.kandy.api.services.calls.KandyCall call, int responseCode, String error) {
                    LogManager.logger.error(TAG + ": backToPreviousCall: unHold fail for call: " + call + ", responseCode: " + responseCode + " and error: " + error);
                    waitDialog.dismiss();
                    backToFirstCallLayout();
                }
            });

        }
    }

    /**
     * Brings back the active call layout of the first call.
     */
    private void backToFirstCallLayout() {
        // Leaving the two-call view, so its timer is cancelled and nulled.
        if (doubleCallTime != null) {
            doubleCallTime.cancel();
            doubleCallTime = null;
        }

        LogManager.logger.debug(TAG + ":backToFirstCallLayout update mCurrentCall");
        updateActiveCall(mCallManager.getFirstCall());
        mCurrentCall = mCallManager.getFirstCall();
        // Rebuilds the view references for the single-call layout before the state is recomputed.
        initActiveCallLayout();
        mUiCallState = CallScreenState.fromCall(mCurrentCall);
        LogManager.logger.debug(TAG + ":backToFirstCallLayout new mUiCallState: " + mUiCallState);
        // Replays the first call's state and video state to CallManager and to this activity, so
        // both update as if those events had just arrived.
        mCallManager.onCallStateChanged(mCurrentCall.c(), mCurrentCall);
        onCallStateChanged(mCurrentCall.c(), mCurrentCall);
        mCallManager.onVideoStateChanged(mCurrentCall, mCurrentCall.k(), mCurrentCall.l());
        // Shows the rate label again when the first call is PSTN with m() false, opens the menu
        // and rebuilds the layout.
        updateCallRateVisibility(true);
        openChocolateBar();
        updateScreenLayout();
    }

    /**
     * Reject an incoming call, don't accept it.
     */
    protected void reject() {
        LogManager.logger.verbose(TAG + ": reject");

        // The result is only recorded in the debug logger: the single-argument a receives success,
        // and the overload with a code and error receives failure.
        mCallManager.reject(new com.ixroto.kandy.api.services.calls.CallOperationListener() {
            @Override
            public final void a(com.ixroto.kandy.api.services.calls.KandyCall call) {
                LogManager.logger.debug("CallScreenActivity.rejeCallScreenActivity.rejectct().new KandyCallResponseListener() {...}:onRequestSucceeded");
                mActiveCallUiLogger.performAction(CallControl.CallAction.REJECT);
            }

            @Override
            public final void a(com.ixroto.kandy.api.services.calls.KandyCall call, int responseCode, String error) {
                LogManager.logger.debug("CallScreenActivity.reject().new KandyCallResponseListener() {...}:onRequestFailed" + error);
                mActiveCallUiLogger.performAction(CallControl.CallAction.REJECT,responseCode,error);
            }
        });
    }

    /**
     * A method to call on call end.
     */
    protected void endCall() {
        // Disabled first, so repeated taps cannot start a second hang-up.
        enableEndCallButton(false);
        // Three paths: a call whose c() is already TERMINATED just leaves the screen; when the
        // post-SMS prompt applies, the call is hung up and the screen stays; otherwise hangUp
        // hangs up and leaves.
        if (mCurrentCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.TERMINATED) {
            if (!mCallManager.getCallList().isEmpty()) {
                LogManager.logger.debug(TAG + " : endCall : There is an active call in call list.");
                backToPreviousCall();
            } else {
                finish();
            }
        } else if (needToShowPostSmsDialog(CallTerminationCode.ctSelfHangup)) {
            mCallManager.hangupActiveCall();
        } else {
            hangUp();
        }
    }

    /**
     * A method to start the call timer.
     */
    protected void startTheCallTimer() {
        if (callTime == null) {
            // Same scheme as startDoubleCallTimer, but measured for mCurrentCall and passed to
            // onCallTimerTick: whole seconds since h(), -1 while RINGING without a date, else 0.
            // It stops itself once mCurrentCall is null.
            callTime = new CountDownTimer(Integer.MAX_VALUE, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                    if (mCurrentCall == null) {
                        stopCallTimer();
                        return;
                    }

                    Date dateConnected = mCurrentCall.h();

                    int passedTimeInSeconds;

                    if (dateConnected != null) {
                        long currTime = System.currentTimeMillis();
                        long conTime = dateConnected.getTime();
                        passedTimeInSeconds = (int) ((currTime - conTime) / 1000);
                    } else if (mCurrentCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.RINGING) {
                        passedTimeInSeconds = -1;
                    } else {
                        passedTimeInSeconds = 0;
                    }

                    onCallTimerTick(passedTimeInSeconds);
                }

                @Override
                public void onFinish() {
                    // Do nothing
                }
            }.start();
        }
    }

    /**
     * A method to update the screen layout according to session state.
     */
    protected void updateScreenLayout() {
        LogManager.logger.debug(TAG + ":updateScreenLayout: ");
        if (mCurrentCall == null) {
            // Finishing the activity if the current call is null as there is nothing to do in the call screen
            finish();
            return;
        }

        // A missing UI state is derived from the call. A restored or previously set state is kept,
        // even if the call has since moved on.
        if (mUiCallState == null) {
            mUiCallState = CallScreenState.fromCall(mCurrentCall);
        }
        LogManager.logger.verbose(TAG + ":updateScreenLayout CallState=UiState=" + mUiCallState);

        // While the orientation is switching nothing is redrawn, including the buttons and video
        // views below.
        if (!mSwitchingOrientation) {
            switch (mUiCallState) {
                case INACTIVE:
                    switchStateInitial();
                    break;
                case DIALING:
                    switchStateDialing();
                    // While dialing, the end button is re-enabled once the call has an a() value.
                    if (mCurrentCall.a() != null) {
                        enableEndCallButton(true);
                    }
                    break;
                case RINGING:
                    switchStateRinging();
                    break;
                case INCOMING:
                    switchStateIncomingCall();
                    break;
                // SESSION_PROGRESS draws nothing and keeps the current screen.
                case SESSION_PROGRESS:
                    break;
                case ANSWERING:
                    switchStateAnswering();
                    break;
                case TALKING:
                    // TALKING also refreshes the hold button, video selection and subtitle.
                    switchStateCallInProgress();
                    updateActiveCallState();
                    break;
                // BUSY and ERROR share the terminating screen.
                case BUSY:
                case ERROR:
                    switchStateTerminating();
                    break;
                case TERMINATED:
                    switchStateTerminated();
                    // A blocking dialog still showing, such as one from a swap or merge, is
                    // dismissed when the call ends.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
                // Any other state is treated as TERMINATED and stored as such.
                default:
                    mUiCallState = CallScreenState.TERMINATED;
                    switchStateTerminated();
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    break;
            }

            // After the state switch, the buttons, then the speaker and Bluetooth images, then the
            // video-related views are refreshed.
            setupCallButtons();

            // With the speaker forced on, the button keeps the selection set in
            // setupCallChocklateButtons.
            if (!AudioConfigurationProvider.getConfiguration().isSpeakerphoneForced()) {
                setSpeakerButtonImage();
            }

            if (mCallManager.isBluetoothAvailable()) {
                setBluetoothButtonImage();
            }
            updateAccordingToVideoState();
        }
    }

    private void updateAccordingToVideoState() {
        // A call counts as video when l() or k() is true.
        boolean isVideo = mCurrentCall.l() || mCurrentCall.k();
        LogManager.logger.verbose(TAG + ":updateAccordingToVideoState mCurrentCall.isSendingVideo()" + mCurrentCall.l() +
                " mCurrentCall.isReceivingVideo()=" + mCurrentCall.k());

        if(CallManager.isCallActive(mCurrentCall.c())){
            manageViewsVisibilityOnVideoCall(isVideo);
        }

        // Video: network quality listening stops, the menu opener follows its feature flag and the
        // bottom keypad shortcut is hidden. When l() is true, the camera switch is usable and the
        // contacts button follows its video flag; when only k() is true, the camera switch shows
        // but is disabled.
        if (isVideo) {
            NetworkQualityHelper.getInstance().stopListening();
            if (mBottomMenu != null) {
                if (FeatureConfig.getBoolean2("feature_show_bottom_menu_open_button_in_video_call")) {
                    mBottomMenu.setVisibility(View.VISIBLE);
                } else {
                    mBottomMenu.setVisibility(View.GONE);
                }
            }
            if (mBottoKeyPad != null) {
                mBottoKeyPad.setVisibility(View.INVISIBLE);
            }

            if (mCurrentCall.l()) {
                if (mSwitchCamera != null) {
                    mSwitchCamera.setVisibility(View.VISIBLE);
                    mSwitchCamera.setEnabled(true);
                }
                if (FeatureConfig.getBoolean2("featureShow_bottom_menu_side_contact_button")) {
                    View contactButton = findViewById(R.id.btnContactList);
                    if (contactButton != null) {
                        if (FeatureConfig.getBoolean2("feature_show_contacts_button_in_video_call")) {
                            contactButton.setVisibility(View.VISIBLE);
                        } else {
                            contactButton.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (mCurrentCall.k() && mSwitchCamera != null) {
                mSwitchCamera.setVisibility(View.VISIBLE);
                mSwitchCamera.setEnabled(false);
            }
        } else {
            // Audio: a missing active call counts as TERMINATED. The proximity sensor is updated
            // only while resumed and ANSWERING or TALKING; the camera switch is hidden, and the
            // side buttons return according to their feature flags.
            com.ixroto.kandy.api.services.calls.KandyCallState callState = (mCallManager.getActiveCall() != null)
                    ? mCallManager.getActiveCall().c() : com.ixroto.kandy.api.services.calls.KandyCallState.TERMINATED;
            if (mIsResumed && (callState == com.ixroto.kandy.api.services.calls.KandyCallState.ANSWERING ||
                    callState == com.ixroto.kandy.api.services.calls.KandyCallState.TALKING)) {
                mCallManager.updateProximitySensor();
            }
            if (mBottomMenu != null) {
                mBottomMenu.setVisibility(View.GONE);
            }
            if (FeatureConfig.getBoolean2("featureShow_bottom_menu_side_keypad_button")) {
                if (mBottoKeyPad != null) {
                    mBottoKeyPad.setVisibility(View.VISIBLE);
                }
            }
            if (mSwitchCamera != null) {
                mSwitchCamera.setVisibility(View.GONE);
            }
            if (FeatureConfig.getBoolean2("featureShow_bottom_menu_side_contact_button")) {
                View button = findViewById(R.id.btnContactList);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                }
            }
            if (FeatureConfig.getBoolean2("featureShow_bottom_menu_side_hold_button")) {
                View button = findViewById(R.id.active_call_hold_btn);
                if (button != null) {
                    button.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void updateActiveCallState() {
        // A non-null progress bar means setupCallChocklateButtons has run, which also set
        // mHoldButton. The hold button is re-enabled and its selection taken from r().
        if (mHoldButtonProgressBar != null) {
            mHoldButtonProgressBar.setVisibility(View.GONE);
            mHoldButton.setEnabled(true);
            setHoldButtonImage(mCurrentCall.r());
        }

        if (mVideoModeButton != null && mCurrentCall != null) {
            mVideoModeButton.setSelected(mCurrentCall.l());
        }

        // mCurrentCall is read here without a null check; r() chooses between the hold subtitle
        // and the subclass's normal subtitle.
        if (mCurrentCall.r()) {
            handleCallHoldActions();
        } else {
            handleCallResumeActions();
        }
    }

    /**
     * a method that handles the hold functionality
     */
    public void handleCallHoldActions() {
        LogManager.logger.verbose(TAG + ":handleCallHoldActions mCurrentCall.isOnHold()" + mCurrentCall.r() +
                " mCurrentCall.getCallId()=" + mCurrentCall.a());

        // With two calls the rows show each call's status, so the subtitle is left unchanged.
        if (!mCallManager.hasMultipleCalls()) {
            mActiveCallSubTitle.setText(getResources().getString(R.string.call_hold_text));
            mActiveCallSubTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * a method that handles the resume functionality
     */
    public void handleCallResumeActions() {
        LogManager.logger.verbose(TAG + ":handleCallResumeActions mCurrentCall.isOnHold()" + mCurrentCall.r() +
                " mCurrentCall.getCallId()=" + mCurrentCall.a());

        setSubtitleText();
    }

    /**
     * Displays a dialog suggesting to call the buddy through EfringOut.
     */
    protected void displaySuggestFringOutDialog(@NonNull final UserId userId,
                                                final Activity activity) {
        final GsmContact contact = ContactFactory.resolveContact(userId, null);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // The contact is resolved and then built from the user id, so getDisplayName has data for
        // the message.
        contact.buildFromUserId(userId);

        final String displayName = contact.getDisplayName();
        final String okAction = getString(R.string.ok_label);
        final String cancelAction = getString(R.string.cancel_label);
        final String title = getString(R.string.offline_dlg_title);
        // The display name fills the format argument of the offline dialog message.
        final String message = String.format(getString(R.string.offline_dlg_msg), displayName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message).setCancelable(false).setPositiveButton(okAction, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int id) {
                // OK places the call with the EfringOut service id, using the user name of
                // CallManager's current far end rather than of userId. The dialog cannot be
                // dismissed with back, and Cancel does nothing.
                ContactsActionsHelper.callNumber(contact, TServiceId.EfringOut, activity,
                        KandyApplication.getInstance().getCallManager().getFarEnd().getUserId().getName(), fragmentManager);
            }
        }).setNegativeButton(cancelAction, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
            }
        });
        // Create the AlertDialog object and show it
        AlertDialog theDialog = builder.create();
        theDialog.show();
    }

    @Override
    public void onWaitingVoiceMailCall(VoiceMailStatusInfo voiceMailStatus) {
    }

    /**
     * Subclass hook; by default it shows the termination message and returns the reduced reason.
     */
    protected CallTerminationCode updateUIAfterTermination() {
        return showMessageAfterTermination();
    }

    /**
     * Displays the termination reason to the user.
     */
    @NonNull
    protected CallTerminationCode showMessageAfterTermination() {
        // The call's s() value is reduced to a CallTerminationCode, which decides how the end is
        // reported. When the last argument of displayPopupWithTitleOnScreen is true, the dialog is
        // non-cancelable and its OK leaves the screen; when it is false, OK keeps the screen.
        CallTerminationCode reducedTerminationReason = CallTerminationReasonHelper.getReducedTerminationReason(mCurrentCall.s());
        switch (reducedTerminationReason) {
        case ctDontShowError:
            LogManager.logger.debug("updateUIAfterTermination, no need to show error");
            break;
        // These reasons share a titled dialog that stays on the screen after OK, plus the sound
        // chosen by getTerminationSound.
        case ctUnableToCallDestination:
        case ctDestinationNotAllowed:
        case ctOtherUserOnACall:
        case ctUserLocationNotAllowed:
        case stCallUserLocationUnknown:
        case ctCallUserLocationBlocked:
        case ctBlockedNumber:
            displayPopupWithTitleOnScreen(getTerminationTitle(mCurrentCall),
                    getTerminationMessage(mCurrentCall), false);
            playSound(getTerminationSound(mCurrentCall));
            break;
        // No credits: the auto-close timer is stopped so the screen waits for the user's OK, which
        // leaves.
        case ctNoCredits:
            stopTerminationTimer();
            displayPopupWithTitleOnScreen(getTerminationTitle(mCurrentCall),
                    getTerminationMessage(mCurrentCall), true);
            playSound(getTerminationSound(mCurrentCall));
            break;
        // Unlike ctNoCredits, the termination timer keeps running here; the dialog is still
        // non-cancelable and OK leaves.
        case ctServiceTemporarilyUnavailable:
            displayPopupWithTitleOnScreen(getTerminationTitle(mCurrentCall),
                    getTerminationMessage(mCurrentCall), true);
            playSound(getTerminationSound(mCurrentCall));
            break;
        case ctOtherUserHandleThisCall:
            displayPopupWithTitleOnScreen(getTerminationTitle(mCurrentCall),
                    getTerminationMessage(mCurrentCall), false);
            playSound(getTerminationSound(mCurrentCall));
            break;
        // These reasons show the message through the subclass and play the mapped sound.
        case ctUserNotRegisteredToSPiDR:
        case ctDestinationIsBusy:
        case ctCallTimedout:
        case ctUserNotExistsOnEXP:
        case ctForbiden:
            displayMessageOnScreen(getTerminationMessage(mCurrentCall));
            playSound(getTerminationSound(mCurrentCall));
            break;
        // Offers an upgrade dialog whose positive button opens the configured page.
        case ctUpgradeIsNeeded:
            showUnsupportedPSTNProvisionTypeDialog(getTerminationTitle(mCurrentCall),
                    getTerminationMessage(mCurrentCall));
            playSound(getTerminationSound(mCurrentCall));
            break;
        case ctCongestionTone:
            playSound(getTerminationSound(mCurrentCall));
            break;
        case ctTerminationReasonError:
            displayMessageOnScreen(getTerminationMessage(mCurrentCall));
            break;
        // Several cases below pick a fixed sound from CallSoundManager instead of using
        // getTerminationSound.
        case ctDestinationNotIncluded:
            displayMessageOnScreen(getTerminationMessage(mCurrentCall));
            CallSoundManager.getInstance().playDroppedCallSound();
            break;
        case ctPremiumDestination:
            displayMessageOnScreen(getTerminationMessage(mCurrentCall));
            CallSoundManager.getInstance().playDroppedCallSound();
            break;
        case ctUnknownError:
            displayMessageOnScreen(getTerminationMessage(mCurrentCall));
            CallSoundManager.getInstance().playBusyCallSound();
            break;
        case ctUserOffline:
            displayPopupOnScreen(getTerminationMessage(mCurrentCall));
            CallSoundManager.getInstance().playBusyCallSound();
            break;
        case ctCallInvalid:
            displayMessageOnScreen(getTerminationMessage(mCurrentCall));
            CallSoundManager.getInstance().playRoSitCallSound();
            break;
        case ctCallEstablishError:
            displayMessageOnScreen(getTerminationMessage(mCurrentCall));
            CallSoundManager.getInstance().playDroppedCallSound();
            break;
        case ctUnansweredCall:
            displayMessageOnScreen(getTerminationMessage(mCurrentCall));
            break;
        case ctUserInActiveCall:
            displayMessageOnScreen(getTerminationMessage(mCurrentCall));
            CallSoundManager.getInstance().playBusyCallSound();
            break;
        case ctNoFringoutCredit:
        case stServiceDeniedDueToBillingIssues:
        case stCallUserNotRegisterInBillingSystem:
            displayPopupOnScreen(getTerminationMessage(mCurrentCall));
            CallSoundManager.getInstance().playDroppedCallSound();
            break;
        case ctRejectedCall:
            displayMessageOnScreen(getTerminationMessage(mCurrentCall));
            CallSoundManager.getInstance().playBusyCallSound();
            break;
        // Policy and limit reasons show a titled dialog that stays after OK, with no sound.
        case ctUnallowedSource:
        case ctUserPolicyViolation:
        case stUnallowedDestinationNumber:
        case crrMaxConcurrentCalls:
        case ctUserBlocked:
            displayPopupWithTitleOnScreen(getTerminationTitle(mCurrentCall), getTerminationMessage(mCurrentCall), false);
            break;
        case ctTransferCall:
            // Reported only when the transfer callback set the flag. The timer stops so the dialog
            // stays, and the flag is cleared so a later termination does not repeat the message.
            if (isTransferSucceed) {
                stopTerminationTimer();
                String title = "";
                String success = getString(R.string.call_transfer_completed);
                displayPopupWithTitleOnScreen(title, success, true);
                isTransferSucceed = false;
            }
            break;
        case ctSelfHangup:
            // A self hangup reports a failed transfer only when the flag is set, and then clears
            // it.
            if (isTransferFailed) {
                stopTerminationTimer();
                String title = "";
                String message = getString(R.string.call_transfer_failed);
                displayPopupWithTitleOnScreen(title, message, true);
                isTransferFailed = false;
            }
            break;
        default:
            break;
        }
        // The reduced reason is returned so the caller can act on it.
        return reducedTerminationReason;
    }

    /**
     * @param reason
     * @return true if the user should see a popup asking whether or not to send a sms to the remote user
     */
    protected boolean needToShowPostSmsDialog(@NonNull final CallTerminationCode reason) {
        // The remote number is the call's e().b() with a leading plus added.
        return needToShowPostSmsDialog(reason, CallHelper.addLeadingPlus(mCurrentCall.e().b()));
    }

    /**
     * @param reason
     * @return true if the user should see a popup asking whether or not to send a sms to the remote user.
     */
    protected boolean needToShowPostSmsDialog(@NonNull final CallTerminationCode reason, @NonNull final String number) {

        LogManager.logger.debug(TAG + ":needToShowPostSmsDialog: mCheckPostSms=" + mCheckPostSms);
        // The gates run in order: the SMS check flag must be set and i() must not be positive;
        // after that, only the listed reason ordinals qualify.
        if (!mCheckPostSms) {
            return false;
        }

        if (mCurrentCall.i() > 0) {
            LogManager.logger.debug(TAG + ":needToShowPostSmsDialog: call duration=" + mCurrentCall.i());
            return false;
        }
        boolean showPostSmsDialog = false;

        // cases are CallTerminationCode ordinals
        switch (reason.ordinal()) {
            case 6:
            case 7:
            case 31:
            case 35:
            case 36:
            case 41:
                // The stored option defaults to DO_NOT_ASK. Only ASK_BEFOR_SEND, on a PSTN call
                // with m() false and a number that DialPlanFactory classes as MOBILE, turns the
                // prompt on. Example: flag set, i() 0, ordinal 7, ASK_BEFOR_SEND, PSTN, mobile
                // number gives true; the same call with i() 1 returns false at the earlier gate.
                ProvisionedFragment.SmsOption smsOption = ProvisionedFragment.SmsOption.fromInt(KandyApplication.getInstance().getStartPreferences()
                        .getInt("SEND_SMS_OPTION", ProvisionedFragment.SmsOption.DO_NOT_ASK.getValue()));
                boolean isPstn = (com.ixroto.kandy.call.core.spi.CallType.PSTN.equals(mCurrentCall.d()));
                boolean isAudioCall = !mCurrentCall.m();
                if (smsOption == ProvisionedFragment.SmsOption.ASK_BEFOR_SEND && isPstn && isAudioCall) {
                    PreviewHost destination = DialPlanFactory.createNumber(number);
                    LogManager.logger.debug(TAG + ":needToShowPostSmsDialog: destination type=" + destination.getCallback());

                    if (destination.getCallback() == DialPlanFactory.NumberType.MOBILE) {
                        showPostSmsDialog = true;
                    }
                }

                break;
            default:
                break;
        }

        LogManager.logger.debug(TAG + ":needToShowPostSmsDialog: show=" + showPostSmsDialog + ", reason=" + reason.getDescription() + ", number=" + number);

        return showPostSmsDialog;
    }

    public void playSound(@NonNull CallSoundManager.SoundType soundType) {
        // Hangup and dropped sounds have their own CallSoundManager methods; any other type,
        // NO_SOUND included, goes to playSound(soundType).
        switch (soundType) {
        case HANGUP_CALL_SOUND:
            CallSoundManager.getInstance().playHangupCallSound();
            break;
        case DROPPED_CALL_SOUND:
            CallSoundManager.getInstance().playDroppedCallSound();
            break;
        default:
            CallSoundManager.getInstance().playSound(soundType);
            break;
        }
    }

    /**
     * A method to get the message of the call termination.
     *
     * @param call
     *            the current call data.
     * @return The message
     */
    @Nullable
    protected String getTerminationMessage(@Nullable com.ixroto.kandy.api.services.calls.KandyCall call) {
        // Default is call terminated without error
        int errorMessageResource = R.string.call_terminated;
        String terminationReason;

        // A null call, a null s() or a null reduced reason returns early with a fixed text; the
        // last case returns the literal "Unknown error" rather than a resource.
        if (call == null) {
            LogManager.logger.verbose(TAG + ":getTerminationMessageId call is null");
            return getResources().getString(R.string.call_terminated);
        }

        if (call.s() == null) {
            LogManager.logger.verbose(TAG + ":getTerminationMessageId call is null");
            return getResources().getString(R.string.call_terminated);
        }
        CallTerminationCode reducedTerminationReason = CallTerminationReasonHelper.getReducedTerminationReason(call
                .s());

        if (reducedTerminationReason == null) {
            LogManager.logger.verbose(TAG + ":getTerminationMessageId call is null");
            return "Unknown error";
        }

        // terminationReason stays null unless a case builds the text directly; a null value means
        // the resource chosen below is used.
        terminationReason = null;
        switch (reducedTerminationReason) {
        case ctDontShowError:
            // ctDontShowError yields an empty message.
            terminationReason = "";
            break;
        case ctUnableToCallDestination:
            errorMessageResource = R.string.ct_unable_to_call_destination_message;
            break;
        case ctDestinationNotAllowed:
            errorMessageResource = R.string.ct_destination_not_allowed_message;
            break;
        case ctOtherUserOnACall:
            errorMessageResource = R.string.ct_other_user_on_a_call_message;
            break;
        case ctUserLocationNotAllowed:
            errorMessageResource = R.string.ct_user_location_not_allowed_message;
            break;
        case stCallUserLocationUnknown:
            errorMessageResource = R.string.ct_user_location_unkown_message;
            break;
        case ctCallUserLocationBlocked:
            errorMessageResource = R.string.ct_user_location_blocked_message;
            break;
        case ctBlockedNumber:
            errorMessageResource = R.string.ct_blocked_number_message;
            break;
        case ctNoCredits:
            errorMessageResource = R.string.ct_user_has_no_credits_message;
            break;
        case ctServiceTemporarilyUnavailable:
            errorMessageResource = R.string.ct_service_temporarily_unavailable_message;
            break;
        case ctOtherUserHandleThisCall:
            errorMessageResource = R.string.ct_other_user_handle_this_call_message;
            break;
        // These two reasons share the not-registered text, as ctUserInActiveCall and
        // ctRejectedCall share the rejected text below.
        case ctUserNotRegisteredToSPiDR:
        case ctCallTimedout:
            errorMessageResource = R.string.ct_user_not_registered_to_spidr;
            break;
        case ctDestinationIsBusy:
            errorMessageResource = R.string.ct_destination_is_busy;
            break;
        case ctUserNotExistsOnEXP:
            errorMessageResource = R.string.ct_user_not_exists_on_exp;
            break;
        case ctForbiden:
            errorMessageResource = R.string.ct_forbidden;
            break;
        case ctUpgradeIsNeeded:
            // The upgrade text depends on whether e().b() is an international number.
            errorMessageResource = CallHelper.isInternationalNumber(call.e().b()) ? R.string.upgrade_international_plan_requeired_message
                    : R.string.upgrade_low_cost_plan_requeired_message;
            break;
        case ctTerminationReasonError:
            // The raw reason is shown as b() followed by a() in parentheses, both taken from s().
            terminationReason = call.s().b() + " (" + call.s().a() + ")";
            break;
        case ctDestinationNotIncluded:
            errorMessageResource = R.string.ct_not_included;
            break;
        case ctPremiumDestination:
            errorMessageResource = R.string.ct_premium_dest;
            break;
        case ctUnknownError:
            errorMessageResource = R.string.ct_unknown_error;
            break;
        case ctUserOffline:
            errorMessageResource = R.string.ct_user_offline;
            break;
        case ctCallInvalid:
            errorMessageResource = R.string.ct_call_invalid;
            break;
        case ctUserLostConnection:
            errorMessageResource = R.string.ct_user_lost_connection;
            break;
        case ctCallEstablishError:
            errorMessageResource = R.string.ct_call_establish_error;
            break;
        case ctUnansweredCall:
            errorMessageResource = R.string.ct_unanswered_call;
            break;
        case ctUserInActiveCall:
        case ctRejectedCall:
            errorMessageResource = R.string.ct_rejected_call;
            break;
        case ctNoFringoutCredit:
            errorMessageResource = R.string.ct_no_fringout_credit;
            break;
        case stServiceDeniedDueToBillingIssues:
            errorMessageResource = R.string.ct_billing_issue;
            break;
        case stCallUserNotRegisterInBillingSystem:
            errorMessageResource = R.string.ct_not_registered;
            break;
        case ctNoRoom:
            errorMessageResource = R.string.ct_no_room;
            break;
        case ctUnallowedSource:
            errorMessageResource = R.string.ct_unallowed_source_message;
            break;
        case ctUserPolicyViolation:
            errorMessageResource = R.string.ct_user_policy_violation_message;
            break;
        case stUnallowedDestinationNumber:
            errorMessageResource = R.string.ct_destination_not_allowed;
            break;
        case crrMaxConcurrentCalls:
            errorMessageResource = R.string.ct_max_concurrent_calls;
            break;
        case ctUserBlocked:
            errorMessageResource = R.string.ct_user_blocked;
            break;
        case ctOldClient:
            errorMessageResource = R.string.ct_old_client;
            break;
        case ctRemoteHangup:
            errorMessageResource = R.string.ct_remote_hangup;
            break;
        // Reasons without a case keep the default call_terminated text.
        default:
            break;
        }

        if (terminationReason == null) {
            // Every %s in the resource is replaced with e().a() using plain replace, not
            // String.format. Example: "Cannot reach %s" with e().a() equal to 5550100 gives
            // "Cannot reach 5550100".
            terminationReason = getResources().getString(errorMessageResource).replace("%s", call.e().a());
        }

        return terminationReason;
    }

    /**
     * A method to get the title of the call termination.
     *
     * @param call
     *            the current call data.
     * @return The title
     */
    @NonNull
    protected String getTerminationTitle(@NonNull com.ixroto.kandy.api.services.calls.KandyCall call) {
        int errorMessageResource;
        // Unlike getTerminationMessage, this method has no null checks, so the call, its s() and
        // the reduced reason must all be non-null. The switch is on ordinals, and unlisted ones
        // get the generic error title.
        int reasonOrdinal = CallTerminationReasonHelper.getReducedTerminationReason(call.s()).ordinal();

        // cases are CallTerminationCode ordinals
        switch (reasonOrdinal) {
        case 40:
            // This ordinal chooses between two upgrade titles, depending on whether e().b() is
            // international.
            errorMessageResource = CallHelper.isInternationalNumber(call.e().b()) ? R.string.upgrade_international_plan_requeired_title
                    : R.string.upgrade_low_cost_plan_requeired_title;
            break;
        case 13:
            errorMessageResource = R.string.ct_user_blocked_title;
            break;
        case 32:
            errorMessageResource = R.string.ct_unable_to_call_destination_title;
            break;
        case 30:
            errorMessageResource = R.string.ct_destination_not_allowed_title;
            break;
        case 28:
            errorMessageResource = R.string.ct_other_user_on_a_call_title;
            break;
        case 24:
            errorMessageResource = R.string.ct_user_location_not_allowed_title;
            break;
        case 23:
            errorMessageResource = R.string.ct_user_location_unkown_title;
            break;
        case 21:
            errorMessageResource = R.string.ct_user_location_blocked_title;
            break;
        case 39:
            errorMessageResource = R.string.ct_blocked_number_title;
            break;
        case 38:
            errorMessageResource = R.string.ct_user_has_no_credits_title;
            break;
        case 37:
            errorMessageResource = R.string.ct_service_temporarily_unavailable_title;
            break;
        case 29:
            errorMessageResource = R.string.ct_other_user_handle_this_call_title;
            break;
        case 17:
            errorMessageResource = R.string.ct_unallowed_source_title;
            break;
        case 19:
            errorMessageResource = R.string.ct_user_policy_violation_title;
            break;
        default:
            errorMessageResource = R.string.ct_error_title;
            break;
        }

        return getResources().getString(errorMessageResource);
    }

    /**
     * A method to get the sound of the call termination.
     *
     * @param call
     *            the current call data.
     * @return The sound type
     */
    @NonNull
    protected CallSoundManager.SoundType getTerminationSound(@Nullable com.ixroto.kandy.api.services.calls.KandyCall call) {
        CallSoundManager.SoundType soundId = CallSoundManager.SoundType.NO_SOUND;

        // A null call, s() or reduced reason yields NO_SOUND.
        if (call == null) {
            LogManager.logger.verbose(TAG + ":getTerminationMessageId call is null");
            return soundId;
        }
        if (call.s() == null) {
            LogManager.logger.verbose(TAG + ":getTerminationMessageId call is null");
            return soundId;
        }
        CallTerminationCode reducedTerminationReason = CallTerminationReasonHelper.getReducedTerminationReason(call.s());
        if (reducedTerminationReason == null) {
            LogManager.logger.verbose(TAG + ":getTerminationMessageId call is null");
            return soundId;
        }
        // cases are CallTerminationCode ordinals
        switch (reducedTerminationReason.ordinal()) {
        // Ordinals are grouped by sound: congestion, dropped, busy, hangup, RO_SIT and recorder;
        // unlisted ones stay silent.
        case 33:
        case 32:
        case 30:
        case 28:
        case 39:
        case 37:
        case 35:
            return CallSoundManager.SoundType.CONGESTION_CALL_SOUND;
        case 24:
        case 23:
        case 21:
        case 38:
            return CallSoundManager.SoundType.DROPPED_CALL_SOUND;
        case 10:
        case 7:
        case 29:
        case 31:
        case 41:
        case 0:
        case 4:
            return CallSoundManager.SoundType.BUSY_CALL_SOUND;
        case 36:
            return CallSoundManager.SoundType.HANGUP_CALL_SOUND;
        case 34:
        case 2:
            return CallSoundManager.SoundType.RO_SIT_CALL_SOUND;
        case 15:
        case 16:
            return CallSoundManager.SoundType.RECORDER_CALL_SOUND;
        default:
            return CallSoundManager.SoundType.NO_SOUND;
        }
    }

    /**
     * A method to display termination data without title on Screen.
     *
     * @param data
     *            the termination data.
     */
    private void displayPopupOnScreen(String data) {
        // A plain AlertDialog whose single OK button returns to a remaining call or finishes the
        // screen.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(data);
        builder.setNeutralButton(R.string.ok_label, new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(DialogInterface dialog, int which) {
                if (!mCallManager.getCallList().isEmpty()) {
                    LogManager.logger.debug(TAG + " : displayPopupOnScreen.onClick : There is an active call in call list.");
                    backToPreviousCall();
                } else {
                    finish();
                }
            }
        });

        // Nothing is shown once the activity is finishing; when the dialog is shown, the call info
        // title is hidden.
        if (!isFinishing()) {
            builder.create().show();
            if (mActiveCallInfoTitle != null) {
                mActiveCallInfoTitle.setVisibility(View.GONE);
            }
        }
    }

    private void showUnsupportedPSTNProvisionTypeDialog(String title, String unsupportedProvosionCodeMessage) {
        BaseAlertDialogFragment terminationAlertDialog = BaseAlertDialogFragment
                .createWithMessage(unsupportedProvosionCodeMessage);
        terminationAlertDialog.setTitle(title);
        terminationAlertDialog.setPositiveButtonText(R.string.upgrade_label);
        terminationAlertDialog.setNeutralButtonText(R.string.cancel_label);
        // The listener is set through a static method of BaseAlertDialogFragment, not on this
        // dialog instance. Positive opens the configured URL with ACTION_VIEW, and if no activity
        // can handle it the error is only logged; neutral and negative do nothing.
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public final void onPositive() {
                String url = FeatureConfig.getString("url_inquery_and_request");
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogManager.logger.error(TAG + ":showUnsupportedPSTNProvisionTypeDialog: " + e);
                }
            }

            @Override
            public void onNeutral() {
                // do nothing
            }

            @Override
            public void onNegative() {
                // do nothing
            }

        });

        terminationAlertDialog.setShowCancel(false);
        // show throws IllegalStateException when the fragment manager cannot commit, for example
        // after the state has been saved; that case is logged and no dialog appears.
        try {
            FragmentManager fm = this.getSupportFragmentManager();
            if (fm != null) {
                terminationAlertDialog.show(fm, "dialog");
            }
        } catch (IllegalStateException e) {
            String msg = "ContactsActionsHelper:showNoConnectiondDialog failed to show dialog";
            LogManager.logger.debug(msg);
        }
    }

    /**
     * Shows a termination dialog with an optional title.
     * @param title should show on dialog title.
     * @param outputMessage should show to the user.
     * @param cancelable when true the dialog cannot be cancelled and its positive button leaves the screen.
     */
    public void displayPopupWithTitleOnScreen(final String title, final String outputMessage, final boolean cancelable) {
        BaseAlertDialogFragment terminationAlertDialog = BaseAlertDialogFragment.createWithMessage(outputMessage);
        // An empty or null title is not set.
        if (!TextUtils.isEmpty(title)) {
            terminationAlertDialog.setTitle(title);
        }
        terminationAlertDialog.setMessage(outputMessage);
        terminationAlertDialog.setPositiveButtonText(R.string.ok_label);
        terminationAlertDialog.setShowCancel(false);
        if (cancelable) {
            terminationAlertDialog.setCancelable(false);
        }

        // A static listener, as in showUnsupportedPSTNProvisionTypeDialog; the captured cancelable
        // flag decides whether OK leaves the screen.
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                if (cancelable) {
                    if (!mCallManager.getCallList().isEmpty()) {
                        LogManager.logger.debug(TAG + " : displayPopupWithTitleOnScreen.doPositiveClick : There is an active call in call list.");
                        backToPreviousCall();
                    } else {
                        finish();
                    }
                }
            }

            @Override
            public void onNeutral() {
                // do nothing
            }

            @Override
            public void onNegative() {
                // do nothing
            }

        });

        // Added with commitAllowingStateLoss, so adding the dialog after onSaveInstanceState does
        // not throw, but the dialog is then not part of any saved state.
        if (this != null && !isFinishing()) {
            FragmentManager fm = this.getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(terminationAlertDialog, "dialog");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * @return true if screen should terminate. false if you should eventually finish
     */
    protected boolean shouldTerminate() {
        CallTerminationCode reducedTerminationReason = CallTerminationReasonHelper.getReducedTerminationReason(mCurrentCall.s());
        // Only ctServiceTemporarilyUnavailable returns false; every other reduced reason, null
        // included, returns true.
        return !CallTerminationCode.ctServiceTemporarilyUnavailable.equals(reducedTerminationReason);
    }

    /**
     * Creates the dialog according to the dialog type.
     *
     * @param id
     *            Requested dialog's type.
     */
    @Override
    @Nullable
    protected Dialog onCreateDialog(int id) {
        Dialog theDialog;

        // Reached through the framework's showDialog id path; other ids go to the superclass.
        if (id == FRINGOUT_INVITE_DIALOG_ID) {
            DialogQueue.CustomDialog customDialog = createFringOutInviteDialog();
            theDialog = buildCustomDialogOld(customDialog);
        } else {
            theDialog = super.onCreateDialog(id);
        }

        return theDialog;
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        LogManager.logger.verbose(TAG + ": onSaveInstanceState: UI_STATE= "+mUiCallState+ ", CHECK_POST_SMS="+mCheckPostSms);
        // mUiCallState must be set by this point, since its ordinal is written without a guard;
        // onCreateForNewCall reads it back as an index into CallScreenState.values().
        outState.putInt(UI_STATE_KEY, mUiCallState.ordinal());
        outState.putBoolean(CHECK_POST_SMS, mCheckPostSms);
        // The speaker key is written only when the button exists, and onRestoreInstanceState
        // checks for the key before reading it.
        if (mSpeakerButton != null) {
            outState.putBoolean(SPEAKER_STATE, mSpeakerButton.isSelected());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Runs after onStart, so this overrides the value that onCreateForNewCall took from the
        // intent extras.
        mCheckPostSms = savedInstanceState.getBoolean(CHECK_POST_SMS, false);
        LogManager.logger.debug(TAG + ":onRestoreInstanceState: CHECK_POST_SMS=" + mCheckPostSms);

        if (savedInstanceState.containsKey(SPEAKER_STATE)) {
            // The restored value is the speaker button's selected state. setupCallChocklateButtons
            // and onVideoStateChanged read it, and null means nothing was saved.
            mIsSpeakerWasMutedFromInstanceState = new Boolean(savedInstanceState.getBoolean(SPEAKER_STATE));
        }
    }

    @Nullable
    private DialogQueue.CustomDialog createFringOutInviteDialog() {
        // The invite goes to the user name of CallManager's current far end.
        final String phoneNumber = mCallManager.getFarEnd().getUserId().getName();
        String msg = String.format(getString(R.string.fringout_invite_to_fring_prompt), phoneNumber);

        DialogQueue.DialogButton inviteButton = new DialogQueue.DialogButton() {
            @Override
            public void dismiss() {
                String number = phoneNumber;
                String inviterId = KandyApplication.getInstance().getInviterId();
                LogManager.logger.debug("SmsInvitationSender: sendSmsInvitation: phoneNumber " + number + " inviterId " + inviterId);
                // Dashes are stripped before encryption and sending; for example, 555-0100 becomes
                // 5550100.
                String cleanNumber = number.replaceAll("-", "");
                ClientSecurity security = ClientSecurity.getInstance();
                // The security helper is initialized before the payload is encrypted.
                security.initialize();
                byte[] encrypted = security.encrypt(ClientSecurity.preparePayload(cleanNumber.getBytes()));
                // the first byte is duplicated in front of the encrypted number
                byte[] payload = new byte[encrypted.length + 1];
                payload[0] = encrypted[0];
                // The encrypted bytes move one place along, after the copied first byte, and the
                // whole payload is hex-encoded into the invite text together with the inviter id.
                System.arraycopy(encrypted, 0, payload, 1, encrypted.length);
                String smsMessage = "Hi, join me talking for free: http://invite.example/app/M.sis?n="
                        + HexUtils.bytesToHex(payload) + "&i=" + inviterId;
                LogManager.logger.debug("SmsInvitationSender: sendSmsInvitation: smsMessage = " + smsMessage);
                // The SMS goes to the dash-free number through the extension loader's sender, and
                // a toast then confirms it.
                new ExtensionsLoader().getSmsSender().sendSms(cleanNumber, smsMessage);
                Toast.makeText(CallScreenActivity.this, R.string.gsm_contact_sms_invitation_sent, Toast.LENGTH_SHORT).show();
            }

            @Override
            public int getId() {
                return R.string.invite;
            }
        };

        DialogQueue.DialogButton closeButton = new DialogQueue.DialogButton() {
            @Override
            public int getId() {
                return R.string.close;
            }

            @Override
            public void dismiss() {
            }
        };

        // Dismissing the dialog starts the auto-close timer with TERMINATION_TIMER; cancel does
        // nothing.
        DialogInterface dialogInterface = new DialogInterface() {
            @Override
            public void cancel() {
            }

            @Override
            public void dismiss() {
                startTerminationTimer(TERMINATION_TIMER);
            }
        };

        return new DialogButtonsModel(msg, inviteButton, closeButton, dialogInterface).getDialog();
    }

    /**
     * a method that start the auto finish timer for activity.
     */
    protected void startTerminationTimer(int delay) {
        // One termination timer runs at a time: a call while one is pending is ignored and the
        // first delay is kept. Duration and interval are equal, so the timer fires once. Example:
        // startTerminationTimer(2000) returns to a remaining call, or finishes, two seconds later.
        if (mTerminationTime == null) {
            mTerminationTime = new CountDownTimer(delay, delay) {

                @Override
                public final void onFinish() {
                    LogManager.logger.debug(TAG + ":startTerminationTimer closing activity");

                    if (!mCallManager.getCallList().isEmpty()) {
                        LogManager.logger.debug(TAG + " : startTerminationTimer.onFinish : There is an active call in call list.");
                        backToPreviousCall();
                    } else {
                        finish();
                    }
                }

                @Override
                public final void onTick(long millisUntilFinished) {
                }
            };
            mTerminationTime.start();
        }
    }

    /**
     * Stop the timer of the termination of the activity.
     */
    protected void stopTerminationTimer() {
        if (mTerminationTime != null) {
            // Cancelling and nulling lets startTerminationTimer create a new timer later.
            mTerminationTime.cancel();
            mTerminationTime = null;
        }
    }

    protected void onSpeakerButtonPressed() {
        LogManager.logger.debug(TAG + ":onSpeakerButtonPressed");

        KandyApplication.getInstance().getCallManager();
        // A running GSM call blocks audio routing and shows a toast.
        if (CallManager.isInGsmCall()) {
            CallHelper.showOperationBlockedToast(this);
            LogManager.logger.debug(TAG + ": onSpeakerButtonPressed: there is an active GSM call, speaker buton cannot be used");
            return;
        }

        if (mCurrentCall == null) {
            LogManager.logger.error(TAG + ":onSpeakerButtonPressed mCurrentCall is null.");
            return;
        }

        // With Bluetooth available, a press opens the route chooser; without Bluetooth it toggles
        // the speaker.
        if (mCallManager.isBluetoothAvailable()) {
            if (mAudioRoutePopupMenu == null) {
                LogManager.logger.debug(TAG + ":onSpeakerButtonPressed:  create mAudioRoutePopupMenu");
                // Built once and anchored to the speaker button; later presses reuse it.
                mAudioRoutePopupMenu = new PopupMenu (this, mSpeakerButton);
                mAudioRoutePopupMenu.getMenuInflater().inflate(R.menu.audio_route_menu, mAudioRoutePopupMenu.getMenu());
                // audio popup menu listener
                mAudioRoutePopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener () {
                    @Override
                    public final boolean onMenuItemClick(@NonNull MenuItem item) {
                        // Each item selects one route through CallManager, and the click counts as
                        // handled for every item.
                        switch (item.getItemId()) {
                        case R.id.audio_route_speaker:
                            LogManager.logger.debug(TAG + ":mAudioRoutePopupMenu:onMenuItemClick:  setSpeakerphoneOn ");
                            mCallManager.setSpeakerphoneOn(true);
                            break;
                        case R.id.audio_route_bluetooth:
                            LogManager.logger.debug(TAG + ":mAudioRoutePopupMenu:onMenuItemClick:  setBluetoothOn");
                            mCallManager.setBluetoothOn(true);
                            break;
                        case R.id.audio_route_handset_earpiece:
                            LogManager.logger.debug(TAG + ":mAudioRoutePopupMenu:onMenuItemClick:  setEarpieceOn");
                            mCallManager.setEarpieceOn();
                            break;
                        default:
                            break;
                        }
                        return true;
                    }
                });
            }
            mAudioRoutePopupMenu.show();
        } else {
            onSpeakerToggle();
        }
    }

    private void onSpeakerToggle() {
        LogManager.logger.debug(TAG + ":onSpeakerToggle");
        // Turning the speaker on while Bluetooth is on turns Bluetooth off first. Example: speaker
        // off and Bluetooth on give enabled true; toggleBluetoothOff calls
        // onBluetoothButtonPressed, which sets Bluetooth off and passes false to toggleSpeakerOff,
        // so there is no loop; then the speaker turns on.
        final boolean enabled = !mCallManager.isSpeakerphoneOn();
        toggleBluetoothOff(enabled, mCallManager.isBluetoothOn());
        mCallManager.setSpeakerphoneOn(enabled);

        // The button shows the resulting speaker state, and the proximity sensor is updated for
        // it.
        setSpeakerButtonImage();
        mCallManager.updateProximitySensor();
    }

    /**
     * a method to handle when the bluethooth is pressed.
     */
    protected void onBluetoothButtonPressed() {
        LogManager.logger.debug(TAG + ":onBluetoothButtonPressed");
        if (mCurrentCall == null) {
            LogManager.logger.error(TAG + ":onBluetoothButtonPressed mCurrentCall is null.");
            return;
        }
        // Toggle BT status
        if (!mCallManager.isBluetoothAvailable()) {
            LogManager.logger.debug(TAG + ":onBluetoothButtonPressed bluetooth not supported");
            Toast.makeText(this, R.string.bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            return;
        }

        // Bluetooth is flipped. When it is turned on while the speaker is on, the speaker button
        // is clicked to turn the speaker off.
        final boolean enabled = !mCallManager.isBluetoothOn();
        mCallManager.setBluetoothOn(enabled);

        toggleSpeakerOff(enabled, mCallManager.isSpeakerphoneOn());
        setBluetoothButtonImage();
    }

    protected void toggleBluetoothOff(boolean toggle, boolean blutoothIsOn) {
        // Acts only when asked to toggle and Bluetooth is currently on.
        if (toggle && blutoothIsOn) {
            onBluetoothButtonPressed();
        }
    }

    protected void toggleSpeakerOff(boolean toggle, boolean speakerOn) {
        // performClick goes through the speaker button's click listener. When
        // setupCallChocklateButtons attached none (speaker-always-on), this
        // changes nothing.
        if (mSpeakerButton != null && toggle && speakerOn) {
            mSpeakerButton.performClick();
        }
    }

    /**
     * to be called in context when the speaker must be enabled.
     */
    protected void enableSpeaker() {
        // Acts only when the speaker is off, its button exists and is unselected, and the mute
        // button is unselected; mMuteButton must be looked up by this point.
        if (!mCallManager.isSpeakerphoneOn()) {
            if (mSpeakerButton != null && !mSpeakerButton.isSelected()) {
                if (!mMuteButton.isSelected()) { //Do not turn speaker on if the call was muted
                    onSpeakerButtonPressed();
                }
            }
        }
    }

    /**
     * to be called in context when the speaker must be disabled.
     */
    protected void disableSpeaker() {
        // Acts only when the speaker is on and its button is selected.
        if (mCallManager.isSpeakerphoneOn()) {
            if (mSpeakerButton != null && mSpeakerButton.isSelected()) {
                onSpeakerButtonPressed();
            }
        }
    }

    /**
     * A method to initialize the transfer and merge buttons.
     */
    protected void initCallButton() {
        mTransferButton = (ImageView) findViewById(R.id.btnTransfer);
        if (mTransferButton != null) {
            mTransferButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    onTransferButtonClicked();
                }
            });
        }

        mMergeButton = (ImageView) findViewById(R.id.btnMerge);
        // Merge appears only with the ad hoc conference feature; otherwise it keeps the layout's
        // visibility and gets no listener.
        if (FeatureConfig.getBoolean2("featureEnable_ad_hoc_conference") && mMergeButton != null) {
            mMergeButton.setVisibility(View.VISIBLE);
            mMergeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    mergeActiveCalls();
                }
            });
        }
    }

    private void mergeActiveCalls() {
        KandyApplication.getInstance().getCallManager();
        // Blocked during a GSM call, and does nothing unless two calls exist.
        if (CallManager.isInGsmCall()) {
            CallHelper.showOperationBlockedToast(this);
            LogManager.logger.debug(TAG + ": mergeActiveCalls: there is an active GSM call, merge calls cannot be used");
            return;
        }

        if (!mCallManager.hasMultipleCalls()) {
            LogManager.logger.debug(TAG + ":mergeActiveCalls: There is no multiple calls. Merge calls can't be performed.");
            return;
        }

        final com.ixroto.kandy.api.services.calls.KandyCall call1 = mCallManager.getFirstCall();
        final com.ixroto.kandy.api.services.calls.KandyCall call2 = mCallManager.getSecondCall();

        com.ixroto.kandy.api.services.calls.UserAddress callerCallRecord;
        try {
            // The local user's record is built from the session username. On SdkException it is
            // null and is still passed to createThreeWayCall.
            String username = com.ixroto.kandy.api.KandySdk.getSession().a().c();
            callerCallRecord = new com.ixroto.kandy.api.services.calls.UserAddress(username);
        } catch (com.ixroto.kandy.api.d.SdkException e) {
            final String errorMsg = TAG + " :mergeActiveCalls: KandyIllegalArgumentException catched, error:" + e.getLocalizedMessage();
            LogManager.logger.error(errorMsg);
            e.printStackTrace();
            callerCallRecord = null;
        }

        LogManager.logger.debug(TAG + " : mergeActiveCalls : " + "callerCallRecord : " + callerCallRecord
                + "\n participant-1 : " + call1.e() + "\n participant-2 : " + call2.e());

        // A blocking dialog stays until either callback dismisses it.
        mProgressDialog = TransparentProgressDialog.showNonCancelable(this, null);

        createThreeWayCall(callerCallRecord, call1, call2, new com.ixroto.kandy.api.services.calls.CallOperationListener() {
            @Override
            public final void a(com.ixroto.kandy.api.services.calls.KandyCall call) {
                mProgressDialog.dismiss();
            }

            @Override
            public final void a(com.ixroto.kandy.api.services.calls.KandyCall call, int responseCode, String err) {
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Merges the two given calls into a three way call.
     *
     * @param callerCallRecord
     * @param call1
     * @param call2
     */
    public void createThreeWayCall(com.ixroto.kandy.api.services.calls.UserAddress callerCallRecord,
            com.ixroto.kandy.api.services.calls.KandyCall call1, com.ixroto.kandy.api.services.calls.KandyCall call2,
            final com.ixroto.kandy.api.services.calls.CallOperationListener callback) {
        // Both addresses are captured before the merge, so the names can be resolved after the
        // calls are replaced.
        final com.ixroto.kandy.api.services.calls.UserAddress call1Uri = call1.e();
        final com.ixroto.kandy.api.services.calls.UserAddress call2Uri = call2.e();

        com.ixroto.kandy.api.KandySdk.getServices().getCalls().a(callerCallRecord, call1.a(), call2.a(), new com.ixroto.kandy.api.services.calls.CallOperationListener() {
            @Override
            public void a(com.ixroto.kandy.api.services.calls.KandyCall call) {

                LogManager.logger.debug(TAG + ": createThreeWayCall request succeeded: " + call);
                CallScreenActivity.this.updateActiveCall(call);
                mCallManager.updateActiveCall(call);
                LogManager.logger.debug(TAG + " : createThreeWayCall : onRequestSucceeded for call: " + call.a());
                // On success the merged call becomes the active call both locally and in
                // CallManager, and the call list is reduced to that single call.
                mCallManager.getCallList().clear();
                mCallManager.getCallList().add(call);
                CallScreenState newUIState = CallScreenState.fromCall(call);
                LogManager.logger.debug(TAG + ": createThreeWayCall will update.  old callUIState: " + mUiCallState + ", new UICallState" + newUIState);
                mUiCallState = newUIState;
                GsmContact c1 = ContactsManager.getContactByUserId(UserIdConverter.fromKandyRecord(call1Uri), ContactsManager.ContactBuildMode.IF_NOT_BUILT);
                GsmContact c2 = ContactsManager.getContactByUserId(UserIdConverter.fromKandyRecord(call2Uri), ContactsManager.ContactBuildMode.IF_NOT_BUILT);
                // The far end shows both names joined by a comma; names A and B give "A, B".
                mCallManager.getFarEnd().setDisplayName(c1.getName() + ", " + c2.getName());

                // The layout is rebuilt before the caller's callback runs; failures go straight to
                // the callback.
                updateScreenLayout();
                callback.a(call);
            }

            @Override
            public void a(com.ixroto.kandy.api.services.calls.KandyCall call, int responseCode, String error) {
                LogManager.logger.debug(TAG + ": + createThreeWayCall request failed with error. ErrorCode:" + responseCode + ", errorDescription:" + error);
                callback.a(call, responseCode, error);
            }
        });
    }

    public void onFinishCreateMenuFragment(int pageNum) {
        // the buttons are set up once the last menu page is created
        if (pageNum == NUM_OF_ACTIVE_MENU_PAGES - 1) {
            // A NullPointerException from a view the layout lacks is caught and logged; wiring
            // stops at that view, and the final setupCallChocklateButtonsEnablee pass does not
            // run.
            try {
                setupCallChocklateButtons();
            } catch (NullPointerException npe) {
                LogManager.logger.verbose("CallScreenActivity.onFinishCreateMenuFragment NullPointerException " + npe);
                npe.printStackTrace();
            }
        }
    }

    protected void launchVideoCallScreen() {
        // Posted to the UI thread and skipped once the activity is finishing.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                LogManager.logger.verbose("CallScreenActivity.launchVideoCallScreen isFinishing=" + isFinishing());
                if (!isFinishing()) {
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    // The screen is left first, returning to a remaining call or finishing; then
                    // the speaker is turned on when neither a wired headset nor Bluetooth is
                    // available.
                    if (!mCallManager.getCallList().isEmpty()) {
                        LogManager.logger.debug(TAG + " : launchVideoCallScreen.run : There is an active call in call list.");
                        backToPreviousCall();
                    } else {
                        finish();
                    }
                    AudioManager audioManager = (AudioManager) KandyApplication.getInstance().getAppContext()
                            .getSystemService(Context.AUDIO_SERVICE);
                    boolean bluetoothAvailable = mCurrentCall != null && mCallManager.isBluetoothAvailable();
                    if (!audioManager.isWiredHeadsetOn() && !bluetoothAvailable) {
                        LogManager.logger.debug(TAG + "::launchVideoCallScreen device not connected to headset turning speaker on");
                        mCallManager.setSpeakerphoneOn(true);
                    }
                }
            }
        });
    }

    protected void onTransferButtonClicked() {
        LogManager.logger.debug(TAG + ":onTransferButtonClicked ");

        KandyApplication.getInstance().getCallManager();
        if (CallManager.isInGsmCall()) {
            CallHelper.showOperationBlockedToast(this);
            LogManager.logger.debug(TAG + ": onTransferButtonClicked: there is an active GSM call, transfer call cannot be used");
            return;
        }

        Intent intent;
        // With transfers to external numbers allowed, the picker lists all contacts; otherwise the
        // select-contact screen lists only app contacts.
        if (FeatureConfig.getBoolean2("feature_enable_call_transfer_to_external_number")) {
            intent = new Intent(this, BuddyListActivity.class);
            intent.putExtra("CONTACTS_VIEW", ContactListAdapter.DisplayMode.ALL_CONTACTS.toString());
        } else {
            intent = new Intent(this, SelectContactActivity.class);
            intent.putExtra("CONTACTS_VIEW", ContactListAdapter.DisplayMode.FRING_CONTACTS.toString());
        }
        intent.putExtra("selectContactFromRemoteAB",
                FeatureConfig.getBoolean2("featureEnable_CallTransferToFamilyOnly"));
        intent.putExtra("selectContactFromRemote_source",
                FeatureConfig.getString("featureEnable_CallTransferToFamilyOnly_source"));
        intent.putExtra("selectContactType", SelectContactActivity.SelectContactType.TRANSFER_CALL_TO_CONTACT.toString());
        intent.putExtra("NewChatSelectContact", true);
        // The result comes back to onActivityResult under the transfer request code.
        startActivityForResult(intent, SELECT_CONTACT_TO_TRANSFER_TO_CALL);
    }

    protected void onAddToCallButtonClicked() {
        KandyApplication.getInstance().getCallManager();
        if (CallManager.isInGsmCall()) {
            CallHelper.showOperationBlockedToast(this);
            LogManager.logger.debug(TAG + ": onAddToCallButtonClicked: there is an active GSM call, addToCall cannot be used");
            return;
        }

        Intent selectContactFromListIntent = new Intent(this, SelectContactActivity.class);
        selectContactFromListIntent.putExtra("selectContactFromRemoteAB",
                FeatureConfig.getBoolean2("featureEnable_CallTransferToFamilyOnly"));
        selectContactFromListIntent.putExtra("selectContactType", SelectContactActivity.SelectContactType.ADD_CONTACT_TO_CALL.toString());
        selectContactFromListIntent.putExtra("NewChatSelectContact", true);
        selectContactFromListIntent.putExtra("ThreeWayCallSelectContact", true);
        // Started with startActivity, so this picker sends no result back to onActivityResult.
        startActivity(selectContactFromListIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        UserId selectedUserId;
        String transferPerson;
        switch (requestCode) {
            case SELECT_CONTACT_TO_ADD_TO_CALL:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // The picked id arrives in the buddyUserId extra. Building a UserId can
                        // throw CallException, which is logged and drops the selection.
                        String buddyUserId = data.getExtras().getString("buddyUserId");
                        selectedUserId = new UserId(buddyUserId);
                        LogManager.logger.debug(TAG + ":onActivityResult: sendAddToCall, " + selectedUserId.toString());
                        mCallManager.saveCurrentCallPrefs();
                        sendAddToCall(selectedUserId);
                    } catch (CallException e) {
                        LogManager.logger.warn(TAG + ":onActivityResult: unable to build userId after selection, " + e.toString());
                    }
                }
                break;
            case SELECT_CONTACT_TO_TRANSFER_TO_CALL:

                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String buddyUserId = data.getExtras().getString("buddyUserId");
                        selectedUserId = new UserId(buddyUserId);
                        LogManager.logger.debug(TAG + ":onActivityResult: selectContactToTransferCall, " + selectedUserId.toString());
                        // Call preferences are saved before the transfer starts.
                        mCallManager.saveCurrentCallPrefs();
                        // App users are transferred by name as given. Other numbers are normalized
                        // first, and a null result from the check is still passed on; transfer
                        // then logs and stops.
                        if (Boolean.valueOf(data.getExtras().getBoolean("is_fring_user"))) {
                            transfer(selectedUserId.getName());
                        } else {
                            transferPerson = checkNumberBeforeCallTransfer(selectedUserId.getName());     //Could be NULL
                            transfer(transferPerson);
                        }
                    } catch (CallException e) {
                        LogManager.logger.warn(TAG + ":onActivityResult: unable to build userId after selection, " + e.toString());
                    }
                } else {
                    LogManager.logger.warn(TAG + ":onActivityResult ignore SELECT_CONTACT_TO_TRANSFER_TO_CALL cause Activity.RESULT_OK NOT");
                }
                break;
            default:
                break;
        }
    }

    private void sendAddToCall(UserId matchID) {
    }

    private void transfer(@Nullable String targetBuddy) {
        // Needs an active call and a target; without either it logs and returns.
        if (mCallManager.getActiveCall() == null) {
            LogManager.logger.warn(TAG + ":transfer ActiveCall is null");
            return;
        }
        if (targetBuddy == null) {
            LogManager.logger.error(TAG + ":transfer Error sending transfer message cause targetUserID=NULL");
            return;
        }

        LogManager.logger.verbose(TAG + ": Call transfer request sent for " + targetBuddy);

        // The outcome only sets a flag; showMessageAfterTermination reports it when the call ends
        // with the matching reason.
        mCallManager.transfer(targetBuddy, new com.ixroto.kandy.api.services.calls.CallOperationListener() {
            @Override
            public void a(com.ixroto.kandy.api.services.calls.KandyCall call) {
                isTransferSucceed = true;
            }

            @Override
            public void a(com.ixroto.kandy.api.services.calls.KandyCall call, int responseCode, String error) {
                isTransferFailed = true;
            }
        });
    }

    @Nullable
    private String checkNumberBeforeCallTransfer(String number) {
        String normalizeNumber = GsmContact.normalizePhoneNumber(number);
        // With the feature on and the user's own number known, a default region code taken from
        // that number, with a leading plus, is applied.
        if (FeatureConfig.getBoolean2("featureEnable_add_default_region_code_for_calls") && CommLookup.resolveUserNumber() != null) {
            normalizeNumber = CallHelper.addDefaultRegionCode(CallHelper.addLeadingPlus(CommLookup.resolveUserNumber()), normalizeNumber);
        }

        // A second feature converts the number to its international form.
        if (FeatureConfig.getBoolean2("featureEenable_use_default_country_code_for_normalization")) {
            normalizeNumber = CallHelper.getInternationalNumber(normalizeNumber);
        }

        // An empty result shows an invalid-number toast and returns null.
        if (TextUtils.isEmpty(normalizeNumber)) {
            Toast.makeText(this, getString(R.string.dialer_invalied_number),
                    Toast.LENGTH_LONG).show();
            return null;
        }

        // The normalized number is passed through UserAddress.a before it is returned.
        String cleanNumber = com.ixroto.kandy.api.services.calls.UserAddress.a(normalizeNumber);

        LogManager.logger.warn(TAG + " checkNumberBeforeCallTransfer: cleanNumber: " + cleanNumber);

        return cleanNumber;
    }

    /**
     * closing the keypad.
     */
    protected void closeKeypad() {

        Animation slideDownAnimation = AnimationUtils.loadAnimation(KandyApplication.getInstance().getAppContext(), R.anim.abc_slide_out_bottom);
        // The hidden header and menu views come back only when the slide-out animation ends; the
        // keypad itself and the flags change at once.
        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public final void onAnimationStart(Animation animation) {
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {
            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                pagerLayout.setVisibility(View.VISIBLE);
                mActiveCallBottomSectionActionBtns.setVisibility(View.VISIBLE);
                // With a single call, the title, subtitle, header, time and quality balloon
                // return; with two calls, the two-call rows return.
                if (!mCallManager.hasMultipleCalls()) {
                    mActiveCallTitle.setVisibility(View.VISIBLE);
                    mActiveCallSubTitle.setVisibility(View.VISIBLE);
                    headerRowCallInfo.setVisibility(View.VISIBLE);
                    mActiveCallInfoTime.setVisibility(View.VISIBLE);
                    networkQualityBalloon.setVisibility(View.VISIBLE);
                } else {
                    mMultipleCallMenuLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        mKeypad.setAnimation(slideDownAnimation);
        mKeypad.setVisibility(View.GONE);

        mActiveCallDtmfDisplay.setVisibility(View.GONE);

        closeKeypadCross.setVisibility(View.GONE);

        // The open flag is cleared at once, so a press during the animation opens the keypad
        // again.
        mIsKeyPadOpen = false;
        mKeypadButton.setSelected(false);
    }

    private void openKeypad() {
        // Show the keypad
        Animation slideUpAnimation = AnimationUtils.loadAnimation(KandyApplication.getInstance().getAppContext(), R.anim.abc_slide_in_bottom);
        mKeypad.setAnimation(slideUpAnimation);
        mKeypad.setVisibility(View.VISIBLE);
        // The menu layout is made visible and may be hidden again below by the keypad-without-menu
        // feature.
        mActiveMenu.setVisibility(View.VISIBLE);

        mActiveCallDtmfDisplay.setVisibility(View.VISIBLE);
        // The pager, action buttons, header, time, quality balloon and two-call rows are hidden
        // while the keypad is open.
        pagerLayout.setVisibility(View.GONE);
        mActiveCallBottomSectionActionBtns.setVisibility(View.GONE);
        headerRowCallInfo.setVisibility(View.GONE);
        mActiveCallInfoTime.setVisibility(View.GONE);
        networkQualityBalloon.setVisibility(View.GONE);
        mMultipleCallMenuLayout.setVisibility(View.GONE);

        // Title and subtitle are hidden only when digits have already been typed.
        if (mActiveCallDtmfDisplay.length() > 0) {
            mActiveCallTitle.setVisibility(View.GONE);
            mActiveCallSubTitle.setVisibility(View.GONE);
        }
        closeKeypadCross.setVisibility(View.VISIBLE);
        // The close cross is tinted with close_icon_color in SRC_IN mode.
        closeKeypadCross.getDrawable().setColorFilter(getResources().getColor(R.color.close_icon_color), PorterDuff.Mode.SRC_IN);

        // hide the tab buttons
        if (FeatureConfig.getBoolean2("contacts_showKeypadWithoutMenuBar")) {
            mActiveMenu.setVisibility(View.GONE);
        }

        mIsKeyPadOpen = true;
        mKeypadButton.setSelected(true);
    }

    /**
     * A method to handle keypad onClick event.
     */
    protected void onKeyPadButtonClicked() {
        // Toggle keypad
        if (mKeypad == null) {
            LogManager.logger.error(TAG + ":onKeyPadButtonClicked - mKeypad is not initialized. Error.");
            return;
        }
        // Toggles by the flag rather than by the keypad's visibility.
        if (mIsKeyPadOpen) {
            closeKeypad();
        } else {
            openKeypad();
        }
    }

    protected void onContactListButtonClicked() {
        // Follows the same flow as add-to-call.
        onAddToCallButtonClicked();
    }

    /**
     * A method to handle messaging button onClick event.
     */
    protected void onMessagingButtonClicked() {
        GsmContact remote = mCallManager.getFarEnd();

        // Messaging is offered when the far end uses the EOFServiceId service or SMS text is
        // enabled, and the contact is not an MVAS contact; otherwise the timeline screen opens.
        boolean canMessageForFring = remote.getUserId().getServiceId() == TServiceId.EOFServiceId;
        boolean canMessageForSms = FeatureConfig.getBoolean2("featureEnable_SMSText");

        if (remote != null && (canMessageForFring || canMessageForSms) &&
                remote.getNetworkType() != ContactDTO.ContactSource.MVAS_CONTACT) {
            UserId localUserId = KandyApplication.getInstance().getUserSession().getSelfRecord().getUserId();
            if (remote.getUserId().equals(localUserId)) {
                List<com.ixroto.kandy.call.core.base.CallParticipantBase> participantBases = null;
                GsmContact otherParticipant = null;
                for (com.ixroto.kandy.call.core.base.CallParticipantBase participantBase : participantBases) {
                    if (!participantBase.getParticipant().getUri().equals(localUserId)) {
                        UserId participantId = new UserId(participantBase.getParticipant().getUri(), TServiceId.EOFServiceId);
                        otherParticipant = ContactFactory.resolveContact(participantId, null);
                        otherParticipant.buildFromUserId(participantId);
                        break;
                    }
                }
                remote = otherParticipant;
            }
            // The text dialog is shown for the resolved remote contact.
            NewTextDialogFragment textDialogFragment = new NewTextDialogFragment(remote);
            textDialogFragment.show(getSupportFragmentManager(), "NewTextDialogFragment");
        } else {
            Intent intent = new Intent(this, TimeLineActivity.class);
            startActivity(intent);
        }
    }

    /**
     * A method to handle mute button onClick event.
     */
    protected void onMuteButtonClicked() {

        KandyApplication.getInstance().getCallManager();
        if (CallManager.isInGsmCall()) {
            CallHelper.showOperationBlockedToast(this);
            LogManager.logger.debug(TAG + ": onMuteButtonClicked: there is an active GSM call, mute button cannot be used");
            return;
        }

        // The new mute state is the inverse of the call's current t().
        boolean mute = !mCurrentCall.t();
        mCallManager.muteCall(mute);

        // In landscape, the bottom menu button is selected and the mute indicator follows the new
        // state.
        if (getResources().getBoolean(R.bool.is_landscape)) {
            mBottomMenu.setSelected(true);
            if (mMuteIndicator != null) {
                mMuteIndicator.setVisibility(mute? View.VISIBLE:View.GONE);
            }
        }

        LogManager.logger.debug(TAG + ":onMuteButtonClicked: isMute: " + mute);
        setMuteButtonImage(mute);
    }

    /**
     * a method that handle the layout of the bottom menu.
     */
    protected void initBottomMenu() {
        // The adapter uses the activity's support fragment manager and builds its menu fragments
        // at once.
        mAdapter = new ChocolateBarPagerAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.active_call_pager_section);
        if (mPager != null) {
            mPager.setAdapter(mAdapter);
            mPageListener = new SwipeIndicatorPageListener(this);
            mPager.setOnPageChangeListener(mPageListener);

            // These layouts are looked up only when the pager exists; otherwise they keep their
            // earlier values.
            mBusyLayout = (LinearLayout) findViewById(R.id.busyLayouts);
            mActiveCallBottomSectionLayout = (RelativeLayout) findViewById(R.id.active_call_bottom_section);
            mMultipleCallMenuLayout = (LinearLayout) findViewById(R.id.multiple_call_menu_layout);
            mActiveMenu = (RelativeLayout) findViewById(R.id.active_call_menu_layout);

            mSwipeIndLayout = (RelativeLayout) findViewById(R.id.active_call_swipe_area);
            mSwipeIndLeft = (ImageView) findViewById(R.id.active_call_swipe_left_btn);
            mSwipeIndRight = (ImageView) findViewById(R.id.active_call_swipe_right_btn);

            if (mSwipeIndLeft != null && mSwipeIndRight != null &&
                    NUM_OF_ACTIVE_MENU_PAGES == 1) {    //If there is only 1 page, hide the transition dots
                mSwipeIndLeft.setVisibility(View.GONE);
                mSwipeIndRight.setVisibility(View.GONE);
            }

            if (mBottomMenu != null) {
                mBottomMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        onBottomMenuBtnClicked();
                    }
                });
            }
        }

        // setupCallButtons runs even when there is no pager.
        setupCallButtons();
    }

    /**
     * Holds the activity and forwards each selected page to updateSwipeIndicator.
     */
    private final class SwipeIndicatorPageListener extends ViewPager.SimpleOnPageChangeListener {
        private CallScreenActivity activity;

        public SwipeIndicatorPageListener(CallScreenActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onPageSelected(int page) {
            LogManager.logger.debug("onPageSelected: " + page);
            activity.updateSwipeIndicator(page);
        }
    }

    /**
     * Fragments are created once in the constructor, one per page index from 0, and getItem
     * returns the same instance for a position; the page count is the list size.
     */
    final class ChocolateBarPagerAdapter extends FragmentStatePagerAdapter {
        Vector<Fragment> chocolateBarFragments = new Vector<>(NUM_OF_ACTIVE_MENU_PAGES);
        public ChocolateBarPagerAdapter(FragmentManager fm) {
            super(fm);
            for (int i = 0; i < NUM_OF_ACTIVE_MENU_PAGES; ++i) {
                chocolateBarFragments.add(ChocolateBarFragement.newInstance(i));
            }
        }

        @Override
        public final int getCount() {
            return chocolateBarFragments.size();
        }

        @Override
        public final Fragment getItem(int position) {
            LogManager.logger.debug(TAG + ":MenuAdapter:getItem: pos = " + position);
            return chocolateBarFragments.get(position);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The hardware menu key is routed to onBottomMenuBtnClicked and consumed.
            case KeyEvent.KEYCODE_MENU:
                onBottomMenuBtnClicked();
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The call key is consumed in every state and accepts only a RINGING call.
            case KeyEvent.KEYCODE_CALL: {
                if (mCurrentCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.RINGING) {
                    // Accept call
                    accept();
                }
                return true;
            }
            // While ringing, the volume keys silence the ringtone and are consumed. When not
            // ringing, VOLUME_UP has no break and falls into the VOLUME_DOWN case, whose identical
            // check fails, so both keys reach super.onKeyDown.
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (mCurrentCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.RINGING) {
                    KandyApplication.getInstance().getCallManager().stopRingTone();
                    return true;
                }
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                if (mCurrentCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.RINGING) {
                    KandyApplication.getInstance().getCallManager().stopRingTone();
                    return true;
                }
                break;
            }
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * A method that handle call accept.
     */
    protected void accept() {
        LogManager.logger.debug(TAG + ":accept");
        // The connecting bar appears only for a RINGING call whose m() is true.
        if (mProgressCallAnsweringBar != null) {
            if (mCurrentCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.RINGING && mCurrentCall.m()) {
                mProgressCallAnsweringBar.setTextResId(R.string.call_connection_progress_bar);
                mProgressCallAnsweringBar.setVisibility(View.VISIBLE);
            }
        }
        // With two calls, the first must be held before answering. If its r() is already true, the
        // second call is answered at once; otherwise the first is held behind a blocking dialog,
        // and if the hold fails the new call is rejected and the screen returns to the first call.
        if (mCallManager.hasMultipleCalls()) {

            final com.ixroto.kandy.api.services.calls.KandyCall call0 = mCallManager.getFirstCall();
            if (call0.r()) {
                LogManager.logger.debug(TAG + ": accept : call already on hold");
                acceptNewCallAfterHold();
            } else {

                mProgressDialog = TransparentProgressDialog.showNonCancelable(this, null);
                mCallManager.holdCall(call0, new HoldCallListener() {
                    @Override
                    public void onRequestSucceeded(com.ixroto.kandy.api.services.calls.KandyCall call) {
                        LogManager.logger.debug(TAG + ": accept : onRequestSucceeded for hold call. App can answer pending call."
                                + " activeCallID:" + mCallManager.getActiveCall().a() + "\n and call.callID: " + call.a());

                        mProgressDialog.dismiss();
                        acceptNewCallAfterHold();
                    }

                    @Override
                    public void onRequestFailed(com.ixroto.kandy.api.services.calls.KandyCall call, int responseCode, String error) {
                        LogManager.logger.error(TAG + ": accept : onRequestFailed. CallId:" + call.a() + ", and error: " + error);

                        mProgressDialog.dismiss();
                        reject();
                        backToPreviousCall();
                    }

                    @Override
                    public void onActionStarted() {
                    }
                });
            }

        } else {
            // A single call is answered directly.
            mCallManager.answer();
        }
    }

    /**
     * Answer call after hold for new incoming call is successful.
     * Call UI layout needs to be initialized to active call
     */
    private void acceptNewCallAfterHold() {
        LogManager.logger.debug(TAG + ": accept : acceptNewCallAfterHold");

        // The second call becomes CallManager's active call, and the in-progress flag is cleared
        // so the menu buttons start disabled; the active layout is built before the call is
        // answered.
        final com.ixroto.kandy.api.services.calls.KandyCall newCall = mCallManager.getSecondCall();
        // Update UI call
        mCallManager.setActiveCall(newCall);
        mIsCallInProgress = false;
        // Update active call UI layout
        initActiveCallLayout();
        mCallManager.answer();
    }

    protected void initSingleCallUI() {
        LogManager.logger.debug(TAG + ": initSingleCallUI");
        // Reverses initMultipleCallUI: merge is disabled, the single title and time are shown, and
        // the subtitle and two-call rows are hidden.
        if (mMergeButton != null) {
            mMergeButton.setEnabled(false);
        }
        mActiveCallInfoTime.setVisibility(View.VISIBLE);
        mActiveCallTitle.setVisibility(View.VISIBLE);
        mActiveCallSubTitle.setVisibility(View.GONE);
        if (mMultipleCallMenuLayout != null) {
            mMultipleCallMenuLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onStop(){
        LogManager.logger.verbose(TAG + ":onStop");
        super.onStop();

        // The route chooser is dismissed and the flip listener removed while the screen is not
        // visible.
        if(mAudioRoutePopupMenu != null) {
            mAudioRoutePopupMenu.dismiss();
        }

        if (mAccelerometerManager != null) {
            mAccelerometerManager.removeSensorListener();
        }
    }

    /**
     * A method to check if the call is ringing.
     *
     * @return true if the call is ringing, false if not.
     */
    public boolean isFringCallRinging() {
        // False when no call is current.
        final boolean fringCallRinging = mCurrentCall != null && mCurrentCall.c() == com.ixroto.kandy.api.services.calls.KandyCallState.RINGING;
        LogManager.logger.verbose(TAG + ":: isFringCallRinging = " + fringCallRinging);
        return fringCallRinging;
    }

    public boolean isCallWorthRating() {
        // The configured seconds are multiplied by 1000 before the comparison with i(); with 60
        // configured, i() must reach 60000. mCurrentCall must be non-null.
        return mCurrentCall.i() >= (FeatureConfig.getInt("rateMyApp_callDurationSeconds") * 1000);
    }

    private void initAndRegisterHeadSetPlugReciever() {
        // Any earlier receiver is removed first, so only one is registered.
        unregisterHeadSetReciever();
        mHeadPhonesConnectedReceiver = new BroadcastReceiver() {
            // Set from the speaker state at plug-in and recomputed at unplug; it belongs to this
            // receiver instance.
            private boolean speakerToggle;
            @Override
            public final void onReceive(Context context, @NonNull Intent intent) {

                // A state of 1 means a headset was plugged in, and any other value is treated as
                // unplugged. ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers
                // the current state at once.
                int state = intent.getIntExtra("state", 0);

                if (state == 1) {
                    // headset plugin
                    LogManager.logger.debug(String.format("%s :headPhonesConnectedReceiver: headset plugged in", TAG));
                    speakerToggle = mCallManager.isSpeakerphoneOn();
                } else {
                    // headset plug out
                    LogManager.logger
                            .debug(String.format("%s :headPhonesConnectedReceiver: headset disconnected out", TAG));
                    // Example: speaker on and headset plugged in makes speakerToggle true, and the
                    // speaker is toggled off. A later unplug with the speaker still off gives true
                    // and not-on, which is true, so the speaker toggles back on. If the user
                    // turned the speaker on in between, the result is false and nothing changes.
                    speakerToggle = speakerToggle && !mCallManager.isSpeakerphoneOn();
                }

                if (speakerToggle) {
                    onSpeakerToggle();
                }
            }
        };
        // Pairs with unregisterHeadSetReciever, which runs on termination, on re-registration and
        // in onDestroy.
        registerReceiver(mHeadPhonesConnectedReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public void onIncomingCall(com.ixroto.kandy.api.services.calls.IncomingKandyCall incomingCall) {
    }

    @Override
    public void onMissedCall(MissedCallInfo missedCall) {
    }

    @Override
    public void onVideoStateChanged(final com.ixroto.kandy.api.services.calls.KandyCall updatedCall, final boolean isReceiving, final boolean isSending) {
        LogManager.logger.debug(TAG + ":onVideoStateChanged: isReceivingVideo: " + isReceiving + " isSendingVideo:" + isSending);

        // The camera state is stored in CallManager on the calling thread, before the UI work is
        // posted.
        mCallManager.setVideoCameraState(updatedCall.a(), updatedCall.l());

        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (mVideoModeButton != null) {
                    mVideoModeButton.setSelected(updatedCall.l());
                }
                // When both directions stop, the flag is re-armed. On the first video change after
                // that, a restored speaker state of false turns the speaker off, and anything else
                // turns it on. Example: with no saved state, video starts and enableSpeaker runs;
                // later changes while video continues leave the speaker alone.
                if (!isReceiving && !isSending) {
                    mTurnSpeakerOnNextVideoSwitch = true;
                } else if (mTurnSpeakerOnNextVideoSwitch) {
                    mTurnSpeakerOnNextVideoSwitch = false;
                    if (mIsSpeakerWasMutedFromInstanceState != null && !mIsSpeakerWasMutedFromInstanceState) {
                        disableSpeaker();
                    } else {
                        enableSpeaker();
                    }
                }
                // Views are updated after the speaker decision; setVideoFrames gets sending first,
                // then receiving.
                updateAccordingToVideoState();
                setVideoFrames(isSending, isReceiving);
            }
        });
    }

    void handleIncomingVideoStarted() {
    }

    void handleIncomingVideoStopped() {
    }

    @Override
    public void onMediaStateChanged(final com.ixroto.kandy.api.services.calls.KandyCall call, final MediaConnectionState mediaState) {
        // Does nothing unless network quality reporting is enabled; this callback is not posted to
        // the UI thread.
        if (!FeatureConfig.getBoolean2("featureEnable_network_quality_report")) {
            return;
        }
        // mPrevState is reset on every event. Example: MEDIA_DISCONNECTED sets MEDIA_LOSS, the
        // next event that is not a disconnect turns MEDIA_LOSS into UNDEFINED, and other
        // transitions keep mCurrentState. The indicator then gets the current getMos() value.
        mPrevState = CallQualityState.UNDEFINED;
        if (MediaConnectionState.MEDIA_DISCONNECTED.equals(mediaState)) {
            mCurrentState = CallQualityState.MEDIA_LOSS;
        } else if (mCurrentState == CallQualityState.MEDIA_LOSS) {//restored from MEDIA_LOSS
            mCurrentState = CallQualityState.UNDEFINED;
        }
        updateQualityIndicator(NetworkQualityReport.getInstance().getMos());
    }

    @Override
    public void onGSMCallIncoming(final com.ixroto.kandy.api.services.calls.KandyCall call, String callerNumber) {
        // GSM call changes refresh the hold and subtitle state on the UI thread; the call and
        // number arguments are not used.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                updateActiveCallState();
            }
        });
    }

    @Override
    public void onGSMCallDisconnected(final com.ixroto.kandy.api.services.calls.KandyCall call, String callerNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                updateActiveCallState();
            }
        });
    }

    @Override
    public void onGSMCallConnected(final com.ixroto.kandy.api.services.calls.KandyCall call, String callerNumber) {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                updateActiveCallState();
            }
        });
    }

    @Override
    public void onCallStateChanged(final com.ixroto.kandy.api.services.calls.KandyCallState state,
            @NonNull final com.ixroto.kandy.api.services.calls.KandyCall call) {
        LogManager.logger.debug(String.format("%s:onCallStateChanged: state: %s - call id: %s", TAG, state, TextUtils.isEmpty(call.a())? "" : call.a()));

        // Events whose call has a non-null a() different from the shown call's are dropped.
        // Example: with call X shown, an event for Y in TALKING is ignored, while an event for Y
        // whose last recorded state is TERMINATED, with calls still in the list, rebuilds the
        // first call's layout.
        if (this.mCurrentCall != null  && this.mCurrentCall.a() != null
                && call.a() != null && !this.mCurrentCall.a().equals(call.a())) {
            LogManager.logger.debug(TAG + ":onCallStateChanged: call is not same with current call on UI current call id " + this.mCurrentCall.a()
                    + " ignore onCallStateChange");
            // updates of another call are ignored, unless that call was terminated
            if (!mCallManager.getCallList().isEmpty() &&
                    mCallManager.getLastCallStates().get(call.a()) == com.ixroto.kandy.api.services.calls.KandyCallState.TERMINATED) {
                runOnUiThread(() -> backToFirstCallLayout());
            }
            return;
        }

        // Events for the shown call, or with a null id on either side, are handled on the UI
        // thread.
        runOnUiThread(() -> handleCallStateChange(call, state));
    }

    /**
     * Enables/Disables the end call button.
     */
    protected void enableEndCallButton(final boolean enable) {
        // Posted to the UI thread, so callers on any thread can use it; the text colour is reset
        // to white on each change.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                if (mEndCallButton != null) {
                    LogManager.logger.debug(TAG + ":enableEndCallButton:  enable:" + enable + " end");
                    mEndCallButton.setEnabled(enable);
                    mEndCallButton.setTextColor(Color.WHITE);
                }
            }
        });
    }

    protected final void showActiveCallLoggerIfEnabled() {
        // Without an active debug logger, no overlay is added.
        if (!mActiveCallUiLogger.isActive()) {
            return;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.active_call_debug_info, null, false);
        // The debug overlay covers the whole window.
        addContentView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        mActiveCallUiLogger.attachView(view);
    }

    /**
     * A method to update the screen orientation according to the current session
     * The orientation is SENSOR-BASED for video and PORTRAIT for audio.
     */
    protected void updateOrientationForAudioCalls(boolean callIsAudio) {
        LogManager.logger.debug(TAG + ":updateOrientationForAudioCalls: isAudioOnly = " + callIsAudio);
        final int currentOrientation = this.getRequestedOrientation();
        // When configuration does not allow landscape, portrait is forced and nothing else
        // happens.
        if (setFeaturePortraitOrientationOnlyIfEnabled(currentOrientation)) {
            LogManager.logger.debug(TAG + ":updateOrientationForAudioCalls: setFeaturePortraitOrientationOnlyIfEnabled() returned true");
            return;
        }

        // Audio calls are locked to portrait and video calls follow the sensor; the request is
        // skipped when that orientation is already set.
        if (callIsAudio) {
            if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                LogManager.logger.debug(TAG + ":updateOrientationForAudioCalls: current orientation is PORTRAIT");
                return;
            }
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            LogManager.logger.debug(TAG + ":updateOrientationForAudioCalls: set orientation as PORTRAIT");
        } else {
            if (currentOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR) {
                LogManager.logger.debug(TAG + ":updateOrientationForAudioCalls: current orientation is SENSOR");
                return;
            }
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            LogManager.logger.debug(TAG + ":updateOrientationForAudioCalls: set orientation as SENSOR");
        }
    }

    /**
     * Attempt to set default orientation. If feature_enable_landscape_view_via_calls is false the orientation is set
     * to PORTRAIT, otherwise the orientation is left as is and the method returns FALSE.
     * @return True if orientation set to default, false otherwise.
     */
    protected boolean setFeaturePortraitOrientationOnlyIfEnabled(int currentOrientation) {
        // Returns true whenever the landscape feature is off, even when the orientation was
        // already portrait; with the feature on, nothing changes and false is returned.
        if (!FeatureConfig.getBoolean2("feature_enable_landscape_view_via_calls")) {
            if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                LogManager.logger.debug(TAG + ":setFeaturePortraitOrientationOnlyIfEnabled: set orientation as PORTRAIT");
            }
            LogManager.logger.debug(TAG + ":setFeaturePortraitOrientationOnlyIfEnabled: current orientation is PORTRAIT");
            return true;
        }

        LogManager.logger.debug(TAG + ":setFeaturePortraitOrientationOnlyIfEnabled: feature_enable_landscape_view_via_calls = true");
        return false;
    }

    @Override
    public void onActiveAudioRouteChanged(AudioOutput activeAudioRoute) {
        LogManager.logger.debug(TAG + ":onActiveAudioRouteChanged:  activeAudioRoute = " + activeAudioRoute);
    }

    @Override
    public void onAvailableAudioRoutesChanged(@NonNull HashSet<AudioOutput> availableAudioRoutes) {
        LogManager.logger.debug(TAG + ":onAvailableAudioRoutesChanged:  availableAudioRoutes = " + availableAudioRoutes);
        // Losing Bluetooth closes the route chooser, and when the current route is the speaker the
        // button is brought back in step.
        if (!availableAudioRoutes.contains(AudioOutput.BLUETOOTH)) {
            hideAudioRoutePopup();
        }
        if (!availableAudioRoutes.contains(AudioOutput.BLUETOOTH) && mCallManager.getAudioRoute()==AudioOutput.SPEAKER){
            setSpeakerButtonImage();
        }
    }

    /**
     * a method for hide the popup menu for audio route.
     */
    private void hideAudioRoutePopup() {
        if(mAudioRoutePopupMenu != null){
            mAudioRoutePopupMenu.dismiss();
        }
    }

    protected void startInCallChat() {
        ArrayList<String> choices = new ArrayList<>();
        String[] items = getResources().getStringArray(R.array.call_screen_chat_dialog_list_items);
        // The first entry of the string array is formatted with the far end's display name.
        items[0] = String.format(items[0], mFarEnd.getDisplayName());
        choices.addAll(Arrays.asList(items));

        // Listeners are matched to the choices by position: the first opens a chat with the far
        // end, cast to GsmContact, and the second opens the buddy list.
        ArrayList<DialogInterface.OnClickListener> clickListeners = new ArrayList<>();
        clickListeners.add(new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                ContactsActionsHelper.startChat((GsmContact) mFarEnd, CallScreenActivity.this, false);
            }
        });
        clickListeners.add(new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(CallScreenActivity.this, BuddyListActivity.class);
                startActivity(intent);
            }
        });
        DialogHelper.showListDialog(this, KandyApplication.getInstance().getStringResource(R.string.call_screen_in_call_chat_dialog_title), choices, clickListeners);
    }

    protected void handleParticipantsUpdate(List<com.ixroto.kandy.api.services.f.k> participants) {
    }

    protected void updateDisplayName(String displayName) {
    }
}
