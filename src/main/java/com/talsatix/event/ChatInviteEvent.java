/*
 * Models a multi-party conference invite carried in a chat message. The seven-argument constructor
 * parses the room from the message data into invite, and readFromCursor does the same for rows
 * loaded later; the two shorter constructors leave it null until a cursor read fills it. joinRoom
 * and getRoomInfo consume that parsed room. buildInviteJson goes the other way, turning a room
 * into a JSON payload tagged with an invite mimeType. Subtitle, contact name and label all show
 * the same app-name invitation text.
 */
package com.talsatix.event;

import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ixroto.kandy.api.services.conference.ConferenceRoomInfo;
import com.talsatix.Buddy;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.comm.answer.CallException;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.log.LogManager;
import com.tortanor.ui.BaseKandyActivity;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatInviteEvent extends ChatMessage {

    /**
     * Integer codes exposed through toInt: VALID is 0 and EXPIRED is 1.
     */
    public enum ValidityState {
        VALID(0),
        EXPIRED(1);

        private int value;

        ValidityState(int newValue) {
            value = newValue;
        }

        public final int toInt() {
            return value;
        }
    }

    /**
     * Conference room parsed from the message data.
     */
    @Nullable ConferenceRoomInfo invite;

    public ChatInviteEvent(@NonNull Buddy buddy,
                           String data,
                           Date date,
                           boolean b,
                           int status,
                           String extra,
                           TServiceId buddyServiceId) {
        super(buddy, data, date, b, status, extra, buddyServiceId);
        // Parses the room eagerly, so joinRoom and getRoomInfo work on newly built events without
        // a cursor read.
        invite = MultiPartyConferenceManager.getInstance().parseRoomFromString(data);
    }

    public ChatInviteEvent(@NonNull Buddy buddy, String name) {
        super(buddy, name);
    }

    public ChatInviteEvent() {
        super();
    }

    @NonNull
    @Override
    public String getSubtitle() {
        String appName = KandyApplication.getInstance().getStringResource(R.string.app_name);

        return KandyApplication.getInstance()
                       .getAppContext()
                       .getString(R.string.mpv_invite_notification_message, appName);
    }

    @NonNull
    @Override
    public final String getContactName()
    {
        // Returns the same formatted app-name text as getSubtitle, so the invite message also
        // stands in for the contact name.
        String appName = KandyApplication.getInstance().getStringResource(R.string.app_name);

        return KandyApplication.getInstance()
                       .getAppContext()
                       .getString(R.string.mpv_invite_notification_message, appName);
    }

    @NonNull
    @Override
    public EventType getType() {
        return EventType.INVITE;
    }

    @NonNull
    @Override
    public EventType getEventType() {
        return EventType.INVITE;
    }

    @NonNull public final SpannableString createNumberSpan() {
        // The whole placeholder becomes one span from 0 to its length; EXCLUSIVE_EXCLUSIVE keeps
        // text inserted at either edge out of the styling.
        final String placeholder = KandyApplication.getInstance().getStringResource(R.string.mpv_invite_notification_message_number_placeholeder);
        SpannableString spannable = new SpannableString(placeholder);

        spannable.setSpan(new ClickableSpan() {
            @Override
            public final void updateDrawState(@NonNull TextPaint textpaint) {
                // Underline and fake bold are added on top of the default link styling, so the
                // placeholder reads as a link even though clicking does nothing.
                super.updateDrawState(textpaint);
                textpaint.setUnderlineText(true);
                textpaint.setFakeBoldText(true);
            }

            @Override
            public final void onClick(View view) {
                // no action on click
            }
        }, 0, placeholder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public final void joinRoom() {
        LogManager.logger.info("ChatInviteEvent:onClick:  mpv room = " + invite);
        // invite is passed as it is, so an event built with a short constructor and never read
        // from a cursor hands over null.
        MultiPartyConferenceManager.getInstance().callConferenceRoom(invite);
    }

    public final String getRoomInfo()
    {
        // Dereferences invite, so the room must have been parsed first; the e() and d() values
        // fill the two format slots in that order.
        return KandyApplication.getInstance().getAppContext().getString(R.string.mpv_invite_notification_message_info, invite.e(), invite.d());
    }

    public static String buildInviteJson(@NonNull ConferenceRoomInfo conferenceRoom) {
        // The mimeType key is added to the JSONObject returned by c_(); if put throws, the error
        // is logged and the JSON is returned without that key.
        JSONObject jsonObject = conferenceRoom.c_();
        try {
            jsonObject.put("mimeType", "application/invite");
        } catch (JSONException jsonexception) {
            LogManager.logger.error("FringMultiPartyConferenceManager:onInviteRecieved:  " +
                                 jsonexception.getLocalizedMessage());
        }

        return jsonObject.toString();
    }

    @Override
    public void startAction(BaseKandyActivity baseKandyActivity) {

    }

    @NonNull
    @Override
    public final CharSequence getLabel() {
        // The label is the subtitle, so a subclass that overrides getSubtitle, such as the
        // group-call event, changes the label as well.
        return getSubtitle();
    }

    @Override
    public final void readFromCursor(@NonNull Cursor cursor) throws CallException {
        super.readFromCursor(cursor);
        LogManager.logger.error("ChatInviteEvent:parseFromCursor:  CURSOR " + cursor);
        // Reparses only when the cursor supplied non-empty data, so an empty row keeps whatever
        // invite the event already held.
        if (content != null && !TextUtils.isEmpty(content.getData())) {
            invite = MultiPartyConferenceManager.getInstance().parseRoomFromString(content.getData());
        }
    }
}
