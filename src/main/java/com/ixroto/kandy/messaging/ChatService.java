/*
 * Implements the message store as one lazily created object that splits its work between two
 * managers from KandyCore. Settings, listeners and single-message calls go to the chat manager,
 * while conversation updates, typing items, batches and bulk deletes go to the events manager. The
 * two list methods check their input first. A null or empty list is reported through the callback
 * with code 2003 and is not forwarded. sendBatch also reduces its messages to their UUIDs before
 * sending the request.
 */
package com.ixroto.kandy.messaging;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.chats.ChatMessage;
import com.ixroto.kandy.api.services.chats.MediaSettings;
import com.ixroto.kandy.api.services.chats.MessageListener;
import com.ixroto.kandy.api.services.chats.MessageRecord;
import com.ixroto.kandy.api.services.chats.MessageStore;
import com.ixroto.kandy.api.services.chats.OutgoingMessage;
import com.ixroto.kandy.api.services.chats.SmsMessage;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.StringCallback;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.events2.TypingIndicationItem;
import com.ixroto.kandy.core.KandyCore;

import java.util.ArrayList;
import java.util.UUID;

public final class ChatService implements MessageStore {

    private static ChatService instance;

    /**
     * initialize the component in lazy mode
     */
    private ChatService() {
        KandyLog.logDebug("KandyChatService", "initialize KandyChatService");
    }

    /**
     * Creates the singleton instance of KandyChatService
     */
    public synchronized static ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    @Override
    public final MediaSettings getSettings() {
        return KandyCore.getInstance().getComponents().getChatManager().getSender();
    }

    @Override
    public final void sendMessage(MessageRecord message, UriCallback callback) {
        // The true flag is fixed here, so callers of sendMessage cannot pass the other value of
        // downloadMedia's boolean.
        KandyCore.getInstance().getComponents().getChatManager().downloadMedia(message, true, callback);
    }

    @Override
    public final void updateMessage(ChatMessage message, VoidCallback callback) {
        KandyCore.getInstance().getComponents().getChatManager().sendMessage(message, callback);
    }

    @Override
    public final void addListener(MessageListener listener) {
        KandyCore.getInstance().getComponents().getChatManager().addListener(listener);
    }

    @Override
    public final void deleteMessage(SmsMessage message, VoidCallback callback) {
        KandyCore.getInstance().getComponents().getChatManager().sendInvite(message, callback);
    }

    @Override
    public final void markAsRead(SmsMessage message, StringCallback callback) {
        KandyCore.getInstance().getComponents().getChatManager().sendCompanySms(message, callback);
    }

    @Override
    public final void onUpdate(VoidCallback callback) {
        // onUpdate goes to the events manager's fetchConversations, not to the chat manager.
        KandyCore.getInstance().getComponents().getEventsManager().fetchConversations(callback);
    }

    @Override
    public final void sendToContact(TypingIndicationItem typingIndication, UserUri contact, VoidCallback callback) {
        KandyCore.getInstance().getComponents().getEventsManager().syncEvents(typingIndication, contact, callback);
    }

    @Override
    public final void sendBatch(ArrayList<OutgoingMessage> events, VoidCallback callback) {
        // A null or empty batch never reaches the manager; the callback is told instead, so
        // callback must be non-null or this branch throws a NullPointerException.
        if (events == null || events.isEmpty()) {
            KandyLog.logError("KandyChatService", "markAsReceived: invalid events ");
            // The callback receives code 2003 with the text "invalid events"; deleteMessages
            // reports the same code for its own empty-input case.
            callback.handleEvent(2003, "invalid events");
        } else {
            // Sizing the list to events.size() avoids regrowth; a batch of three messages yields
            // exactly three UUIDs in input order.
            ArrayList<UUID> ids = new ArrayList<UUID>(events.size());
            for (OutgoingMessage event : events) {
                // Only the UUID of each OutgoingMessage is kept; nothing filters here, so a null
                // from getUuid would become a null entry.
                ids.add(event.getUuid());
            }
            // The manager receives identifiers only, never the message objects themselves.
            KandyCore.getInstance().getComponents().getEventsManager().fetchMessagesById(ids, callback);
        }
    }

    @Override
    public final void removeListener(MessageListener listener) {
        KandyCore.getInstance().getComponents().getChatManager().removeListener(listener);
    }

    @Override
    public final void markAsUnread(SmsMessage message, StringCallback callback) {
        KandyCore.getInstance().getComponents().getChatManager().sendSms(message, callback);
    }

    @Override
    public final void deleteMessages(ArrayList<UUID> messages, VoidCallback callback) {
        // Same guard as sendBatch: a null or empty list reports 2003 through the callback and
        // skips deleteMessages entirely.
        if (messages == null || messages.isEmpty()) {
            KandyLog.logError("KandyChatService", "markMessagesAsRead: invalid message UUIDs or conversation ");
            callback.handleEvent(2003, "message UUIDs or conversation");
        } else {
            KandyCore.getInstance().getComponents().getEventsManager().deleteMessages(messages, callback);
        }

    }
}
