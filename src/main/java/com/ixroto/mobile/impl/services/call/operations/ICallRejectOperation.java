/*
 * Rejects an incoming call with one REST request and no WebRTC work. executeWithHandler finishes
 * at once, and sendRestToServer sends the reject request and forwards its outcome to the operation
 * callback. On success the call is disposed as ENDED with status 9902 before the listener gets
 * rejectCallSuccedded. On failure the listener gets rejectCallFailed.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.IncomingCall;

/**
 * Rejects a ringing incoming call. Valid only while the call has not been answered and the
 * server offered "reject" among the call's actions.
 */
public class ICallRejectOperation extends CallOperation<IncomingCall> {

    public ICallRejectOperation(IncomingCall call) {
        super(call);
        operationDescription = "Incoming Call Reject Operation";
        operationID = "ICallReject";
        TAG = "ICallRejectOperation";
        allowedCallStates.add(CallState.Type.INITIAL);
        allowedCallStates.add(CallState.Type.RINGING);
    }

    @Override
    protected boolean isValidOperation() {
        // canBeReject is a Boolean, and only an explicit FALSE blocks the reject; a RINGING call
        // with null or TRUE is valid, while RINGING with FALSE is not.
        return allowedCallStates.contains(call.getCallState().getType()) && !Boolean.FALSE.equals(call.canBeReject);
    }

    @Override
    protected void callFailOperationCallBack(final MobileError error) {
        // Unlike the success path, this path does not dispose the call.
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().rejectCallFailed(call, error);
            }
        }, call);
    }

    @Override
    protected void callSuccessOperationCallBack() {
        // Disposal comes before the success callback is queued, with the reason "Rejected by local
        // user" and status 9902.
        call.dispose(new CallState(CallState.Type.ENDED, "Rejected by local user", 9902));
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().rejectCallSuccedded(call);
            }
        }, call);
    }

    @Override
    protected void executeWithHandler(OperationInterface operationInterface) {
        // Nothing to prepare in WebRTC; the reject is only a request.
        operationInterface.onFinish();
    }

    @Override
    protected void sendRestToServer(final OperationInterface operationInterface) {
        // Success or failure of this request alone decides which of the two callbacks above
        // follows.
        RequestAdapterFactory.createRequestAdapter().sendRejectCallRequest(call,
                new RestResponseHandler("callDispositionResponse", "RejectCallResponseHandler") {
                    @Override
                    public void onFinish(RestResponse response) {
                        LogManager.log(Constants.LogLevel.TRACE, TAG, "Reject request sent successfully.");
                        operationInterface.onFinish();
                    }

                    @Override
                    public void onFail(MobileError error) {
                        LogManager.log(Constants.LogLevel.ERROR, TAG, "Reject request failed: " + error.getErrorMessage());
                        operationInterface.onFail(error);
                    }
                });
    }
}
