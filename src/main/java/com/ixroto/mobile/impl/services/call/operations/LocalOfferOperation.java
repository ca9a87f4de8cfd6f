package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;

/**
 * Base of the operations that send an offer from this side in a call update and then wait for
 * the remote answer (hold, unhold, video start/stop, ICE restart, transfer…).
 */
public abstract class LocalOfferOperation extends CallOperation<Call> implements AnswerWaitingOperation {

    /** The offer created by executeWithHandler and sent by sendRestToServer. */
    protected String localOfferSDP;

    protected LocalOfferOperation(Call call) {
        super(call);
        initialExecutorState = ExecutorStates.CREATING_OFFER;
    }

    @Override
    protected boolean isValidOperation() {
        return allowedCallStates.contains(call.getCallState().getType());
    }

    @Override
    protected void sendRestToServer(final OperationInterface operationInterface) {
        RequestAdapterFactory.createRequestAdapter().sendStartCallUpdateRequest(call, localOfferSDP,
                new RestResponseHandler("callControlResponse", operationID + "ResponseHandler") {
                    @Override
                    public void onFinish(RestResponse response) {
                        LogManager.log(Constants.LogLevel.TRACE, TAG, operationDescription + " call update sent successfully.");
                        operationInterface.onFinish();
                    }

                    @Override
                    public void onFail(MobileError error) {
                        operationInterface.onFail(error);
                        // 42: REST resource identifier does not exist
                        if (error.getErrorCode() == 42) {
                            LogManager.log(Constants.LogLevel.WARNING, TAG, "Ending call since call update rest request returns "
                                    + "REST_RESOURCE_IDENTIFIER_DOES_NOT_EXIST error for " + operationDescription
                                    + ". Error: " + error.getErrorMessage() + " Error Code:" + error.getErrorCode());
                            call.dispose(new CallState(CallState.Type.ENDED, "Call does not exist on server", 9906));
                        }
                    }
                });
    }

    /**
     * Applies the remote answer to the offer this operation sent.
     */
    @Override
    public void setIncomingAnswer(String remoteAnswerSDP, WebRTCHandler webRTCHandler) {
        call.getWebRTCCall().setLocalOfferRemoteAnswer(remoteAnswerSDP, localOfferSDP, false, webRTCHandler);
    }
}
