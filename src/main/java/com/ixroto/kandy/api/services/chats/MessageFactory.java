package com.ixroto.kandy.api.services.chats;

import android.net.Uri;

import com.ixroto.kandy.api.error.KandyGeneralException;
import com.ixroto.kandy.chat.message.content.GroupImage;
import com.ixroto.kandy.chat.message.content.MediaMessage;
import com.ixroto.kandy.chat.message.content.CustomMessageData;
import com.ixroto.kandy.chat.message.content.TextMessageData;

import java.util.Map;

/**
 * Static factory that returns API interfaces rather than the concrete message classes.
 */
public final class MessageFactory {

    /**
     * Create a message which carries custom properties
     */
    public static final MessageWithProperties createMessageWithProperties (Map<String, String> properties, String source, String destination) {
        return new CustomMessageData(properties, source, destination);
    }

    /**
     * Create a file message for the given URI.
     *
     * @throws KandyGeneralException for an invalid file
     */
    public static final FileMessage createMediaMessage(String source, Uri messageAttachment) throws KandyGeneralException {
        return new MediaMessage(source, messageAttachment);
    }

    /**
     * Create a simple text string message.
     */
    public static final MessageInfo createTextMessage(String body) {
        // A text message takes only the body. Unlike the file, image and properties variants, it
        // records no source or id.
        return new TextMessageData(body);
    }

    /**
     * Create an image message for the given URI.
     *
     * @throws KandyGeneralException for an invalid file
     */
    public static final ImageMessage createGroupImage(String uid, Uri uri) throws KandyGeneralException {
        return new GroupImage(uid, uri);
    }

    /**
     * Create a text SMS to the given number (a null number is refused with IllegalArgumentException).
     */
    public static final SmsMessage createSmsMessage(String destination, String text) {
        try {
            return new SmsMessage(destination, null, text);
        } catch (KandyGeneralException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
