/*
 * Turns the server's call-forward reply into one onForwardResult call on the wrapped
 * CallForwardResponseHandler, reading an SDP string and a use-sdp flag from the JSON.
 */
package com.ixroto.kandy.call.core.forward;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.response.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class CallForwardAckHandler extends ResponseHandler {
    private static final String NAME = "CallForwardAckResponseHandler";

    public CallForwardAckHandler(CallForwardResponseHandler handler) {
        super(handler);
    }

    /**
     * Each key is read on its own: a missing or mistyped key is logged as a warning and falls back
     * to null or false. Example: {"use_sdp": true} yields onForwardResult(true, null), and a null
     * result yields (false, null).
     */
    @Override
    public final void onSuccess(JSONObject result) {
        KandyLog.logDebug(NAME, "parseResponse: result: " + result);
        if (result == null) {
            ((CallForwardResponseHandler) this.listener).onForwardResult(false, null);
            return;
        }
        String sdp = null;
        boolean isUsingRemoteSdp = false;
        try {
            sdp = result.getString("sdp");
        } catch (JSONException e) {
            KandyLog.logWarn(NAME, "parseResponse:  " + e.getLocalizedMessage());
        }
        try {
            isUsingRemoteSdp = result.getBoolean("use_sdp");
        } catch (JSONException e) {
            KandyLog.logWarn(NAME, "parseResponse:  " + e.getLocalizedMessage());
        }
        ((CallForwardResponseHandler) this.listener).onForwardResult(isUsingRemoteSdp, sdp);
    }
}
