/*
 * Represents a shared-location chat message whose type and fallback bubble bitmap depend on
 * direction through isIncoming2. Activating it reads the coordinates from the
 * ChatLocationMessageItem content and hands a geo: URI to any app that handles map views. If no
 * such app is installed, it logs the error instead of failing.
 */
package com.talsatix.event;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.talsatix.Buddy;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.chat.ChatLocationMessageItem;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.tortanor.ui.BaseKandyActivity;

import java.util.Date;

public final class ChatLocationEvent extends ChatMessage {
    public ChatLocationEvent(@NonNull Buddy buddy,
                             String data,
                             Date date,
                             boolean b,
                             int status,
                             String extra,
                             TServiceId buddyServiceId) {
        super(buddy, data, date, b, status, extra, buddyServiceId);
    }

    public ChatLocationEvent(@NonNull Buddy buddy, String name) {
        super(buddy, name);
    }

    public ChatLocationEvent() {
        super();
    }

    @NonNull
    @Override
    public final ContactListAdapter.DisplayMode getAddressBookFilter() {
        return ContactListAdapter.DisplayMode.FRING_CONTACTS;
    }

    @Override
    public final boolean canMerge() {
        return false;
    }

    @NonNull
    @Override
    public final EventType getType() {
        return isIncoming2() ? EventType.CHAT_INCOMING_LOCATION : EventType.CHAT_OUTGOING_LOCATION;
    }

    @Override
    public final CharSequence getLabel() {
        return getSubtitle();
    }

    @Override
    public final String getSubtitle() {
        return KandyApplication.getInstance().getStringResource(R.string.message_log_location_text);
    }

    @Override
    public final int getIconRes() {
        return R.drawable.ic_chat_location;
    }

    @Override
    public final Bitmap getCorruptedFileBitmap() {
        // Incoming messages decode the user bubble selector and outgoing ones the own bubble
        // selector as the fallback bitmap.
        int iTemp = isIncoming2() ? R.drawable.text_timeline_user_bubble_selector : R.drawable.text_timeline_my_bubble_selector;
        return BitmapFactory.decodeResource(KandyApplication.getInstance().getAppContext().getResources(), iTemp);
    }

    @Override
    public final int getLayoutResId() {
        return R.layout.chat_image_view_layout;
    }

    @Override
    public final void startAction(BaseKandyActivity baseKandyActivity) {
        // The cast assumes the content is a ChatLocationMessageItem.
        ChatLocationMessageItem chatlocationmessageitem = (ChatLocationMessageItem) getContent();
        // The value from getLongitude goes into dLatitude and the value from getLatitude into
        // dLongitude, so the URI below reads geo:<getLatitude>,<getLongitude>.
        double dLatitude = chatlocationmessageitem.getLongitude();
        double dLongitude = chatlocationmessageitem.getLatitude();
        // A coordinate of exactly 0.0 is treated as unset; if either one is zero, the method
        // returns without launching anything.
        if (dLatitude == 0.0D || dLongitude == 0.0D) {
            return;
        }
        // For getLatitude 51.5 and getLongitude -0.12 this yields geo:51.5,-0.12?q=51.5,-0.12(),
        // where the empty parentheses give the marker no label.
        String externalSearchStringUri = "geo:" + dLongitude + "," + dLatitude + "?q=" + dLongitude + "," + dLatitude + "()";
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(externalSearchStringUri));
        // NEW_TASK is needed because the intent is started from the application context rather
        // than from an activity.
        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            KandyApplication.getInstance().getAppContext().startActivity(mapIntent);
        } catch (ActivityNotFoundException e) {
            LogManager.logger.error("ChatLocationEvent:startAction " + e);
        }
    }
}
