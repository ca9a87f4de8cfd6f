/*
 * Delivery channel chosen for signup: SMS or a call.
 */
package com.ixroto.kandy.api.call;

public enum ChannelType {
    SMS,
    CALL;

    private ChannelType() {
    }
}
