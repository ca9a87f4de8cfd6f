/*
 * Turns off local video in an active call by creating a local offer without video while keeping
 * the current audio setting. It mirrors video start: it is valid only in IN_CALL or REMOTELY_HELD
 * while local video is on, and it clears the preferred local video on success. It reports
 * videoStopSucceed or videoStopFailed through the call's dispatcher. Rollback re-creates an offer
 * with video back on before running the inherited rollback.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;

/**
 * This class performs video stop local offer operation of call.
 */
public class VideoStopLocalOfferOperation extends LocalOfferOperation {

  /**
   * Constructor.
   */
  public VideoStopLocalOfferOperation(Call call) {
    super(call);
    this.operationDescription = "Video Stop Local Offer Operation";
    this.operationID = "VideoStop";
    this.TAG = VideoStopLocalOfferOperation.class.getSimpleName();
    this.allowedCallStates.add(CallState.Type.IN_CALL);
    this.allowedCallStates.add(CallState.Type.REMOTELY_HELD);
  }

  @Override
  public void callFailOperationCallBack(final MobileError error) {
    call.getThreadDispatcher().dispatchCallback(new Runnable() {
      @Override
      public void run() {
        call.getCallApplicationListener().videoStopFailed(call, error);
      }
    }, call);
  }

  @Override
  public void callSuccessOperationCallBack() {
    // Preferred video is cleared only after the operation as a whole succeeds.
    call.preferedMediaAttributes.setLocalVideo(false);
    call.getThreadDispatcher().dispatchCallback(new Runnable() {
      @Override
      public void run() {
        call.getCallApplicationListener().videoStopSucceed(call);
      }
    }, call);
  }

  @Override
  protected void executeWithHandler(final OperationInterface operationInterface) {
    // Audio keeps its current attribute; only the video flag is switched off.
    call.getWebRTCCall().createOutgoingOffer(call.getMediaAttributes().getLocalAudio(), false,
        false, new WebRTCHandler() {

      @Override
      public void onSuccess(String localOfferSDP) {
        VideoStopLocalOfferOperation.this.localOfferSDP = localOfferSDP;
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
    // For example, REMOTELY_HELD with local video on passes, while the same state with video
    // already off is rejected.
    return allowedCallStates.contains(call.getCallState().getType())
        && call.getMediaAttributes().getLocalVideo();
  }

  @Override
  protected void webRTCRollback(final WebRTCHandler handler) {
    // The rollback offer turns video back on. On success and failure alike, the inherited rollback
    // then runs with the same handler.
    call.getWebRTCCall().createOutgoingOffer(call.getMediaAttributes().getLocalAudio(), true,
        false, new WebRTCHandler() {
          @Override
          public void onSuccess(String sdp) {
            VideoStopLocalOfferOperation.super.webRTCRollback(handler);
          }

          @Override
          public void onFail(MobileError error) {
            VideoStopLocalOfferOperation.super.webRTCRollback(handler);
          }
        });
  }
}
