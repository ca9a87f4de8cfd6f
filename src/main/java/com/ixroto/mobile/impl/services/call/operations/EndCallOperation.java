/*
 * Ends a call the way DisposeCallOperation does, and also tells the server when the call state has
 * status code 9901 and the call id is known. In every other case it finishes without sending a
 * request. The request uses the anonymous or the regular response key, depending on the login
 * type, and can carry the call state's reason. Local disposal and listener callbacks are inherited
 * unchanged.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;
import com.ixroto.mobile.impl.utilities.Config;

public class EndCallOperation extends DisposeCallOperation {
    /**
     * When true, the current call state's reason is sent with the end request; otherwise null is
     * sent.
     */
    private boolean shouldSendReason;

    public EndCallOperation(Call call, CallState endCallState,  boolean shouldTriggerCallback) {
        // This constructor never sends a reason.
        this(call, endCallState, shouldTriggerCallback, false);
    }

    public EndCallOperation(Call call, CallState endCallState,  boolean shouldTriggerCallback, boolean shouldSendReason) {
        super(call, endCallState, shouldTriggerCallback);
        operationDescription = "EndCallOperation";
        operationID = "EndCall";
        TAG = "EndCallOperation";
        this.shouldSendReason=shouldSendReason;
    }

    @Override
    protected boolean isValidOperation() {
        // Invalid only while the executor is sending REST and the call has no id yet: SENDING_REST
        // with a null callId gives false, while any other executor state, or any non-null id,
        // gives true.
        boolean valid = (call.getOperationExecutor().getExecuterState() != ExecutorStates.SENDING_REST) || (call.getCallId() != null);
        if (!valid) {
            LogManager.log(Constants.LogLevel.WARNING, TAG, operationDescription + " Executor state:SENDING_REST and callId is null");
        }
        return valid;
    }

    @Override
    protected void sendRestToServer(final OperationInterface operationInterface) {
        //send end call request to server only for status code 9901 with a known call id
        if (call.getCallState().getStatusCode() == 9901
                && call.getCallId() != null){
            String restHandlerName = "callControlResponse";
            // Anonymous logins expect the response under callMeResponse, the same key used when
            // the call was started.
            if (Config.loginType == Constants.LoginType.REGULAR_ANONYMOUS || Config.loginType == Constants.LoginType.TOKEN_BASED_ANONYMOUS) {
                restHandlerName = "callMeResponse";
            }
            LogManager.log(Constants.LogLevel.TRACE, TAG, "Sending " + operationDescription + " REST");
            RestResponseHandler restResponseHandler = new RestResponseHandler(restHandlerName, "CallEndResponseHandler") {
                @Override
                public void onFinish(RestResponse response) {
                    operationInterface.onFinish();
                }

                @Override
                public void onFail(MobileError mobileError) {
                    LogManager.log(Constants.LogLevel.ERROR, TAG, "EndCall failed with reason: " + mobileError.getErrorMessage());
                    operationInterface.onFail(mobileError);
                }
            };
            // The reason is read from the call's state at the moment of sending, not from the
            // endCallState passed to the constructor.
            RequestAdapterFactory.createRequestAdapter().sendEndCallRequest(call, restResponseHandler, (shouldSendReason) ?  call.getCallState().getReason() : null);
        }
        else {
            operationInterface.onFinish();
        }
    }

    @Override
    public void callFailOperationCallBack(final MobileError mobileError) {
        super.callFailOperationCallBack(mobileError);
    }

    @Override
    public void callSuccessOperationCallBack() {
        super.callSuccessOperationCallBack();
    }

    @Override
    protected void executeWithHandler(OperationInterface operationInterface) {
        super.executeWithHandler(operationInterface);
    }
}
