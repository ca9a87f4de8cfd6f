/*
 * Welcome screen that styles its texts and shows the about, terms and privacy links, each only
 * when a URL for it is configured. It then moves the user on when Continue is tapped. The tap
 * first goes through checkKnox, which either stops the flow or schedules goToNextScreen on a Timer
 * after a delay. Otherwise goToNextScreen runs directly. It checks the network, picks the legal
 * screen or the registration screen by a flag, and finishes this activity. The timer is shared
 * between skipKnoxCheckIfNeeded and onDestroy, which cancels it.
 */
package com.tortanor.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.tortanor.ui.register.BaseUserRegistrationActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The welcome screen of the application.
 */
public class WelcomeScreen extends BaseKandyActivity {
    /**
     * Holds the one pending delayed navigation. It is cancelled when a new one is scheduled and in
     * onDestroy.
     */
    @Nullable Timer timer = null;
    Button continueButton;
    TextView termsOfUseText;
    TextView privacyPolicyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_screen);

        // buildUI must run first, because it assigns continueButton, which setListeners uses.
        buildUI();
        setListeners();

        FeatureConfig.getBoolean2("featureEnable_knox");
    }

    @NonNull
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            intent.getAction();
        }
    };

    private void buildUI() {
        final Typeface fontBaseNormal = KandyApplication.getInstance().getFont(R.string.font_base_normal);
        final Typeface fontBaseLight = KandyApplication.getInstance().getFont(R.string.font_base_light);
        ViewGroup root = (ViewGroup) findViewById(R.id.Root);
        TextView centerWelcomeText = (TextView) root.findViewById(R.id.textWelcomToFring);

        // Each optional view is null-checked, so layouts without that view still work.
        if (centerWelcomeText != null) {
            centerWelcomeText.setTypeface(fontBaseNormal);
        }

        TextView centerEnjoyText = (TextView) root.findViewById(R.id.textViewEnjoyFring);

        if (centerEnjoyText != null) {
            centerEnjoyText.setTypeface(fontBaseNormal);
        }

        continueButton = (Button) root.findViewById(R.id.continueBtn);
        termsOfUseText = (TextView) root.findViewById(R.id.right_text_view);
        privacyPolicyText = (TextView) root.findViewById(R.id.left_text_view);
        TextView centerTextView = (TextView) root.findViewById(R.id.center_text_view);

        if (centerTextView != null) {
            centerTextView.setTypeface(fontBaseLight);
            // Clearing the transformation method shows the text as written, without any
            // transformation such as all caps.
            centerTextView.setTransformationMethod(null);

            final float textSize = this.getResources().getDimension(R.dimen.welcome_link_text_size);
            final int textColor = this.getResources().getColor(R.color.welcome_text_link_color);
            centerTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            centerTextView.setTextColor(textColor);

            final String aboutURL = FeatureConfig.getString("url_about");
            // With no about URL configured, the link is hidden instead of showing a dead label.
            if (!TextUtils.isEmpty(aboutURL))
            {
                final String aboutUsName = this.getResources().getString(R.string.welcome_about_text_label);

                // Wraps the label in an anchor to the configured URL. LinkMovementMethod below
                // makes it respond to taps.
                centerTextView.setText(Html.fromHtml("<a href=\"" + aboutURL + "\">" + aboutUsName + "</a>"));
                centerTextView.setClickable(true);
                centerTextView.setMovementMethod(LinkMovementMethod.getInstance());
                centerTextView.setVisibility(View.VISIBLE);
            }
            else
            {
                centerTextView.setVisibility(View.GONE);
            }
        }

        // Apply the font to every text view directly under the root
        for (int index = 0; index < root.getChildCount(); index++) {
            if (root.getChildAt(index) instanceof TextView){
                TextView tv = (TextView) root.getChildAt(index);
                tv.setTypeface(fontBaseNormal);
            }
        }

        // Unlike the link views, the button is not null-checked. The layout must contain
        // continueBtn, or this line and setListeners fail.
        continueButton.setTypeface(fontBaseLight);
        continueButton.setTransformationMethod(null);

        // Set the right link text (Terms Of Use)
        if (termsOfUseText != null) {
            termsOfUseText.setTypeface(fontBaseLight);

            final String legalTermsURL = FeatureConfig.getString("url_legalTerms");
            if (!TextUtils.isEmpty(legalTermsURL))
            {
                final String termsOfUseValue = this.getResources().getString(R.string.terms_of_use);

                termsOfUseText.setText(Html.fromHtml("<a href=\"" + legalTermsURL + "\">" + termsOfUseValue + "</a>"));
                termsOfUseText.setClickable(true);
                termsOfUseText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
            {
                termsOfUseText.setVisibility(View.GONE);
            }
        }

        if (privacyPolicyText != null) {
            privacyPolicyText.setTypeface(fontBaseLight);

            final String privacyURL = FeatureConfig.getString("url_privacy");
            if (!TextUtils.isEmpty(privacyURL))
            {
                final String termsOfUseValue = this.getResources().getString(R.string.privacy_statement);

                privacyPolicyText.setText(Html.fromHtml("<a href=\"" + privacyURL + "\">" + termsOfUseValue + "</a>"));
                privacyPolicyText.setClickable(true);
                privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
            }
            else
            {
                privacyPolicyText.setVisibility(View.GONE);
            }
        }
    }

    private void setListeners() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onContineButtonClicked();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Minimize the application
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onContineButtonClicked() {
        // The tap is reported before any check, so it is counted even when navigation is stopped.
        reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.TAP_ON_CONTINUE);

        // Check for KNOX device
        if (checkKnox())
            return;

        // Go to the next screen
        goToNextScreen();
    }

    private void goToNextScreen() {
        // Check for no network
        if (showNoNetworkDialogIfNeeded("featureEnable_wifiOnlyOnRegistration")) {
            return;
        }
        // Create the intent
        Intent intent;

        // Check if need to show  termsActivity
        if (FeatureConfig.getBoolean2("registration_show_terms_before_registration")) {
            intent = new Intent(this,  LegalScreen.class);
        } else {
            intent = new Intent(this, BaseUserRegistrationActivity.getRegisterClass());
        }

        setIntentProperties(intent);

        // Start the next activity
        startActivity(intent);

        // Close the current activity
        finish();
    }

    private boolean checkKnox() {
        // With the flag off, the check is skipped and the caller goes straight on.
        if (!FeatureConfig.getBoolean2("featureEnable_knox")) {
            return false;
        }

        try {
            // Loading the named class only tests whether it exists on the device. Its result is
            // not used.
            Class.forName("com.sec.enterprise.knox.license.KnoxEnterpriseLicenseManager");
        }
        catch (ClassNotFoundException ignored) {
            LogManager.logger.verbose("WelcomScreen:checkKnox ClassNotFoundException");
            Toast.makeText(getApplicationContext(), getString(R.string.please_wait), Toast.LENGTH_SHORT).show();

            // The class is missing, so a wait message is shown and navigation happens after 2000
            // ms.
            skipKnoxCheckIfNeeded(2000L);
            return true;
        }


        LogManager.logger.verbose("WelcomScreen:checkKnox enabled");

        // The class was found, so true is returned and the tap does nothing further in this code.
        return true;
    }

    private void skipKnoxCheckIfNeeded(long delay) {
        // Cancelling first means repeated taps leave only the newest pending navigation.
        if (timer != null) timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's background thread, not the UI thread.
                goToNextScreen();
            }
        }, delay);
    }

    @Override
    protected void onDestroy() {
        FeatureConfig.getBoolean2("featureEnable_knox");

        // Cancels any pending delayed navigation, so it cannot run after the screen is destroyed.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }
}
