/*
 * Shows the legal terms page from a configured URL in a WebView and records acceptance in the
 * start preferences. onCreate looks up the views, starts the page load and wires the buttons. The
 * WebView callbacks enable Accept only after a page finishes and only while isApproveAllowed is
 * true. A load error clears that flag, and the retry dialog sets it again. Accepting stores a flag
 * and opens either the provisioning flow or the registration screen, while the static checks
 * combine that flag with feature settings so other code can decide whether to show this screen.
 */
package com.tortanor.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.dialog.DialogFactory;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.tortanor.ui.register.BaseUserRegistrationActivity;

public class LegalScreen extends BaseKandyActivity {

    @Nullable
    Button acceptButton;

    @Nullable
    Button declineButton;

    @Nullable
    WebView webview;

    /**
     * Gate for accepting. It is true until a load error. While it is false, onPageFinished leaves
     * Accept disabled and a tap on Accept reloads the terms instead of accepting.
     */
    private boolean isApproveAllowed = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal_screen);
        // buildUI must run before initWebView and setListeners, because both use the button and
        // WebView fields that it assigns.
        buildUI();
        initWebView();
        setListeners();
        GoogleAnalyticsManager.trackScreenViewByType(CallEvent.VIEW_TERMS_AND_SERVICE, ReportCategory.SCREEN_VIEWS);
    }

    @Override
    public void onApplicationStateChanged(KandyApplication.ApplicationState state) {
        super.onApplicationStateChanged(state);
        handleApplicationState(state);
    }

    private void buildUI() {
        acceptButton = (Button) findViewById(R.id.acceptButton);
        declineButton = (Button) findViewById(R.id.declineButton);
        webview = (WebView) findViewById(R.id.legalWebview);

        // Both buttons start disabled, so nothing can be accepted or declined before a terms page
        // has finished loading.
        acceptButton.setEnabled(false);
        declineButton.setEnabled(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // disable BACK button (moving the activity to background)
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back sends the whole task to the background instead of finishing. The user therefore
            // can't step back past this screen without accepting or declining.
            moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    private void initWebView() {
        String url = FeatureConfig.getString("url_legalTerms");

        // With no URL nothing loads and onPageFinished never fires, so both buttons stay disabled.
        if (TextUtils.isEmpty(url)) {
            LogManager.logger.debug("LegalScreen:initWebView eula url is empty");
            return;
        }

        webview.loadUrl(url);
        // Each call to initWebView, including the retries from the dialog and from Accept,
        // attaches new client instances to the same WebView.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 100 is full progress. The progress bar is looked up on each call and is skipped
                // if the layout lacks it.
                if (newProgress == 100) {
                    View progressBar = findViewById(R.id.progressBarWebView);

                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url) {
                // Every link is loaded inside this same WebView rather than handed to another app,
                // and returning true marks the navigation as handled here.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Each new page, including one reached through a link, disables Accept until it
                // finishes. Accepting is therefore tied to a fully loaded page.
                acceptButton.setEnabled(false);

                View progressBar = findViewById(R.id.progressBarWebView);
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After an error, isApproveAllowed is false, so a page that still finishes leaves
                // Accept disabled. Decline is enabled in either case.
                if (isApproveAllowed) {
                    acceptButton.setEnabled(true);
                }

                declineButton.setEnabled(true);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                LogManager.logger.error("LegalScreen: onReceivedError():" + description);

                handleResponseError();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default WebViewClient handling cancels the load, so an SSL failure ends in
                // the same retry dialog as a network error.
                super.onReceivedSslError(view, handler, error);

                LogManager.logger.error("LegalScreen: onReceivedSslError():" + error);

                handleResponseError();
            }
        });
    }

    /**
     * Blocks acceptance and shows a non-cancelable dialog whose action is to try again.
     */
    private void handleResponseError() {
        isApproveAllowed = false;
        acceptButton.setEnabled(false);

        BaseAlertDialogFragment.DialogActionListener listener = new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                // The load is asynchronous, so the flag is already true again when onPageFinished
                // of the reloaded page enables Accept.
                initWebView();
                isApproveAllowed = true;
            }

            @Override
            public void onNeutral() { }

            @Override
            public void onNegative() { }
        };

        if (this != null && this instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = ((FragmentActivity) this);
            // The dialog is shown only while the activity is not finishing.
            if (!fragmentActivity.isFinishing()) {
                BaseAlertDialogFragment dialog =
                        BaseAlertDialogFragment.createWithTitle(R.string._3g_but_no_internet_dialog_title);
                dialog.setMessageResId(R.string.dlg_no_internet_connection);
                dialog.setPositiveButtonText(R.string.try_again);
                dialog.setNeutralButtonText(-1);
                dialog.setNegativeButtonText(-1);
                dialog.setShowCancel(false);
                dialog.setCancelable(false);

                // The listener is registered through a static setter on BaseAlertDialogFragment,
                // not on this dialog instance.
                BaseAlertDialogFragment.setListener(listener);
                dialog.show(fragmentActivity.getSupportFragmentManager(), "dialog");
            }
        }
    }

    private void setListeners() {
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If a load error has blocked approval, the tap reloads the terms rather than
                // accepting them.
                if (isApproveAllowed) {
                    onAcceptButtonClicked();
                } else {
                    initWebView();
                }
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeclineButtonclicked();
            }
        });
    }


    private void onDeclineButtonclicked() {
        // Decline both finishes this screen and sends the task to the background, so no screen
        // below it comes into view.
        reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.TAP_ON_CANCEL);
        finish();
        moveTaskToBack(true);
    }

    private void backWelcomeScreen() {
        // Replaces this screen with WelcomeScreen, with the intent prepared by the base class's
        // setIntentProperties.
        Intent backToLoginIntent = new Intent(this, WelcomeScreen.class);
        setIntentProperties(backToLoginIntent);
        startActivity(backToLoginIntent);
        finish();
    }

    private void onAcceptButtonClicked() {
        reportEvent(ReportCategory.USER_ACTIONS_V1, CallEvent.TAP_ON_ACCEPT);
        SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
        editor.putBoolean("user_accepted_legal_terms", true);
        // commit writes synchronously, so isShouldShowLegalScreen already sees the acceptance when
        // the next screen starts.
        editor.commit();

        // When terms come after validation, the provisioning flow starts and this screen stays
        // open. Otherwise the registration screen replaces it.
        if (FeatureConfig.getBoolean2("registration_show_terms_after_validation")) {
            startActivity(KandyApplication.getInstance().getProvisionType().createIntent(this));
        } else {
            Intent registerIntent =
                    new Intent(this, BaseUserRegistrationActivity.getRegisterClass());
            setIntentProperties(registerIntent);
            startActivity(registerIntent);
            finish();
        }
    }

    @Nullable
    @Override
    protected Dialog onCreateDialog(int id) {
        LogManager.logger.verbose("ConfirmRegistrationActivity onCreateDialog id = " + id);

        // DialogFactory gets the first chance at each id. Only ids it returns null for fall
        // through to the base implementation.
        Dialog dialog = DialogFactory.createDialog(id, this);


        if (dialog != null) return dialog;

        return super.onCreateDialog(id);
    }

    private void handleApplicationState(final KandyApplication.ApplicationState state) {
        // Posted with runOnUiThread so the progress dialog and activity changes happen on the UI
        // thread, whichever thread reports the state.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearProgressDialog();
                switch (state) {
                    case LOGIN_CANCELED:
                        clearProgressDialog();
                        break;

                    case SESSION_CREATED:
                    case RECONNECTING:
                    case DISCONNECTED: {
                        clearProgressDialog();

                        // In the terms-after-validation flow the screen stays open for these
                        // states. For example, with that setting on and no stored acceptance it
                        // returns here, while after acceptance it opens the home screen with
                        // CLEAR_TOP and closes.
                        if (LegalScreen.isShowTermsAfterValidation()) {

                            return;
                        }

                        finish();
                        Intent intent = new Intent(LegalScreen.this, BaseKandyActivity.getHomeScreenActivity());
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        break;
                    }
                }
            }
        });
    }


    /**
     * True only when the legal screen is still due (feature on and terms not accepted) and the
     * after-validation setting is on.
     */
    public static boolean isShowTermsAfterValidation() {
        boolean isEnableValidation = FeatureConfig.getBoolean2("registration_show_terms_after_validation");
        return isShouldShowLegalScreen() && isEnableValidation;
    }

    /**
     * For example, with featureShow_legal_screen on and no stored flag this is true. Once
     * onAcceptButtonClicked stores true, it is false.
     */
    public static boolean isShouldShowLegalScreen() {
        SharedPreferences startPreferences = KandyApplication.getInstance().getStartPreferences();
        boolean isAcceptedTerms = startPreferences.getBoolean("user_accepted_legal_terms", false);
        return FeatureConfig.getBoolean2("featureShow_legal_screen") && !isAcceptedTerms;
    }
}
