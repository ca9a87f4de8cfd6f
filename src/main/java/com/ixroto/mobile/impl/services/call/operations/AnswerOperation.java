/*
 * Applies a remote answer SDP to the call's WebRTC session and finishes once the answer is set.
 * The call moves to IN_CALL before the answer is applied. If the answer cannot be applied, the
 * call is ended and disposed. No REST request is made, because sendRestToServer finishes at once.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;

public class AnswerOperation extends CallOperation {
    /**
     * Remote answer SDP, passed to incomingAnswer and written into the failure log.
     */
    private String remoteAnswerSDP;

    public AnswerOperation(Call call, String remoteAnswerSDP) {
        super(call);
        operationDescription = "Answer Operation";
        operationID = "Answer";
        TAG = "AnswerOperation";
        // The operation is valid only while the call is in one of these four states, as checked by
        // isValidOperation.
        allowedCallStates.add(CallState.Type.DIALING);
        allowedCallStates.add(CallState.Type.RINGING);
        allowedCallStates.add(CallState.Type.ANSWERING);
        allowedCallStates.add(CallState.Type.SESSION_PROGRESS);
        this.remoteAnswerSDP = remoteAnswerSDP;
    }

    @Override
    public void callFailOperationCallBack(MobileError mobileError) {
        LogManager.log(Constants.LogLevel.ERROR, TAG, " failed with error : " + mobileError.getErrorMessage());
    }

    @Override
    public void callSuccessOperationCallBack() {
        LogManager.log(Constants.LogLevel.INFO, TAG, "finished successfully");
    }

    @Override
    protected void executeWithHandler(final OperationInterface operationInterface) {
        // The state becomes IN_CALL before the answer is applied; if applying fails, the onFail
        // branch disposes the call as ENDED, so the call does not stay IN_CALL.
        call.setCallState(CallState.Type.IN_CALL);
        call.getWebRTCCall().incomingAnswer(remoteAnswerSDP, false, new WebRTCHandler() {
            @Override
            public void onSuccess(String sdp) {
                operationInterface.onFinish();
            }

            @Override
            public void onFail(MobileError mobileError) {
                LogManager.log(Constants.LogLevel.ERROR, TAG,
                        "Incoming Answer sdp can not be set because of error : " + mobileError.getErrorMessage() + "\n Ending call. SDP : " + remoteAnswerSDP);
                // The call is disposed before onFail is reported, so the failure path sees a call
                // that has already ended.
                CallState endCallState = new CallState(CallState.Type.ENDED, mobileError.getErrorMessage(), 9906);
                call.dispose(endCallState);
                operationInterface.onFail(mobileError);
            }
        });
    }

    @Override
    protected boolean isValidOperation() {
        return allowedCallStates.contains(call.getCallState().getType());
    }

    @Override
    protected void sendRestToServer(OperationInterface operationInterface) {
        operationInterface.onFinish();
    }
}
