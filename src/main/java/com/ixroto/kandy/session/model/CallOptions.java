/*
 * Holds a call's numeric mode, label and message-type config; only setters are declared, so
 * nothing here reads the values back.
 */
package com.ixroto.kandy.session.model;

import com.ixroto.kandy.api.services.billing.MessageType;

public final class CallOptions {
    private int mode;
    private String label;
    private MessageType config;

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final void setConfig(MessageType config) {
        this.config = config;
    }
}
