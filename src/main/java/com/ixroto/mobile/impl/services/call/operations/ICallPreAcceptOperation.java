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

/**
 * With trickle ICE, applies the offer of a ringing call and creates an answer at once, so ICE
 * candidates are gathered and sent while the call rings. Nothing is sent to the server; the
 * answer itself goes out when the call is accepted.
 */
public class ICallPreAcceptOperation extends RemoteOfferOperation {

    public ICallPreAcceptOperation(IncomingCall call, String remoteOffer) {
        super(call, remoteOffer, "preAccept:" + call.getId());
        operationDescription = "Incoming Call Pre-Accept Operation";
        operationID = "ICallPreAccept";
        TAG = "ICallPreAcceptOperation";
        allowedCallStates.add(CallState.Type.INITIAL);
        allowedCallStates.add(CallState.Type.RINGING);
    }

    @Override
    protected boolean isValidOperation() {
        return allowedCallStates.contains(call.getCallState().getType());
    }

    @Override
    public void callFailOperationCallBack(MobileError error) {
        LogManager.log(Constants.LogLevel.ERROR, TAG, "Pre-accept failed: " + error.getErrorMessage());
    }

    @Override
    public void callSuccessOperationCallBack() {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Pre-accept finished, ICE gathering started");
    }

    @Override
    protected void executeWithHandler(OperationInterface callback) {
        call.preferedMediaAttributes.setLocalAudio(true);
        call.preferedMediaAttributes.setLocalVideo(false);
        call.getWebRTCCall().initialize(false, false, call.getLocalVideoView(), call.getRemoteVideoView());
        super.executeWithHandler(callback);
    }

    @Override
    protected void sendRestToServer(OperationInterface callback) {
        callback.onFinish();
    }
}
