/*
 * Accepts an incoming call that carries a remote offer. executeWithHandler records the media
 * choice, marks the call ANSWERING and initializes its WebRTC call, then passes control to
 * RemoteOfferOperation. sendRestToServer sends localAnswerSDP and the custom parameters in the
 * accept request and relays the REST outcome to the operation callback. On success the call
 * becomes IN_CALL and the listener gets acceptCallSucceed. On failure the listener gets
 * acceptCallFailed, and the call is disposed as ENDED with status 9906.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.IncomingCall;

import java.util.Map;

/**
 * Answers an incoming call that came with an offer: applies the offer, creates the answer and
 * sends it in the accept request.
 */
public class ICallAcceptOperation extends RemoteOfferOperation {

    private final boolean video;
    private final Map<String, String> customParameters;

    public ICallAcceptOperation(IncomingCall call, String remoteOffer, boolean video, Map<String, String> customParameters) {
        // The base class gets the id "accept:" plus the call id; a call with id c42, for example,
        // yields "accept:c42".
        super(call, remoteOffer, "accept:" + call.getId());
        operationDescription = "Incoming Call Accept Operation";
        operationID = "ICallAccept";
        TAG = "ICallAcceptOperation";
        // Only INITIAL and RINGING calls qualify; isValidOperation checks nothing beyond the
        // state, unlike the reject operation.
        allowedCallStates.add(CallState.Type.INITIAL);
        allowedCallStates.add(CallState.Type.RINGING);
        this.video = video;
        this.customParameters = customParameters;
    }

    @Override
    protected boolean isValidOperation() {
        return allowedCallStates.contains(call.getCallState().getType());
    }

    /**
     * A failed accept ends the call, after the application is told.
     */
    @Override
    public void callFailOperationCallBack(final MobileError error) {
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().acceptCallFailed((IncomingCall) call, error);
            }
        }, call);
        // The error's message becomes the reason of the ENDED state, which is given after the
        // failure callback is queued.
        call.dispose(new CallState(CallState.Type.ENDED, error.getErrorMessage(), 9906));
    }

    @Override
    public void callSuccessOperationCallBack() {
        // The state is set before the success callback is queued.
        call.setCallState(CallState.Type.IN_CALL);
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().acceptCallSucceed((IncomingCall) call);
            }
        }, call);
    }

    @Override
    protected void executeWithHandler(OperationInterface callback) {
        call.preferedMediaAttributes.setLocalAudio(true);
        call.preferedMediaAttributes.setLocalVideo(video);
        // These steps must come before the base class's handling, because the WebRTC call is
        // initialized here with the chosen video flag and the call's views; getWebRTCCall() is
        // dereferenced without a null check.
        call.setCallState(CallState.Type.ANSWERING);
        call.getWebRTCCall().initialize(video, false, call.getLocalVideoView(), call.getRemoteVideoView());
        super.executeWithHandler(callback);
    }

    @Override
    protected void sendRestToServer(final OperationInterface callback) {
        // The handler forwards onFinish or onFail to the operation callback, so only the REST
        // outcome decides whether the accept counts as successful.
        RequestAdapterFactory.createRequestAdapter().sendAcceptCallRequest((IncomingCall) call, localAnswerSDP, customParameters,
                new RestResponseHandler("callControlResponse", "AcceptCallResponseHandler") {
                    @Override
                    public void onFinish(RestResponse response) {
                        LogManager.log(Constants.LogLevel.TRACE, TAG, "Accept request sent successfully.");
                        callback.onFinish();
                    }

                    @Override
                    public void onFail(MobileError error) {
                        LogManager.log(Constants.LogLevel.ERROR, TAG, "Accept request failed: " + error.getErrorMessage());
                        callback.onFail(error);
                    }
                });
    }
}
