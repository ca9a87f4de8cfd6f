/*
 * Turns a create-and-invite server reply into a ConferenceRoom plus its successful and failed
 * invitee sets, then hands them to the ConferenceRoomCallback given at construction. The room is
 * read from the top level of the reply, and the invitees from its "invitees_success" and
 * "invitees_failures" objects. Each invitee section is parsed in its own try, so a missing section
 * does not block the other. A room with no conference id, IP access or PSTN access is reported as
 * error 10501 instead of being delivered.
 */
package com.ixroto.kandy.conference.handler;

import android.text.TextUtils;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.conference.ConferenceFailedInvitees;
import com.ixroto.kandy.api.services.conference.ConferenceRoom;
import com.ixroto.kandy.api.services.conference.ConferenceRoomCallback;
import com.ixroto.kandy.api.services.conference.ConferenceSuccessfulInvitees;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConferenceCreateAndInviteResponseHandler extends ResponseHandler {
    /**
     * Typed copy of the callback, so that onRoomReceived and handleEvent can be called on it
     * without a cast.
     */
    private ConferenceRoomCallback callback;

    public ConferenceCreateAndInviteResponseHandler(ConferenceRoomCallback conferenceRoomCallback) {
        super(conferenceRoomCallback);
        callback = conferenceRoomCallback;
    }


    @Override
    public final void onSuccess(JSONObject jsonObject) {
        KandyLog.logDebug("KandyMultiPartyConferenceCreateAndInviteResponceHandler", "parseResponse:  " + jsonObject);

        ConferenceRoom room = new ConferenceRoom();
        room.fromJson(jsonObject);


        ConferenceSuccessfulInvitees successInvitees = new ConferenceSuccessfulInvitees();
        ConferenceFailedInvitees failedInvitees = new ConferenceFailedInvitees();
        // A missing or non-object "invitees_success" only logs a warning, and the
        // default-constructed set is still passed on.
        try {
            successInvitees.fromJson(jsonObject.getJSONObject("invitees_success"));
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceCreateAndInviteResponceHandler",
                    "parseResponse: " + e.getLocalizedMessage());
        }
        try {
            failedInvitees.fromJson(jsonObject.getJSONObject("invitees_failures"));
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceCreateAndInviteResponceHandler",
                    "parseResponse: " + e.getLocalizedMessage());
        }
        // a room without id and access details means the response could not be parsed
        if (TextUtils.isEmpty(room.getConferenceId()) && TextUtils.isEmpty(room.getIpAccess()) &&
                TextUtils.isEmpty(room.getPstnAccess()) && (null != callback)) {
            KandyLog.logError("KandyMultiPartyConferenceCreateAndInviteResponceHandler", "parseResponse:  failed to parse respponse");
            callback.handleEvent(10501, "Failed to parse Multi Party Conference server response");
        } else {
            if (null != callback)
                callback.onRoomReceived(room, successInvitees, failedInvitees);
        }
    }
}
