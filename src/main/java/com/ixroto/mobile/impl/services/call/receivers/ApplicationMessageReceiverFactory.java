package com.ixroto.mobile.impl.services.call.receivers;

/**
 * Builds the receiver of application life-cycle events for a call service.
 */
public class ApplicationMessageReceiverFactory {

    static public ApplicationMessageReceiver createApplicationMessageReceiver(String serviceID) {
        return new ApplicationMessageReceiver(serviceID);
    }
}
