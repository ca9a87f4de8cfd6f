/*
 * The chat store contract: settings, listener registration, and operations to send, update,
 * batch-send, delete, send typing items and change read state, each answering through a callback.
 * The default KandySdk.Chat overrides forward to these after adapting arguments. A w message is
 * cast to SmsMessage, a UserAddress becomes a UserUri via ApiAdapters.uri, and a KandyEventInfo
 * list is copied into an OutgoingMessage list.
 */
package com.ixroto.kandy.api.services.chats;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.Observer;
import com.ixroto.kandy.api.services.events.StringCallback;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.events2.TypingIndicationItem;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Extends Observer, so the store can itself be registered wherever an Observer is accepted.
 */
public interface MessageStore extends Observer, com.ixroto.kandy.api.KandySdk.Chat {

    /**
     * Get messaging (mainly media-related) settings
     */
    MediaSettings getSettings();

    /**
     * Add a listener for the messaging events (FileMessage progress, message status, messages received)
     */
    void addListener(MessageListener listener);
    void removeListener(MessageListener listener);

    /**
     * Posts a message to be delivered to the recipient.
     */
    void sendMessage(MessageRecord message, UriCallback callback);

    void updateMessage(ChatMessage message, VoidCallback callback);

    void sendBatch(ArrayList<OutgoingMessage> messages, VoidCallback callback);

    void deleteMessages(ArrayList<UUID> ids, VoidCallback callback);
    void deleteMessage(SmsMessage message, VoidCallback callback);

    void sendToContact(TypingIndicationItem body, UserUri recipient, VoidCallback callback);

    void markAsRead(SmsMessage message, StringCallback callback);

    void markAsUnread(SmsMessage message, StringCallback callback);

    @Override
    default MediaSettings a() {
        return getSettings();
    }

    @Override
    default void a(VoidCallback listener) {
        // Calls onUpdate, which this interface inherits rather than declares.
        onUpdate(listener);
    }

    @Override
    default void a(ChatMessage message, com.ixroto.kandy.api.services.events.MessageCallback listener) {
        // The MessageCallback is passed as the VoidCallback parameter, so it must be a
        // VoidCallback subtype.
        updateMessage(message, listener);
    }

    @Override
    default void a(w message, VoidCallback listener) {
        // Throws ClassCastException when the message is not an SmsMessage. The two read-state
        // overloads below cast the same way.
        deleteMessage((SmsMessage) message, listener);
    }

    @Override
    default void a(w message, StringCallback listener) {
        markAsRead((SmsMessage) message, listener);
    }

    @Override
    default void b(w message, StringCallback listener) {
        markAsUnread((SmsMessage) message, listener);
    }

    @Override
    default void a(TypingIndicationItem item, com.ixroto.kandy.api.services.calls.UserAddress destination, VoidCallback listener) {
        sendToContact(item, com.ixroto.kandy.api.ApiAdapters.uri(destination), listener);
    }

    @Override
    default void a(ArrayList<KandyEventInfo> messages, VoidCallback listener) {
        // A null list reaches sendBatch as null. Otherwise each element is cast in order, and the
        // first one that is not an OutgoingMessage throws ClassCastException, so nothing is sent.
        // Null elements pass the cast.
        ArrayList<OutgoingMessage> events = messages == null ? null : new ArrayList<OutgoingMessage>(messages.size());
        if (messages != null) {
            for (KandyEventInfo message : messages) {
                events.add((OutgoingMessage) message);
            }
        }
        sendBatch(events, listener);
    }

    @Override
    default void b(ArrayList<UUID> messageIds, VoidCallback listener) {
        deleteMessages(messageIds, listener);
    }
}
