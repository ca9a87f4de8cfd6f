/*
 * Creates a new local offer for a call that is already established or held. The offer is either an
 * ICE restart offer or a renegotiation offer using the call's preferred audio and video. The
 * resulting SDP is stored in localOfferSDP for the inherited offer flow. Success and failure are
 * only logged, and no listener callback is fired.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;

public class CallUpdateOperation  extends LocalOfferOperation {
    /**
     * Fixed in the constructor; when true, createOfferForIceRestart is used instead of a normal
     * offer.
     */
    private boolean shouldRestartIce = false;

    public CallUpdateOperation(Call call, boolean restartIce)  {
        super(call);
        operationDescription = "Call Update Local Offer Operation";
        operationID = "CallUpdate";
        TAG = "CallUpdateOperation";
        // The allowed states are IN_CALL and the three hold states, with no state from before the
        // call was answered.
        allowedCallStates.add(CallState.Type.IN_CALL);
        allowedCallStates.add(CallState.Type.ON_DOUBLE_HOLD);
        allowedCallStates.add(CallState.Type.ON_HOLD);
        allowedCallStates.add(CallState.Type.REMOTELY_HELD);
        shouldRestartIce = restartIce;
    }

    @Override
    protected void callFailOperationCallBack(MobileError mobileError) {
        LogManager.log(Constants.LogLevel.ERROR, TAG, "Setting modified outgoing offer for call update operation failed because of " + mobileError);
    }

    @Override
    protected void callSuccessOperationCallBack() {
        LogManager.log(Constants.LogLevel.INFO, TAG, "Setting modified outgoing offer succeed for call update operation. Ice restarted:" + shouldRestartIce);
    }

    @Override
    protected void executeWithHandler(final OperationInterface operationInterface) {
        WebRTCHandler webRTCHandler = new WebRTCHandler() {

            @Override
            public void onSuccess(String s) {
                localOfferSDP = s;
                LogManager.log(Constants.LogLevel.TRACE, TAG, "Setting modified sdp succeed, sdp : " + localOfferSDP);
                operationInterface.onFinish();
            }

            @Override
            public void onFail(MobileError mobileError) {
                LogManager.log(Constants.LogLevel.INFO, TAG, "Setting modified SDP failed because : " + mobileError.getErrorMessage());
                operationInterface.onFail(mobileError);
            }
        };
        if (shouldRestartIce) {
            call.getWebRTCCall().createOfferForIceRestart(webRTCHandler);
        } else {
            // The media flags come from preferedMediaAttributes, so an update offers again
            // whatever local audio and video the call currently prefers.
            call.getWebRTCCall().createAndSetOutgoingOffer(call.preferedMediaAttributes.getLocalAudio(), call.preferedMediaAttributes.getLocalVideo(), false, webRTCHandler);
        }
    }
}
