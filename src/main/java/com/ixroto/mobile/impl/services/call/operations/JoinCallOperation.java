/*
 * Joins two calls by running the start-call steps with a three-way call. executeWithHandler sets
 * the call to DIALING, initializes its WebRTC call for the chosen media and creates the outgoing
 * offer with a handler built by the base class. sendRestToServer then posts the join request
 * carrying localOfferSDP and the custom parameters, so it depends on the offer step having run
 * first. Both results reach the application listener through the call's thread dispatcher.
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
import com.ixroto.mobile.impl.services.call.ThreeWayCall;

import java.util.Map;

/**
 * Joins two calls into a three-way call: creates the offer and posts the join request that names
 * both calls. The answer arrives later like the answer of a started call.
 */
public class JoinCallOperation extends CallStartOperationBase<ThreeWayCall> {

    /**
     * These are handed unchanged to the request adapter with the join request.
     */
    private Map<String, String> customParameters;

    public JoinCallOperation(ThreeWayCall threeWayCall, CallStartTypes callType, Map<String, String> customParameters) {
        super(threeWayCall, callType);
        operationDescription = "Join Call Operation";
        operationID = "JoinCall";
        TAG = "JoinCallOperation";
        this.customParameters = customParameters;
    }

    @Override
    protected void callFailOperationCallBack(final MobileError mobileError) {
        LogManager.log(Constants.LogLevel.ERROR, TAG, "join failed: " + mobileError.getErrorCode() + " desc:" + mobileError.getErrorMessage());
        // The call is disposed as ENDED, with the error's message and code 9906, before the
        // listener hears of the failure, so joinFailed sees a call that has already ended.
        call.dispose(new CallState(CallState.Type.ENDED, mobileError.getErrorMessage(), 9906));
        // The listener is posted through the call's dispatcher rather than called on the thread
        // that reported the failure.
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().joinFailed(call, mobileError);
            }
        });
    }

    @Override
    protected void callSuccessOperationCallBack() {
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().joinSucceeded(call);
            }
        });
    }

    @Override
    protected void executeWithHandler(OperationInterface operationInterface) {
        call.setCallState(CallState.Type.DIALING);
        // The video flag is true only for CST_VIDEO and the audio-only flag only for
        // CST_AUDIO_ONLY, so any other start type passes false for both.
        call.getWebRTCCall().initialize(callType == CallStartTypes.CST_VIDEO, callType == CallStartTypes.CST_AUDIO_ONLY,
                call.getLocalVideoView(), call.getRemoteVideoView());
        // The second argument repeats the video check, so only a CST_VIDEO join offers video.
        call.getWebRTCCall().createAndSetOutgoingOffer(true, callType == CallStartTypes.CST_VIDEO, false,
                createWebRTCHandler(operationInterface));
    }

    @Override
    protected void sendRestToServer(OperationInterface operationInterface) {
        LogManager.log(Constants.LogLevel.INFO, TAG, "Sending join request to server");
        // The response is read from the callControlResponse section, and its outcome goes to the
        // same operationInterface that drives the operation.
        RestResponseHandler restResponseHandler = createRestResponseHandler("callControlResponse", "JoinCallResponse", operationInterface);
        RequestAdapterFactory.createRequestAdapter().sendJoinCallRequest(call, localOfferSDP, customParameters, restResponseHandler);
    }
}
