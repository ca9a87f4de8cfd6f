/*
 * Parses an invite reply into successful and failed invitees and passes both to the
 * ConferenceInviteResultHandler held from construction. Each helper reads one nested object,
 * "invitees_success" or "invitees_failures". On a JSONException it logs a warning and returns the
 * default-constructed object, so the handler is called even when one or both sections are absent.
 * Unlike the create-and-invite handler, nothing in the contents is checked before delivery.
 */
package com.ixroto.kandy.conference.handler;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.conference.ConferenceFailedInvitees;
import com.ixroto.kandy.api.services.conference.ConferenceInviteResultHandler;
import com.ixroto.kandy.api.services.conference.ConferenceSuccessfulInvitees;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConferenceInviteResponseHandler extends ResponseHandler
{
    private ConferenceInviteResultHandler callback;

    public ConferenceInviteResponseHandler(ConferenceInviteResultHandler callback)
    {
        super(callback);
        this.callback = callback;
    }

    @Override
    public final void onSuccess(JSONObject result)
    {
        KandyLog.logDebug("KandyMultiPartyConferenceInviteHandler", "parseResponse:  " + result);

        ConferenceSuccessfulInvitees successfulInvitees = parseInviteesSuccess(result);
        ConferenceFailedInvitees failedInvitees = parseInviteesFailures(result);
        // With a null handler the parsed result is dropped and no error is reported.
        if (null != callback)
        {
            callback.handleInviteResult(successfulInvitees, failedInvitees);
        }
    }

    private static ConferenceSuccessfulInvitees parseInviteesSuccess(final JSONObject jsonObject)
    {
        ConferenceSuccessfulInvitees invitees = new ConferenceSuccessfulInvitees();
        try
        {
            // getJSONObject throws both when the key is missing and when its value is not an
            // object, so both cases end in the catch.
            invitees.fromJson(jsonObject.getJSONObject("invitees_success"));
        }
        catch (JSONException e)
        {
            KandyLog.logWarn("KandyMultiPartyConferenceInviteHandler", "parseResponse: " + e.getLocalizedMessage());
        }
        return invitees;
    }

    private static ConferenceFailedInvitees parseInviteesFailures(final JSONObject jsonObject)
    {
        ConferenceFailedInvitees invitees = new ConferenceFailedInvitees();
        try
        {
            invitees.fromJson(jsonObject.getJSONObject("invitees_failures"));
        }
        catch (JSONException e)
        {
            KandyLog.logWarn("KandyMultiPartyConferenceInviteHandler", "parseResponse: " + e.getLocalizedMessage());
        }
        return invitees;
    }
}
