/*
 * Builds one events-table row for a group chat's conversation entry as a ContentValues map. The
 * constructor fills the fixed columns: a new uuid, the GROUP_CHAT type, the TEXT mime type, the
 * user's name and service id, the display names and the creation time. Each setter then writes or
 * overwrites one column. toContentValues and getTable give BaseRecord the row and the events table
 * it belongs to.
 */
package com.talsatix.event;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.UserId;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.chat2.ChatMessageType;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.db.BaseRecord;
import com.talsatix.db.DbTable;

import java.util.UUID;

/**
 * One conversation row of the events table written in bulk (a group's first history entry), as
 * opposed to the rows that events write for themselves.
 */
public final class ChatHistoryRecord extends BaseRecord {

    @NonNull
    private final ContentValues values = new ContentValues();
    private boolean muted;

    public ChatHistoryRecord(@NonNull UserId userId, String displayName) {
        // A new random UUID per instance, so two records built for the same user still get
        // different uuid values.
        values.put("uuid", UUID.randomUUID().toString());
        values.put("type", EventType.GROUP_CHAT.toInt());
        values.put("mime_type", ChatMessageItem.MediaType.TEXT.name());
        values.put("UserId", userId.getName());
        values.put("ServiceId", String.valueOf(userId.getServiceId().toByte()));
        // isGroup is taken from userId.isRestricted() and stored as a boolean.
        values.put("isGroup", userId.isRestricted());
        values.put("cached_display_name", displayName);
        values.put("display_name", displayName);
        // The creation time in epoch milliseconds; no setter here changes it.
        values.put("timestamp", System.currentTimeMillis());
    }

    public void setLastMessage(String lastMessage) {
        values.put("data", lastMessage);
    }

    public void setData1(int data1) {
        values.put("data_1", data1);
    }

    public void setText(String text) {
        values.put("text", text);
    }

    public void setType(@NonNull ChatMessageType type) {
        values.put("group_type", type.getValue());
    }

    public void setStatus(int status) {
        values.put("MsgStatus", status);
    }

    public void setRead(boolean read) {
        // The flag is inverted into the column: setRead(true) stores isUnread 0, and
        // setRead(false) stores 1.
        values.put("isUnread", read ? 0 : 1);
    }

    public void setDirection(boolean incoming) {
        values.put("IsIncoming", incoming ? 1 : 0);
    }

    /** Kept on the record only; the events table has no mute column (muting is per group). */
    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    @Override
    public DbTable getTable() {
        return KandyApplication.getInstance().getDataBase().getTable(EventsTable.TABLE_NAME);
    }

    @Override
    public ContentValues toContentValues() {
        // Returns the same map the setters write to, not a copy, so setter calls made afterwards
        // still change what it holds.
        return values;
    }
}
