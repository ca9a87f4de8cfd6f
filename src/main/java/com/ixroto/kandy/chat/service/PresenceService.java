/*
 * Looks up last-seen presence for a list of users. It checks the input list and the user access
 * token, then sends all the users' URIs as one JSON array string in the users query parameter. An
 * asynchronous GET goes to the last_seen endpoint, and PresenceResponseHandler passes the reply to
 * the caller's listener. A single instance is created lazily by getInstance.
 */
package com.ixroto.kandy.chat.service;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.dates.DateListCallback;
import com.ixroto.kandy.communication.HttpQueryBuilder;
import com.ixroto.kandy.communication.HttpRequestHelper;
import com.ixroto.kandy.communication.QueryParams;
import com.ixroto.kandy.config.SdkConfig;
import com.ixroto.kandy.presence.PresenceNotifier;
import com.ixroto.kandy.presence.response.PresenceResponseHandler;
import com.ixroto.kandy.settings.KandyGlobalSettings;

import java.util.ArrayList;

import org.json.JSONArray;

public final class PresenceService extends PresenceNotifier {

    private static PresenceService instance = null;

    @Override
    public final void onUsersPresence(ArrayList<UserUri> records, DateListCallback listener) {

        // A null list is rejected with code 50000 before the token is even checked; an empty list
        // is not rejected and is sent as the array string "[]".
        if (records == null) {
            if (listener != null) {
                listener.handleEvent(50000,
                        "Parameter - records is null");
            }
            return;
        }

        String accessToken = HttpQueryBuilder.getAccessToken(HttpQueryBuilder.AccessTokenType.USER);
        // Only a null token is rejected here, with code 10510; an empty token is passed on.
        if (accessToken == null) {
            KandyLog.logError("KandyPresenceCoreService", "retrievePresence:  invalid accessToken");
            if (listener != null) {
                listener.handleEvent(10510,
                        "Invalid access token");
            }
            return;
        }

        QueryParams params = HttpQueryBuilder.withKey(accessToken);

        JSONArray uris = new JSONArray();
        // URIs keep list order; for example, two users become a JSON array string holding their
        // two URIs.
        for (int i = 0; i < records.size(); i++) {
            uris.put(records.get(i).getUri());
        }

        params.put("users", uris.toString());

        String endpoint = SdkConfig.ROOT_PATH + "/users/presence/last_seen";
        HttpRequestHelper.getAsync(KandyGlobalSettings.getInstance().apiBaseUrl, endpoint,
                params, new PresenceResponseHandler(listener));
    }

    /**
     * Creates the instance on first call and returns the same stored one afterwards.
     */
    public static PresenceService getInstance() {
        if (instance == null) {
            instance = new PresenceService();
        }
        return instance;
    }
}
