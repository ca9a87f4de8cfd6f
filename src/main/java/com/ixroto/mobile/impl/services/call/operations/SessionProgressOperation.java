/*
 * Applies a remote provisional answer SDP to the call's WebRTC session and moves the call into a
 * progress state. executeWithHandler hands the SDP to the WebRTC layer. When that succeeds, it
 * sets the call to successState. On both success and failure it ends with onFinish on the given
 * OperationInterface. No server request is made, and the outcome callbacks only log.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;

/**
 * This class performs session progress operation of call.
 */
public class SessionProgressOperation extends CallOperation {

  /**
   * Provisional answer SDP supplied at construction and passed unchanged to incomingAnswer.
   */
  private String remotePRAnswerSDP;
  private CallState successState;

  /**
   * Constructor.
   */
  public SessionProgressOperation(Call call, String remotePRAnswerSDP) {
    super(call);

    this.operationDescription = "Session Progress Operation";
    this.operationID = "SessionProgress";
    this.TAG = SessionProgressOperation.class.getSimpleName();
    this.allowedCallStates.add(CallState.Type.DIALING);
    this.allowedCallStates.add(CallState.Type.RINGING);
    this.allowedCallStates.add(CallState.Type.SESSION_PROGRESS);
    this.remotePRAnswerSDP = remotePRAnswerSDP;
    // Default state applied on success. setSuccessState can replace it only until the WebRTC
    // answer completes, because onSuccess reads the field at that moment.
    this.successState = new CallState(CallState.Type.SESSION_PROGRESS, "Reason not provided",
        9900);
  }

  @Override
  public void callFailOperationCallBack(MobileError error) {
    LogManager.log(Constants.LogLevel.INFO, TAG, "failed with error : " + error.getErrorMessage());
    // TODO: Would be good to notify application?
  }

  @Override
  public void callSuccessOperationCallBack() {
    LogManager.log(Constants.LogLevel.INFO, TAG, "finished successfully");
    // TODO: Would be good to notify application?
  }

  @Override
  protected void executeWithHandler(final OperationInterface operationInterface) {
    // The true flag is passed alongside the SDP to incomingAnswer. The call state changes only
    // after the WebRTC layer reports success.
    call.getWebRTCCall().incomingAnswer(remotePRAnswerSDP, true, new WebRTCHandler() {

      @Override
      public void onSuccess(String sdp) {
        call.setCallState(successState);
        operationInterface.onFinish();
      }

      @Override
      public void onFail(MobileError error) {
        LogManager.log(
            Constants.LogLevel.ERROR,
            TAG,
            "Incoming pranswer sdp can not be set because of error " + error.getErrorMessage()
                + ". SDP is: " + remotePRAnswerSDP);
        // A rejected SDP still finishes the operation rather than failing it, so the call state is
        // left as it was.
        operationInterface.onFinish();
      }
    });
  }

  @Override
  protected boolean isValidOperation() {
    // Valid only while the call is DIALING, RINGING or already SESSION_PROGRESS, so a further
    // provisional answer is accepted in the progress state.
    if (allowedCallStates.contains(call.getCallState().getType())) {
      return true;
    }
    return false;
  }

  @Override
  protected void sendRestToServer(OperationInterface oi) {
    // Nothing is sent to the server for this operation; this step completes at once.
    oi.onFinish();
  }

  /**
   * Sets the success state.
   * 
   * @param successState Success state.
   */
  public void setSuccessState(CallState successState) {
    this.successState = successState;
  }

}
