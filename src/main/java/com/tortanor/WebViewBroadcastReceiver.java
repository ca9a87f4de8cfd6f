/*
 * Loads a given URL into a WebView when a "com.tortanor.BroadcastReceiver" broadcast arrives. It
 * adds a bearer Authorization header when the broadcast reports success, facade login is enabled
 * and a client token is stored. sendTokenBroadcast marks a token refresh as in progress and
 * broadcasts the token request.
 */
package com.tortanor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.talsatix.KandyApplication;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.HashMap;
import java.util.Map;

public class WebViewBroadcastReceiver extends BroadcastReceiver {


    WebView webView;
    String url;

    public WebViewBroadcastReceiver(WebView webView, String urlToLoad){
        this.webView = webView;
        this.url = urlToLoad;
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        if (intent.getAction().equals("com.tortanor.BroadcastReceiver")) {

            boolean isSuccess = intent.getBooleanExtra("isSuccess",false);
            // Empty headers are used when the broadcast reports failure or no token applies, so
            // the URL still loads, just without authorization.
            Map<String, String> headers = new HashMap<String, String>();

            if(isSuccess){

                SharedPreferences startPrefs = KandyApplication.getInstance().getStartPreferences();
                // The token is read fresh on each broadcast rather than cached.
                String kandyToken = startPrefs.getString("client_token", null);

                if((FeatureConfig.getBoolean2("featureEnable_loginWithFacade"))    && kandyToken != null){
                    headers.put("Authorization", "Bearer " + kandyToken);
                }
            }
            webView.loadUrl(url, headers);
        }
    }

    public static void sendTokenBroadcast(){

        final Intent intent = new Intent();
        intent.setAction("com.immmr.facade.oauth.TokenBroadcastReceiver");
        intent.putExtra("isWebView",true);
        intent.putExtra("isPendingRequest",true);
        // The flag is set before the broadcast goes out, so it is already true when any receiver
        // handles the request.
        FringConnectionManager.uatRefreshInProgress.set(true);
        LogManager.logger.debug("WebViewBroadcastReceiver:sendBroadcastForToken set isExecutingRequestForUAT to true");
        LogManager.logger.debug("WebViewBroadcastReceiver:sendBroadcastForToken refresh token request is sent.");
        KandyApplication.getInstance().getAppContext().sendBroadcast(intent);
    }
}
