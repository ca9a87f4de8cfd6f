/*
 * Puts a call on hold by creating a local hold offer and storing its SDP in localOfferSDP for the
 * inherited offer flow. The operation is allowed from IN_CALL or REMOTELY_HELD. On success the
 * state becomes ON_DOUBLE_HOLD if the remote side had already held the call, otherwise ON_HOLD,
 * and the listener is told through the dispatcher. When the remote answer arrives it can be
 * rewritten to disable media before it is applied.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.utilities.Config;

public class HoldLocalOfferOperation extends LocalOfferOperation {

    public HoldLocalOfferOperation(Call call) {
        super(call);
        operationDescription = "Hold Local Offer Operation";
        operationID = "Hold";
        TAG = "HoldLocalOfferOperation";
        allowedCallStates.add(CallState.Type.IN_CALL);
        allowedCallStates.add(CallState.Type.REMOTELY_HELD);
    }

    @Override
    public void callFailOperationCallBack(final MobileError mobileError) {
        call.getThreadDispatcher().dispatchCallback(new Runnable() {

            @Override
            public void run() {
                call.getCallApplicationListener().holdCallFailed(call, mobileError);
            }
        }, this.call);
    }

    @Override
    public void callSuccessOperationCallBack() {
        // For example, a call in REMOTELY_HELD becomes ON_DOUBLE_HOLD, while a call in IN_CALL
        // becomes ON_HOLD.
        if (call.getCallState().getType() == CallState.Type.REMOTELY_HELD) {
            call.setCallState(CallState.Type.ON_DOUBLE_HOLD);
        } else {
            call.setCallState(CallState.Type.ON_HOLD);
        }
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().holdCallSucceed(call);
            }
        }, this.call);
    }

    @Override
    protected void executeWithHandler(final OperationInterface operationInterface) {
        call.getWebRTCCall().createOutgoingOffer(false, false, true, new WebRTCHandler() {

            @Override
            public void onSuccess(String s) {
                // The SDP is stored before onFinish, so it is already in place when the operation
                // completes.
                localOfferSDP = s;
                LogManager.log(Constants.LogLevel.INFO, TAG, "Creating outgoing offer succeed with sdp : " + localOfferSDP);
                operationInterface.onFinish();
            }

            @Override
            public void onFail(MobileError mobileError) {
                operationInterface.onFail(mobileError);
                LogManager.log(Constants.LogLevel.ERROR, TAG, "Creating outgoing offer failed");
            }
        });
    }

    @Override
    public void setIncomingAnswer(String remoteAnswerSDP, WebRTCHandler webRTCHandler) {
        // With forceDisableMediaOnHold set, every "a=recvonly" in the answer becomes "a=inactive",
        // so a=recvonly is applied as a=inactive; other direction attributes are left unchanged.
        if (Config.forceDisableMediaOnHold) {
            LogManager.log(Constants.LogLevel.TRACE, TAG, getClass().getSimpleName() + ": setIncomingAnswer: Modifying the SDP");
            super.setIncomingAnswer(remoteAnswerSDP.replace("a=recvonly", "a=inactive"), webRTCHandler);
        } else {
            super.setIncomingAnswer(remoteAnswerSDP, webRTCHandler);
        }
    }
}
