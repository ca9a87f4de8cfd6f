package com.ixroto.kandy.message.base.control;

import com.ixroto.kandy.api.services.chats.ChatMessage;
import com.ixroto.kandy.api.services.chats.MediaSettings;
import com.ixroto.kandy.api.services.chats.MediaSize;
import com.ixroto.kandy.api.services.chats.MessageListener;
import com.ixroto.kandy.api.services.chats.MessageRecord;
import com.ixroto.kandy.api.services.chats.SmsMessage;
import com.ixroto.kandy.api.services.events.StringCallback;
import com.ixroto.kandy.api.services.events.UriCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;

/**
 * This interface provides access to chat and file share operations
 * and to the properties related to them.
 */
public interface ChatServiceHandlers {

    /**
     * Sends a message to its destination.
     *
     * @param message to send.
     * @param callback  asynchronous result of the attempt, null if no callback is needed
     */
    void sendMessage(ChatMessage message, VoidCallback callback);

    /**
     * Sends a message with an attachment.
     *
     * @param message  to send.
     * @param callback null if no callback is needed
     */
    void sendInvite(SmsMessage message, VoidCallback callback);

    /**
     * Sends a message with an attachment and reports the result through a callback.
     *
     * @param message  message with content or attachment.
     * @param callback callback for the transfer result.
     */
    void sendSms(SmsMessage message, StringCallback callback);

    /**
     * Takes the same message type as the transfer methods above and reports through a
     * StringCallback, like sendSms.
     */
    void sendCompanySms(SmsMessage message, StringCallback callback);

    /**
     * Adds a listener that receives the message service events.
     *
     * @param messageListener listener to add.
     */
    void addListener(MessageListener messageListener);

    /**
     * @return the media session properties.
     */
    MediaSettings getSender();

    /**
     * The result for the given record and media size is delivered asynchronously as a Uri through
     * the callback.
     */
    void downloadMediaThumbnail(MessageRecord messageRecord, MediaSize mediaSize, UriCallback callback);

    /**
     * Like onRequestResult, this answers through a UriCallback. The flag applies to the given
     * record.
     */
    void downloadMedia(MessageRecord messageRecord, boolean overrideIfExists, UriCallback callback);

    /**
     * Removes a listener, so it no longer receives the message service events.
     *
     * @param messageListener listener to remove
     */
    void removeListener(MessageListener messageListener);
}
