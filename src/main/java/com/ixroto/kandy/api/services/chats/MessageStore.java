package com.ixroto.kandy.api.services.chats;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.Observer2;
import com.ixroto.kandy.api.services.events.StringCallback;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.events2.TypingIndicationItem;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Extends Observer2, so the store can itself be registered wherever an Observer2 is accepted.
 */
public interface MessageStore extends Observer2 {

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

    /**
     * Deletes by UUID. deleteMessage below takes the message object itself.
     */
    void deleteMessages(ArrayList<UUID> ids, VoidCallback callback);
    void deleteMessage(SmsMessage2 message, VoidCallback callback);

    void sendToContact(TypingIndicationItem body, UserUri recipient, VoidCallback callback);

    /**
     * Read state is changed through the store, and the outcome is reported through the
     * StringCallback.
     */
    void markAsRead(SmsMessage2 message, StringCallback callback);

    void markAsUnread(SmsMessage2 message, StringCallback callback);
}
