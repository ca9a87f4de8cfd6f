package com.ixroto.mobile.impl.services.call.receivers;

import java.util.ArrayList;

public class CallMessageReceiverFactory {
    static private CallMessageReceiver callMessageReceiver;
    static private CallMessageReceiver tmpCallMessageReceiver;

    static public CallMessageReceiver createCallMessageReceiver(String servicesID) {

        ArrayList<String> services = new ArrayList<String>();
        services.add(servicesID);

        return createCallMessageReceiver(services);
    }

    /**
     * The kept receiver is returned once and then cleared, so calls alternate: the first call
     * creates and keeps a receiver, and the second returns that same one. When a kept receiver is
     * returned, the services argument is ignored.
     */
    static public CallMessageReceiver createCallMessageReceiver(ArrayList<String> services) {


        // When no receiver is kept, a new one is created, kept and returned.
        // Otherwise the kept receiver is returned and cleared, so the next call creates a new one.

        if (callMessageReceiver == null) {
            callMessageReceiver = new CallMessageReceiver(services);
            return callMessageReceiver;
        } else {
            tmpCallMessageReceiver = callMessageReceiver;
            callMessageReceiver = null;
            return tmpCallMessageReceiver;
        }
    }

    /**
     * The receiver set here is returned by the next create call, whatever services that call
     * passes.
     */
    static public void setCallMessageReceiver(CallMessageReceiver callMessageReceiver) {
        CallMessageReceiverFactory.callMessageReceiver = callMessageReceiver;
    }
}
