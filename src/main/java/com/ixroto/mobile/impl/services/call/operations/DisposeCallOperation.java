/*
 * Ends a call locally without contacting the server: it disposes the call with the given or a
 * default ENDED state and then finishes. It is valid in any call state. Its listener callbacks run
 * on the dispatcher thread only when shouldTriggerCallback is set.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;

public class DisposeCallOperation extends CallOperation {
    /**
     * Never null after construction, because a null argument is replaced with ENDED and the reason
     * "Reason not provided".
     */
    private CallState endCallState;
    private boolean shouldTriggerCallback;

    //shouldTriggerCallback false means no application listener callback is fired when the operation finishes or fails
    public DisposeCallOperation(Call call, CallState endCallState, boolean shouldTriggerCallback) {
        super(call);
        operationDescription = "DisposeCallOperation";
        operationID = "DisposeCall";
        TAG = "DisposeCallOperation";
        this.endCallState = endCallState;
        if (endCallState == null) {
            this.endCallState = new CallState(CallState.Type.ENDED, "Reason not provided", 9900);
        }
        this.shouldTriggerCallback = shouldTriggerCallback;
    }

    @Override
    protected boolean isValidOperation() {
        // Disposal is allowed from any call state.
        return true;
    }

    @Override
    protected void sendRestToServer(OperationInterface operationInterface) {
        operationInterface.onFinish();
    }

    @Override
    protected void callFailOperationCallBack(final MobileError mobileError) {
        if (!shouldTriggerCallback) {
            return;
        }
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().endCallFailed(call, mobileError);
            }
        });
    }

    @Override
    protected void callSuccessOperationCallBack() {
        if (!shouldTriggerCallback) {
            return;
        }
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().endCallSucceeded(call);
            }
        });
    }

    @Override
    protected void executeWithHandler(OperationInterface operationInterface) {
        // The call is disposed before onFinish is reported, so it is already disposed when the
        // operation completes.
        call.dispose(endCallState);
        operationInterface.onFinish();
    }
}
