/*
 * Transfers a held call to another held session through a REST request instead of a new WebRTC
 * offer. Both the call and the target must be ON_HOLD. executeWithHandler finishes immediately,
 * and sendRestToServer posts the transfer and disposes the local WebRTC session once it succeeds.
 * A later remote answer does not renegotiate media; setIncomingAnswer ends the call and reports
 * the transfer as successful. Listener callbacks go through the call's thread dispatcher.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.services.call.CallInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;

public class ConsultativeTransferOfferOperation extends LocalOfferOperation {

    /**
     * The session the held call is transferred to; it must also be ON_HOLD for the operation to be
     * valid.
     */
    private CallInterface targetSession;

    public ConsultativeTransferOfferOperation(Call call, CallInterface targetSession) {
        super(call);
        operationDescription = "Consultative Transfer Local Offer Operation";
        operationID = "ConsultativeTransfer";
        TAG = "ConsultativeTransferLocalOfferOperation";
        this.targetSession = targetSession;
        allowedCallStates.add(CallState.Type.ON_HOLD);
        // Replaces the inherited waiting timeout with 150 for this operation.
        waitingTimeoutValue = 150;
    }

    @Override
    public void callFailOperationCallBack(MobileError mobileError) {
        // A null error is replaced with a SYSTEM_FAILURE error, so the listener always receives a
        // non-null one.
        final MobileError error = (mobileError == null ? new MobileError(Constants.ErrorCodes.SYSTEM_FAILURE, "Consultative Transfer session failed") : mobileError);
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().transferCallFailed(call, error);
            }
        }, this.call);
    }

    @Override
    public void callSuccessOperationCallBack() {
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().transferCallSucceed(call);
            }
        }, this.call);
    }

    @Override
    protected void executeWithHandler(final OperationInterface operationInterface) {
        // Completes at once without creating an offer, so localOfferSDP is left untouched.
        operationInterface.onFinish();
    }

    @Override
    protected boolean isValidOperation() {
        // Both sessions are checked against the same allowed set, which holds only ON_HOLD here; a
        // null call or a null target makes the operation invalid.
        return (call != null && targetSession != null && allowedCallStates.contains(call.getCallState().getType()) && allowedCallStates.contains(targetSession.getCallState().getType()));
    }

    @Override
    protected void sendRestToServer(final OperationInterface operationInterface) {
        RestResponseHandler restResponseHandler = new RestResponseHandler("callControlResponse", "ConsultativeTransferOperationHandler") {
            @Override
            public void onFinish(RestResponse response) {
                LogManager.log(Constants.LogLevel.INFO, TAG, "Consultative Call transfer response success. Stopping local media.");
                // onFinish is reported before the WebRTC session is disposed, so local media stops
                // only after the server has accepted the transfer.
                operationInterface.onFinish();
                call.getWebRTCCall().dispose();
            }

            @Override
            public void onFail(MobileError e) {
                operationInterface.onFail(e);
                // Error code 42 is the case the log message names
                // REST_RESOURCE_IDENTIFIER_DOES_NOT_EXIST; the call is then ended locally as no
                // longer existing on the server.
                if (e.getErrorCode() == 42) {
                    LogManager.log(Constants.LogLevel.WARNING, TAG, "Ending call since call update rest request returns REST_RESOURCE_IDENTIFIER_DOES_NOT_EXIST error for " + operationDescription + ". Error: " + e.getErrorMessage() + " Error Code:" + e.getErrorCode());
                    call.dispose(new CallState(CallState.Type.ENDED, "Call does not exist on server", 9906));
                }
            }
        };
        RequestAdapterFactory.createRequestAdapter().sendConsultativeTransferRequest(call, targetSession, restResponseHandler);
    }

    @Override
    public void setIncomingAnswer(String remoteAnswerSDP, WebRTCHandler webRTCHandler) {
            // The answer SDP and the handler are not used; receiving an answer ends the call and
            // counts as a successful transfer.
            CallState endCallState = new CallState(CallState.Type.ENDED, "Reason not provided", 9900);
            call.dispose(endCallState);
            callSuccessOperationCallBack();
    }
}
