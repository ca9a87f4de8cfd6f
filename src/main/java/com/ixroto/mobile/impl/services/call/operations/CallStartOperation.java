/*
 * Starts an outgoing call by setting it to DIALING, initializing the WebRTC session and creating
 * the local offer, whose SDP the inherited WebRTC handler stores in localOfferSDP.
 * sendRestToServer posts that offer as an anonymous or a regular request, depending on the login
 * type, and the inherited REST handler stores the returned session id on the call. On success the
 * application listener is told, unless the call has ended in the meantime. On failure the call is
 * disposed and establishCallFailed is reported on the dispatcher thread.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.AnonymousCall;
import com.ixroto.mobile.impl.services.call.CallService;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.OutgoingCall;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;
import com.ixroto.mobile.impl.utilities.Config;

import java.util.Map;

public class CallStartOperation extends CallStartOperationBase<OutgoingCall> {
    /**
     * Extra key-value pairs, forwarded only in the regular, non-anonymous call request; anonymous
     * calls never send them.
     */
    private Map<String, String> customParameters;

    public CallStartOperation(OutgoingCall outgoingCall, CallStartTypes callType, Map<String, String> customParameters) {
        super(outgoingCall, callType);
        operationDescription = "Call Start Operation";
        operationID = "CallStart";
        TAG = "CallStartOperation";
        this.customParameters = customParameters;
    }

    @Override
    public void callFailOperationCallBack(final MobileError mobileError) {
        LogManager.log(Constants.LogLevel.ERROR, TAG, "establish call failed: "+ mobileError.getErrorCode()+ " desc:" + mobileError.getErrorMessage());
        // The call is disposed before the listener is told, so the application receives
        // establishCallFailed for a call that has already ended.
        CallState endCallState = new CallState(CallState.Type.ENDED, mobileError.getErrorMessage(), 9906);
        call.dispose(endCallState);
        call.getThreadDispatcher().dispatchCallback(new Runnable() {
            @Override
            public void run() {
                call.getCallApplicationListener().establishCallFailed(call, mobileError);
            }
        });
    }

    @Override
    public void callSuccessOperationCallBack() {
        // If the call was ended while the start was in progress, success is not reported; the call
        // id is removed from the service blacklist instead.
        if (call.getCallState().getType() == CallState.Type.ENDED) {
            CallService.getInstance().removeFromBlacklist(call.getCallId());
        }
        else {
            call.getThreadDispatcher().dispatchCallback(new Runnable() {
                @Override
                public void run() {
                    call.getCallApplicationListener().establishCallSucceeded(call);
                }
            });
        }
    }

    @Override
    protected void executeWithHandler(final OperationInterface operationInterface) {
        call.setCallState(CallState.Type.DIALING);

        // The first flag is true only for CST_VIDEO and the second only for CST_AUDIO_ONLY, so
        // CST_AUDIO passes false for both.
        call.getWebRTCCall().initialize(callType == CallStartOperationBase.CallStartTypes.CST_VIDEO, callType == CallStartOperationBase.CallStartTypes.CST_AUDIO_ONLY, call.getLocalVideoView(), call.getRemoteVideoView());
        WebRTCHandler webRTCHandler = createWebRTCHandler(operationInterface);
        call.getWebRTCCall().createAndSetOutgoingOffer(true, callType == CallStartOperationBase.CallStartTypes.CST_VIDEO, false, webRTCHandler);
    }

    @Override
    protected void sendRestToServer(OperationInterface operationInterface) {
        LogManager.log(Constants.LogLevel.INFO, TAG, "Sending call start request to server");
        // Anonymous logins require the call to be an AnonymousCall, or the cast throws, and they
        // read the session id from callMeResponse instead of callControlResponse.
        if (Config.loginType == Constants.LoginType.REGULAR_ANONYMOUS || Config.loginType == Constants.LoginType.TOKEN_BASED_ANONYMOUS) {
            AnonymousCall anonymousCall = (AnonymousCall) call;
            RestResponseHandler restResponseHandler = createRestResponseHandler("callMeResponse", "CallStartResponse", operationInterface);
            // localOfferSDP is the SDP stored by the WebRTC handler's onSuccess; it is still null
            // if no offer was created.
            RequestAdapterFactory.createRequestAdapter().sendAnonymCallRequest(anonymousCall,localOfferSDP, restResponseHandler);
        }
        else {
            RestResponseHandler restResponseHandler = createRestResponseHandler("callControlResponse", "CallStartResponse", operationInterface);
            RequestAdapterFactory.createRequestAdapter().sendOutGoingCallRequest(call, localOfferSDP, customParameters, restResponseHandler);
        }
    }
}
