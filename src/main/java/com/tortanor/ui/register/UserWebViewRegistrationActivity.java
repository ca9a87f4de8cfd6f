/*
 * Runs registration inside a WebView that loads the configured registration URL with device
 * details added as query parameters. The page reports completion through the JavaScript bridge.
 * The result is accepted only while the current page has the registration URL's scheme and host;
 * parseResponse then stores the user id, the validated flag and the refresh URI, hands the token
 * to the SDK session, and logs in. A connectivity monitor is registered in onCreate and released
 * in onDestroy, and it calls update(), which shows a no-internet dialog when the connection drops.
 * If the start preferences already mark the user as validated, onCreate goes straight to the home
 * screen and never builds the WebView. Load errors are mapped to error dialogs, after which the
 * page is blanked.
 */
package com.tortanor.ui.register;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.events.z;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.RegistrationData;
import com.talsatix.comm.AndroidDeviceConnectivityMonitor;
import com.talsatix.comm.NetworkMonitor;
import com.talsatix.comm.country.VerificationMethods;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.tortanor.ui.BaseKandyActivity;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity represent UI for WebView registration.
 */
public class UserWebViewRegistrationActivity extends BaseUserRegistrationDialogActivity implements Observer {

    /**
     * Preference key for the address-book answer. The permission dialog is shown only while it is
     * false.
     */
    private static final String KEY_ALLOW_USE_AB = "ALLOW_USE_ADDRESSBOOK";

    /**
     * Created and registered in onCreate before the validated check, so it is registered even when
     * the activity skips ahead. onDestroy releases it and nulls it.
     */
    @Nullable
    private NetworkMonitor mConnectivityMonitor;

    /**
     * Holds the no-internet dialog. noInternet and refresh dismiss a showing one before replacing
     * it or reloading.
     */
    Dialog mDialog;

    /**
     * Stays null when onCreate skips to the home screen. refresh checks for that case before using
     * it.
     */
    @Nullable
    private WebView mWebView = null;

    /** Url of the page currently loaded in the WebView */
    @Nullable
    private volatile String mCurrentPageUrl = null;


    @Override
    public void update(Observable observable, Object data) {
        // The progress dialog is cleared on every connectivity change. The no-internet dialog
        // follows only when the connection is unavailable.
        clearProgressDialog();
        if (mConnectivityMonitor.isAvailable()) {
            LogManager.logger.info("UserWebViewRegistrationActivity:update(...) internet connection restored");
            return;
        }

        LogManager.logger.info("UserWebViewRegistrationActivity:update(...) internet connection disapears");
        noInternet();
    }

    /** Represents JS bridge */
    public final class LoginBridge {

        /**
         * @param responseJson response with params
         */
        @JavascriptInterface
        public final void onLoginFinished(String responseJson) {
            // JavaScript interface methods run on a WebView thread rather than the UI thread. That
            // is why the page URL is read from the volatile field that onPageStarted writes.
            try {
                LogManager.logger.info("UserWebViewRegistrationActivity:onLoginFinished(...)");
                // A page on the same host but loaded over http instead of the configured https is
                // rejected here, because the scheme differs.
                if (!isRegistrationPage(mCurrentPageUrl)) {
                    LogManager.logger.warn("UserWebViewRegistrationActivity:onLoginFinished(...) ignored, page is not on registration host : " + mCurrentPageUrl);
                    return;
                }
                // Malformed JSON throws JSONException, which is caught below and only logged.
                JSONObject mainPayload = new JSONObject(responseJson);
                parseResponse(mainPayload);
            } catch (JSONException exception) {
                LogManager.logger.error("UserWebViewRegistrationActivity:onLoginFinished(...) failed with exception : " + exception.getLocalizedMessage());
            }
        }
    }

    /**
     * Compares only the scheme and host, ignoring case; the path and port are not checked. A null
     * URL, or a registration URL with no host or scheme, makes every page fail the check.
     */
    private boolean isRegistrationPage(@Nullable String url) {
        if (url == null) {
            return false;
        }
        Uri pageUri = Uri.parse(url);
        Uri registrationUri = Uri.parse(FeatureConfig.getString("url_registration"));
        String host = registrationUri.getHost();
        String scheme = registrationUri.getScheme();
        return host != null && scheme != null
                && host.equalsIgnoreCase(pageUri.getHost())
                && scheme.equalsIgnoreCase(pageUri.getScheme());
    }

    /**
     * Parses returned response check fields that important for next call registration services. If any required field will be missed, registration cannon be start
     */
    private void parseResponse(@NonNull JSONObject respJson) throws JSONException {
        LogManager.logger.debug("UserWebViewRegistration:parseResponse");
        // optString returns an empty string for missing keys, so the emptiness check below catches
        // both absent and empty values.
        String userId = respJson.optString("user_id");
        String userAccessToken = respJson.optString("token");
        String refreshUri = respJson.optString("refresh_uri");
        // Without a user id or token, the error dialog is shown and nothing is stored. An empty
        // refresh_uri does not stop registration and is stored as it is.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(userAccessToken)) {
            LogManager.logger.error("UserWebViewRegistrationActivity:parseResponse(...) userId or userAccessToken is empty or not exist ");
            showDialog(1);
            return;
        }
        RegistrationData registrationData = KandyApplication.getInstance().getWakeLockHolder().getRegistrationData();
        registrationData.setUserId(userId);
		SharedPreferences.Editor settings = KandyApplication.getInstance().getStartPreferences().edit();
		// USER_VALIDATED is committed before login. Once it is set, the next onCreate of this
		// activity skips straight to the home screen.
		settings.putBoolean("USER_VALIDATED",true);
		settings.commit();
        settings = KandyApplication.getInstance().getStartPreferences().edit();
        settings.putString("refresh_uri",refreshUri);
        settings.commit();
        ((z) KandySdk.getSession().a()).a(userAccessToken);

        // Saves the registration data only after the user id has been set on it above, and then
        // logs in with the same token that was given to the session.
        KandyApplication.getInstance().saveUserDataAfterActivation(registrationData);
        // Logs in with the page's token, as the header-enrichment activation does.
        KandyApplication.getInstance().getConnectionManager().loginWithToken(userAccessToken);

    }

    @Override
    protected void sendRegistrationRequest(VerificationMethods.VerificationMethod verificationMethod, boolean b) {
        // The verification method and flag are ignored. A registration request here simply reloads
        // the registration page.
        refresh();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConnectivityMonitor = new AndroidDeviceConnectivityMonitor(this);
        mConnectivityMonitor.addObserver(this);
        mConnectivityMonitor.register();


        // A user who is already validated never sees the WebView. skip() opens the home screen and
        // finishes this activity.
        if (KandyApplication.getInstance().getStartPreferences().getBoolean("USER_VALIDATED", false)) {
            LogManager.logger.info("UserWebViewRegistrationActivity:onCreate(...) hasValidation == true - skip " + getClass().getSimpleName());
            skip();
            return;
        }
        setContentView(R.layout.register_web);
        mWebView = (WebView) this.findViewById(R.id.register_webview);

        // The cache is cleared before the first load and LOAD_NO_CACHE is set below, so pages are
        // fetched fresh each time.
        clearWebCache(mWebView);

        // The bridge is exposed to page scripts as WebLoginInterface. It works only because
        // JavaScript is enabled just below.
        mWebView.addJavascriptInterface(new LoginBridge(), "WebLoginInterface");
        mWebView.setWebChromeClient(new WebChromeClient());
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        // Uses a hardware layer from API 19 on and a software layer below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                LogManager.logger.info("UserWebViewRegistrationActivity:onCreate(...) WebViewClient.onPageFinished() url : " + url);
                clearProgressDialog();
            }

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                // Records the URL at page start, so the bridge's origin check sees the page that
                // is loading now.
                mCurrentPageUrl = url;
                super.onPageStarted(view, url, favicon);
                LogManager.logger.info("UserWebViewRegistrationActivity:onCreate(...) WebViewClient.onPageStarted() url : " + url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The default superclass behaviour cancels the load. The progress dialog is then
                // cleared and dialog 6410 is shown.
                super.onReceivedSslError(view, handler, error);
                LogManager.logger.warn("UserWebViewRegistrationActivity:onCreate(...) WebViewClient.onReceivedSslError()");
                clearProgressDialog();
                showDialog(6410);
            }

            @Override
            public void onReceivedError(@NonNull WebView view, int errorCode, String description, final String failingUrl) {
                LogManager.logger.error("UserWebViewRegistrationActivity:onCreate(...) WebViewClient.onReceivedError() errorCode : " + errorCode + " failing uri : " + failingUrl + " desc : " + description);
                clearProgressDialog();

                // Dialog ids by error: IO and connect errors show 1031, host lookup shows the
                // no-internet dialog, timeout shows 408, SSL handshake failure shows 6410, and
                // anything else shows 1.
                switch (errorCode) {
                    case WebViewClient.ERROR_IO:
                    case WebViewClient.ERROR_CONNECT:
                        showDialog(1031);
                        break;
                    case WebViewClient.ERROR_HOST_LOOKUP:
                        noInternet();
                        break;
                    case WebViewClient.ERROR_TIMEOUT:
                        showDialog(408);
                        break;
                    case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                        showDialog(6410);
                        break;
                    case WebViewClient.ERROR_UNKNOWN:
                    default:
                        showDialog(1);
                        break;
                }
                // Loading about:blank replaces the WebView's own error page with an empty one.
                view.loadUrl("about:blank");
            }
        });
        mWebView.loadUrl(getFullUrl());
        mWebView.requestFocus(View.FOCUS_DOWN);

        // On down and up events, focus is requested when the view lacks it so that fields in the
        // page can get keyboard input. Returning false lets the WebView still handle the touch.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (v.hasFocus()) {
                            break;
                        }
                        v.requestFocus();
                        break;
                }
                return false;
            }
        });

        // show AddressBook dialog only for API < 23.
        boolean showDialogAllowUseAddressBook = KandyApplication.getInstance().getStartPreferences().getBoolean(KEY_ALLOW_USE_AB, false);
        // Shown only when the feature is on, the user has not already allowed it, and the device
        // runs below API 23.
        if (FeatureConfig.getBoolean2("feature_show_allow_use_addressbook") && !showDialogAllowUseAddressBook && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            showDialogAllowUseAddressBook();
        }
    }

    /**No internet scenario handling*
     * Present dialog which inform that absent Internet connectivity
     */
    private void noInternet() {

        // Any showing dialog is dismissed first so dialogs do not stack. The try-again dialog
        // comes from the base class, and cancelling it finishes the activity.
        if ( mDialog !=null && mDialog.isShowing() ) {
            mDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        mDialog = createRegistrationErrorWithTryAgainDialog(builder, 2005, -1, R.string.dlg_no_internet_connection);
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                UserWebViewRegistrationActivity.this.finish();
            }
        });
        mDialog.setCancelable(false);
        mDialog.show();
    }

    private void skip() {
        Intent start = new Intent(this, BaseKandyActivity.getHomeScreenActivity());
        // CLEAR_TOP brings an existing home screen forward and clears the activities above it.
        // finish() then removes this screen.
        start.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(start);
        finish();
    }

    private void clearWebCache(@NonNull WebView mWebView) {
        LogManager.logger.info("UserWebViewRegistrationActivity:clearWebCache(...)");
        // Passing true also deletes the disk cache files, not just the memory cache.
        mWebView.clearCache(true);
        mWebView.clearHistory();
    }


    /**
     * Dismisses any dialog, clears history so that back does not return to pages from before the
     * refresh, and reloads the full URL. Nothing is loaded if the WebView was never built.
     */
    public void refresh() {
        LogManager.logger.info("UserWebViewRegistrationActivity:refresh() web view");
        if ( mDialog !=null && mDialog.isShowing() ) {
            mDialog.dismiss();
        }

        if (mWebView!=null) {
            mWebView.clearHistory();
            mWebView.loadUrl(getFullUrl());
        }
    }

    @Override
    protected void onDestroy() {
        // The observer is removed before super.onDestroy so that update() is not called during or
        // after teardown. The null check makes a second call do nothing.
        if (mConnectivityMonitor != null) {
            mConnectivityMonitor.deleteObserver(this);
            mConnectivityMonitor.unregister();
            mConnectivityMonitor = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back steps through the WebView history and finishes the activity on the first page. Both
        // cases consume the key, and other keys go to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mWebView.canGoBack()) {
                    LogManager.logger.info("UserWebViewRegistrationActivity:onKeyDown() KEYCODE_BACK  mWebView.goBack()");
                    mWebView.goBack();
                } else {
                    LogManager.logger.info("UserWebViewRegistrationActivity:onKeyDown() cannot go back finish");
                    finish();
                } // case when webview has only one page
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * A null URL returns at once. Otherwise the cookies for the URL are read before
	 * removeAllCookie, and each name is then set again with an expiry date in the past.
	 */
	public static void clearCookies(@Nullable String url) {
		 LogManager.logger.warn("UserWebViewRegistrationActivity:clearCookies start clearing cookies for " + url);
	        if (url == null) {
	            LogManager.logger.warn("UserWebViewRegistrationActivity:clearCookies empty domain - return");
	            return;
	        }

		// createInstance must come before CookieSyncManager.getInstance, which the final sync call
		// relies on.
		CookieSyncManager.createInstance(KandyApplication.getInstance().getAppContext());
		CookieManager cookieManager = CookieManager.getInstance();

		String cookies = cookieManager.getCookie(url);
		cookieManager.removeAllCookie();

		// in case no cookies was set for current domain
		if (TextUtils.isEmpty(cookies)) {
			LogManager.logger.warn("UserWebViewRegistrationActivity:clearCookies no coockies for site " + url + " - return");
			return;
		}

		String[] splitCookies = cookies.split(";");
		for (int i = 0; i < splitCookies.length; i++) {
			// expire each cookie of the site by name
			String cookiePair = splitCookies[i];
			// For "a=1; b=2", the pairs "a=1" and " b=2" are trimmed to the names "a" and "b",
			// giving "a=" and "b=" with the past expiry date.
			String[] splitCookie = cookiePair.split("=");
			String clearedCookiesPair = splitCookie[0].trim() + "=";
			cookieManager.setCookie(url, clearedCookiesPair + "; Expires=Wed, 31 Dec 2012 23:59:59 GMT");
		}

		CookieSyncManager.getInstance().sync();
	}

    /**
     * Appends the session device id, platform, model, OS version, the client version 661 and
     * inapp=true to the configured URL. appendQueryParameter encodes each value.
     */
    public static String getFullUrl() {
        String targetUrl = FeatureConfig.getString("url_registration");
        com.ixroto.kandy.port.device.DeviceInfoProvider deviceInfo = com.ixroto.kandy.port.device.DeviceInfo2.getInstance().getDeviceInfo();
        Uri uri = Uri.parse(targetUrl)
                .buildUpon()
                .appendQueryParameter("device_native_id", KandySdk.getSession().a().b())
                .appendQueryParameter("device_family", deviceInfo.getPlatform())
                .appendQueryParameter("device_name", deviceInfo.getDeviceModel())
                .appendQueryParameter("device_os_version", deviceInfo.getOsVersion())
                .appendQueryParameter("client_sw_version", Integer.toString(661))
                .appendQueryParameter("inapp", "true")
                .build();
        LogManager.logger.debug("UserWebViewRegistrationActivity:getFullUrl " + uri.toString());
        return uri.toString();
    }


    private void showDialogAllowUseAddressBook() {

        // Passing -1 gives the dialog no title resource. setCancelable(false) forces the user to
        // choose allow or deny.
        BaseAlertDialogFragment dialogFragment = BaseAlertDialogFragment.createWithTitle(-1);

        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {

            @Override
            public void onPositive() {
                // Storing true keeps the dialog from being shown again on later launches.
                KandyApplication.getInstance().getStartPreferences().edit().putBoolean(KEY_ALLOW_USE_AB, true).commit();
            }

            @Override
            public void onNegative() {
                // Storing false leaves the dialog due again next time, and the registration screen
                // is closed.
                KandyApplication.getInstance().getStartPreferences().edit().putBoolean(KEY_ALLOW_USE_AB, false).commit();
                finish();

            }

            @Override
            public void onNeutral() {

            }
        });
        dialogFragment.setCancelable(false);
        dialogFragment.setMessageResId(R.string.contacts_permission_dialog_msg);
        dialogFragment.setPositiveButtonText(R.string.contacts_permission_allow_dialog_btn);
        dialogFragment.setNegativeButtonText(R.string.contacts_permission_deny_dialog_btn);
        dialogFragment.show(getSupportFragmentManager(), "contacts_alert");
    }

}
