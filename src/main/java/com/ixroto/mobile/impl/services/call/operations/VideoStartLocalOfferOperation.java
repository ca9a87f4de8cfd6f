/*
 * Turns on local video in an active call by creating a local offer with video enabled and the
 * current audio setting. The operation is valid only in IN_CALL or REMOTELY_HELD while local video
 * is off. On success the preferred local video is set and videoStartSucceed is dispatched to the
 * application; on failure videoStartFailed gets the error. Rollback first builds an audio-only
 * offer and then runs the inherited rollback.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;

/**
 * This class performs video start local offer operation of call.
 */
public class VideoStartLocalOfferOperation extends LocalOfferOperation {

  /**
   * Constructor.
   */
  public VideoStartLocalOfferOperation(Call call) {
    super(call);
    this.operationDescription = "Video Start Local Offer Operation";
    this.operationID = "VideoStart";
    this.TAG = VideoStartLocalOfferOperation.class.getSimpleName();
    this.allowedCallStates.add(CallState.Type.IN_CALL);
    this.allowedCallStates.add(CallState.Type.REMOTELY_HELD);
  }

  @Override
  public void callFailOperationCallBack(final MobileError error) {
    call.getThreadDispatcher().dispatchCallback(new Runnable() {
      @Override
      public void run() {
        call.getCallApplicationListener().videoStartFailed(call, error);
      }
    }, call);
  }

  @Override
  public void callSuccessOperationCallBack() {
    // The preferred attribute changes only after the whole operation succeeds.
    call.preferedMediaAttributes.setLocalVideo(true);
    call.getThreadDispatcher().dispatchCallback(new Runnable() {
      @Override
      public void run() {
        call.getCallApplicationListener().videoStartSucceed(call);
      }
    }, call);
  }

  @Override
  protected void executeWithHandler(final OperationInterface operationInterface) {
    // Audio keeps its current attribute; only the video flag is switched on.
    call.getWebRTCCall().createOutgoingOffer(call.getMediaAttributes().getLocalAudio(), true,
        false, new WebRTCHandler() {

      @Override
      public void onSuccess(String localOfferSDP) {
        VideoStartLocalOfferOperation.this.localOfferSDP = localOfferSDP;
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

  @Override
  protected boolean isValidOperation() {
    // For example, an IN_CALL call with local video already on is rejected, as is an ON_HOLD call
    // with video off.
    return allowedCallStates.contains(call.getCallState().getType())
        && !call.getMediaAttributes().getLocalVideo();
  }

  @Override
  protected void webRTCRollback(final WebRTCHandler handler) {
    // The rollback offer turns video back off. Whether it succeeds or fails, the inherited
    // rollback still runs with the same handler, so the handler is passed on in both cases.
    call.getWebRTCCall().createOutgoingOffer(call.getMediaAttributes().getLocalAudio(), false,
        false, new WebRTCHandler() {
          @Override
          public void onSuccess(String sdp) {
            VideoStartLocalOfferOperation.super.webRTCRollback(handler);
          }

          @Override
          public void onFail(MobileError error) {
            VideoStartLocalOfferOperation.super.webRTCRollback(handler);
          }
        });
  }
}
