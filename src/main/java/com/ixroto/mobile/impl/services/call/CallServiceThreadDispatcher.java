package com.ixroto.mobile.impl.services.call;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.impl.utilities.concurency.ThreadDispatcher;

/**
 * Dispatcher shared by the call service, its calls and their operations.
 */
public class CallServiceThreadDispatcher extends ThreadDispatcher {

    private static final String TAG = "CallServiceThreadDispatcher";

    private static final CallServiceThreadDispatcher instance = new CallServiceThreadDispatcher();

    private CallServiceThreadDispatcher() {
    }

    public static CallServiceThreadDispatcher getInstance() {
        return instance;
    }

    /**
     * Sends a callback about the given call to the application.
     */
    public void dispatchCallback(Runnable callback, Call call) {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Callback dispatched for call " + (call != null ? call.getCallId() : null));
        dispatchCallback(callback);
    }
}
