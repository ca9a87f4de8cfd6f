/*
 * Answers a server request for a fresh offer during a slow-start call update. executeWithHandler
 * resets the peer connection, creates and sets a local offer, and stores it in localOfferSDP.
 * sendRestToServer returns that SDP to the server as the response to the call update. Whether the
 * operation succeeds or fails, it ends by recomputing the hold-related call state from the WebRTC
 * media state's remoteMute flag. Validity depends on the operation executor's state, not on the
 * call state.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.api.utilities.SlowStartCallPolicy;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.MediaAttributes;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;
import com.ixroto.mobile.impl.utilities.Config;

/**
 * This class performs slow start remote offer operation of call Object.
 */
public class SlowStartRemoteOfferOperation extends LocalOfferOperation {

  /**
   * Constructor.
   */
  public SlowStartRemoteOfferOperation(Call call) {
    super(call);
    operationDescription = "Slow Start Remote Offer Operation";
    operationID = "SlowStartRemoteOffer";
    TAG = SlowStartRemoteOfferOperation.class.getSimpleName();
  }

  @Override
  public void callFailOperationCallBack(MobileError error) {
    // TODO : what should happen?
    finishOperation();
  }

  @Override
  public void callSuccessOperationCallBack() {
    // TODO : what should happen?
    finishOperation();
  }

  /**
   * Both outcome callbacks come here, so the hold state is reconciled even after a failure.
   */
  private void finishOperation() {
    updateStates();
  }

  /**
   * Maps the remote mute flag onto the hold states. Muted turns IN_CALL into REMOTELY_HELD and
   * ON_HOLD into ON_DOUBLE_HOLD; not muted reverses those two changes. Any other state is left as
   * is. For example, a call ON_HOLD whose peer is now muted becomes ON_DOUBLE_HOLD.
   */
  private void updateStates() {
    // check if local hold or remote hold
    if (call.getWebRTCCall().getMediaState().remoteMute) {
      if (call.getCallState().getType() == CallState.Type.IN_CALL) {
        // remote hold
        call.setCallState(CallState.Type.REMOTELY_HELD);
      } else if (call.getCallState().getType() == CallState.Type.ON_HOLD) {
        // local and remote hold
        call.setCallState(CallState.Type.ON_DOUBLE_HOLD);
      }
    } else {
      if (call.getCallState().getType() == CallState.Type.REMOTELY_HELD) {
        // in call
        call.setCallState(CallState.Type.IN_CALL);
      } else if (call.getCallState().getType() == CallState.Type.ON_DOUBLE_HOLD) {
        // in local hold
        call.setCallState(CallState.Type.ON_HOLD);
      }
    }

    LogManager.log(Constants.LogLevel.TRACE, TAG,
        "Call state change to : " + call.getCallState().getType());
  }

  @Override
  protected void executeWithHandler(final OperationInterface operationInterface) {
    MediaAttributes attributes = call.getMediaAttributes();

    // An AUDIO_ONLY policy forces a single media line and drops video even if local video is on.
    // For example, local video true under AUDIO_ONLY gives wantVideo false.
    boolean isSingleMLine = Config.slowStartCallPolicy == SlowStartCallPolicy.AUDIO_ONLY;
    boolean wantVideo = !isSingleMLine && attributes.getLocalVideo();

    // The peer connection is rebuilt for the resolved video setting before the new offer is made
    // on it.
    call.getWebRTCCall().resetPeerConnection(wantVideo);

    // Records the resolved video choice, not the current attribute, as the preferred local video.
    call.preferedMediaAttributes.setLocalVideo(wantVideo);

    // The final boolean passed is true only when the call is ON_HOLD or ON_DOUBLE_HOLD. Audio
    // follows the call's current local audio attribute.
    call.getWebRTCCall().createAndSetOutgoingOffer(isSingleMLine, attributes.getLocalAudio(),
        wantVideo, call.getCallState().getType() == CallState.Type.ON_HOLD
    || call.getCallState().getType() == CallState.Type.ON_DOUBLE_HOLD, new WebRTCHandler() {
      @Override
      public void onSuccess(String localOfferSDP) {
        LogManager.log(Constants.LogLevel.TRACE, TAG,
            "Creating outgoing offer for slowStart succeeded");
        SlowStartRemoteOfferOperation.this.localOfferSDP = localOfferSDP;
        operationInterface.onFinish();
      }

      @Override
      public void onFail(MobileError error) {
        LogManager.log(Constants.LogLevel.TRACE, TAG,
            "Creating outgoing offer for slowStart failed");
        operationInterface.onFail(error);
      }
    });
  }

  @Override
  protected boolean isValidOperation() {
    // Allowed while the executor is IDLE or in its CREATING_OFFER state; the call state itself is
    // not checked.
    return (call.getOperationExecutor().getExecuterState() == ExecutorStates.IDLE)
        || (call.getOperationExecutor().getExecuterState() == ExecutorStates.CREATING_OFFER);
  }

  @Override
  protected void sendRestToServer(final OperationInterface operationInterface) {

    // creating rest response handler
    RestResponseHandler restResponseHandler = new RestResponseHandler(
        "callControlResponse", "SlowStartCallUpdateResponseHandler") {
      @Override
      public void onFinish(RestResponse response) {
        LogManager.log(Constants.LogLevel.TRACE, TAG,
            "sendSlowStartRespondCallUpdateToServer sent successfully.");

        operationInterface.onFinish();
      }

      @Override
      public void onFail(MobileError error) {
        LogManager.log(Constants.LogLevel.TRACE, TAG,
            "sendSlowStartRespondCallUpdateToServer failed because of : " + error.getErrorMessage());
        // TODO: raise error.
        operationInterface.onFail(error);
      }
    };
    
    // Sends the offer stored by executeWithHandler as the response to the call update.
    RequestAdapterFactory
    .createRequestAdapter()
    .sendRespondCallUpdateRequest(call, localOfferSDP, restResponseHandler);
  }
}
