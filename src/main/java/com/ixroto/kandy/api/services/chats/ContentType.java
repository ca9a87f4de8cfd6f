/*
 * Kinds of content that a message body reports through MessageBase.getContentType.
 */
package com.ixroto.kandy.api.services.chats;

public enum ContentType {
    UNKNOWN,
    TEXT,
    IMAGE,
    VIDEO,
    AUDIO,
    LOCATION,
    FILE,
    CONTACT,
    CUSTOM,
    VOICEMAIL,
}
