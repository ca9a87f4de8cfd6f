/*
 * Shared base for call start operations over any Call subtype. It allows only the INITIAL state
 * and sets the call's preferred local media from the start type. It also builds the two handlers
 * that subclasses chain: the WebRTC handler saves the created offer SDP into localOfferSDP, and
 * the REST handler parses the server's session id into the call. Both handlers pass success or
 * failure on to the given OperationInterface.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CallStartOperationBase<T extends Call> extends CallOperation<T> {
    protected CallStartTypes callType;
    /**
     * Set by the WebRTC handler's onSuccess and read by subclasses when they send the start
     * request.
     */
    protected String localOfferSDP;

    public enum CallStartTypes {CST_AUDIO_ONLY, CST_AUDIO, CST_VIDEO}

    @Override
    protected boolean isValidOperation() {
        return allowedCallStates.contains(call.getCallState().getType());
    }

    protected CallStartOperationBase(T call, CallStartTypes callType) {
        super(call);
        this.callType = callType;
        allowedCallStates.add(CallState.Type.INITIAL);
        // Local audio is always preferred and local video only for CST_VIDEO, so CST_AUDIO_ONLY
        // and CST_AUDIO both give audio true and video false.
        call.preferedMediaAttributes.setLocalAudio(true);
        call.preferedMediaAttributes.setLocalVideo(callType == CallStartTypes.CST_VIDEO);
    }

    protected RestResponseHandler createRestResponseHandler(final String responseName, String handlerName, final OperationInterface operationInterface) {
        return new RestResponseHandler(responseName, handlerName) {
            @Override
            public void onFinish(RestResponse response) {
                JSONObject jsonBody;
                try {
                    jsonBody = new JSONObject(response.getResponseBody());
                    // For responseName "callControlResponse" this reads
                    // body.callControlResponse.sessionData; a missing key or a body that is not
                    // JSON throws JSONException, which fails the operation with VALIDITY_FAILURE.
                    String callSessionID = jsonBody.getJSONObject(responseName).getString("sessionData");
                    // The callRestSent timestamp is recorded and the operation finishes only when
                    // setCallId accepts the id.
                    if (call.setCallId(callSessionID)) {
                        call.additionalInfo("callMetric", "callRestSent", System.currentTimeMillis());
                        operationInterface.onFinish();
                    }
                } catch (JSONException e) {
                    MobileError error = new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, "Response body cannot be parsed");
                    operationInterface.onFail(error);
                }
            }

            @Override
            public void onFail(MobileError mobileError) {
                operationInterface.onFail(mobileError);
            }
        };
    }

    protected WebRTCHandler createWebRTCHandler(final OperationInterface operationInterface) {
        return new WebRTCHandler() {

            @Override
            public void onSuccess(String sdp) {
                localOfferSDP = sdp;
                LogManager.log(Constants.LogLevel.INFO, TAG, "Creating outgoing offer succeed with sdp : " + sdp);
                operationInterface.onFinish();
            }

            @Override
            public void onFail(MobileError mobileError) {
                operationInterface.onFail(mobileError);
                LogManager.log(Constants.LogLevel.ERROR, TAG, "Creating outgoing offer failed");
            }
        };
    }
}
