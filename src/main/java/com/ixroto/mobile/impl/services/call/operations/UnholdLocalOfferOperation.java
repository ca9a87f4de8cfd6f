/*
 * Takes a locally held call off hold by creating a new local offer with the requested audio and
 * video flags. executeWithHandler stores the created SDP in localOfferSDP. On success the hold
 * state drops back one level and the application's unHoldCallSucceed is called on the call's
 * dispatcher. On failure, unHoldCallFailed receives the error.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;

/**
 * This class performs unhold local offer operation of call Object.
 */
public class UnholdLocalOfferOperation extends LocalOfferOperation {

  /**
   * Media flags for the new offer, used exactly as the caller passed them.
   */
  boolean audio;
  boolean video;

  /**
   * Constructor.
   */
  public UnholdLocalOfferOperation(Call call, boolean audio, boolean video) {
    super(call);

    this.operationDescription = "UnHold Local Offer Operation";
    this.operationID = "UnHold";
    this.TAG = "UnHoldLocalOfferOperation";
    // Only calls under local hold, single or double, can be unheld.
    this.allowedCallStates.add(CallState.Type.ON_HOLD);
    this.allowedCallStates.add(CallState.Type.ON_DOUBLE_HOLD);
    this.audio = audio;
    this.video = video;
  }

  @Override
  public void callFailOperationCallBack(final MobileError error) {
    call.getThreadDispatcher().dispatchCallback(new Runnable() {

      @Override
      public void run() {
        call.getCallApplicationListener().unHoldCallFailed(call, error);
      }
    }, call);
  }

  @Override
  public void callSuccessOperationCallBack() {
    // ON_DOUBLE_HOLD drops to REMOTELY_HELD because the peer's hold remains, and ON_HOLD returns
    // to IN_CALL. Any other state is left unchanged before the listener is notified.
    if (call.getCallState().getType() == CallState.Type.ON_DOUBLE_HOLD) {
      call.setCallState(CallState.Type.REMOTELY_HELD);
    } else if (call.getCallState().getType() == CallState.Type.ON_HOLD) {
      call.setCallState(CallState.Type.IN_CALL);
    }

    call.getThreadDispatcher().dispatchCallback(new Runnable() {
      @Override
      public void run() {
        call.getCallApplicationListener().unHoldCallSucceed(call);
      }
    }, call);
  }

  @Override
  protected void executeWithHandler(final OperationInterface operationInterface) {

    call.getWebRTCCall().createOutgoingOffer(audio, video, false, new WebRTCHandler() {

      @Override
      public void onSuccess(String localOfferSDP) {
        UnholdLocalOfferOperation.this.localOfferSDP = localOfferSDP;
        LogManager.log(Constants.LogLevel.INFO, TAG, "Creating outgoing offer succeed with sdp : "
            + localOfferSDP);
        operationInterface.onFinish();
      }

      @Override
      public void onFail(MobileError error) {
        // The failure is reported before it is logged, and localOfferSDP stays unset.
        operationInterface.onFail(error);
        LogManager.log(Constants.LogLevel.ERROR, TAG, "Creating outgoing offer failed");
        // TODO: raise error.
      }
    });

  }
}
