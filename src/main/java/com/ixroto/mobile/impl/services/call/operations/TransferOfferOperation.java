/*
 * Asks the server to transfer the call to another party, given as the callee string. No local
 * offer is created: executeWithHandler finishes at once, and sendRestToServer carries only the
 * call and callee. On a successful response the local WebRTC call is disposed. When an answer
 * later arrives through setIncomingAnswer, the call is ended and the application is told the
 * transfer succeeded. Failures go to the application's transferCallFailed, and a missing server
 * resource also ends the call.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;

/**
 * This class performs transfer local offer operation of call Object.
 */
public class TransferOfferOperation extends LocalOfferOperation {

  private String callee;

  /**
   * Constructor.
   */
  public TransferOfferOperation(Call call, String callee) {
    super(call);

    this.operationDescription = "Transfer Local Offer Operation";
    this.operationID = "Transfer";
    this.TAG = "TransferLocalOfferOperation";
    // Transfer is allowed from the connected state or any hold state: IN_CALL, REMOTELY_HELD,
    // ON_HOLD or ON_DOUBLE_HOLD.
    this.allowedCallStates.add(CallState.Type.IN_CALL);
    this.allowedCallStates.add(CallState.Type.REMOTELY_HELD);
    this.allowedCallStates.add(CallState.Type.ON_HOLD);
    this.allowedCallStates.add(CallState.Type.ON_DOUBLE_HOLD);
    this.callee = callee;
    // Sets the inherited waiting timeout to 150 for this operation.
    waitingTimeoutValue = 5 * 30;
  }

  @Override
  public void callFailOperationCallBack(MobileError error) {
    // A null error is replaced by a SYSTEM_FAILURE error, so the listener always receives a
    // non-null MobileError.
    final MobileError callbackError =
        (error == null) ? new MobileError(Constants.ErrorCodes.SYSTEM_FAILURE, "Transfer session failed") : error;

    call.getThreadDispatcher().dispatchCallback(new Runnable() {

      @Override
      public void run() {
        call.getCallApplicationListener().transferCallFailed(call, callbackError);
      }
    }, call);
  }

  @Override
  public void callSuccessOperationCallBack() {
    call.getThreadDispatcher().dispatchCallback(new Runnable() {
      @Override
      public void run() {
        call.getCallApplicationListener().transferCallSucceed(call);
      }
    }, call);
  }

  @Override
  protected void executeWithHandler(final OperationInterface operationInterface) {
    // Transfer needs no local SDP, so the WebRTC step completes immediately.
    operationInterface.onFinish();
  }

  @Override
  protected void sendRestToServer(final OperationInterface operationInterface) {
    RequestAdapterFactory
    .createRequestAdapter()
    .sendTransferRequest(call, callee,
        new RestResponseHandler("callControlResponse", "TransferOperationHandler") {

      @Override
      public void onFinish(RestResponse response) {

        LogManager.log(Constants.LogLevel.INFO, TAG,
            "Call transfer response success. Stopping local media.");
        // The executor is told of success before local media is released by disposing the WebRTC
        // call.
        operationInterface.onFinish();
        call.getWebRTCCall().dispose();
      }

      // Every failure is reported to the executor first; only error code 42 also disposes the call
      // as ENDED.
      @Override
      public void onFail(MobileError error) {

        //TODO : need to check again for what to do in individual cases
        operationInterface.onFail(error);
        // 42: REST resource identifier does not exist
        if (error.getErrorCode() == 42) {
          LogManager.log(Constants.LogLevel.WARNING, TAG, "Ending call since call update rest request returns "
              + "REST_RESOURCE_IDENTIFIER_DOES_NOT_EXIST error for " + operationDescription
              + ". Error: " + error.getErrorMessage() + " Error Code:" + error.getErrorCode());
          // Dispose the call as it does not exist on server
          call.dispose(new CallState(CallState.Type.ENDED, "Call does not exist on server",
              9906));
        }
      }
    });
  }

  /**
   * An answer arriving for this operation completes the transfer. The call is disposed as ENDED
   * first, and then success is reported to the application.
   */
  @Override
  public void setIncomingAnswer(String incomingAnswer, WebRTCHandler webRTCHandler) {
    CallState newState = new CallState(CallState.Type.ENDED, "Reason not provided", 9900);
    
    // Dispose the call
    call.dispose(newState);
    
    // propagate success to app
    callSuccessOperationCallBack();
  }
}
