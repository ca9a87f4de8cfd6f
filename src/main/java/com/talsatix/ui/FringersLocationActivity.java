/*
 * Shows a web page of contact locations in a WebView and turns clicks reported by that page into
 * audio calls, video calls or chats. onCreate builds the page URL from a configured base, the
 * session's domain and an optional user id from the intent, then passes it to initWebView with a
 * callback. The page calls JsBridge.onUserClicked with a JSON string, which the callback parses
 * before handleAction resolves the contact and starts the matching action. The toolbar title comes
 * from the intent's user name or a default string.
 */
package com.talsatix.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixroto.kandy.api.KandySdk;
import com.talsatix.KandyApplication;
import com.talsatix.ContactFactory;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.log.LogManager;
import com.tortanor.ui.BaseKandyActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FringersLocationActivity extends BaseKandyActivity {

    private static final String TAG = "FringersLocationActivity";

    private static final String ACTION = "action";
    private static final String QUERY_PARAM_USER_IDS = "user_ids";

    private static final String WEB_INTERFACE = "WebInterface";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fringers_location);
        String extraUserIds = getIntent().getStringExtra("USER_ID");
        String extraUserNames = getIntent().getStringExtra("userName");

        // The domain_name parameter always comes first, so user_ids can be appended with "&".
        String locationServiceUrl =
            FeatureConfig.getString("feature_locationServiceURL") +
            "?domain_name=" + KandySdk.getSession().b().c();

        if (extraUserIds != null) {
            // Wraps the single id as a one-element JSON array, so an id of abc adds
            // &user_ids=["abc"].
            locationServiceUrl += "&" + QUERY_PARAM_USER_IDS + "=[\"" + extraUserIds + "\"]";
        }
        LogManager.logger.log(TAG + " - BuildedURL: " + locationServiceUrl);

        initWebView(locationServiceUrl, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                LogManager.logger.log(TAG + " - response: " + response);
                // Both full_user_id and action are required. A missing key or malformed JSON
                // throws JSONException, which is printed, and the click is dropped.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String username = jsonObject.getString("full_user_id");
                    String action = jsonObject.getString(ACTION);
                    LogManager.logger.log(TAG + " - username: " + username);
                    LogManager.logger.log(TAG + " - action: " + action);
                    handleAction(action, username);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        setUpToolbar(extraUserNames);
    }

    /**
     * Only audio, video and chat are handled, and any other action does nothing. Each case first
     * resolves the id as a contact under TServiceId.EOFServiceId.
     */
    private void handleAction(@NonNull String action, String userId) {
        if (action.equals("audio")) {
            ContactsActionsHelper.startAudioCall(ContactFactory.resolveContact(new UserId(userId, TServiceId.EOFServiceId), null), this, false);
        } else if (action.equals("video")) {
            ContactsActionsHelper.startVideoCall(ContactFactory.resolveContact(new UserId(userId, TServiceId.EOFServiceId), null), (Activity) this, false);
        } else if (action.equals("chat")) {
            ContactsActionsHelper.openChat(ContactFactory.resolveContact(new UserId(userId, TServiceId.EOFServiceId), null), this, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Every menu item is reported as handled, but only Home does anything, by going back.
        return true;
    }

    private void setUpToolbar(@Nullable String userNames) {
        ActionBar toolbar = getSupportActionBar();
        // Without an action bar, neither the up arrow nor the title is set.
        if (toolbar == null) {
            return;
        }
        toolbar.setDisplayHomeAsUpEnabled(true);
        if (userNames != null) {
            toolbar.setTitle(userNames);
        } else {
            toolbar.setTitle(this.getString(R.string.contacts_locations));
        }
    }

    private void initWebView(@NonNull String url, @NonNull ResponseCallback callback) {
        WebView webView = (WebView) findViewById(R.id.locationWebView);
        configureWebView(webView);
        // Exposes the bridge to page scripts under the name WebInterface, so the page calls
        // WebInterface.onUserClicked(...).
        webView.addJavascriptInterface(new JsBridge(callback), WEB_INTERFACE);

        // add kandy headers
        Map<String, String> headers = new HashMap<>();
        KandyApplication.getInstance();
        final String sendUsernameInHeaders = KandyApplication.getFacadeUsername();
        // The KANDY-KEY header is sent only when the feature flag is on and a facade username
        // exists; otherwise the page loads with no extra headers.
        if (FeatureConfig.getBoolean("feature_enable_use_credentials_in_header")
                && !TextUtils.isEmpty(sendUsernameInHeaders)) {
            headers.put("KANDY-KEY", sendUsernameInHeaders);
        }

        webView.loadUrl(url, headers);
    }

    private void configureWebView(@NonNull WebView v) {
        WebSettings ws = v.getSettings();
        v.setWebChromeClient(new WebChromeClient());
        // JavaScript must be on for the page to call the bridge at all.
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setUseWideViewPort(true);
    }

    interface ResponseCallback {
        void onResponse(String response);
    }

    public final class JsBridge {

        private ResponseCallback callback;

        public JsBridge(ResponseCallback callback) {
            this.callback = callback;
        }

        /**
         * Only methods annotated with JavascriptInterface are callable from page scripts. A null
         * callback turns clicks into no-ops.
         */
        @JavascriptInterface
        public final void onUserClicked(String response) {
            if (callback != null) {
                callback.onResponse(response);
            }
        }
    }
}
