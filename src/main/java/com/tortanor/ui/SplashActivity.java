/*
 * Shows the launch screen while the application initializes, then sends the user to onboarding,
 * validation, the home screen or a call or chat, depending on the application state. onCreate
 * wires the Continue button, checks whether the launch came from the dialer, a notification or a
 * widget, and starts initialization. Each state then reaches onApplicationStateChanged, which
 * hands it to handleApplicationState to run on the UI thread. Two flags let an animation and
 * navigation meet: goToHomeActivity records that home is wanted but waits until the animation
 * countdown has finished, and either the countdown's end or the Continue button then completes the
 * move. A launch intent that arrives before a session exists is kept in mIntentForProcess and
 * replayed on SESSION_CREATED, while a timer task falls back to the home screen if reconnecting
 * takes more than ten seconds.
 */
package com.tortanor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.telephony.PhoneNumberUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.GsmContact.CallType;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.comm.answer.CallException;
import com.talsatix.config.FeatureConfig;
import com.talsatix.helpers.CallActionHelper;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.UiHelper;
import com.talsatix.log.LogManager;
import com.talsatix.util.PayloadRunnable;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.register.BaseUserRegistrationActivity;
import com.tortanor.ui.register.UserValidationActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/** Splash activity which appears while application is loading */
public class SplashActivity extends BaseKandyActivity
{
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog; any other id is handed to the
     * superclass there.
     */
    private static final int DLG_NO_INTERNET_NO_CREDENTIALS_ID = 2017;
    private static final int DLG_NO_INTERNET_SAVED_CREDENTIALS_ID = 2018;

    /**
     * Delay in milliseconds (10 seconds) before ReconnectTask checks whether a session has been
     * created.
     */
    private static final int RECONNECT_TASK_DELAY = 10000;

    /**
     * Launch intent that can't be acted on yet because the application is not ready, is
     * disconnected or is reconnecting. It is consumed and reset to null in the STARTED widget-chat
     * branch or on SESSION_CREATED, so it is handled only once.
     */
    @Nullable
    private Intent mIntentForProcess = null;

    /**
     * One Timer runs every ReconnectTask. onDestroy cancels it, and after that java.util.Timer
     * rejects new schedules with IllegalStateException.
     */
    @NonNull
    private Timer mTimer = new Timer();
    /**
     * Non-null while a ReconnectTask is scheduled, which keeps a second one from being queued. The
     * task clears it when it runs, and so does the SESSION_CREATED branch.
     */
    @Nullable
    private ReconnectTask mReconnectTask;
    /**
     * Set for a validated user launched by CALL_PRIVILEGED, a notification or a widget. When true,
     * RECONNECTING and SESSION_CREATED replay the stored intent instead of going home.
     */
    private boolean mIsCalledFromNativeAB = false;
    /**
     * When true, goToHomeActivity stops after its animation check. It is set once a widget launch
     * has already performed its action or is showing the no-network dialog.
     */
    private boolean mNoNeedToGoToNextActivity = false;
    /**
     * Read from the "launched_from_widget" extra. ReconnectTask skips its home-screen fallback
     * when this is set.
     */
    private boolean mLaunchedFromWidget;

    @Nullable
    private Button mContinueButton;

    @Nullable
    private View mProgressWheelView;

    /**
     * Frame animation taken from splash_animation_drawable. It stays null until startAnimation
     * first runs.
     */
    protected AnimationDrawable mSplashAnimation;

    /**
     * Set by goToHomeActivity so that the countdown's onFinish, or a Continue click, can finish a
     * navigation that had to wait.
     */
    private boolean mIsReadyToGoToHomeActivity;

    /**
     * Starts true so goToHomeActivity goes ahead at once when no animation ever ran.
     * startAnimation sets it to false until its countdown ends.
     */
    private boolean mIsAnimationCountDwonFinish = true;

    /**
     * decide to which screen the user needs to be taken
     */
    private void goToNextScreen()
    {
        LogManager.logger.debug("SplashActivity:startAnimation goToNextScreen");
        Intent homeScreenIntent;
        // Priority order is welcome screen, then legal screen, then tutorial or registration. The
        // legal screen is shown when it is due and terms are not deferred, or when terms are
        // deferred until validation and the user is already validated. For example, deferred terms
        // with an unvalidated user skip the legal screen.
        if (FeatureConfig.getBoolean("featureShow_welcomeScreen"))
        {
            homeScreenIntent = new Intent(this, WelcomeScreen.class);
        }
        else if ((LegalScreen.isShouldShowLegalScreen() && !LegalScreen.isShowTermsAfterValidation())
            || (LegalScreen.isShowTermsAfterValidation() && KandyApplication.isUserValidated()))
        {
            homeScreenIntent = new Intent(this, LegalScreen.class);
        }
        else
        {
            if (FeatureConfig.getBoolean("feature_enable_tutorial_before_registration"))
            {
                homeScreenIntent = new Intent(this, TutorialActivity.class);
                homeScreenIntent.putExtra(TutorialActivity.REPLAY_TUTORIAL, false);
            }
            else
            {
                // The concrete registration activity comes from BaseUserRegistrationActivity
                // rather than a fixed class.
                Class<? extends BaseUserRegistrationActivity> registerClass = BaseUserRegistrationActivity.getRegisterClass();
                homeScreenIntent = new Intent(this, registerClass);
            }
        }

        // Defaults to false when the key is absent. It is forwarded so the next screen can decide
        // whether to show the deactivation dialog.
        boolean showInvalidUserDeactivationDialog = KandyApplication.getInstance().getStartPreferences().getBoolean("INVALID_USER_DEACTIVATION", false);
        homeScreenIntent.putExtra("SHOW_INVALID_USER_DEACTIVATION_DIALOG", showInvalidUserDeactivationDialog);

        setIntentProperties(homeScreenIntent);
        startActivity(homeScreenIntent);
        GoogleAnalyticsManager.trackScreenViewByType(CallEvent.VIEW_FIRST_SCREEN, ReportCategory.SCREEN_VIEWS);
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private void addContact(@NonNull Context context, @Nullable String displayName, String contactID, @Nullable String contactDetails, int type)
    {
        LogManager.logger.debug("ADG-8191: SplashActivity:addContact: context: " + context + " displayName: " + displayName
            + " userId: " + contactID + " contactDetails: " + contactDetails + " contactType: " + type);
        boolean hasPermission = PermissionUtils.hasPermission(android.Manifest.permission.WRITE_CONTACTS);
        if (!hasPermission)
        {
            LogManager.logger.error("SplashActivity:addContact no WRITE_CONTACTS permission");
            return;
        }

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        int rawContactID = ops.size();

        // Adding insert operation to operations list
        // to insert a new raw contact in the table ContactsContract.RawContacts
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
            .withValue(RawContacts.ACCOUNT_TYPE, "com.rbbn.optus.smb.sync")
            .withValue(RawContacts.ACCOUNT_NAME, context.getString(R.string.app_name))
            .build());
        if (displayName != null && !displayName.contains("@"))
        {
            ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
                .withValue(StructuredName.DISPLAY_NAME, displayName)
                .build());
        }

        if (contactDetails != null)
        {
            if (contactDetails.contains("@"))
            {
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                    .withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE)
                    .withValue(Email.DATA, contactDetails)
                    .build());
            }
            else
            {
                ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
                    .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                    .withValue(Phone.NUMBER, contactDetails)
                    .withValue(Phone.TYPE, type).build());
            }
        }
        String mimeType = "vnd.android.cursor.item/vnd.com.rbbn.optus.smbsyncadapter.profile";
        ContentProviderOperation op = ContentProviderOperation
            .newInsert(ContactsContract.Data.CONTENT_URI)
            .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactID)
            .withValue(ContactsContract.Data.MIMETYPE, mimeType)
            .withValue(ContactsContract.Data.DATA1, contactID)
            .withValue(ContactsContract.Data.DATA2, "")
            .withValue(ContactsContract.Data.DATA3, contactDetails)
            .build();
        ops.add(op);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");

        setContentView(R.layout.splash);
        View rootView = findViewById(R.id.Root);
        // When the splash is turned off, only the root view is hidden; state handling and
        // navigation still run.
        if (!FeatureConfig.getBoolean("featureShow_splash") && rootView != null)
        {
            rootView.setVisibility(View.GONE);
        }

        mProgressWheelView = findViewById(R.id.progress_wheel_splash);
        mContinueButton = (Button)findViewById(R.id.splash_continue_button);
        mContinueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Stopping first cancels the countdown, so its onFinish can't also trigger
                // navigation after the click.
                stopAnimation();
                if (mIsReadyToGoToHomeActivity)
                {
                    // Marking the countdown finished lets goToHomeActivity pass its animation
                    // check instead of just showing the button again.
                    mIsAnimationCountDwonFinish = true;
                    goToHomeActivity();
                }
                else
                {
                    // Home was not requested yet, so the user goes down the onboarding path.
                    goToNextScreen();
                }
            }
        });

        // This may call finish(), but onCreate keeps running because finish only schedules the
        // close, so initialization still starts.
        checkIfLaunchedFromNativeAddressBookOrNotification();

        KandyApplication.getInstance().initialize();

        GoogleAnalyticsManager.trackScreenView(CallEvent.VIEW_FIRST_SCREEN.toString(), ReportCategory.SCREEN_VIEWS);

        // A stored "use_rooted_device" preference turns the root check off even when the feature
        // is enabled.
        boolean useRootedDevice = KandyApplication.getInstance().getStartPreferences().getBoolean("use_rooted_device", false);

        // Do not check the device if use_rooted_device flag is set
        if (FeatureConfig.getBoolean("featureEnable_exit_on_rooted_device") && !useRootedDevice)
        {
            KandyApplication.getInstance().checkRoot();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancelling the countdown keeps its onFinish from navigating after the activity is gone.
        // Cancelling the timer drops any pending ReconnectTask.
        stopAnimation();
        mTimer.cancel();

        super.onDestroy();
    }

    private void startAnimation()
    {
        LogManager.logger.debug("SplashActivity::startAnimation");
        // The progress wheel is hidden because the animation takes its place. This call does not
        // check mProgressWheelView for null.
        mProgressWheelView.setVisibility(View.GONE);

        // STARTING and STARTED both call startAnimation. This guard keeps the second call from
        // restarting the frames and replacing the countdown.
        if (null != mSplashAnimation && mSplashAnimation.isRunning())
        {
            LogManager.logger.debug("SplashActivity:startAnimation animation already started");
            return;
        }
        LogManager.logger.debug("SplashActivity:startAnimation start ");
        ImageView imgAnim = (ImageView)findViewById(R.id.imgSplash);
        // The image is cleared so the animated background frames are not covered.
        imgAnim.setImageDrawable(null);
        imgAnim.setBackgroundResource(R.drawable.splash_animation_drawable);

        // Bind the animation to an AnimationDrawable
        mSplashAnimation = (AnimationDrawable)imgAnim.getBackground();

        // The fade setters exist only from API 11. Frames cut in with no fade and fade out over
        // 1200 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            mSplashAnimation.setEnterFadeDuration(0);
            mSplashAnimation.setExitFadeDuration(1200);
        }

        // Start the animation
        mSplashAnimation.start();
        // Run time in milliseconds from the configuration. Because the tick interval equals the
        // total, onTick does nothing useful and onFinish fires once; for example, 3000 ends the
        // countdown after 3 seconds.
        int animationRunTime = FeatureConfig.getInt("splash_animation_run_time");
        mAnimationCountDwon = new CountDownTimer(animationRunTime, animationRunTime)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                // Completes a home navigation that goToHomeActivity deferred while the animation
                // was still running.
                mIsAnimationCountDwonFinish = true;
                if (mIsReadyToGoToHomeActivity)
                {
                    goToHomeActivity();
                }
            }
        };
        // Cleared just before starting, so any goToHomeActivity call during the run only shows the
        // Continue button and sets the ready flag.
        mIsAnimationCountDwonFinish = false;
        mAnimationCountDwon.start();
    }

    @Nullable
    private CountDownTimer mAnimationCountDwon;

    private void stopAnimation()
    {
        // Nulling the timer makes a second stopAnimation do nothing. mIsAnimationCountDwonFinish
        // is left unchanged, so the Continue handler sets it itself.
        if (null != mAnimationCountDwon)
        {
            mAnimationCountDwon.cancel();
            mAnimationCountDwon = null;
        }
        if (null != mSplashAnimation)
        {
            if (mSplashAnimation.isRunning())
            {
                mSplashAnimation.stop();
            }
        }
    }

    @Override
    protected void setTransision()
    {

    }

    @Override
    protected void onResume()
    {
        super.onResume();

        reportFirstLaunch();
    }

    private void reportFirstLaunch()
    {
        SharedPreferences startPrefs = KandyApplication.getInstance().getStartPreferences();
        // A missing key counts as a first launch. Both events are reported once, then commit()
        // writes false synchronously so later resumes skip this block.
        if (startPrefs.getBoolean("first_app_launch", true))
        {
            reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.DOWNLOAD);
            reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.FIRST_TIME_LAUNCH);
            startPrefs.edit().putBoolean("first_app_launch", false).commit();
        }
    }

    private void runLoginDialog()
    {
        // The dialog's cancel button cancels the login in progress in the application.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                handleLoginCancelled();
            }
        };

        runCancellableDialog(getString(R.string.splash_msg_login_title),
            getString(R.string.splash_msg_login_text),
            getString(R.string.splash_msg_login_cancel),
            clickListener);
    }

    private void checkIfLaunchedFromNativeAddressBookOrNotification()
    {
        boolean isCalledFromNotification = false;

        Intent receivedIntent = this.getIntent();
        // Only validated users get the dialer, notification or widget handling below; everyone
        // else follows the normal state flow.
        boolean userValidated = KandyApplication.getInstance().getStartPreferences().getBoolean("USER_VALIDATED", false);
        if (receivedIntent != null)
        {
            isCalledFromNotification = receivedIntent.getBooleanExtra("launched_from_notification", false);
        }

        // The widget flag is also remembered for ReconnectTask and for the home-screen fallback.
        mLaunchedFromWidget = receivedIntent != null && receivedIntent.getBooleanExtra("launched_from_widget", false);

        if (userValidated && (receivedIntent != null && ("android.intent.action.CALL_PRIVILEGED".equals(receivedIntent.getAction()) || isCalledFromNotification || mLaunchedFromWidget)))
        {
            mIsCalledFromNativeAB = true;
            String contactId = null;
            GsmContact resolvedContact = null;
            if (mLaunchedFromWidget)
            {
                contactId = receivedIntent.getStringExtra("buddyUserId");
                resolvedContact = handleLaunchedFromNotification(receivedIntent);
                // The widget extras decide the action, through the call type set in
                // handleLaunchedFromNotification.
                CallType actionType = resolvedContact.getCallType();

                // A GSM voice call can be placed right away. A chat needs the application state to
                // be at least STARTED in enum order. Either way the action runs now and the splash
                // finishes without navigating.
                if (actionType == CallType.GSM_VOICE_CALL || (actionType == CallType.FRING_CHAT && KandyApplication.getInstance().getApplicationState().compareTo(KandyApplication.ApplicationState.STARTED) >= 0))
                {
                    mNoNeedToGoToNextActivity = true;
                    CallActionHelper.performCallAction(resolvedContact, this);
                    finish();
                    return;
                }

                // Without network a dialog is shown and the splash stays
                if (showNoNetworkDialogIfNeeded())
                {
                    mNoNeedToGoToNextActivity = true;
                    return;
                }
            }
            else
            {
                // A notification click closes the system dialogs (the notification shade) before
                // the contact is handled.
                if (isCalledFromNotification)
                {
                    contactId = receivedIntent.getStringExtra("buddyUserId");
                    Intent intentClose = new Intent();
                    intentClose.setAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    sendBroadcast(intentClose);
                }
                else
                {
                    // Launched by CALL_PRIVILEGED from the dialer, so the number is read from the
                    // intent.
                    contactId = PhoneNumberUtils.getNumberFromIntent(receivedIntent, this);
                }
            }

            // Numbers that CallHelper treats as automatic GSM numbers go to the default dialer
            // instead of the application.
            if (CallHelper.isAutomaticGsmNumber(contactId))
            {
                CallHelper.callNumberDefault(contactId, this);
            }
            else
            {
                // isApplicationReady comes from the base activity. Until the application is ready
                // or connected, the intent is kept for the SESSION_CREATED branch of
                // handleApplicationState.
                if (!isApplicationReady || KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.DISCONNECTED)
                {
                    mIntentForProcess = receivedIntent;
                    return;
                }
                else if (KandyApplication.getInstance().getApplicationState() == KandyApplication.ApplicationState.RECONNECTING)
                {
                    // While reconnecting, the intent is kept and a single fallback task is
                    // scheduled, so the splash doesn't wait forever.
                    mIntentForProcess = receivedIntent;
                    if (mReconnectTask == null)
                    {
                        mReconnectTask = new ReconnectTask();
                        mTimer.schedule(mReconnectTask, RECONNECT_TASK_DELAY);
                    }
                    return;
                }
                else
                {
                    if (mLaunchedFromWidget)
                    {
                        CallActionHelper.performCallAction(resolvedContact, this);
                        // An outbound call returns here and keeps the splash. For other widget
                        // actions, the check at the widget return below also leaves without
                        // finishing.
                        if (resolvedContact.getCallType() == CallType.FRING_OUT_CALL)
                        {
                            return;
                        }
                    }
                    else if (isCalledFromNotification)
                    {
                        resolvedContact = handleLaunchedFromNotification(receivedIntent);
                    }
                    else
                    {
                        resolvedContact = getContactToDailTo(contactId);
                    }
                }
                if (mLaunchedFromWidget)
                {
                    return;
                }
                // A false result from the base handler leaves the splash open. The base still
                // schedules a finish 10 seconds later in the override below.
                if (!onContactSelectedFromNative(resolvedContact, contactId))
                {
                    return;
                }
            }
            // The intent is cleared before finishing, so later getIntent calls return null instead
            // of the launch intent.
            this.setIntent(null);
            this.finish();
        }
    }

    private GsmContact handleLaunchedFromNotification(@NonNull Intent intent)
    {
        // Extras read here: "buddyUserId", "buddyContactId" (-1 when absent), "is_fring_user" and
        // "widget_action_detail" (-1 when absent).
        String contactUserId = intent.getStringExtra("buddyUserId");

        long contactId = intent.getLongExtra("buddyContactId", -1);
        UserId userId;
        try
        {
            userId = new UserId(contactUserId);
        }
        catch (CallException e)
        {
            LogManager.logger.debug("SplashActivity:checkIfLaunchedFromNativeAddressBookOrNotification() failed to create user id ");
            e.printStackTrace();
            // Returns null when the user id can't be built, so callers get no contact.
            return null;
        }
        boolean isContactFringContact = intent.getBooleanExtra("is_fring_user", false);
        GsmContact resolvedContact = ContactFactory.resolveContact(userId, null);
        resolvedContact.setSyncAccount(isContactFringContact);
        int calltype = intent.getIntExtra("widget_action_detail", -1);
        // With no "widget_action_detail" extra, the call type stays as ContactFactory set it;
        // otherwise the int is mapped through CallType.fromInt.
        if (calltype != -1)
        {
            resolvedContact.setCallType(CallType.fromInt(calltype));
        }
        // The contact id is set only when the extra was present; -1 means absent.
        if (contactId != -1)
        {
            resolvedContact.setContactId(contactId);
        }
        return resolvedContact;
    }

    private void runLoadSettingsDialog()
    {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                handleLoginCancelled();
            }
        };

        // Same cancel behaviour as the login dialog: cancelling calls handleLoginCancelled.
        runCancellableDialog("Load user settings",
            "Please wait...",
            "Are you sure you want to cancel login?",
            clickListener);
    }

    private void runConnectionTestDialog()
    {
    }

    private void showNewOrExistingUserScreen()
    {
        // With the animation on, this does nothing. The Continue button calls goToNextScreen
        // instead. A splash that is already finishing has gone on once.
        if (!FeatureConfig.getBoolean("splash_with_animation") && !isFinishing())
        {
            goToNextScreen();
        }
    }

    private void handleNoConnection()
    {
        // Reached only from the Close button of the two no-internet dialogs built in
        // onCreateDialog.
        shouldExitApplication = true;
        finish();
    }

    private void handleLoginCancelled()
    {
        KandyApplication.getInstance().cancelLogin();
    }

    @Override
    public void onApplicationStateChanged(@NonNull final KandyApplication.ApplicationState applicationState)
    {
        handleApplicationState(applicationState);
    }

    private void handleApplicationState(@NonNull final KandyApplication.ApplicationState applicationState)
    {
        LogManager.logger.debug("SplashScreen:: ApplicationState =" + applicationState.toString());
        // State callbacks may arrive off the UI thread. runOnUiThread runs the switch on the UI
        // thread, and the state travels as the runnable's payload.
        runOnUiThread(new PayloadRunnable<KandyApplication.ApplicationState>(applicationState)
        {
            @Override
            public void run()
            {
                LogManager.logger.debug("SplashActivity:: UIThread ApplicationState =" + payload.toString());
                SharedPreferences startPref = KandyApplication.getInstance().getStartPreferences();
                switch (payload)
                {
                    case EXITING_NO_DB:
                    {
                        showFailedToOpenDB();
                        break;
                    }
                    // Three presentations in priority order: the frame animation, a GIF view built
                    // from the splash_view HTML in raw resources that replaces the whole content
                    // view, or the progress wheel.
                    case STARTING:
                    {

                        if (FeatureConfig.getBoolean("splash_with_animation"))
                        {
                            startAnimation();
                        }
                        else if (FeatureConfig.getBoolean("featureShow_splashGif"))
                        {
                            GifView view = new GifView(SplashActivity.this, "file:///android_res/raw/" + "splash_view" + ".html");
                            UiHelper.setViewBackground(view, getResources().getDrawable(R.drawable.splash));
                            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            view.setVerticalScrollBarEnabled(false);
                            view.setHorizontalScrollBarEnabled(false);

                            // Returning true consumes every touch, so the GIF content can't be
                            // scrolled or tapped.
                            view.setOnTouchListener(new View.OnTouchListener()
                            {
                                public boolean onTouch(View v, MotionEvent event)
                                {
                                    return true; // Consume touch event
                                }
                            });
                            SplashActivity.this.setContentView(view);
                        }
                        else if (mProgressWheelView != null)
                        {
                            mProgressWheelView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case STARTED:
                    {
                        if (FeatureConfig.getBoolean("splash_with_animation"))
                        {
                            // A second call here is absorbed by startAnimation's already-running
                            // guard.
                            startAnimation();
                        }
                        else if (!FeatureConfig.getBoolean("featureShow_splashGif"))
                        {
                            if (mProgressWheelView != null)
                            {
                                mProgressWheelView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Calls the superclass setTransision directly, bypassing this class's
                        // empty override.
                        SplashActivity.super.setTransision();

                        installCallListeners();

                        // A widget chat that was kept because the application had not started is
                        // performed now, and the splash finishes.
                        if (mIsCalledFromNativeAB && mIntentForProcess != null)
                        {
                            if (mIntentForProcess.getBooleanExtra("launched_from_widget", false))
                            {
                                GsmContact buddyContact = handleLaunchedFromNotification(mIntentForProcess);
                                if (buddyContact.getCallType() == CallType.FRING_CHAT)
                                {
                                    CallActionHelper.performCallAction(buddyContact, SplashActivity.this);
                                    mIntentForProcess = null;
                                    finish();
                                    return;
                                }
                            }
                        }
                        // In Wi-Fi-only mode off Wi-Fi no connection will follow, so the user goes
                        // straight home instead of waiting.
                        if (FeatureConfig.getBoolean("featureEnable_wifiOnly"))
                        {
                            int currentNetworkType = FringConnectionManager.getCurrentNetworkType();
                            // network type 4 is Wi-Fi
                            if (currentNetworkType != 4)
                            {
                                LogManager.logger.debug("SplashActivity.handleApplicationState(...).new ArgumentRunnable() {...}:run we are disconneced and will not connect since on wifi only and we are not on wifi so goto home activity");
                                goToHomeActivity();
                                return;
                            }
                        }
                        break;
                    }
                    case TESTING_CONNECTION:
                    {
                        SplashActivity.this.runConnectionTestDialog();
                        break;
                    }
                    case NO_INTERNET_CONNECTION_NO_CREDENTIALS:
                    {
                        // Each no-internet state shows the Continue button in animation mode,
                        // hides the wheel, and opens a non-cancelable dialog whose Close exits.
                        showContinueButtonIfNeed();
                        clearProgressDialog();
                        showDialog(DLG_NO_INTERNET_NO_CREDENTIALS_ID);
                        break;
                    }
                    case NO_INTERNET_CONNECTION_SAVED_CREDENTIALS:
                    {
                        showContinueButtonIfNeed();
                        clearProgressDialog();
                        showDialog(DLG_NO_INTERNET_SAVED_CREDENTIALS_ID);
                        break;
                    }
                    // States that need the user to register or log in send them to the onboarding
                    // screens.
                    case REGISTERING_FAILED:
                    case REGISTERING_OPTIONAL_IDS:
                    case LOGIN_CANCELED:
                    case WAITING_FOR_CREDENTIALS:
                    {
                        showContinueButtonIfNeed();
                        clearProgressDialog();
                        showNewOrExistingUserScreen();
                        break;
                    }
                    case PENDING_VALIDATION:
                    case VALIDATION_STARTED:
                    {
                        showContinueButtonIfNeed();
                        clearProgressDialog();
                        Intent validateScreenIntent = new Intent(SplashActivity.this, UserValidationActivity.getValidationClass());

                        // When registration data was saved, it is copied from the start
                        // preferences into the validation screen's extras. Missing strings become
                        // empty, the date becomes 0 and the resend flag becomes false.
                        if (startPref.getBoolean("REGISTRATION_IS_DATA_SAVED", false))
                        {
                            validateScreenIntent.putExtra("USER_ID", startPref.getString("REGISTRATION_USER_ID", ""));
                            validateScreenIntent.putExtra("USER_PHONE_NMBER", startPref.getString("REGISTRATION_USER_PHONE_NUMBER", ""));
                            validateScreenIntent.putExtra("COUNTRY_CODE", startPref.getString("COUNTRY_PHONE_PREFIX", ""));
                            validateScreenIntent.putExtra("COUNTRY_TWO_LETTER_CODE", startPref.getString("COUNTRY_TWO_LETTER_CODE", ""));
                            validateScreenIntent.putExtra("DEVICE_ID", startPref.getString("REGISTRATION_DEVICE_ID", ""));
                            validateScreenIntent.putExtra("DEVICE_NAME", startPref.getString("REGISTRATION_DEVICE_NAME", ""));
                            validateScreenIntent.putExtra("CREATE_DATE", startPref.getLong("REGISTRATION_CREATE_DATE", 0));
                            validateScreenIntent.putExtra("OTP_RESENDED", startPref.getBoolean("OTP_RESENDED", false));
                            validateScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        // With no break, control falls into the next case, so the splash finishes
                        // right after starting the validation screen.
                        startActivity(validateScreenIntent);
                    }
                    case PENDING_AUTOMATIC_VALIDATION:
                    {
                        finish();
                        break;
                    }
                    case IN_LOGIN:
                    {
                        SplashActivity.this.runLoginDialog();
                        break;
                    }
                    case LOAD_SETTINGS:
                    {
                        SplashActivity.this.runLoadSettingsDialog();
                        break;
                    }
                    case DISCONNECTED:
                    {
                        final boolean isUserValidated = checkUserValidated();
                        if (isUserValidated)
                        {
                            // A validated user is reconnected. If reconnect returns false, they
                            // are sent home. Unvalidated users are handled inside
                            // checkUserValidated.
                            boolean doReconnect = KandyApplication.getInstance().reconnect();
                            if (!doReconnect)
                            {
                                goToHomeActivity();
                            }
                        }
                        break;
                    }
                    case DISCONNECTED_FORCE:
                    {
                        // a validated user kept off the network (Wi-Fi only) still gets the home screen
                        if (checkUserValidated())
                        {
                            goToHomeActivity();
                        }
                        break;
                    }

                    case RECONNECTING:
                    case SESSION_CREATED:
                    {
                        // A normal launch goes home on either state, unless a stored notification
                        // click is waiting.
                        if (!mIsCalledFromNativeAB)
                        {
                            if (!isFinishing())
                            {
                                // A notification click stored while the application was not ready
                                // is read and reset to null, so it is not seen again, and handled
                                // instead of going home (a splash created after STARTED never saw it).
                                Intent pendingClick = KandyApplication.getInstance().getPendingIntent();
                                KandyApplication.getInstance().setPendingIntent(null);
                                if (pendingClick != null)
                                {
                                    KandyApplication.getInstance().getSettingsManager().handleNotificationClicked(pendingClick);
                                    finish();
                                }
                                else
                                {
                                    goToHomeActivity();
                                }
                            }
                            else
                            {
                                // Skipping here avoids a second home screen when navigation has
                                // already started.
                                LogManager.logger.info("SplashActivity:handleApplicationState not going to home activity since splash activity is already finishing");
                            }
                        }
                        else
                        {
                            if (payload == KandyApplication.ApplicationState.RECONNECTING)
                            {
                                // Native launch while reconnecting: schedule one fallback and wait
                                // for SESSION_CREATED.
                                if (mReconnectTask == null)
                                {
                                    mReconnectTask = new ReconnectTask();
                                    mTimer.schedule(mReconnectTask, RECONNECT_TASK_DELAY);
                                }
                                return;
                            }
                            else if (payload == KandyApplication.ApplicationState.SESSION_CREATED)
                            {
                                // purge only removes cancelled tasks, so a task still scheduled
                                // will run. It finds SESSION_CREATED and does nothing, and the
                                // field is cleared so a later reconnect can schedule a new one.
                                mTimer.purge();
                                mReconnectTask = null;
                            }
                        }
                        // Only SESSION_CREATED with a stored intent goes on. For example,
                        // RECONNECTING with an intent, or SESSION_CREATED with none, returns here.
                        if (mIntentForProcess == null || payload != KandyApplication.ApplicationState.SESSION_CREATED)
                        {
                            return;
                        }
                        final boolean isCallOrChatNotification = mIntentForProcess.getBooleanExtra("launched_from_notification", false);
                        final boolean launchedFromWidget = mIntentForProcess.getBooleanExtra("launched_from_widget", false);

                        String contactUserId = null;
                        GsmContact resolvedContact = null;
                        // The widget path performs the stored action directly. Notification and
                        // dialer launches resolve a contact and go through
                        // onContactSelectedFromNative.
                        if (launchedFromWidget)
                        {
                            resolvedContact = handleLaunchedFromNotification(mIntentForProcess);
                            CallActionHelper.performCallAction(resolvedContact, SplashActivity.this);
                        }
                        else if (isCallOrChatNotification)
                        {
                            contactUserId = mIntentForProcess.getStringExtra("buddyUserId");
                            resolvedContact = handleLaunchedFromNotification(mIntentForProcess);
                        }
                        else
                        {
                            contactUserId = PhoneNumberUtils.getNumberFromIntent(mIntentForProcess, SplashActivity.this);
                            resolvedContact = getContactToDailTo(contactUserId);
                        }
                        if (!launchedFromWidget)
                        {
                            onContactSelectedFromNative(resolvedContact, contactUserId);
                        }
                        // Clearing the intent keeps a later SESSION_CREATED from replaying the
                        // same launch.
                        mIntentForProcess = null;
                        break;
                    }
                    case LOGIN_FAILED_WRONG_CREDENTIALS:
                    {
                        // An unvalidated user goes back to onboarding, while a validated user gets
                        // the wrong-password dialog.
                        boolean isUserValidated = startPref.getBoolean("USER_VALIDATED", false);
                        if (!isUserValidated)
                        {
                            showContinueButtonIfNeed();
                            clearProgressDialog();
                            showNewOrExistingUserScreen();
                        }
                        else
                        {
                            // This already runs on the UI thread, so runOnUiThread runs the dialog
                            // call immediately rather than posting it.
                            runOnUiThread(new Runnable()
                            {
                                public void run()
                                {
                                    showWrongPasswordDlg();
                                }
                            });
                        }
                        break;
                    }
                }
            }
        });
    }

    private boolean checkUserValidated()
    {
        // Besides returning false, an unvalidated user forces WAITING_FOR_CREDENTIALS and is sent
        // to onboarding. When it returns, it returns true.
        boolean isUserValidated = KandyApplication.getInstance().getStartPreferences().getBoolean("USER_VALIDATED", false);
        if (!isUserValidated)
        {
            KandyApplication.getInstance().forceStatus(KandyApplication.ApplicationState.WAITING_FOR_CREDENTIALS);
            showContinueButtonIfNeed();
            clearProgressDialog();
            showNewOrExistingUserScreen();
            return false;
        }
        return isUserValidated;
    }

    private void goToHomeActivity()
    {
        // Set before the animation check, so a deferred call can be completed later by the
        // countdown's onFinish or by the Continue button.
        mIsReadyToGoToHomeActivity = true;
        // For example, if STARTED arrives 1 second into a 3-second animation, only the button is
        // shown. At 3 seconds onFinish calls this again and the navigation goes ahead.
        if (!mIsAnimationCountDwonFinish)
        {
            LogManager.logger.debug("SplashActivity::goToHomeActivity timer animation didnt finished = " + mIsAnimationCountDwonFinish);
            showContinueButtonIfNeed();
            return;
        }

        if (!mNoNeedToGoToNextActivity)
        {
            LogManager.logger.info("SplashActivity:goToHomeActivity");

            // The provisioning type supplies the intent of the home screen
            Intent homeScreenIntent = KandyApplication.getInstance().getProvisionType().getHomeScreenIntent(this);
            // The extra asks the home screen to show its Wi-Fi-not-connected notice when it
            // applies.
            homeScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            homeScreenIntent.putExtra("SHOW_WI_FI_NOT_CONNECTED_IF_NEDDED", true);
            setIntentProperties(homeScreenIntent);
            // The splash finishes before the home activity is started, so it never stays behind
            // it.
            finish();
            startActivity(homeScreenIntent);
        }
        else
        {
            LogManager.logger.debug("SplashActivity:goToHomeActivity launched from widget and no network ");
        }
    }

    @Nullable
    private GsmContact getContactToDailTo(String contactUri)
    {
        return ContactFactory.resolveContact(contactUri);
    }

    @Nullable
    @Override
    protected Dialog onCreateDialog(int id)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        // The dialog can't be cancelled, so the Close button is the only way out, and Close exits
        // through handleNoConnection.
        alertDialog.setCancelable(false);
        alertDialog.setButton("Close", new DialogInterface.OnClickListener()
        {
            public void onClick(@NonNull DialogInterface dialog, int which)
            {
                dialog.dismiss();
                handleNoConnection();
            }
        });
        if (id == DLG_NO_INTERNET_NO_CREDENTIALS_ID)
        {
            String message = getString(R.string.msg_no_internet_no_credentials);

            // Falls back to a fixed English message when the string lookup returns null.
            if (message == null)
            {
                message = "Examplecall can't work without an internet connection.";
            }
            alertDialog.setMessage(message);
        }
        else if (id == DLG_NO_INTERNET_SAVED_CREDENTIALS_ID)
        {
            String message = getString(R.string.msg_no_internet_saved_credentials);

            if (message == null)
            {
                message = "Examplecall can't work without an internet connection.";
            }
            alertDialog.setMessage(message);
        }
        else
        {
            return super.onCreateDialog(id);
        }
        return alertDialog;
    }

    @Override
    protected void clearProgressDialog()
    {
        if (mProgressWheelView != null)
        {
            // INVISIBLE keeps the wheel's layout space, unlike the GONE used in startAnimation.
            mProgressWheelView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void isInCallChanged(boolean isInCall, @Nullable com.ixroto.kandy.api.services.calls.KandyCall call)
    {
        // For a non-null call whose m() is false, the splash finishes 5 seconds later. The base
        // class handles the change in every case.
        if (call != null && !call.m())
        {
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    finish();
                }
            }, 5000);
        }
        super.isInCallChanged(isInCall, call);
    }

    @Override
    protected boolean onContactSelectedFromNative(GsmContact buddyContact, String contactUri)
    {
        // The splash always finishes 10 seconds after a contact is selected, whatever the base
        // handler returns. The caller relies on that result to decide whether to finish at once.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                finish();
            }
        }, 10000);
        return super.onContactSelectedFromNative(buddyContact, contactUri);
    }

    private void showContinueButtonIfNeed()
    {
        // The Continue button is shown only in animation mode; otherwise it stays as the layout
        // defines it. The button is assumed to be non-null.
        if (FeatureConfig.getBoolean("splash_with_animation"))
        {
            mContinueButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once on the mTimer thread RECONNECT_TASK_DELAY after it was scheduled, as the fallback
     * when a session is not created in time.
     */
    private final class ReconnectTask extends TimerTask
    {
        @Override
        public void run()
        {
            // Cleared first so a later RECONNECTING can schedule a new task.
            mReconnectTask = null;
            // If the session was created in the meantime, SESSION_CREATED has already handled
            // everything and the task does nothing.
            if (KandyApplication.getInstance().getApplicationState() != KandyApplication.ApplicationState.SESSION_CREATED)
            {
                // View and navigation work is posted to the main looper because the Timer thread
                // can't touch the UI.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Widget launches keep the splash (its no-network dialog or pending
                        // action); other launches give up waiting and go home.
                        if (!mLaunchedFromWidget)
                        {
                            showContinueButtonIfNeed();
                            clearProgressDialog();
                            goToHomeActivity();
                        }
                    }
                });
                mTimer.purge();
            }
        }
    }
}
