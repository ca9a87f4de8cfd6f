/*
 * Holds one message's state: a type and a flagged flag fixed at construction, a message id set
 * later, and a processed flag that markProcessed can only change from false to true.
 */
package com.talsatix.chat;

import java.util.UUID;

public final class PendingMessage {
    private int type;
    private boolean flagged = false;
    private boolean processed = false;
    /**
     * Null until setMessageId is called.
     */
    private UUID messageId;

    public PendingMessage(int type) {
        this.type = type;
    }

    public PendingMessage(int type, boolean isFlagged) {
        this.type = type;
        flagged = isFlagged;
        processed = false;
    }

    public int getType() {
        return type;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void setMessageId(UUID messageId) {
        this.messageId = messageId;
    }

    public UUID getMessageId() {
        return messageId;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void markProcessed() {
        processed = true;
    }
}
