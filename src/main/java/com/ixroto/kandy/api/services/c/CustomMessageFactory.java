package com.ixroto.kandy.api.services.c;

/** The app's name for the {@link com.ixroto.kandy.api.services.chats.MessageFactory} custom messages. */
public final class CustomMessageFactory {
    private CustomMessageFactory() {
    }

    /** A custom message with the properties, push text and mime type. */
    public static com.ixroto.kandy.api.services.chats.MessageWithProperties a(java.util.Map<String, String> properties,
            String pushText, String mimeType) {
        return com.ixroto.kandy.api.services.chats.MessageFactory.createMessageWithProperties(properties, pushText, mimeType);
    }
}
