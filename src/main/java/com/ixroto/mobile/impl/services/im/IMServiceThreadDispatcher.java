package com.ixroto.mobile.impl.services.im;

import com.ixroto.mobile.impl.utilities.concurency.ThreadDispatcher;

/**
 * Dispatcher shared by the IM service and its receiver.
 */
public class IMServiceThreadDispatcher extends ThreadDispatcher {

    private static final IMServiceThreadDispatcher instance = new IMServiceThreadDispatcher();

    private IMServiceThreadDispatcher() {
    }

    public static IMServiceThreadDispatcher getInstance() {
        return instance;
    }
}
