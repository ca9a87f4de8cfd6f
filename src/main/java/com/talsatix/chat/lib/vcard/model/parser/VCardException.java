package com.talsatix.chat.lib.vcard.model.parser;

/**
 * Thrown for text that is not a well-formed vCard.
 */
public class VCardException extends Exception {
    public VCardException(String message) {
        super(message);
    }
}
