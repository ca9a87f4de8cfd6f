package com.ixroto.kandy.api.call;

/**
 * Read-only view of one message; no setters are declared.
 */
public interface MessageInfo {
    String getMessageId();

    String getText();

    String getSender();

    String getRecipient();
}
