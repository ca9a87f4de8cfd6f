/*
 * Abstract event handler that receives the forward result as a use-SDP flag and the SDP.
 */
package com.ixroto.kandy.call.core.forward;

import com.ixroto.kandy.api.services.events.EventHandler;

public abstract class CallForwardResponseHandler extends EventHandler {
    public abstract void onForwardResult(boolean useSdp, String sdp);
}
