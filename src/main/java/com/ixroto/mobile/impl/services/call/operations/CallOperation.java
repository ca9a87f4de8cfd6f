/*
 * Defines the shared base for operations run against a call of type T. Each concrete subclass
 * supplies a validity check, the REST request to the server, execution through an
 * OperationInterface, and success and failure callbacks. The base keeps the call, the call states
 * in which the operation is allowed, a cancellation flag and the executor state it starts in.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;

import java.util.ArrayList;

abstract public class CallOperation<T extends Call> {


    String operationID;
    String operationDescription;
    T call;
    ArrayList<CallState.Type> allowedCallStates;
    protected String TAG = "Operation";

    protected ExecutorStates initialExecutorState = ExecutorStates.EXECUTING_OPERATION;


    protected boolean cancelled = false;

    protected int waitingTimeoutValue = 32;


    abstract protected void executeWithHandler(OperationInterface speaker);


    /**
     * Undoes WebRTC changes by handing the given handler to the call's WebRTC call.
     */
    protected void webRTCRollback(WebRTCHandler handler) {
        call.getWebRTCCall().rollback(handler);
    }


    protected CallOperation(T call) {
        this.call = call;
        allowedCallStates = new ArrayList<CallState.Type>();
    }

    abstract protected boolean isValidOperation();

    abstract protected void callSuccessOperationCallBack();

    abstract protected void callFailOperationCallBack(MobileError error);



    abstract protected void  sendRestToServer(OperationInterface speaker);


}
