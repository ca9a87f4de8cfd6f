package com.ixroto.kandy.presence.response;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.dates.DateListCallback;
import com.ixroto.kandy.api.services.dates.DateProvider;
import com.ixroto.kandy.presence.model.PresenceInfo;
import com.ixroto.kandy.response.ResponseHandler;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the response from the Kandy Rest call and delivers it to the registered listener.
 */
public final class PresenceResponseHandler extends ResponseHandler {

    private static final String TAG = "KandyPresenceResponseHandler";

    private DateListCallback callback;

    /**
     * Explicit constructor
     *
     * @param listener listener which should be notify about result
     */
    public PresenceResponseHandler(DateListCallback listener) {
        super(listener);
        callback = listener;
    }

    /**
     * Parse the response from the Kandy Rest call and delivers it to the registered listener.
     *
     * @param result JSON object obtained from the Kandy Rest call to get the presence.
     */
    @Override
    public final void onSuccess(JSONObject result) {
        KandyLog.logDebug(TAG, "parseResponse: " + "result: " + result);

        // Only users with a nonzero last_seen end up here, as PresenceInfo entries. These are the
        // only results delivered.
        ArrayList<DateProvider> parsedResult = new ArrayList<>();
        // users with a last_seen of 0 are kept apart and not delivered
        ArrayList<UserUri> withoutPresence = new ArrayList<>();

        if (result != null) {
            try {
                // A missing or non-array "users" key throws to the catch below, and the callback
                // still gets the list built so far.
                JSONArray jsonArray = result.getJSONArray("users");
                if (jsonArray != null) {
                    // One malformed entry ends the loop. Entries parsed before it are kept and the
                    // rest are skipped.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String fullUserId;
                        long lastSeen;

                        lastSeen = jsonObject.getLong("last_seen");
                        fullUserId = jsonObject.getString("full_user_id");
                        UserUri user = new UserUri(fullUserId);
                        if (lastSeen == 0) {
                            withoutPresence.add(user);
                        } else {
                            PresenceInfo presenceInfo = new PresenceInfo();
                            presenceInfo.setUser(user);
                            // last_seen is read as milliseconds since the epoch, so 1500 becomes
                            // 1.5 seconds past it.
                            presenceInfo.setLastSeen(new Date(lastSeen));
                            parsedResult.add(presenceInfo);
                        }
                    }
                }
            } catch (JSONException e) {
                KandyLog.logError(TAG, "parseResponse:  " + e.getLocalizedMessage(), e);
            } catch (KandyGeneralException e) {
                KandyLog.logError(TAG, "initFromJson:  " + e.getLocalizedMessage(), e);
            }
        }

        // The callback runs even when result was null or parsing failed, then with an empty or
        // partial list.
        if (callback != null) {
            callback.onDatesReceived(parsedResult);
        }
    }
}
