/*
 * Shows a configurable web page (self care, an open space page or a FAQ) inside a WebView.
 * onCreate reads an intent extra to choose a FeatureConfig key in currentUrl, sets up the action
 * bar and the WebView, and then either restores saved WebView state or calls loadSCWebsite.
 * loadSCWebsite builds the final URL and copies cookies over from the registration page. It then
 * creates a WebViewBroadcastReceiver tied to the WebView and URL and sends a token broadcast.
 * onResume registers that receiver and onPause unregisters it. The back key walks the WebView
 * history and closes the activity when going back starts no new page within a timeout.
 */
package com.tortanor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.services.calls.UserAddress;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.util.CryptUtils;
import com.talsatix.util.LocaleParams;
import com.tortanor.WebViewBroadcastReceiver;
import com.tortanor.ui.register.UserWebViewRegistrationActivity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.IllegalFormatException;
import java.util.Timer;
import java.util.TimerTask;

public class SelfCareWebActivity extends KandyTitleActivity
{
    /**
     * Sent as the user agent on every request from this WebView in place of the platform default.
     */
    private static final String CUSTOM_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2; en-gb; Nexus One Build/FRF91) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    /**
     * Delay in milliseconds that onKeyDown waits after goBack before checking whether a new page
     * has started.
     */
    private static final int TIMEOUT_FOR_NEW_PAGE_LOADING = 1000;

    /**
     * Ids for the legacy showDialog/onCreateDialog mechanism; onCreateDialog builds a dialog for
     * each of them.
     */
    private static final int DLG_PLEASE_WAIT_ID = 2017;
    private static final int DLG_SUB_FAILED_ID = 2018;

    @Nullable
    private WebView mWebView;

    /**
     * Holds the URL of the last page that started loading; onKeyDown compares it before and after
     * the back timeout.
     */
    String mNewPageUrl;

    private TimerTask mTimeOutTask;
    private Timer mTimeoutTimer;

    @Nullable
    TextView mFringoutCredit;

    WebViewBroadcastReceiver webViewBroadcastReceiver;
    //sets the URL value by default url_self_care but can be changes to other urls
    String currentUrl = "url_self_care";
    private class MyWebViewClient extends WebViewClient
    {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Recording the started URL lets the back-key timer notice that a page began loading.
            mNewPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url)
        {
            // Every link is loaded in this same WebView instead of being handed to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            Toast.makeText(SelfCareWebActivity.this, "Error: " + description, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //in case we passed an intent extra for the urls
        openBundle();

        setContentView(R.layout.self_care_web);

        final Typeface normalFont = KandyApplication.getInstance().getFont(R.string.font_base_normal);

        if (FeatureConfig.getBoolean2("use_action_bar"))
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(createTitleString());
            (findViewById(R.id.self_care_header_layout)).setVisibility(View.GONE);
        }
        else
        {
            getSupportActionBar().hide();
            getSupportActionBar().setTitle("");
        }
        if(FeatureConfig.getBoolean2("featureShow_toolbar_custom_icon")){
            Drawable icon = ContextCompat.getDrawable(getApplicationContext(),R.drawable.back_btn);
            getSupportActionBar().setHomeAsUpIndicator(icon);
        }
        ((TextView)findViewById(R.id.txtFringoutTitle)).setTypeface(normalFont);

        mFringoutCredit = (TextView)findViewById(R.id.txtFringoutCredit);
        mFringoutCredit.setTypeface(normalFont);

        mWebView = (WebView)findViewById(R.id.webview);

        MyWebViewClient client = new MyWebViewClient();

        mWebView.setWebViewClient(client);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The progress bar is hidden only once loading reaches 100 and is not shown again
                // here for later pages.
                if (progress == 100) {
                    findViewById(R.id.progressBarWebView).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public boolean onJsAlert(WebView view, String url, @NonNull String message, @NonNull JsResult result) {
                // This one alert is logged and confirmed without being shown, and any other alert
                // goes through the default handling.
                if (message.contains("Local storage is not available.")) {
                    LogManager.logger.info(SelfCareWebActivity.class.getSimpleName() +
                            " alert: " + message);
                    result.confirm();
                    return true;
                }
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, @NonNull String message, @NonNull String defaultValue, @NonNull JsPromptResult result) {
                // Prompts with an empty message or a default value starting with "gap" are
                // cancelled silently.
                if (message.isEmpty() || defaultValue.startsWith("gap")) {
                    result.cancel();
                    return true;
                }
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });

        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setUserAgentString(CUSTOM_USER_AGENT);
        //first find the ZoomDensity class:
        try {
            Class<?> webSettingsClassObj  = Class.forName("android.webkit.WebSettings");

            Class<?>[] declaredClasses = webSettingsClassObj.getClasses();
            Class<?> zoomDensityClassObj = null;

            for( Class<?> classObj : declaredClasses )
            {
                if( classObj.getName().contains("ZoomDensity"))
                {
                    zoomDensityClassObj = classObj;
                }
            }

            Method method = WebSettings.class.getMethod("setDefaultZoom", zoomDensityClassObj);
            Enum<?> enumObj = Enum.valueOf((Class<Enum>) zoomDensityClassObj, "FAR");
            
            method.invoke(mWebView.getSettings(), enumObj);
        }
        catch (Exception ex) {
            LogManager.logger.error("SelfCareWebActivity: onCreate: unable to use setDefaultZoom");
            //report and go on without the default zoom, do not crash
            ex.printStackTrace();
        }

        // Restored state replaces a fresh load, so loadSCWebsite, and with it the creation of the
        // broadcast receiver, runs only on a first start.
        if(savedInstanceState != null)
        {
            mWebView.restoreState(savedInstanceState);
        }
        else
        {
            loadSCWebsite();
        }

    }
    /**
     * Maps the current key to its page title resource, and returns an empty string for any key it
     * does not list.
     */
    private String createTitleString(){
        String title = new String();
        switch (currentUrl){
            case "url_self_care":
                title = getResources().getString(R.string.selfCare_page_title);
                break;
            case "communicate_with_everyone_page":
                title = getResources().getString(R.string.user_profile_menu_item_my_open_space_title);
                break;
            case "url_faq":
                title = getResources().getString(R.string.more_info_help_faq);
                break;
            default:
                title = "";
                break;
        }
        return title;
    }
    //set the right URL
    private void openBundle() {
        // Any extra value other than the two listed keys falls back to url_self_care, and with no
        // extra the field keeps its default.
        if (getIntent() != null && getIntent().getStringExtra("WEB_URL") != null){
            String tempURL = getIntent().getStringExtra("WEB_URL");
            switch (tempURL){
                case "communicate_with_everyone_page":
                    currentUrl = "communicate_with_everyone_page";
                    break;
                case "url_faq":
                    currentUrl = "url_faq";
                    break;
                default:
                    currentUrl = "url_self_care";
                    break;
            }
        }
    }

    /**
     * For "a/page" the result is "a/page?" followed by the locale parameter, and for "a/page?x=1"
     * it is "a/page?x=1&" followed by the same parameter.
     */
    private String addLocaleAsQueryParam(String url){
        String s = "";
        if(url.contains("?")) {
            s = "&";
        }
        else {
            s = "?";
        }
        return url + s + LocaleParams.getLocaleParam();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.mTimeoutTimer != null) {
            this.mTimeoutTimer.cancel();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the back key is handled, and only when the WebView has history at an index above
        // zero; otherwise the base class handles the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack())
        {
            //If no new page starts loading within the timeout after going back,
            //the activity is closed

            if(mWebView.copyBackForwardList().getCurrentIndex() > 0){
                // The URL is captured before goBack. If onPageStarted has not replaced mNewPageUrl
                // after TIMEOUT_FOR_NEW_PAGE_LOADING ms, the back step loaded nothing new and the
                // activity finishes.
                final String pageUrl = mNewPageUrl;
                mWebView.goBack();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {

                    @Override
                    public void run()
                    {
                        // The timer fires once, and cancelling it lets its thread end.
                        timer.cancel();
                        if(pageUrl.equals(mNewPageUrl))
                        {
                            finish();
                        }
                    }
                }, TIMEOUT_FOR_NEW_PAGE_LOADING);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Nullable
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        if (id == DLG_PLEASE_WAIT_ID) {
            ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setTitle(R.string.subscribing_to_fringout);
            progressDlg.setMessage(getString(R.string.please_wait));
            return progressDlg;
        }
        else if (id == DLG_SUB_FAILED_ID) {
            AlertDialog alert = new AlertDialog.Builder(this).create();

            alert.setMessage(getString(R.string.msg_fringout_subscription_failed));
            alert.setButton(getString(R.string.ok_label), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(@NonNull DialogInterface dialog, int i) {
                    dialog.dismiss();
                    // Dismissing the subscription failure dialog also closes the activity.
                    finish();
                }
            });
            return alert;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Paired with restoreState in onCreate so that a recreated activity shows the same page
        // and history.
        mWebView.saveState(outState);
    }

    protected void loadSCWebsite()
    {
        // The selected page's entry must be set; the toast names the selected page's title.
        if (TextUtils.isEmpty(FeatureConfig.getString(currentUrl))) {
            LogManager.logger.info("SelfCareWebActivity:createSelfCareURL:  url self care is empty");
                // The message format is filled with the title from createTitleString, for example
                // the FAQ title when the key is url_faq.
                Toast.makeText(this, String.format(getString(R.string.self_care_url_is_not_valid), createTitleString()), Toast.LENGTH_LONG).show();
            return;
        }

        final String url = createSelfCareURL();

        // the url may carry the access token, so only the page key is logged and reported
        LogManager.logger.info("SelfCareWebActivity:loadSCWebsite:  url = " + currentUrl);

        KandyApplication.getInstance().getAnalyticsReporter().sendEventByType(ReportCategory.USER_ACTIONS_V1, CallEvent.MY_ACCOUNT_LOGIN, currentUrl, 0);

        // Cookies set for the registration page are copied onto the target URL, so the page can
        // open with that session.
        final String cookie = CookieManager.getInstance().getCookie(UserWebViewRegistrationActivity.getFullUrl());
        if (cookie != null) {
            CookieManager.getInstance().setCookie(url, cookie);
        }

        // This is the only place the receiver is created, and onResume registers whatever instance
        // this field holds at that point.
        webViewBroadcastReceiver = new WebViewBroadcastReceiver(mWebView, url);
        WebViewBroadcastReceiver.sendTokenBroadcast();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Unregistering a receiver that was never registered throws, so the exception is caught
        // and only logged.
        WebViewBroadcastReceiver receiver = webViewBroadcastReceiver;

        try {
            Context context = KandyApplication.getInstance().getAppContext();
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            LogManager.logger.info("WebViewBroadcastReceiver:registerReceivers failed to unregister broadcast receivers");
        }
        LogManager.logger.info("WebViewBroadcastReceiver:registerReceivers Broadcast receivers are unregistered.");
    }

    public String createSelfCareURL()
    {
        String url = null;
        try {
            String newURL = new String();
            String tempURL = new String();
            // Only the self care key is formatted with the encoded access token and a hashed user
            // id; for the open space page the format takes the part of user_id before '@', so
            // "name@host" gives "name".
            switch (currentUrl){
                case "url_self_care":
                    String accessTocken = getAccessTocken();
                    if (accessTocken == null) {
                        // Without a token the raw configured URL is returned unformatted and
                        // without the locale parameter.
                        return FeatureConfig.getString("url_self_care");
                    }
                    String userId = getSelfCareUserId();
                    tempURL = FeatureConfig.getString("url_self_care");
                    newURL = String.format(tempURL, accessTocken, userId);
                    break;
                case "communicate_with_everyone_page":
                    final String username = KandyApplication.getInstance().getStartPreferences().getString("user_id", null).split("@")[0] ;
                    tempURL = FeatureConfig.getString("communicate_with_everyone_page");
                    newURL = String.format(tempURL, username);
                    break;
                case "url_faq":
                    newURL = FeatureConfig.getString("url_faq");
                    break;
                default:
                    return FeatureConfig.getString("url_self_care");
            }
            url = addLocaleAsQueryParam(newURL);

        }
        catch(NullPointerException npe){
            // On a null value or a bad format, url stays null and the method falls back to the raw
            // self care URL, even when another page was selected.
            LogManager.logger.info("SelfCareWebActivity:createSelfCareURL:  one of the params is null  Exception: " + npe.toString());
        }
        catch(IllegalFormatException ife){
            LogManager.logger.info("SelfCareWebActivity:createSelfClareURL:  the format is Illegal  Exception: " + ife.toString());
        }

        return url == null ? FeatureConfig.getString("url_self_care") : url;
    }

    protected void onSubscriptionFailed()
    {
        // Cancels the timeout timer and then, on the UI thread, replaces the please-wait dialog
        // with the failure dialog.
        mTimeoutTimer.cancel();
        runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                dismissDialog(DLG_PLEASE_WAIT_ID);
                showDialog(DLG_SUB_FAILED_ID);
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Context context = KandyApplication.getInstance().getAppContext();
        context.registerReceiver(webViewBroadcastReceiver, new IntentFilter("com.tortanor.BroadcastReceiver"));
        LogManager.logger.info("WebViewBroadcastReceiver:registerReceivers Broadcast receivers are registered.");
        // The credit text view is hidden each time the activity resumes.
        mFringoutCredit.setVisibility(View.INVISIBLE);
    }

    private String getAccessTocken()
    {
        String encodedAT = null;
        KandyApplication.getInstance();
        // The value returned by getFacadeUsername is used as the access token and is URL-encoded
        // as UTF-8 so it can sit inside a query string.
        final String accessTocken = KandyApplication.getFacadeUsername();

        if (accessTocken == null) {
            LogManager.logger.error("SelfCareWebActivity:getAccessTocken: no access token");
            return null;
        }
        try {
            encodedAT = URLEncoder.encode(accessTocken, "UTF-8");
        }
        catch (UnsupportedEncodingException uee) {
            // If UTF-8 is unsupported, the token is used unencoded and the error is logged.
            encodedAT = accessTocken;
            LogManager.logger.error("SelfCareWebActivity:getAccessTocken:  encode accessTocken failed Exception" + uee);
        }

        return encodedAT;
    }

    @NonNull
    private String getSelfCareUserId()
    {
        String userId = null;
        try {
            UserAddress userUri = new UserAddress(KandyApplication.getInstance().getUsername());
            userId = userUri.b();
        }
        catch (com.ixroto.kandy.api.d.SdkException uee ) {
            LogManager.logger.info("SelfCareWebActivity:getUserId:  Exception: " + uee);
        }
        // The id is hashed with SHA-256 as hex before it goes into the URL; when UserAddress
        // throws, userId is still null at this point.
        return CryptUtils.sha256Hex(userId);
    }
}
