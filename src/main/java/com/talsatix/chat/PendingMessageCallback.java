/*
 * Subclasses receive a PendingMessage through onMessageState.
 */
package com.talsatix.chat;

public abstract class PendingMessageCallback {
    public abstract void onMessageState(PendingMessage state);
}
