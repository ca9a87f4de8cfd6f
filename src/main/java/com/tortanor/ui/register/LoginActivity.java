/*
 * Collects a username and password, keeps sign-in enabled only while both are filled and no
 * attempt is running, and passes them with SIP credentials from the launching intent to
 * AuthenticationService. The activity is its own callback: mRunningLogin is set when a request
 * starts and cleared in onSuccess or onFail, while a wait dialog covers the screen. That dialog is
 * dismissed in onPause and shown again in onResume if the request is still running. Failures
 * appear in an ErrorDialogFragment.
 */
package com.tortanor.ui.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.talsatix.R;
import com.talsatix.auth.AuthenticationService;
import com.talsatix.auth.AuthenticationServiceParams;
import com.talsatix.config.FeatureConfig;
import com.talsatix.dialog.DialogFactory;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.WaitDialogFragment;
import com.tortanor.ui.BaseKandyActivity;

/**
 * Sign-in screen. The entered user credentials are validated through the
 * authentication service.
 *
 */
public class LoginActivity extends BaseKandyActivity implements AuthenticationServiceParams.AuthenticationCallback {

    private static final String TAG = "LoginActivity";

    @Nullable
    private View mSignIn;

    @Nullable
    private EditText mUsername;

    @Nullable
    private EditText mPassword;

    @Nullable
    private TextView mForgorPasswordLink;

    /**
     * Taken from the USER_ID extra; stays null when the intent carries no extras.
     */
    @Nullable
    private String mSipUsername;

    @Nullable
    private String mSipPassword;

    @Nullable
    private WaitDialogFragment mProgress;

    /**
     * True from runAuthorization until a callback arrives; it blocks sign-in through enableSignIn
     * and brings the wait dialog back in onResume.
     */
    private boolean mRunningLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        final Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mSipUsername = extras.getString("USER_ID");
            mSipPassword = extras.getString("password");
        }

        initUi();
    }

    private void initUi() {
        mSignIn = findViewById(R.id.login_sign_in_button);
        mUsername = (EditText) findViewById(R.id.login_user_name);
        mPassword = (EditText) findViewById(R.id.login_user_password);
        mForgorPasswordLink = (TextView) findViewById(R.id.login_forgot_password);

        // One watcher serves both fields and recomputes the button state after every change to
        // either.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSignIn.setEnabled(enableSignIn());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        // A negative value leaves the username unlimited; zero or more installs a length filter
        // that replaces any filters the field had.
        int maxLength = FeatureConfig.getInt("username_max_length");
        if (maxLength >= 0) {
            LogManager.logger.debug(TAG + "initUi: set user name max length to " + maxLength);
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(maxLength);
            mUsername.setFilters(FilterArray);
        }

        mUsername.addTextChangedListener(textWatcher);
        mPassword.addTextChangedListener(textWatcher);

        mSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                runAuthorization(mUsername.getText().toString(), mPassword.getText().toString());
            }
        });

        final String link = FeatureConfig.getString("url_forgot_password");
        // The link appears only when a URL is configured; it is wrapped in an anchor with the
        // localized label, and LinkMovementMethod makes the anchor open on tap.
        if (!TextUtils.isEmpty(link)) {
            mForgorPasswordLink.setText(Html.fromHtml("<a href=\"" + link + "\">" + getResources().getString(R.string.forgot_password) + "</a>"));
            mForgorPasswordLink.setClickable(true);
            mForgorPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * @return true if activity resource states enable to activate sign in
     *         action.
     */
    private boolean enableSignIn() {
        // Example: username "a" with an empty password gives false, and so do two filled fields
        // while a request is running.
        return !mRunningLogin && mUsername.length() > 0 && mPassword.length() > 0;
    }

    /**
     * Perform sign in through the authentication service. The credentials and
     * the SIP extras are passed as a parameter object.
     *
     * @param user
     *            the username
     * @param password
     *            the password
     */
    private void runAuthorization(String user, String password) {
        // Set before the request starts so that enableSignIn and onResume already see a running
        // login.
        mRunningLogin = true;
        showWaitDialog();
        new AuthenticationService().authenticate(new AuthenticationServiceParams(this, user, password, mSipUsername, mSipPassword));
    }

    private void showWaitDialog() {
        mProgress = new WaitDialogFragment();
        try {
            // show can throw IllegalStateException once the activity state is saved; mProgress is
            // then cleared so dismissWaitDialog skips it.
            mProgress.show(getSupportFragmentManager(), "dialogProgressLogin");
        } catch (IllegalStateException e) {
            mProgress = null;
            LogManager.logger.info("LoginActivity:showWaitDialog IllegalStateException" + e);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed because the running flag may have changed while the activity was paused.
        mSignIn.setEnabled(enableSignIn());
        if (mRunningLogin) {
            // onPause dismissed the dialog, so a request still running needs a fresh one.
            showWaitDialog();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissWaitDialog();
    }

    private void dismissWaitDialog() {
        if (mProgress != null) {
            mProgress.dismiss();
        }
    }

    @Override
    public void onSuccess() {
        mRunningLogin = false;
        dismissWaitDialog();
    }

    @Override
    public void onFail(String failInfo) {
        mRunningLogin = false;
        // The error dialog is shown before the wait dialog is dismissed. Added allowing state loss:
        // an answer that comes while the screen is stopped shows when it comes back.
        ErrorDialogFragment df = new ErrorDialogFragment(failInfo);
        getSupportFragmentManager().beginTransaction().add(df, "dialogProgressLoginError").commitAllowingStateLoss();
        dismissWaitDialog();
    }

    @Override
    @Nullable
    protected Dialog onCreateDialog(int dialogId) {
        LogManager.logger.info("ConfirmRegistrationActivity onCreateDialog id = " + dialogId);
        // Dialogs from DialogFactory take precedence; an id it returns null for falls back to the
        // framework default.
        final Dialog dialog = DialogFactory.createDialog(dialogId, this);
        return dialog != null ? dialog : super.onCreateDialog(dialogId);
    }

    public static final class ErrorDialogFragment extends DialogFragment {

        /**
         * Used when the framework recreates the fragment; the message survives because it is kept
         * in the arguments bundle.
         */
        public ErrorDialogFragment() {
        }

        public ErrorDialogFragment(String message) {
            Bundle args = new Bundle();
            args.putString("message", message);
            setArguments(args);
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The message is read back from the arguments; the Close button has no listener and
            // only dismisses.
            builder.setMessage(getArguments().getString("message"))
                    .setNegativeButton(R.string.close, null);
            return builder.create();
        }
    }
}
