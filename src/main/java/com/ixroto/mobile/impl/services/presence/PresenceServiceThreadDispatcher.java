/*
 * Holds one ThreadDispatcher instance, created when the class loads and returned by getInstance;
 * the private constructor keeps it the only one, and it adds no behaviour of its own.
 */
package com.ixroto.mobile.impl.services.presence;

import com.ixroto.mobile.impl.utilities.concurency.ThreadDispatcher;

/**
 * Dispatcher shared by the IM service and its receiver.
 */
public class PresenceServiceThreadDispatcher extends ThreadDispatcher {

    private static final PresenceServiceThreadDispatcher instance = new PresenceServiceThreadDispatcher();

    private PresenceServiceThreadDispatcher() {
    }

    public static PresenceServiceThreadDispatcher getInstance() {
        return instance;
    }
}
