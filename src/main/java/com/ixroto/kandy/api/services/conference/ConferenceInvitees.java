/*
 * Holds the invitees of a conference invitation split by channel: chat and call invitees as
 * UserUri values, SMS and email invitees as plain strings. Lists come in through the setters, are
 * read from JSON by fromJson, or are combined by add. toJson writes them back with every invitee
 * wrapped as {"invitee": value}. fromJson expects the keys invite_by_chat, invite_by_call,
 * invite_by_sms and invite_by_email at the top level, whereas toJson nests them under an invitees
 * key. getAllInvitees flattens all four channels into one list of strings.
 */
package com.ixroto.kandy.api.services.conference;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.events.model.JsonSerializable;

/**
 * Class holding parameters for
 * conference invitation for different type of communication
 */
public final class ConferenceInvitees implements JsonSerializable, ConferenceInviteesInfo {

    // Invitees for invite by chat
    private ArrayList<UserUri> inviteByChat;

    // Invitees for invite by call
    private ArrayList<UserUri> inviteByCall;

    // Invitees for invite by SMS
    private ArrayList<String> inviteBySms;

    // Invitees for invite by Email
    private ArrayList<String> inviteByEmail;


    /**
     * Turns an array of {"invitee": uri} objects into a new UserUri list; the result is never
     * null, even for a null array. Elements are skipped if they lack an invitee key, have an empty
     * one, or make the UserUri constructor throw KandyGeneralException. For example,
     * [{"invitee":"a"},{"invitee":""}] gives one entry. Used for both chat and call arrays.
     */
    private static ArrayList<UserUri> parseChatInvitees (JSONArray jsonarray) {

        ArrayList<UserUri> al = new ArrayList<UserUri>();
        if (jsonarray != null) {
            int length = jsonarray.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject inviteByChat = jsonarray.getJSONObject(i);
                    String invitee = inviteByChat.getString("invitee");
                    if (!TextUtils.isEmpty(invitee)) {
                        al.add(new UserUri(invitee));
                    }

                } catch (JSONException e) {
                    KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                                     "convertInviteByChat:  " + e.getLocalizedMessage());
                } catch (KandyGeneralException ex) {
                    KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                                     "convertInviteByChat:  " + ex.getLocalizedMessage());
                }

            }
        }

        return al;
    }


    /**
     * Wraps one invitee as {"invitee": item}. The JSONException branch only logs, so the caller
     * always gets an object back.
     */
    private static JSONObject inviteeToJson (String item) {

        JSONObject jObjItem = new JSONObject();
        try {
            jObjItem.put("invitee", item);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                             "parseInvitee:  " + e.getLocalizedMessage());
        }

        return jObjItem;
    }

    /**
     * Adds each non-empty invitee string to alInvitees, which must not be null when the array has
     * elements. Entries are appended to what the list already holds, and duplicates are kept.
     */
    private static void parseInviteeStrings (JSONArray jsonarray, ArrayList<String> alInvitees) {
        if (jsonarray != null) {
            int length = jsonarray.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject inviteByOther = jsonarray.getJSONObject(i);
                    String invitee = inviteByOther.getString("invitee");
                    if (!TextUtils.isEmpty(invitee))
                        alInvitees.add(invitee);

                } catch (JSONException e) {
                    KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                                     "convertInviteByOtherRoute:  " + e.getLocalizedMessage());
                }

            }
        }
    }

    /**
     * Writes each UserUri as {"invitee": uri} in list order. set must not be null, which toJson
     * ensures by checking first.
     */
    private static JSONArray chatInviteesToJson (ArrayList<UserUri> set) {

        JSONArray res = new JSONArray();
        for (UserUri item : set) {
            res.put(inviteeToJson(item.getUri()));
        }

        return res;
    }

    /**
     * String counterpart of chatInviteesToJson, keeping list order.
     */
    private static JSONArray stringInviteesToJson (ArrayList<String> set) {
        JSONArray res = new JSONArray();
        for (String item : set) {
            res.put(inviteeToJson(item));
        }

        return res;
    }


    /** {@inheritDoc} */
    @Override
    public void fromJson(JSONObject jObj) {

        // Each key is read in its own try. A missing key logs a warning and leaves that channel's
        // field as it was, while the other keys are still read.
        try {
            KandyLog.logDebug("KandyMultiPartyConferenceInvitees",
                              "initFromJson:  " + jObj);
            JSONArray inviteBySMS = jObj.getJSONArray("invite_by_sms");
            // SMS and email reuse an existing list and append to it, whereas chat and call below
            // are replaced by a freshly parsed list.
            if (this.inviteBySms == null) {
                this.inviteBySms = new ArrayList<String>();
            }
            parseInviteeStrings(inviteBySMS, this.inviteBySms);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                             "initFromJson:  " + e.getLocalizedMessage());
        }
        try {
            JSONArray inviteByEmail = jObj.getJSONArray("invite_by_email");
            if (this.inviteByEmail == null) {
                this.inviteByEmail = new ArrayList<String>();
            }
            parseInviteeStrings(inviteByEmail, this.inviteByEmail);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                             "initFromJson:  " + e.getLocalizedMessage());
        }
        try {
            JSONArray alInviteByChat = jObj.getJSONArray("invite_by_chat");
            // Replaces the chat list outright; a present but empty array yields an empty list, not
            // null.
            this.inviteByChat = parseChatInvitees(alInviteByChat);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                             "initFromJson:  " + e.getLocalizedMessage());
        }
        try {
            JSONArray alInviteByCall = jObj.getJSONArray("invite_by_call");
            // Call invitees use the same {"invitee": uri} format as chat, hence the shared parser.
            this.inviteByCall = parseChatInvitees(alInviteByCall);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                             "initFromJson:  " + e.getLocalizedMessage());
        }


    }


    /** {@inheritDoc} */
    @Override
    public JSONObject toJson() {

        // Only non-null channels get a key: a null list is left out, and an empty list gives an
        // empty array. For example, inviteBySms of ["a"] alone produces
        // {"invitees":{"invite_by_sms":[{"invitee":"a"}]}}.
        JSONObject jObjInvitees = new JSONObject();
        if (inviteByChat != null) {
            try {
                JSONArray jInviteByChat = chatInviteesToJson(this.inviteByChat);
                jObjInvitees.put("invite_by_chat", jInviteByChat);
            } catch (JSONException e) {
                KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                                 "createRoomAndInviteContacts:  " + e.getLocalizedMessage());
            }
        }
        if (inviteByCall != null) {
            try {
                JSONArray jInviteByCall = chatInviteesToJson(this.inviteByCall);
                jObjInvitees.put("invite_by_call", jInviteByCall);
            } catch (JSONException e) {
                KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                                 "createRoomAndInviteContacts:  " + e.getLocalizedMessage());
            }
        }

        if (inviteBySms != null) {

            JSONArray jInviteBySMS = stringInviteesToJson(this.inviteBySms);
            try {
                jObjInvitees.put("invite_by_sms", jInviteBySMS);
            } catch (JSONException e) {
                KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                                 "createRoomAndInviteContacts:  " + e.getLocalizedMessage());
            }
        }

        if (inviteByEmail != null) {

            JSONArray jInviteByMail = stringInviteesToJson(this.inviteByEmail);
            try {
                jObjInvitees.put("invite_by_email", jInviteByMail);
            } catch (JSONException e) {
                KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                                 "createRoomAndInviteContacts:  " + e.getLocalizedMessage());
            }
        }

        // The channel object is nested under invitees. fromJson does not unwrap this level, so
        // reading this output back needs the inner object.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("invitees", jObjInvitees);
        } catch (JSONException e) {
            KandyLog.logWarn("KandyMultiPartyConferenceInvitees",
                             "createRoomAndInviteContacts:  " + e.getLocalizedMessage());
        }

        return jsonObject;
    }
    /**
     * Set Invitees for invite by chat
     */
    public void setInviteByChat (ArrayList<UserUri> alInviteesByChat) {
        // Stores the caller's list itself. Later changes to it, and in-place merging by add, are
        // therefore shared with the caller.
        this.inviteByChat = alInviteesByChat;
    }

    /**
     * Set Invitees for invite by Call */
    public void setInviteByCall(ArrayList<UserUri> alInviteesByCall) {
        this.inviteByCall = alInviteesByCall;
    }

    /** Set Invitees for invite by SMS */
    public void  setInviteBySms (ArrayList<String> alInviteesBySMS) {
        this.inviteBySms = alInviteesBySMS;
    }

    /**
     * Set Invitees for invite by Email
     */
    public void  setInviteByEmail (ArrayList<String> alInviteesByMail) {
        this.inviteByEmail = alInviteesByMail;
    }


    /** Adds the other invitees that this one lacks, channel by channel. */
    public void add(ConferenceInvitees other) {
        // Each channel is merged independently; the other object's lists are only read.
        inviteByChat = merge(inviteByChat, other.inviteByChat);
        inviteByCall = merge(inviteByCall, other.inviteByCall);
        inviteBySms = merge(inviteBySms, other.inviteBySms);
        inviteByEmail = merge(inviteByEmail, other.inviteByEmail);
    }

    /**
     * Returns mine untouched when others is null. Otherwise it appends each element of others not
     * already present (by contains, i.e. equals), in place into mine, or into a new list when mine
     * is null. Example: mine [a, b] and others [b, c] give [a, b, c]. Mine null and others [x, x]
     * give [x], since duplicates within others are also dropped. Duplicates already in mine stay.
     */
    private static <T> ArrayList<T> merge(ArrayList<T> mine, ArrayList<T> others) {
        if (others == null) {
            return mine;
        }
        ArrayList<T> merged = mine == null ? new ArrayList<T>() : mine;
        for (T invitee : others) {
            if (!merged.contains(invitee)) {
                merged.add(invitee);
            }
        }
        return merged;
    }

    /**
     * Get All Invitees for conference Invite
     */
    public ArrayList<String> getAllInvitees() {

        // Builds a new list each time in the order chat, SMS, email, call, with chat and call
        // entries turned into URI strings. Nothing is de-duplicated, so someone invited by both
        // chat and call appears twice.
        ArrayList<String> alInviteesByChat = new ArrayList<String>();
        if (this.inviteByChat != null) {
            for (int index = 0; index < this.inviteByChat.size(); index++) {
                alInviteesByChat.add(this.inviteByChat.get(index).getUri());
            }

        }

        if (this.inviteBySms != null) {

            alInviteesByChat.addAll(inviteBySms);
        }


        if (this.inviteByEmail != null) {
            alInviteesByChat.addAll(inviteByEmail);
        }

        if (this.inviteByCall != null) {
            for (int index = 0; index < this.inviteByCall.size(); index++) {
                alInviteesByChat.add(this.inviteByCall.get(index).getUri());
            }

        }

        return alInviteesByChat;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return "KandyMultiPartyConferenceInvitees [mInviteByChat=" + this.inviteByChat +
               ", mInviteByCall=" + this.inviteByCall + ", mInviteBySMS=" + this.inviteBySms +
               ", mInviteByMail=" + this.inviteByEmail + "]";
    }


}
