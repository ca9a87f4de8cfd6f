package com.tortanor.ui.register;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.RegistrationData;
import com.talsatix.log.LogManager;

/**
 * Sign-in to the service with a user id and password (instead of a phone number to validate).
 * The credentials are stored as the validated user and the connection logs in with them; a
 * session ends the registration as after a validation, wrong credentials bring the form back.
 */
public class KandyLoginWithUserPasswordActivity extends BaseUserAutomaticValidating {

    private EditText mUsername;

    private EditText mPassword;

    private Button mSignIn;

    private boolean mRunningLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kandy_login_with_user_password);

        mUsername = (EditText) findViewById(R.id.login_user_name);
        mPassword = (EditText) findViewById(R.id.login_user_password);
        mSignIn = (Button) findViewById(R.id.login_sign_in_button);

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
        mUsername.addTextChangedListener(textWatcher);
        mPassword.addTextChangedListener(textWatcher);
        mSignIn.setEnabled(false);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(mUsername.getText().toString().trim(), mPassword.getText().toString());
            }
        });
    }

    private boolean enableSignIn() {
        return !mRunningLogin && mUsername.length() > 0 && mPassword.length() > 0;
    }

    /**
     * A user id without a domain gets the domain chosen on the domain screen, when there is one.
     */
    private void signIn(String user, String password) {
        SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
        String domain = preferences.getString(KandyChangeDomainActivity.KEY_KANDY_DOMAIN, "");
        if (!user.contains("@") && !TextUtils.isEmpty(domain)) {
            user = user + "@" + domain;
        }
        LogManager.logger.info("KandyLoginWithUserPasswordActivity:signIn " + user);
        mRunningLogin = true;
        mSignIn.setEnabled(false);
        runProgressDialog("", getString(R.string.please_wait));

        RegistrationData registrationData = KandyApplication.getInstance().getWakeLockHolder().getRegistrationData();
        registrationData.setUserId(user);
        registrationData.setPassword(password);
        if (!TextUtils.isEmpty(domain)) {
            registrationData.setDomain(domain);
        }
        KandyApplication.getInstance().saveUserDataAfterActivation(registrationData);
        KandyApplication.getInstance().setStatus(KandyApplication.ApplicationState.IN_LOGIN);
        new Thread(new Runnable() {
            @Override
            public void run() {
                KandyApplication.getInstance().getConnectionManager().reconnect();
            }
        }, "KandyLogin").start();
    }

    @Override
    public void onApplicationStateChanged(final KandyApplication.ApplicationState state) {
        // Wrong credentials keep this form for the next try, not the base screens' dialog, whose OK exits.
        if (KandyApplication.getInstance().getApplicationState() != KandyApplication.ApplicationState.LOGIN_FAILED_WRONG_CREDENTIALS) {
            super.onApplicationStateChanged(state);
        }
        if (state == KandyApplication.ApplicationState.LOGIN_FAILED_WRONG_CREDENTIALS && mRunningLogin) {
            // The stored user is not a valid one: the form is offered again.
            KandyApplication.getInstance().getStartPreferences().edit().putBoolean("USER_VALIDATED", false).commit();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRunningLogin = false;
                    clearProgressDialog();
                    mSignIn.setEnabled(enableSignIn());
                    Toast.makeText(KandyLoginWithUserPasswordActivity.this, R.string.auth_error_wrong_password, Toast.LENGTH_LONG).show();
                }
            });
        } else if (state == KandyApplication.ApplicationState.SESSION_CREATED) {
            mRunningLogin = false;
        }
    }
}
