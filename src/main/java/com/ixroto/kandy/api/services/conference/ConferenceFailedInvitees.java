/*
 * Builds lists of failed conference invitees from a JSON object, one list per channel: SMS, email
 * and chat. fromJson looks up the invite_by_sms, invite_by_email and invite_by_chat arrays in
 * separate try blocks. A missing or non-array key therefore only logs a warning, and the other
 * channels are still read. Each array element goes to a per-channel helper that creates a failure
 * object and lets that object's own fromJson fill it. Elements that are not JSON objects are
 * skipped.
 */
package com.ixroto.kandy.api.services.conference;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.events.model.JsonSerializable;

/**
 * Failed invitees for conference invite
 */
public final class ConferenceFailedInvitees implements JsonSerializable, com.ixroto.kandy.api.services.h.FailedInvitees {

    /**
     * Stays null until at least one chat element parses. Unlike the SMS and email lists, an empty
     * or wholly unreadable invite_by_chat array leaves it null.
     */
    private ArrayList<ConferenceFailedChatInvitee> inviteByChat;
    /**
     * Created in fromJson as soon as invite_by_sms is found. An empty array gives an empty list,
     * while a missing key leaves it null.
     */
    private ArrayList<ConferenceFailedSmsInvitee>  inviteBySms;
    /**
     * Created the same way as the SMS list once invite_by_email is found.
     */
    private ArrayList<ConferenceFailedEmailInvitee> inviteByMail;

    /**
     * Appends one chat failure per array element to the field, creating the list on the first
     * success; a null array adds nothing. An element that is not a JSON object throws inside the
     * loop. It is logged and skipped, and the loop goes on with the next index.
     */
    private void parseInviteByChat(JSONArray jsonarray){
        if (jsonarray != null){
            int length = jsonarray.length();
            for (int i=0; i<length; i++){
                try {
                    JSONObject inviteByChat = jsonarray.getJSONObject(i);
                    ConferenceFailedChatInvitee inviteByChatObj = new ConferenceFailedChatInvitee();
                    inviteByChatObj.fromJson(inviteByChat);
                    if (this.inviteByChat == null) {
                        this.inviteByChat = new ArrayList<ConferenceFailedChatInvitee>();
                    }
                    this.inviteByChat.add(inviteByChatObj);

                } catch (JSONException e) {
                    KandyLog.logWarn("KandyMultiPartyConferenceFailedInvitees",
                                     "convertInviteByChat:  " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Uses the same loop as the chat parser but fills the list passed in. fromJson always passes a
     * non-null field, so items land in that field. A repeated fromJson call appends to the entries
     * already there.
     */
    private static void parseInviteByMail(JSONArray jsonarray, ArrayList<ConferenceFailedEmailInvitee> alInviteByMail){
        if (jsonarray != null){
            int length = jsonarray.length();
            for (int i=0; i<length; i++){
                try {
                    JSONObject inviteByMail = jsonarray.getJSONObject(i);
                    ConferenceFailedEmailInvitee inviteByMailObj = new ConferenceFailedEmailInvitee();
                    inviteByMailObj.fromJson(inviteByMail);
                    if (alInviteByMail == null) {
                        alInviteByMail = new ArrayList<ConferenceFailedEmailInvitee>();
                    }
                    alInviteByMail.add(inviteByMailObj);

                } catch (JSONException e) {
                    KandyLog.logWarn("KandyMultiPartyConferenceFailedInvitees",
                                     "convertInviteByMail:  " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Fills the given SMS list the same way, one ConferenceFailedSmsInvitee per object element.
     * Non-object elements are logged and skipped.
     */
    private static void parseInviteBySms(JSONArray jsonarray, ArrayList<ConferenceFailedSmsInvitee> alInviteBySMS){
        if (jsonarray != null){
            int length = jsonarray.length();
            for (int i=0; i<length; i++){
                try {
                    JSONObject inviteBySMS = jsonarray.getJSONObject(i);
                    ConferenceFailedSmsInvitee inviteBySMSObj = new ConferenceFailedSmsInvitee();
                    inviteBySMSObj.fromJson(inviteBySMS);
                    if (alInviteBySMS == null) {
                        alInviteBySMS = new ArrayList<ConferenceFailedSmsInvitee>();
                    }
                    alInviteBySMS.add(inviteBySMSObj);

                } catch (JSONException e) {
                    KandyLog.logWarn("KandyMultiPartyConferenceFailedInvitees",
                                     "convertInviteBySMS:  " + e.getLocalizedMessage());
                }
            }
        }
    }


    /** {@inheritDoc} */
    @Override
    public void fromJson(JSONObject jObj) {
        // Each channel is parsed in its own try. For example, an object holding only
        // invite_by_email still yields the email failures, even though getJSONArray throws for the
        // missing invite_by_sms key.
        try {
            KandyLog.logDebug("KandyMultiPartyConferenceFailedInvitees",
                              "initFromJson:  " + jObj);
            JSONArray alInviteBySMS = jObj.getJSONArray("invite_by_sms");
            // The list is created before parsing so the helper can add to it. A list left from an
            // earlier call is reused, not cleared.
            if (this.inviteBySms == null) {
                this.inviteBySms = new ArrayList<ConferenceFailedSmsInvitee>();
            }
            parseInviteBySms(alInviteBySMS, this.inviteBySms);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceFailedInvitees",
                             "initFromJson:  " + e.getLocalizedMessage());
        }
        try {
            JSONArray alInviteByMail = jObj.getJSONArray("invite_by_email");
            if (this.inviteByMail == null) {
                this.inviteByMail = new ArrayList<ConferenceFailedEmailInvitee>();
            }
            parseInviteByMail(alInviteByMail, this.inviteByMail);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceFailedInvitees",
                             "initFromJson:  " + e.getLocalizedMessage());
        }
        try {
            // Chat parsing writes straight into the field rather than into a passed list, which is
            // why no list is created here first.
            JSONArray alInviteByChat = jObj.getJSONArray("invite_by_chat");
            this.parseInviteByChat(alInviteByChat);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceFailedInvitees",
                             "initFromJson:  " + e.getLocalizedMessage());
        }
    }

    /** {@inheritDoc} */
    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public String toString() {
        return "KandyMultiPartyConferenceFailedInvitees [mInviteByChat=" +
               this.inviteByChat + ", mInviteBySMS=" + this.inviteBySms +
               ", mInviteByMail=" + this.inviteByMail + "]";
    }


}
