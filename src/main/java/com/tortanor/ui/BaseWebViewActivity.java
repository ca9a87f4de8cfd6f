/*
 * Hosts a WebView for subclasses. setupWebViewSettings binds the view by id, enables JavaScript,
 * zoom controls, DOM storage and geolocation, and attaches the two nested clients. Every link the
 * page follows goes through BaseWebViewClient, which asks shouldHandleUrl and records the URL in
 * mNewPageUrl before loading it. onKeyDown reads that field one second after a Back press to
 * decide whether to close the activity.
 */
package com.tortanor.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseWebViewActivity extends KandyTitleActivity {

    /**
     * Delay in milliseconds that the back-press timer waits after goBack() before comparing
     * mNewPageUrl.
     */
    private static final int TIMEOUT_FOR_NEW_PAGE_LOADING = 1000;

    @Nullable
    protected WebView mWebView;
    /**
     * Last URL passed to loadUrl by shouldOverrideUrlLoading, or null before any link is handled.
     * The back-press timer task reads it on the Timer's own thread.
     */
    private String mNewPageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remote WebView debugging is switched on only in debug mode and only on API 19 (KITKAT)
        // or later, where the static setter exists.
        if (FeatureConfig.isDebugMode()) {
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.KITKAT){
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebViewSettings(final int webViewID) {
        // mWebView stays null until a subclass calls this after its layout is set. onKeyDown and
        // onSaveInstanceState both read it.
        mWebView = (WebView) findViewById(webViewID);

        mWebView.setWebViewClient(new BaseWebViewClient());
        mWebView.setWebChromeClient(new WebChromeClientImpl());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        setZoomDensity(mWebView);


    }

    private void setZoomDensity(@NonNull WebView view) {
        try {
            // setDefaultZoom takes an enum nested in WebSettings, so that enum is found by
            // scanning the nested classes for a name containing ZoomDensity; if several match, the
            // last one wins. Any exception, including when nothing matches, is caught and logged.
            final Class<?>[] webSettings = Class.forName("android.webkit.WebSettings").getClasses();
            Class<?> densityClassName = null;
            for (Class<?> webSetting : webSettings) {
                // Look for ZoomDensity
                if (webSetting.getName().contains("ZoomDensity")) {
                    densityClassName = webSetting;
                }
            }
            final Method defaultZoom = WebSettings.class
                    .getMethod("setDefaultZoom", densityClassName);
            final Object zoomDensity = Enum.valueOf((Class) densityClassName, "FAR");
            defaultZoom.invoke(view.getSettings(), zoomDensity);
        } catch (Exception e) {
            LogManager.logger.error(tag() + "setZoomDensity: unable to use setDefaultZoom");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack() && mWebView.copyBackForwardList().getCurrentIndex() > 0) {
            // Back steps through history only when there is an earlier entry. Example: Back is
            // pressed while mNewPageUrl is "x"; if one second later it still equals "x", the task
            // finishes the activity. A fresh request for the same URL also counts as unchanged,
            // since only the values are compared.
            final String previousUrl = mNewPageUrl;
            mWebView.goBack();
            // Each Back press creates its own Timer, and the task cancels it after its single run.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    if (previousUrl == null ? mNewPageUrl == null : previousUrl.equals(mNewPageUrl)) {
                        // No new page was requested since goBack() => finish this Activity
                        finish();
                    }
                }
            }, TIMEOUT_FOR_NEW_PAGE_LOADING);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts the WebView's back/forward history into the same bundle as the activity state.
        super.onSaveInstanceState(outState);

        // Save the state of the WebView
        mWebView.saveState(outState);
    }

    private String tag() {
        return this.getClass().getSimpleName();
    }

    /**
     * Hook for subclasses. Returning false makes the client drop the link, because
     * shouldOverrideUrlLoading reports it as handled either way.
     */
    protected boolean shouldHandleUrl(final WebView view, final String url) {
        return true;
    }

    protected class BaseWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(@NonNull final WebView view, final String url) {
            // Returning true always stops the WebView's own navigation. A URL loads only through
            // loadUrl here, after mNewPageUrl is updated for onKeyDown.
            if (shouldHandleUrl(view, url)) {
                mNewPageUrl = url;
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            Toast.makeText(BaseWebViewActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();
        }

    }

    private final class WebChromeClientImpl extends WebChromeClient {
        WebChromeClientImpl() {
        }

        @Override
        public void onProgressChanged(final WebView view, final int newProgress) {
            // The bar is hidden only at 100 percent and only if the current layout contains it.
            if (newProgress == 100) {
                final View progressBar = findViewById(R.id.progressBarWebView);
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        }

        @Override
        public boolean onJsAlert(final WebView view, final String url, @NonNull final String message, @NonNull final JsResult result) {
            // Alerts containing this text are logged and confirmed without showing a dialog; all
            // others get the default handling.
            if (message.contains("Local storage is not available.")) {
                LogManager.logger.debug(BaseWebViewActivity.this.tag() + " alert: " + message);
                result.confirm();
                return true;
            }
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(final WebView view, final String url, @NonNull final String message, @NonNull final String defaultValue, @NonNull final JsPromptResult result) {
            // Prompts with an empty message, or with a default value starting with gap, are
            // cancelled without a dialog, so the script's prompt() receives null.
            if (message.isEmpty() || defaultValue.startsWith("gap")) {
                result.cancel();
                return true;
            } else {
                return super.onJsPrompt(view, url, message, defaultValue, result);

            }
        }
    }
}
