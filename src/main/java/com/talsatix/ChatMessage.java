package com.talsatix;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.services.chats.ChatDeliveredReceipt;
import com.ixroto.kandy.api.services.chats.ChatReadReceipt;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.api.services.chats.NewChatMessage;
import com.talsatix.chat.ChatMessageItem;
import com.talsatix.event.ChatInviteByCallEvent;
import com.talsatix.event.ChatInviteEvent;
import com.talsatix.event.GroupChatEvent;
import com.talsatix.util.ServiceMessage;

import java.util.Date;

/**
 * Chat entry wrapping a ServiceMessage. Its kind comes from the attached native message type.
 */
public final class ChatMessage {

    public enum MessageType {

        MESSAGE,

        ACKNOWLAGE,

        READ,

    }

    private UserId senderId;

    private String text;

    @Nullable
    private ServiceMessage details = null;

    private MessageType kind = MessageType.MESSAGE;

    @Nullable
    private Buddy buddy = null;

    @Nullable
    private ServiceIdKey serviceIdKey = null;

    private boolean sending = false;

    @NonNull
    private Date date = new Date();

    private int readState;

    private boolean read = false;

    private boolean unread = true;

    private boolean delivered = false;

    private boolean failed = false;

    public MessagingType messageType;

    public boolean visible = true;

    public boolean enabled = false;

    /** False for group management events that must not raise a notification. */
    public boolean showNotification = true;

    /** True when the event comes from history sync rather than live. */
    public boolean isHistory = false;

    private boolean outgoing = false;

    private OutgoingMessage nativeMessage;

    /** The SDK message this entry stands for. */
    @Nullable
    private NewChatMessage kandyMessage;

    /** True for an invite to a conference call rather than to a chat room. */
    private boolean callInvite = false;

    /**
     * serviceMessage must be non-null: its enabled flag is read here, and getDate later reads its
     * date.
     */
    public ChatMessage(Buddy buddy2, @NonNull ServiceMessage serviceMessage) {

        details = serviceMessage;
        serviceIdKey = null;
        buddy = buddy2;
        readState = 0;
        enabled = serviceMessage.enabled;

    }

    @Nullable
    public ServiceMessage getDetails() {

        return details;

    }

    public boolean isRead() {
        return read;
    }

    /**
     * readState mirrors read as 1 or 0 and must be kept in step with it.
     */
    public void setRead(boolean read) {
        this.readState = read ? 1 : 0;
        this.read = read;
    }

    public Date getDate() {

        // The service message's own date wins; the creation time is used only when that date is
        // null.
        Date ret = details.date != null ? details.date : date;

        return ret;

    }

    /**
     * Sets only the unread flag; read and readState are left unchanged.
     */
    public void markUnread() {

        unread = true;

    }

    public void setUnread(boolean unread) {
        this.unread = unread;
    }

    public void setOutgoing(boolean outgoing) {
        this.outgoing = outgoing;
    }

    /**
     * @return true for an incoming message, the direction flag the history record stores
     */
    public boolean getDirection() {
        return !outgoing;
    }

    public void setKandyMessage(@Nullable NewChatMessage kandyMessage) {
        this.kandyMessage = kandyMessage;
    }

    public void setCallInvite(boolean callInvite) {
        this.callInvite = callInvite;
    }

    /**
     * The timeline record this entry is stored as: a group management notice (its details name the
     * group as peer) becomes a GroupChatEvent of the group, a conference invite an invite event from
     * its sender. Live entries that may notify are marked for the notification bar.
     */
    @NonNull
    public com.talsatix.event.ChatMessage toEvent() {
        com.talsatix.event.ChatMessage event;
        if (details.peerId != null) {
            event = new GroupChatEvent(details.body, getDate());
            event.setUserId(details.peerId);
            event.setData1(details.data1);
            event.setText(details.text);
            event.setAdditionalText(details.additionalText);
        } else {
            event = callInvite ? new ChatInviteByCallEvent() : new ChatInviteEvent();
            event.setUserId(details.userId);
            event.setContent(ChatMessageItem.fromJson(details.subject));
        }
        // A group event rebuilds its text from data1 and the texts; an invite keeps its JSON.
        event.setData(details.subject);
        event.applyContact(buddy instanceof GsmContact ? (GsmContact) buddy : null);
        event.setUuid(details.id);
        event.setTimestamp(getDate());
        event.setIncoming(getDirection());
        event.setStatus((delivered ? com.talsatix.event.ChatMessage.MessageStatus.DELIVERED
                : com.talsatix.event.ChatMessage.MessageStatus.INITIAL).toInt());
        event.setUnreadFlag(unread);
        event.setNotified(showNotification && !isHistory);
        event.setKandyMessage(kandyMessage);
        return event;
    }

    public OutgoingMessage getNativeMessage() {
        return nativeMessage;
    }

    /**
     * A delivered receipt sets ACKNOWLAGE, a read receipt sets READ, and anything else, including
     * null, sets MESSAGE.
     */
    public void setNativeMessage(OutgoingMessage nativeMessage) {

        this.nativeMessage = nativeMessage;

        if (nativeMessage instanceof ChatDeliveredReceipt) {
            kind = MessageType.ACKNOWLAGE;
        } else if (nativeMessage instanceof ChatReadReceipt) {
            kind = MessageType.READ;
        } else {
            kind = MessageType.MESSAGE;
        }
    }

    public boolean isDelivered() {
        return this.delivered;
    }

    /**
     * @return the messageType
     */
    public MessageType getMessageType() {
        return kind;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    public void markDelivered() {
        delivered = true;
    }

    /**
     * @return the senderId
     */
    public UserId getSenderId() {
        return senderId;
    }

    /**
     * @param senderId the senderId to set
     */
    public void setSenderId(UserId senderId) {
        this.senderId = senderId;
    }

    /**
     * @return the body
     */
    public String getText() {
        return text;
    }

}
