/*
 * Adapts a VoidCallback outcome for one call into CallListener events. Success reports the call as
 * updated, and an error code is logged and passed on as a failure of that same call.
 */
package com.ixroto.kandy.chat.service;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.Call;
import com.ixroto.kandy.api.services.calls.CallListener;
import com.ixroto.kandy.api.services.events.VoidCallback;

final class RejectCallCallback extends VoidCallback {

    final KandyCallService callService;
    final CallListener listener;
    final Call call;

    RejectCallCallback(KandyCallService callService, CallListener listener, Call call) {
        this.callService = callService;
        this.listener = listener;
        this.call = call;
    }

    @Override
    public final void onResult() {
        if (listener != null) {
            listener.onCallUpdated(call);
        }
    }

    /**
     * The listener is optional; without one, the error only reaches the log.
     */
    @Override
    public final void handleEvent(int code, String info) {
        KandyLog.logError("KandyCallCoreServices", "rejectKandyCall: " + info);
        if (listener != null) {
            listener.onCallFailed(call, code, info);
        }
    }
}
