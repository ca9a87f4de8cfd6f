/*
 * Holds one SMS invitee whose conference invitation failed, as a KandyError that also carries the
 * invitee string. fromJson hands the object to KandyError.fromJson first, then reads invitee. If
 * that key is missing, the field keeps its value and a warning is logged.
 */
package com.ixroto.kandy.api.services.conference;

import org.json.JSONException;
import org.json.JSONObject;

import com.ixroto.kandy.api.error.KandyError;
import com.ixroto.kandy.api.error.KandyLog;

/**
 * Failed invitees for conference invite via sms
 */
public final class ConferenceFailedSmsInvitee extends KandyError {

    private String invitee;


    /** {@inheritDoc} */
    @Override
    public void fromJson(JSONObject jObj) {

        super.fromJson(jObj);
        try {
            invitee = jObj.getString("invitee");
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceFailedSMSInvitee",
                             "initFromJson:  " + e.getLocalizedMessage());
        }
    }

    @Override
    public String toString() {
        return "KandyMultiPartyConferenceFailedSMSInvitee [mDesination=" + this.invitee +
               "]";
    }


}
