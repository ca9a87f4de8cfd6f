/*
 * Accepts an incoming call under the slow-start scheme, where the device builds its own offer SDP
 * and sends it with the accept request. executeWithHandler marks the call ANSWERING, initializes
 * the WebRTC call and stores the created offer in localOfferSDP. sendRestToServer then sends that
 * SDP, so it depends on the first step having succeeded. Success moves the call to IN_CALL and
 * notifies the application on the call's dispatcher. Failure disposes the call as ENDED, carrying
 * the error message.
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
import com.ixroto.mobile.impl.services.call.IncomingCall;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;
import com.ixroto.mobile.impl.utilities.Config;

import java.util.Arrays;
import java.util.Map;

public class SlowStartAcceptOperation extends LocalOfferOperation {

  private Map<String, String> customParameters;

  /**
   * True when the configured slow-start policy is AUDIO_ONLY; video is then forced off whatever
   * the caller asked for.
   */
  private boolean singleMLine;
  private boolean videoEnabled;

  /**
   * Constructor.
   */
  public SlowStartAcceptOperation(Call call, Map<String, String> customParameters,
      boolean videoEnabled) {
    super(call);

    this.operationDescription = "SlowStart Call Accept Operation";
    this.operationID = "SlowStartCallAccept";
    this.TAG = "SlowStartCallAcceptOperation";
    this.singleMLine = Config.slowStartCallPolicy == SlowStartCallPolicy.AUDIO_ONLY;
    // For example, with policy AUDIO_ONLY and videoEnabled true, singleMLine is true and this
    // field becomes false. With any other policy the requested value is kept.
    this.videoEnabled = !this.singleMLine && videoEnabled;

    // Accept is allowed only from RINGING or INITIAL.
    this.allowedCallStates.addAll(Arrays.asList(CallState.Type.RINGING, CallState.Type.INITIAL));
    this.customParameters = customParameters;
  }

  @Override
  protected void callFailOperationCallBack(final MobileError error) {
    // The call is ended and disposed with the error's message as the reason.
    CallState newState = new CallState(CallState.Type.ENDED, error.getErrorMessage(), 9906);
    call.dispose(newState);
  }

  @Override
  protected void callSuccessOperationCallBack() {
    // The state changes before the listener callback is queued, so the application is notified
    // after IN_CALL is set. The cast requires the call to be an IncomingCall, or a
    // ClassCastException is thrown.
    call.setCallState(CallState.Type.IN_CALL);
    call.getThreadDispatcher().dispatchCallback(new Runnable() {
      @Override
      public void run() {
        call.getCallApplicationListener().acceptCallSucceed((IncomingCall) call);
      }
    }, call);
  }

  /**
   * Initializes the WebRTC call and creates and sets the local offer.
   */

  @Override
  protected void executeWithHandler(final OperationInterface operationInterface) {
    // Preferred media are recorded before WebRTC setup: audio is always on and video matches the
    // resolved videoEnabled flag.
    call.preferedMediaAttributes.setLocalAudio(true);
    call.preferedMediaAttributes.setLocalVideo(videoEnabled);
    // ANSWERING is set before any WebRTC work starts, so it holds while the offer is being built.
    call.setCallState(CallState.Type.ANSWERING);

    // The WebRTC call is initialized with the local and remote views before an offer is created on
    // it.
    call.getWebRTCCall().initialize(videoEnabled, singleMLine, call.getLocalVideoView(),
        call.getRemoteVideoView());
    call.getWebRTCCall().createAndSetOutgoingOffer(true, videoEnabled, false, new WebRTCHandler() {

      @Override
      public void onSuccess(String localOfferSDP) {

        SlowStartAcceptOperation.this.localOfferSDP = localOfferSDP;
        operationInterface.onFinish();
      }

      @Override
      public void onFail(MobileError error) {
        // Offer failure is reported through onFail, and localOfferSDP stays unset in that case.
        operationInterface.onFail(error);
        //TODO: should we raise an exception or just move on?
      }
    });
  }

  @Override
  protected void sendRestToServer(final OperationInterface operationInterface) {

    // creating rest response handler
    RestResponseHandler restResponseHandler = new RestResponseHandler(
        "callControlResponse", "SlowStartCallAnswerResponseHandler") {
      @Override
      public void onFinish(RestResponse response) {
        LogManager.log(Constants.LogLevel.TRACE, TAG,
            "SlowStartCallAnswerRequestToServer sent successfully.");

        operationInterface.onFinish();
      }

      @Override
      public void onFail(MobileError error) {
        LogManager.log(Constants.LogLevel.TRACE, TAG,
            "SlowStartCallAnswerRequestToServer failed because of : " + error.getErrorMessage());
        // TODO: raise error.
        operationInterface.onFail(error);
      }
    };

    // Sends the offer stored by executeWithHandler together with the constructor's custom
    // parameters. The cast again requires an IncomingCall.
    RequestAdapterFactory.createRequestAdapter().sendAcceptCallRequest((IncomingCall) call,
        localOfferSDP, customParameters, restResponseHandler);
  }
}
