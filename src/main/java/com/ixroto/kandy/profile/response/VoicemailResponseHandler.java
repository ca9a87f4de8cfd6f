package com.ixroto.kandy.profile.response;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.profile.KeyValueCallback;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse the response from the Kandy Rest call and delivers the system and personal greeting
 * ids to the registered listener.
 */
public class VoicemailResponseHandler extends ResponseHandler {

    private static final String TAG = "c";

    private KeyValueCallback voicemailCallback;

    /**
     * Explicit constructor
     *
     * @param listener listener which should be notify about result
     */
    public VoicemailResponseHandler(KeyValueCallback listener) {
        super(listener);
        voicemailCallback = listener;
    }

    /**
     * Parse the response from the Kandy Rest call and delivers the system and personal greeting
     * ids to the registered listener.
     *
     * @param result JSON object obtained from the Kandy Rest call to have the voicemail
     */
    @Override
    public final void onSuccess(JSONObject result) {

        KandyLog.logDebug(TAG, " parseResponse: " + result);
        JSONArray resArray;
        JSONObject content;
        String SystemUuid = null;
        String PersonalUuid = null;
        try {
            // A missing "greetings" array reports 402 to the callback and nothing more.
            resArray = result.getJSONArray("greetings");
        } catch (JSONException e) {
            KandyLog.logError(TAG, "parseResponse: " + e.getLocalizedMessage());
            if(voicemailCallback!=null){
                voicemailCallback.handleEvent(402, "Failed to parse User Voicemail response");
            }
            resArray = null;
            return;
        }

        if (resArray != null) {
            try {
                // The system id is read only from index 0 and the personal id only from index 1.
                // Entries in any other order leave the ids null.
                content = resArray.getJSONObject(0);
            } catch (JSONException e) {
                e.printStackTrace();
                content = null;
            }
            if (content != null) {
                try {
                    SystemUuid = content.getString("system_content_uuid");
                } catch (JSONException e) {
                    e.printStackTrace();
                    SystemUuid = null;
                }
            }
        }
        // Runs independently of the block above, so a bad first entry does not prevent reading the
        // second.
        if (resArray != null) {
            try {
                content = resArray.getJSONObject(1);
            } catch (JSONException e) {
                e.printStackTrace();
                content = null;
            }

            if (content != null) {
                try {
                    PersonalUuid = content.getString("personal_content_uuid");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Each id is null when its array entry or key is missing.
        voicemailCallback.onKeyValueReceived(SystemUuid, PersonalUuid);

    }
}
