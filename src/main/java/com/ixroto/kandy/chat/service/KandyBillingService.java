/*
 * Fetches the signed-in user's active billing package status through a lazily created single
 * instance. onResult checks for a user access token, then issues an asynchronous GET whose reply
 * BillingResponseHandler parses for the UsageCallback.
 */
package com.ixroto.kandy.chat.service;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.billing.UsageCallback;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.listener.AbstractCallback;
import com.ixroto.kandy.listener.billing.BillingResponseHandler;
import com.ixroto.kandy.settings.KandyGlobalSettings;

public final class KandyBillingService extends AbstractCallback {

    private static KandyBillingService instance;

    @Override
    public final void onResult(UsageCallback callback) {
        KandyLog.logDebug("KandyBillingCoreService", "getUserCredit: ");
        String accessToken = HttpQueryBuilder
                .getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        // Rebuilt on each call from SdkConfig.sdkVersion; the path is relative to apiBaseUrl.
        String url = SdkConfig.sdkVersion + "/users/billing/packages/status/active";

        if (accessToken == null) {
            if (callback != null) {
                // accessToken is null on this branch, so the message reads "invalid access token:
                // null".
                callback.handleEvent(10510,
                        "invalid access token: " + accessToken);
            }
            return;
        }

        QueryParams queryParams = HttpQueryBuilder.withKey(accessToken);
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl, url,
                queryParams, new BillingResponseHandler(callback));
    }

    private KandyBillingService() {
        KandyLog.logDebug("KandyBillingCoreService", "initialize KandyBillingCoreService");
    }

    /**
     * Synchronized lazy creation; KandyProvider hands this instance out from getAccountHandlers.
     */
    public static synchronized KandyBillingService getInstance() {
        if (instance == null) {
            instance = new KandyBillingService();
        }
        return instance;
    }
}
