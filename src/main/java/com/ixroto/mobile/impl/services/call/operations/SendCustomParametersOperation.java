/*
 * Sends a map of custom parameters to the server for a call that is already established, with no
 * WebRTC work involved. Execution finishes at once, so the executor goes straight to the REST
 * step. The result reaches the application listener through the call's thread dispatcher.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;

import java.util.Map;

public class SendCustomParametersOperation extends CallOperation {

    /**
     * Kept by reference and read only when the request is sent, so changes the caller makes to the
     * map before then are included.
     */
    Map<String, String> customParameters;

    public SendCustomParametersOperation(final Call call, final Map<String, String> customSIPHeaders) {
        super(call);

        operationDescription = "Send Custom SIP Headers Operation";
        operationID = "SendCustomParameters";
        TAG = "SendCustomParametersOperation";

        this.customParameters = customSIPHeaders;

        // These four are the only states in which the call has been set up; from any other state
        // the executor fails the operation as not allowed.
        allowedCallStates.add(CallState.Type.IN_CALL);
        allowedCallStates.add(CallState.Type.ON_HOLD);
        allowedCallStates.add(CallState.Type.REMOTELY_HELD);
        allowedCallStates.add(CallState.Type.ON_DOUBLE_HOLD);

    }

    @Override
    protected void callFailOperationCallBack(final MobileError error) {
        // Dispatching keeps the listener calls on the call's callback thread, not on the thread
        // where the REST response arrives.
        call.getThreadDispatcher().dispatchCallback(new Runnable() {

            @Override
            public void run() {
                call.getCallApplicationListener().sendCustomParametersFail(call, error);
            }
        }, call);
    }

    @Override
    protected void callSuccessOperationCallBack() {
        call.getThreadDispatcher().dispatchCallback(new Runnable() {

            @Override
            public void run() {
                call.getCallApplicationListener().sendCustomParametersSuccess(call);
            }
        }, call);
    }

    @Override
    protected void executeWithHandler(final OperationInterface oi) {
        // Nothing local has to change, so onFinish fires at once and the executor moves to
        // SENDING_REST. A later failure needs no rollback.
        oi.onFinish();
    }

    @Override
    protected boolean isValidOperation() {
        if (allowedCallStates.contains(call.getCallState().getType())) {
            return true;
        }
        return false;
    }

    @Override
    protected void sendRestToServer(final OperationInterface callback) {
        RestResponseHandler respondCallUpdateResponseHandler = new RestResponseHandler("callControlResponse", "SendCustomParametersResponseHandler") {

            @Override
            public void onFail(MobileError error) {
                callback.onFail(error);
            }

            @Override
            public void onFinish(RestResponse restResponse) {
                callback.onFinish();
            }
        };

        // On failure the executor tells the application only when retryAfter is 0. Otherwise it
        // requeues the operation after that many seconds, for example 2 becomes a 2000 ms delay.
        RequestAdapterFactory.createRequestAdapter().sendCustomSIPHeadersRequest(call.getCallId(), customParameters, respondCallUpdateResponseHandler);
    }
}
