/*
 * Runs the screen where a user enters the activation code from registration, sends it for
 * validation and reacts to the outcome. The code is typed into a plain EditText or a
 * DashedEditTextView, whichever the layout supplies. Both paths enable the activate button once
 * the text reaches requiredActivationCodeLength, and both end in sendActivationRequest(String),
 * which hands the code to the presence store with mValidationListener attached. Failures become
 * numeric dialog ids built in onCreateDialog, and finished application states lead to a congrats
 * fragment or the post-registration screen. With the timer flags on, a countdown locks the no-code
 * button and back navigation, keeping its start time in the start preferences so pauses do not
 * reset it, and onDestroy saves the registration data there unless a leave path cleared it.
 */
package com.tortanor.ui.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixroto.kandy.api.call.ValidationListener;
import com.talsatix.R;
import com.talsatix.KandyApplication;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.comm.country.VerificationMethods;
import com.talsatix.config.FeatureConfig;
import com.talsatix.helpers.ActivityIntentHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.DashedEditTextView;
import com.tortanor.ui.BaseKandyActivity;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * Activity responsible for User Validation
 * When the application state changes to SESSION_CREATED, RECONNECTING or DISCONNECTED it moves on to the congrats or post registration screen
 */
public class UserValidationActivity extends BaseKandyActivity implements DashedEditTextView.DashedEditTextListener, CongratsFragment.RegistrationFinishedListener {
    public static final String ACTIVATION_CODE_SMS_PREFIX = "Your Samplecall activation code is:";
    /**
     * Keys for intent extras: handleIntent reads them, and the hand-offs to the no-code,
     * registration and confirm screens write them. The names as spelt are the actual key strings,
     * so both sides must use the same constants.
     */
    public static final String USER_PHONE_NMBER = "USER_PHONE_NMBER";
    public static final String USER_ID = "USER_ID";
    public static final String CREATE_DATE = "CREATE_DATE";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String DEVICE_NAME = "DEVICE_NAME";
    public static final String USER_EMAIL = "USER_EMAIL";
    public static final String USER_VIRTUAL_PHONE_NMBER = "USER_VIRTUAL_PHONE_NMBER";
    /**
     * Extra holding a dialog id that onPostCreate shows on arrival; its default,
     * REGULAR_VALIDATION, means no dialog is shown.
     */
    public static final String VALIDATION_RESPONSE_CODE = "VALIDATION_RESPONSE_CODE";
    /**
     * Extra that replaces requiredActivationCodeLength when present.
     */
    public static final String OTP_CODE_LENGTH = "OTP_CODE_LENGTH";
    public static final String VALIDATION_METHOD = "VALIDATION_METHOD";
    /**
     * Preference key set to true by saveRegistrationDataWhenResendIsNotAllowed and removed by
     * deleteRegistrationDataWhenResendIsNotAllowed.
     */
    public static final String OTP_RESENDED = "OTP_RESENDED";
    protected static final int SMS_NOT_RECIEVED = 103001;
    public static final int REGULAR_VALIDATION = 103002;
    /**
     * Dialog ids handled by onCreateDialog. They share one id space with the server error codes
     * passed to showDialog, so a new id must not equal any case there.
     */
    public static final int DIALOG_NO_NETWORK = 4000;
    public static final int DIALOG_VALIDATING = 4001;
    /**
     * Static, so the value is shared by all instances and outlives this screen: handleIntent
     * replaces it only when OTP_CODE_LENGTH is present, otherwise the last value stays. Every
     * length check (button state, Enter key, dashed complete key) uses >=, so with 4 a
     * three-character code is refused and four or more characters are accepted.
     */
    public static int requiredActivationCodeLength = 4;

    @Nullable
    TextView mRegisterInfoTextView;
    @Nullable
    Button mActivateBtn;
    /**
     * Registration details copied from the launching intent by handleIntent and forwarded
     * unchanged to the next screen or to the start preferences; a missing extra leaves its field
     * null, or 0 for mCreateDate.
     */
    String mCountryTwoLetersCode;
    String mUserPhoneNumber;
    String mUserInternationalPrefix;
    String mDeviceName;
    String mDeviceId;
    long mCreateDate;
    String mUserId;
    String mUserEmail;
    String mUserVirtualPhoneNumber;
    VerificationMethods.VerificationMethod mValidationMethod;
    @Nullable
    protected LinearLayout mCodeViewLayout;
    /**
     * True when onResume may start a full-length countdown; onCreate and handleIntent set it and
     * onStop clears it, so a user coming back gets only the remaining time.
     */
    private boolean mNeedToStartResendTimer;
    @Nullable
    private Button mNoCodeButton;
    /**
     * The running countdown; onResume replaces it and stopCountDown cancels it.
     */
    private CountDownTimer mCountDown;
    /**
     * Set only when the layout supplies a DashedEditTextView; it stays null for the EditText
     * variant, hence the null check before clearing it.
     */
    private DashedEditTextView mDashedEditTextView;
    @Nullable
    private TextView mSupportLinkTextView;
    /**
     * True once the saved registration data has been removed; each timed onResume resets it, and
     * onDestroy saves the data only while it is false.
     */
    private boolean mRegistrationDataCleared;

    /**
     * Receives the outcome of validate. Both callbacks move to the UI thread through runOnUiThread
     * before touching dialogs, and both first remove DIALOG_VALIDATING so the spinner goes away
     * whatever the result.
     */
    @NonNull
    private ValidationListener mValidationListener = new ValidationListener() {
        // Success callback: after the spinner is removed it calls performCPUBenchmark; no dialog
        // is shown here.
        @Override
        public void a(com.ixroto.kandy.api.call.AccountInfo result) {
            LogManager.logger.info("UserValidationActivity:KandyValidationResponseListener:onRequestSuccess");

            UserValidationActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_VALIDATING);
                    performCPUBenchmark();
                }
            });

        }

        // Failure callback: maps errorCode to a dialog id. Each showDialog is guarded by
        // isFinishing so no dialog is attached to a screen that is closing.
        @Override
        public void a(final int errorCode, final String errorMessage) {
            LogManager.logger.info("UserValidationActivity:KandyValidationResponseListener:onRequestFailed error: " + errorMessage + " responseCode: " + errorCode);
            UserValidationActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_VALIDATING);
                    // Each listed code opens the dialog with the same id. Any other code,
                    // including others onCreateDialog knows such as 3002 or 1010, falls to dialog
                    // 1005; in this class those other dialogs are reached only through
                    // VALIDATION_RESPONSE_CODE in onPostCreate.
                    switch (errorCode) {

                        case 1005:
                            if (!isFinishing()) {
                                showDialog(1005);
                            }
                            break;
                        case 5022:
                            if (!isFinishing()) {
                                showDialog(5022);
                            }
                            break;

                        case 6:
                            if (!isFinishing()) {
                                showDialog(6);
                            }
                            break;

                        case 5017:
                            if (!isFinishing()) {
                                showDialog(5017);
                            }
                            break;

                        case 3005:
                            if (!isFinishing()) {
                                showDialog(3005);
                            }
                            break;

                        case 408:
                            if (!isFinishing()) {
                                showDialog(408);
                            }
                            break;

                        // Code 500 requests two dialogs in turn: 500, the retry dialog, and then
                        // 5022.
                        case 500:
                            if (!isFinishing()) {
                                showDialog(500);
                            }
                            if (!isFinishing()) {
                                showDialog(5022);
                            }
                            break;
                        default:
                            if (!isFinishing()) {
                                showDialog(1005);
                            }
                            break;
                    }
                }
            });
        }
    };

    /**
     * Builds the screen in a fixed order. The intent data comes first, because the phone-number
     * hint below needs mUserId. Buttons and optional texts come next, then the application status
     * and the code input, and then fonts, which need both buttons. The countdown itself starts
     * later, in onResume.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not ready, onApplicationNotReady takes over and none of the
        // views or fields below are set up.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }

        setContentView(R.layout.user_validation_screen);
        mNeedToStartResendTimer = true;
        handleIntent(getIntent());
        // Shows the up arrow, but setDisplayHomeAsUpEnabled acts only when the timer flag is on,
        // and onResume hides it again while the countdown runs.
        if (FeatureConfig.getBoolean2("registration_ActionBarBackNavigation")) {
            setDisplayHomeAsUpEnabled(true);
        }
        mNoCodeButton = (Button) findViewById(R.id.btnNoCode);
        // The no-code button leaves for the resend flow. Before starting it, the click drops the
        // saved start time and the saved registration data, which also sets
        // mRegistrationDataCleared so onDestroy won't save them back. It also stops the countdown
        // so the timer no longer rewrites the button.
        if (FeatureConfig.getBoolean2("registration_allowNoCodeSection")) {
            mNoCodeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    removeCurrentTime();
                    deleteRegistrationDataWhenResendIsNotAllowed();
                    if (mDashedEditTextView != null) {
                        mDashedEditTextView.setText2("");
                    }
                    stopCountDown();
                    Intent i = new Intent(UserValidationActivity.this, BaseUserNoCodeActivity.getNoCodeClass());
                    i.putExtra(USER_PHONE_NMBER, mUserPhoneNumber);
                    i.putExtra(USER_ID, mUserId);
                    i.putExtra(USER_EMAIL, mUserEmail);
                    i.putExtra(DEVICE_NAME, mDeviceName);
                    i.putExtra("COUNTRY_CODE", mUserInternationalPrefix);
                    // If the no-code screen is already in the task, CLEAR_TOP closes the
                    // activities above it instead of adding another copy.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    setIntentProperties(i);
                    startActivity(i);
                }
            });
        } else {
            mNoCodeButton.setVisibility(View.GONE);
        }

        // Optional two-line hint in which only the tail of the second line is a link that opens
        // url_buy_portal.
        if (FeatureConfig.getBoolean2("feature_show_register_with_portal_page")) {
            TextView firstMessage = (TextView) findViewById(R.id.mValidateFirstMessage);
            TextView secondMessage = (TextView) findViewById(R.id.mValidateSecondMessage);

            firstMessage.setVisibility(View.VISIBLE);
            secondMessage.setVisibility(View.VISIBLE);

            firstMessage.setText(getString(R.string.register_first_message));

            String secondText = String.format(getString(R.string.register_second_message), getString(R.string.app_name));
            secondMessage.setText(secondText);
            SpannableString ss = new SpannableString(secondText);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    ActivityIntentHelper.openUrl(UserValidationActivity.this, "url_buy_portal");
                }
            };
            String clickable = getString(R.string.register_second_message_clickable);
            // The span covers the last clickable.length() characters, so the formatted message
            // must end with the clickable string. For example, a 40-character message with a
            // 10-character clickable string gives a span from 30 to 40.
            ss.setSpan(clickableSpan, secondText.length() - clickable.length(), secondText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // LinkMovementMethod is what makes the ClickableSpan respond to taps.
            secondMessage.setMovementMethod(LinkMovementMethod.getInstance());
            secondMessage.setText(ss);

        }

        // The activate button submits without its own length check; its enabled state is managed
        // by onValidationCodeAfterTextChanged and setErrorLayout.
        mActivateBtn = (Button) findViewById(R.id.btnActivateFring);
        mActivateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                sendActivationRequest();
            }
        });
        reportEvent(ReportCategory.SCREEN_VIEWS, CallEvent.VIEW_SUBMIT_CODE_SCREEN);
        // Clearing the transformation method shows the button labels as written, rather than
        // transformed, for example into all caps by the theme.
        mActivateBtn.setTransformationMethod(null);
        mNoCodeButton.setTransformationMethod(null);

        // Shows only the last digits of mUserId, with the rest replaced by the dots string. With
        // an 11-character id and a configured count of 4, numberOfDigitToShow is 4 and
        // substring(7) keeps the last four characters; a count larger than the id shows the whole
        // id.
        if (FeatureConfig.getBoolean2("featureShow_phone_number_in_validation_screen")) {
            int numberOfDigitToShowForm = FeatureConfig.getInt("featureShow_number_of_digit_to_show_from_phone_number_in_validation_screen");
            if (mUserId == null) {
                LogManager.logger.error("UserValidationActivity::onCreate we got here with mUserId=null which should not happen ");
            } else {
                int numberOfDigitToShow = Math.min(mUserId.length(), numberOfDigitToShowForm);
                String startWithText = mUserId.substring((mUserId.length() - numberOfDigitToShow));
                String dots = getResources().getString(R.string.activation_code_sent_to_number_hide_prefix_number);
                String activationCodeSentString = getResources().getString(R.string.activation_code_sent_to_number, dots, startWithText);
                mRegisterInfoTextView = (TextView) findViewById(R.id.registerInfoTextView);
                mRegisterInfoTextView.setText(activationCodeSentString);
            }
        }

        // Marks the application as waiting for the code; sendActivationRequest later moves it to
        // VALIDATION_STARTED.
        KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.PENDING_VALIDATION);

        // The layout decides the input style: a plain EditText gets a TextWatcher, and anything
        // else is treated as a DashedEditTextView.
        View codeView = findViewById(R.id.txtValidationCode);
        if ((codeView instanceof EditText)) {
            initiateEditTextCodeInput(codeView);
        } else {
            intiateDashedCodeInput(codeView);
        }

        setFonts();
        setTransision();

        if (!FeatureConfig.getBoolean2("registration_show_action_bar")) {
            getSupportActionBar().hide();
        }

        // The support link appears only when the layout has this view and feature_support_link_url
        // is non-empty. The URL is placed as is inside an HTML anchor, and LinkMovementMethod
        // opens it on tap.
        mSupportLinkTextView = (TextView) findViewById(R.id.txtValidationSupportLink);
        String url = FeatureConfig.getString("feature_support_link_url");

        if (mSupportLinkTextView != null) {
            if (!TextUtils.isEmpty(url)) {
                String label = getString(R.string.user_validation_screen_support_link_label);
                mSupportLinkTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
                mSupportLinkTextView.setText(Html.fromHtml("<a href=\"" + url + "\">" + label + "</a>"));
                mSupportLinkTextView.setClickable(true);
                mSupportLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());
                mSupportLinkTextView.setVisibility(View.VISIBLE);
            } else {
                mSupportLinkTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs mActivateBtn and mNoCodeButton already found, so onCreate calls it after both lookups.
     */
    private void setFonts() {
        mActivateBtn.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
        mNoCodeButton.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
        TextView registerInfoTextView = (TextView) findViewById(R.id.registerInfoTextView);
        registerInfoTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
        TextView insertCodeTextView = (TextView) findViewById(R.id.insertCodeTextView);
        insertCodeTextView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        TextView confirmIdText = (TextView) findViewById(R.id.confirmIdText);
        confirmIdText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
    }

    /**
     * Stores the countdown start only when the delay passed in equals the full configured delay,
     * which means a fresh countdown. A resumed partial countdown, say 40000 of 60000 ms, keeps the
     * original start, so the remaining time keeps shrinking across pauses. elapsedRealtime counts
     * from boot, including sleep, so time spent asleep still counts.
     */
    private void saveCurrentTime(final long mTimeToResendWithoutCall) {

        SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
        long timeToResendWithoutCall = FeatureConfig.getLong("registration_ResendCodeDelay");
        long currentTime = SystemClock.elapsedRealtime();

        if (mTimeToResendWithoutCall == timeToResendWithoutCall) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("PENDING_VALIDATION_START_TIME", currentTime);
            editor.commit();
        }
    }

    /**
     * Forgets the countdown start, so the next getResendDelay no longer resumes a partial
     * countdown.
     */
    private void removeCurrentTime() {
        SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
        editor.remove("PENDING_VALIDATION_START_TIME");
        editor.commit();
    }

    /**
     * Decides how long the next countdown runs. With a configured delay of 60000 ms and a start
     * saved 20000 ms ago, it returns 40000. With no saved start, or one 60000 ms or more ago, it
     * returns 60000 when mNeedToStartResendTimer is set and 0 otherwise. A countdown of 0 finishes
     * at once and enables the button.
     */
    private long getResendDelay() {
        SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
        long timeToResendWithoutCall = FeatureConfig.getLong("registration_ResendCodeDelay");
        long currentTime = SystemClock.elapsedRealtime();
        //saved pending_validation_start_time comes from onResume when a full timer was started.
        long savedTime = preferences.getLong("PENDING_VALIDATION_START_TIME", -1);

        long elapsedTime = currentTime - savedTime;
        // -1 is the default when no start time is stored. Inside the branch, elapsedTime > 0
        // rejects a start saved before a reboot, since elapsedRealtime restarts from zero.
        if (savedTime != -1) {
            // we are into timer during this registration and therefore the resend time is: timeToResendWithoutCall - timeFromStart.
            if (elapsedTime > 0 && (elapsedTime < timeToResendWithoutCall)) {
                return (timeToResendWithoutCall - elapsedTime);
            }
        }

        if (!mNeedToStartResendTimer) {//no running timer and no new timer wanted
            return 0;
        }
        return timeToResendWithoutCall;//start full timer

    }

    /**
     * Shows the remaining time on the disabled no-code button. The formatter runs in UTC so the
     * millisecond count is rendered as a plain duration: 65000 gives 01:05, while a local
     * time-zone offset could shift the result.
     */
    private void handleCounterTick(final long millisUntilFinished) {
        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String timeLeftAsText = format.format(millisUntilFinished);
        String buttonText = String.format(getResources().getString(R.string.resend_activate_button_timer), timeLeftAsText);
        mNoCodeButton.setText(buttonText);
        mNoCodeButton.setEnabled(false);

    }

    /**
     * When the countdown ends, the up arrow and the no-code button become usable again. The saved
     * start time and registration data are dropped, which lets onBackPressed through and stops
     * onDestroy from saving.
     */
    private void handleCounterFinish() {

        setDisplayHomeAsUpEnabled(true);
        String buttonText = String.format(getResources().getString(R.string.resend_activate_button));
        mNoCodeButton.setText(buttonText);
        mNoCodeButton.setEnabled(true);
        removeCurrentTime();
        deleteRegistrationDataWhenResendIsNotAllowed();
    }

    /**
     * Acts only when the timer flag is on and an action bar exists; otherwise calls are ignored,
     * including the one from onCreate.
     */
    private void setDisplayHomeAsUpEnabled(final boolean bool) {
        if (FeatureConfig.getBoolean2("registration_allowNoCodeSectionTimer")) {
            if (getSupportActionBar() != null) {
                    // enables/ disables the back arrow in action bar according to timer
                    getSupportActionBar().setDisplayHomeAsUpEnabled(bool);
            }
        }
    }

    /**
     * Back works only while the no-code button is enabled, that is, after the countdown finished
     * or when no countdown disabled it. While it counts down, or when the button is missing, the
     * press is swallowed. Leaving this way drops the saved start time and registration data first.
     */
    @Override
    public void onBackPressed() {
        if (mNoCodeButton != null && mNoCodeButton.isEnabled()) {
            removeCurrentTime();
            deleteRegistrationDataWhenResendIsNotAllowed();
            super.onBackPressed();
        }
    }

    /**
     * Sizes the dashed view to requiredActivationCodeLength and calls validateText with an empty
     * string before registering this activity as listener. With a required length above zero, this
     * leaves the activate button disabled at start.
     */
    private void intiateDashedCodeInput(View codeView) {
        mDashedEditTextView = (DashedEditTextView) codeView;
        mDashedEditTextView.setVisibleCellCount(requiredActivationCodeLength);
        validateText("");
        mDashedEditTextView.setListener(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * In the landline-and-mobile flow the field is left unfocused and the keyboard is not forced
     * open; otherwise the field takes focus and the keyboard is requested visible.
     */
    private void initiateEditTextCodeInput(final View codeView) {
        final EditText editText = (EditText) codeView;
        editText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        if (FeatureConfig.getBoolean2("registration_flowWithLandlineAndMobile")) {
            editText.clearFocus();
        } else {
            editText.requestFocus();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // Only afterTextChanged does work, keeping the activate button state in step with the
        // text.
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }
            @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }
            @Override public void afterTextChanged(@NonNull final Editable editable) {
                onValidationCodeAfterTextChanged(editable.toString());
            }
        });

        // Enter or the IME Done action submits, but only once the code is long enough. Returning
        // false also leaves the event to the default handling.
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(final TextView v, final int actionId, @Nullable final KeyEvent event) {
                if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    boolean longEnough = editText.getText().length() >= requiredActivationCodeLength;
                    if (longEnough) {
                        sendActivationRequest();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Changes the activate button only when its state must change. With a required length of 4,
     * 123 disables it, while 1234 or 12345 enable it.
     */
    protected void onValidationCodeAfterTextChanged(@NonNull final String text) {
        boolean longEnough = text.length() >= requiredActivationCodeLength;
        if (longEnough) {
            if (!mActivateBtn.isEnabled()) {
                mActivateBtn.setEnabled(true);
            }
        } else {
            if (mActivateBtn.isEnabled()) {
                mActivateBtn.setEnabled(false);
            }
        }
    }

    /**
     * A new intent reloads all fields and sets mNeedToStartResendTimer again, so the next onResume
     * can start a full countdown.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * A null intent leaves every field unchanged.
     */
    protected void handleIntent(@Nullable Intent intent) {
        if (intent != null) {
            mUserId = intent.getStringExtra(USER_ID);
            mDeviceId = intent.getStringExtra(DEVICE_ID);
            mDeviceName = intent.getStringExtra(DEVICE_NAME);
            mCreateDate = intent.getLongExtra(CREATE_DATE, 0);
            mCountryTwoLetersCode = intent.getStringExtra("COUNTRY_TWO_LETTER_CODE");
            mUserEmail = intent.getStringExtra(USER_EMAIL);
            mUserVirtualPhoneNumber = intent.getStringExtra(USER_VIRTUAL_PHONE_NMBER);
            mUserPhoneNumber = intent.getStringExtra(USER_PHONE_NMBER);
            mUserInternationalPrefix = intent.getStringExtra("COUNTRY_CODE");
            mNeedToStartResendTimer = true;
            requiredActivationCodeLength = intent.getIntExtra(OTP_CODE_LENGTH, requiredActivationCodeLength);
        }
    }

    /**
     * Shows the dialog requested by the launching screen, if any. The id goes straight to
     * showDialog, so a dialog appears only for ids that onCreateDialog builds.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        Intent intent = getIntent();
        int validationResponseCode = intent.getIntExtra(VALIDATION_RESPONSE_CODE, REGULAR_VALIDATION);
        if (validationResponseCode != REGULAR_VALIDATION) {
            showDialog(validationResponseCode);
        }
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onStop() {
        mNeedToStartResendTimer = false;//the time has been frozed for this user and if the screen is re - open he needs to take the time from last screen.
        super.onStop();
    }

    /**
     * With both no-code flags on, each resume rebuilds the countdown from getResendDelay. The up
     * arrow is hidden, and any older timer is cancelled so two timers never drive the button. The
     * cleared flag is reset so onDestroy will save the data again, and saveCurrentTime runs after
     * start so only a full-length countdown records a new start. Ticks come every 1000 ms.
     */
    @Override
    protected void onResume() {
        if (FeatureConfig.getBoolean2("registration_allowNoCodeSection") && FeatureConfig.getBoolean2("registration_allowNoCodeSectionTimer")) {
            setDisplayHomeAsUpEnabled(false);
            final long timeToResendWithoutCall = getResendDelay();
            stopCountDown();
            mRegistrationDataCleared = false;
            mCountDown = new CountDownTimer(timeToResendWithoutCall, 1000) {
                public void onTick(final long millisUntilFinished) {
                    handleCounterTick(millisUntilFinished);
                }
                public void onFinish() {
                    handleCounterFinish();
                }
            };
            mCountDown.start();
            saveCurrentTime(timeToResendWithoutCall);
        }
        super.onResume();
    }

    /**
     * The countdown is only cancelled here; its start time stays in the preferences, so onResume
     * continues with the remaining time.
     */
    @Override
    protected void onPause() {
        if (FeatureConfig.getBoolean2("registration_allowNoCodeSectionTimer")) {
            stopCountDown();
        }
        super.onPause();
    }

    private void stopCountDown() {
        if (mCountDown != null) {
            mCountDown.cancel();
        }
    }

    /**
     * Picks the validation screen class for callers: the landline variant when
     * registration_flowWithLandlineAndMobile is on, this class otherwise.
     */
    @NonNull
    public static Class getValidationClass() {
        if (FeatureConfig.getBoolean2("registration_flowWithLandlineAndMobile")) {
            return LandlineValidationActivity.class;
        }
        return UserValidationActivity.class;
    }

    /**
     * Passes every state change to handleApplicationState after the base class has handled it.
     */
    @Override
    public void onApplicationStateChanged(final KandyApplication.ApplicationState applicationState) {
        super.onApplicationStateChanged(applicationState);
        handleApplicationState(applicationState);
    }

    /**
     * Runs on the UI thread because it changes dialogs and fragments. Any state first clears the
     * progress dialog. The finished states show the congrats fragment, whose
     * onRegistrationFinished callback then leads on, or go straight to the post-registration
     * screen. LOGIN_CANCELED only clears the dialog, and other states do nothing more.
     */
    private void handleApplicationState(final KandyApplication.ApplicationState applicationState) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearProgressDialog();
                switch (applicationState) {
                    case SESSION_CREATED:
                    case RECONNECTING:
                    case DISCONNECTED:
                        clearProgressDialog();
                        if (FeatureConfig.getBoolean2("featureShow_congrats_screen")) {
                            CongratsFragment congrats = CongratsFragment.newInstance(getString(R.string.registration_congrats_default_description));
                            getSupportFragmentManager().beginTransaction().replace(R.id.user_validation_fragment_layout, congrats).commit();
                        } else {
                            // A later finished state (RECONNECTING, DISCONNECTED, or SESSION_CREATED again) can
                            // arrive before this screen pauses: the screen that is already closing starts nothing.
                            if (!isFinishing()) {
                                goToPostRegistrationScreen();
                            }
                        }
                        break;
                    case LOGIN_CANCELED:
                        clearProgressDialog();
                        break;
                }
            }
        });
    }

    private void handleLoginCancelled() {
        KandyApplication.getInstance().cancelLogin();
    }

    /**
     * Reads the code from whichever input the layout holds, matching the choice made in onCreate.
     * The activate button and the retry buttons of several dialogs use it.
     */
    protected void sendActivationRequest() {
        View codeView = findViewById(R.id.txtValidationCode);
        if ((codeView instanceof EditText)) {
            sendActivationRequest((EditText) codeView);
        } else {
            sendActivationRequest((DashedEditTextView) codeView);
        }
    }

    protected void sendActivationRequest(@NonNull EditText codeView) {
        codeView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        sendActivationRequest(codeView.getText().toString());
    }

    private void sendActivationRequest(@NonNull final DashedEditTextView codeView) {
        codeView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        sendActivationRequest(codeView.getText2());
    }

    /**
     * Common end of every submit path. The status moves to VALIDATION_STARTED and the spinner is
     * shown before validate is called, and mValidationListener removes the spinner in both
     * outcomes. No length check happens here, so retry buttons resend whatever is in the field.
     */
    protected void sendActivationRequest(String activationPin) {
        KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.VALIDATION_STARTED);
        showDialog(DIALOG_VALIDATING);
        KandyApplication.getInstance().getPresenceStore().setValidationListener(mValidationListener);
        KandyApplication.getInstance().getPresenceStore().validate(activationPin);

    }

    /**
     * Builds the retry dialog shared by several error ids. OK removes the dialog by dialogId
     * before resending, so the next showDialog with that id builds a new one. Cancel only cancels,
     * which keeps the built dialog for reuse.
     */
    private Dialog createValidationErrorDialog(@NonNull AlertDialog.Builder builder,
                                               final int dialogId,
                                               final int titleId,
                                               final int messageId) {

        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(titleId);
        builder.setMessage(messageId);
        builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                removeDialog(dialogId);
                sendActivationRequest();
            }
        });
        builder.setNeutralButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
            public void onClick(@NonNull final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });
        return builder.create();
    }

    /**
     * Managed dialog factory: showDialog calls it the first time an id is shown and again after
     * removeDialog. A report event placed here is therefore sent when a dialog is built, not each
     * time a kept dialog is shown again. Unmatched ids, and 5017 without a portal URL, go to the
     * base implementation.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        LogManager.logger.debug("onCreateDialog id=" + id);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            // The single button only closes the dialog.
            case 6:
                builder.setTitle(R.string.validation_max_number_of_allowed_device_title);
                builder.setMessage(R.string.validation_max_number_of_allowed_device_message);
                builder.setPositiveButton(getString(R.string.support_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            case 5017:
                if (!FeatureConfig.getString("url_portal").isEmpty()) {
                    reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.WRONG_DID);
                    String PortalURL = FeatureConfig.getString("url_portal");
                    String portalDomain = PortalURL.replaceFirst("^(http[s]?://www\\.|http[s]?://|www\\.)", "");
                    String formattedMessage = String.format(getString(R.string.validation_wrong_did_message), portalDomain);
                    builder.setPositiveButton(getString(R.string.ok_label), (dialog, which) -> dialog.cancel());
                    builder.setMessage(formattedMessage);
                    builder.setNegativeButton(getString(R.string.validation_wrong_did_admin_portal), (dialog, which) -> {
                        dialog.cancel();
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(PortalURL));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            LogManager.logger.error("UserValidationActivity:onCreateDialog " + e);
                        }
                    });
                    return builder.create();
                } else {
                    break;
                }

            // Try again cancels and resends; Cancel returns to the registration screen.
            case 408:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.the_server_did_not_reponed);
                builder.setMessage(getString(R.string.please_try_again));
                builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        sendActivationRequest();
                    }
                });
                builder.setNeutralButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        closeAndGotoRegistrationSplash();
                    }
                });
                return builder.create();
            // These ids share the retry dialog built by createValidationErrorDialog.
            case 500:
            case 1002:
            case 1003:
            case 1004:
            case 1008:
            case 1408:
                return createValidationErrorDialog(builder, id, R.string.failed_to_activate_title, R.string.failed_to_activate_message);

            // Ids 5022, 3005, 3002, 3001 and 3000 share one shape: a report event, then an OK
            // button that closes the dialog and calls setErrorLayout.
            case 5022:
                reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.SUBMIT_INVALID_CODE);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.wrong_validation_code_title);
                builder.setMessage(getString(R.string.wrong_validation_code_message));
                builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        setErrorLayout();
                    }
                });
                return builder.create();
            // Retry dialog; it is also the default for unlisted failure codes in
            // mValidationListener.
            case 1005:
                return createValidationErrorDialog(builder, id, R.string.validation_failed_sending_code_title, R.string.validation_failed_sending_code_message);
            case 3005:
                //Too many wrong answer
                reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.SUBMIT_TOO_MANY_INVALID_CODE);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.registration_too_many_wrong_otp_popup_title);
                builder.setMessage(getString(R.string.registration_too_many_wrong_otp_popup_message));
                builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        setErrorLayout();
                    }
                });
                return builder.create();
            case 3002:
                // Wrong validation code
                reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.SUBMIT_INVALID_CODE);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.registration_wrong_otp_popup_title);
                builder.setMessage(getString(R.string.registration_wrong_otp_popup_message));
                builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        setErrorLayout();
                    }
                });
                return builder.create();
            case 3001:
                // The code has expired
                reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.SUBMIT_INVALID_CODE);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.registration_expired_otp_popup_title);
                builder.setMessage(getString(R.string.registration_expired_otp_popup_message));
                builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        setErrorLayout();
                    }
                });
                return builder.create();
            case 3000:
                // The user has not otp for this action
                reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.SUBMIT_INVALID_CODE);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.registration_no_otp_for_the_phone_number_popup_title);
                builder.setMessage(getString(R.string.registration_no_otp_for_the_phone_number_popup_message));
                builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull final DialogInterface dialog, final int which) {
                        dialog.cancel();
                        setErrorLayout();
                    }
                });
                return builder.create();

            // ProgressDialog.show returns an indeterminate dialog that is already on screen and
            // that the user cannot cancel; mValidationListener removes it.
            case DIALOG_VALIDATING:
                return ProgressDialog.show(this, "", getString(R.string.activating_account), true);

            case 1006:
                return createValidationErrorDialog(builder, id, R.string.validation_device_error_title, R.string.validation_device_error_message);

            // OK returns to the registration screen.
            case 1007:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.validation_country_code_required_title);
                builder.setMessage(getString(R.string.validation_country_code_required__message));
                builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull final DialogInterface dialog, final int which) {
                        closeAndGotoRegistrationSplash();
                        dialog.cancel();
                    }
                });
                return builder.create();
            // Try again removes this dialog so it is rebuilt next time, then resends; the other
            // button opens the Wi-Fi settings.
            case DIALOG_NO_NETWORK:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.no_network_register_title));
                builder.setMessage(getString(R.string.no_network_register_message));
                builder.setPositiveButton(getString(R.string.try_again), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        removeDialog(DIALOG_NO_NETWORK);
                        sendActivationRequest();
                    }
                });
                builder.setNeutralButton(getString(R.string.no_network_setting), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                        startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
                    }
                });
                return builder.create();
            // Resend reopens the registration screen with the stored details; Cancel only closes
            // the dialog.
            case 1010:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(getString(R.string.validation_code_expired_title));
                builder.setMessage(getString(R.string.validation_code_expired_message));
                builder.setPositiveButton(getString(R.string.validation_code_resend_code_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull final DialogInterface dialog, final int which) {
                        closeAndGotoRegistrationSplashAndRegisterAgain();
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull final DialogInterface dialog, final int which) {
                        dialog.cancel();
                    }
                });
                return builder.create();
            // OK returns to the registration screen.
            case 1011:
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setTitle(R.string.validation_max_tries_title);
                builder.setMessage(getString(R.string.validation_max_tries_message));
                builder.setPositiveButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {
                    public void onClick(@NonNull final DialogInterface dialog, final int which) {
                        closeAndGotoRegistrationSplash();
                        dialog.cancel();
                    }
                });
                return builder.create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * With the timer flag on, shows the error view and disables the activate button. validateText
     * hides the view again and re-enables the button once the typed code is long enough.
     */
    protected void setErrorLayout() {
        if (FeatureConfig.getBoolean2("registration_allowNoCodeSectionTimer")){
            findViewById(R.id.btnActivateFringError).setVisibility(View.VISIBLE);
            TextView ErrorMessageText = (TextView) findViewById(R.id.btnActivateFringErrorText);
            ErrorMessageText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
            mActivateBtn.setEnabled(false);
        }
    }

    /**
     * Returns to the registration screen without extras. This activity is not finished here;
     * CLEAR_TOP closes it only when the registration screen is already lower in the task.
     */
    protected void closeAndGotoRegistrationSplash() {
        Intent i = new Intent(UserValidationActivity.this, BaseUserRegistrationActivity.getRegisterClass());
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setIntentProperties(i);
        startActivity(i);
    }

    /**
     * Opens the registration screen with the stored details so it can register again. No CLEAR_TOP
     * flag is set, so this screen stays in the task.
     */
    protected void closeAndGotoRegistrationSplashAndRegisterAgain() {
        Intent i = new Intent(UserValidationActivity.this, BaseUserRegistrationActivity.getRegisterClass());
        i.putExtra(USER_ID, mUserId);
        i.putExtra(USER_PHONE_NMBER, mUserPhoneNumber);
        i.putExtra("COUNTRY_CODE", mUserInternationalPrefix);
        i.putExtra("COUNTRY_TWO_LETTER_CODE", mCountryTwoLetersCode);
        i.putExtra(DEVICE_ID, mDeviceId);
        i.putExtra(DEVICE_NAME, mDeviceName);
        i.putExtra(CREATE_DATE, mCreateDate);
        setIntentProperties(i);
        startActivity(i);
    }

    /**
     * Clears the progress dialog and finishes this screen, then hands the stored details to
     * ConfirmRegistrationActivity with NEW_TASK and CLEAR_TOP.
     */
    protected void openConfirmActivity() {
        clearProgressDialog();
        finish();
        Intent i = new Intent(UserValidationActivity.this, ConfirmRegistrationActivity.class);
        i.putExtra(USER_ID, mUserId);
        i.putExtra(USER_PHONE_NMBER, mUserPhoneNumber);
        i.putExtra("COUNTRY_CODE", mUserInternationalPrefix);
        i.putExtra("COUNTRY_TWO_LETTER_CODE", mCountryTwoLetersCode);
        i.putExtra(DEVICE_ID, mDeviceId);
        i.putExtra(DEVICE_NAME, mDeviceName);
        i.putExtra(CREATE_DATE, mCreateDate);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        setIntentProperties(i);
        startActivity(i);

    }

    /**
     * Persists the registration details under fixed keys in the start preferences, with
     * REGISTRATION_IS_DATA_SAVED and OTP_RESENDED set to true. commit writes synchronously and its
     * result is not checked. onDestroy calls it when the timer flag is on and nothing cleared the
     * data.
     */
    protected void saveRegistrationDataWhenResendIsNotAllowed() {
        SharedPreferences sharedPreferences = KandyApplication.getInstance().getStartPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("REGISTRATION_IS_DATA_SAVED", true);
        editor.putString("REGISTRATION_USER_ID", mUserId);
        editor.putString("REGISTRATION_USER_PHONE_NUMBER", mUserPhoneNumber);
        editor.putString("COUNTRY_PHONE_PREFIX", mUserInternationalPrefix);
        editor.putString("COUNTRY_TWO_LETTER_CODE", mCountryTwoLetersCode);
        editor.putString("REGISTRATION_DEVICE_ID", mDeviceId);
        editor.putString("REGISTRATION_DEVICE_NAME", mDeviceName);
        editor.putLong("REGISTRATION_CREATE_DATE", mCreateDate);
        editor.putBoolean(OTP_RESENDED, true);
        editor.commit();
    }

    /**
     * Undoes the save: the flag becomes false and the detail keys are removed, while the country
     * prefix and two-letter code keys stay as they are. Setting mRegistrationDataCleared stops
     * onDestroy from saving them again.
     */
    protected void deleteRegistrationDataWhenResendIsNotAllowed() {
        SharedPreferences sharedPreferences = KandyApplication.getInstance().getStartPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("REGISTRATION_IS_DATA_SAVED", false);
        editor.remove("REGISTRATION_USER_ID");
        editor.remove("REGISTRATION_USER_PHONE_NUMBER");
        editor.remove("REGISTRATION_DEVICE_ID");
        editor.remove("REGISTRATION_DEVICE_NAME");
        editor.remove("REGISTRATION_CREATE_DATE");
        editor.remove(OTP_RESENDED);
        editor.commit();
        mRegistrationDataCleared = true;
    }

    @Override
    protected void onDestroy() {
        // With the timer feature on, the registration data is saved on destroy unless the no-code,
        // back or timer-finish path cleared it beforehand.
        if (FeatureConfig.getBoolean2("registration_allowNoCodeSectionTimer") && !mRegistrationDataCleared) {
            saveRegistrationDataWhenResendIsNotAllowed();
        }
        super.onDestroy();
    }

    /**
     * The action-bar up arrow goes through onBackPressed, so it obeys the same countdown lock.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * DashedEditTextView listener callback, also called once from intiateDashedCodeInput. It hides
     * the error view shown by setErrorLayout, so with the timer flag on the layout must contain
     * that view, and then updates the activate button.
     */
    @Override
    public void validateText(@NonNull String text) {
        if (FeatureConfig.getBoolean2("registration_allowNoCodeSectionTimer")) {
            findViewById(R.id.btnActivateFringError).setVisibility(View.GONE);
        }

        onValidationCodeAfterTextChanged(text);
    }

    /**
     * The complete key on the dashed input submits only when the code reaches
     * requiredActivationCodeLength; shorter input is ignored.
     */
    @Override
    public void onCompleteKeyPressed(@NonNull DashedEditTextView view) {
        boolean longEnough = view.getText2().length() >= requiredActivationCodeLength;
        if (longEnough) {
            sendActivationRequest(view);
        }
    }

    /**
     * Congrats fragment callback; it ends at the same post-registration screen as the path without
     * the congrats screen.
     */
    @Override
    public void onRegistrationFinished() {
        goToPostRegistrationScreen();
    }
}
