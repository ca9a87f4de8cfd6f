/*
 * Applies an offer SDP sent by the remote side to an existing call and answers it. The executor
 * first checks isValidOperation, then runs executeWithHandler, which hands the offer to the WebRTC
 * call and keeps the local answer it returns. It then runs sendRestToServer, which sends that
 * answer to the server. After the WebRTC step, and again when either final callback fires, the
 * hold states are worked out from the media state. When the executor is busy with other work it
 * calls sendRejectRequestToServer instead of queueing the offer.
 */
package com.ixroto.mobile.impl.services.call.operations;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.NotificationEngine;
import com.ixroto.mobile.TopicMapper;
import com.ixroto.mobile.api.utilities.Constants.LogLevel;
import com.ixroto.mobile.api.utilities.Constants.LoginType;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.webrtc.WebRTCHandler;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.adapters.RequestAdapterFactory;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.Helpers;

import org.json.JSONException;

public class RemoteOfferOperation extends CallOperation {

    /**
     * The offer exactly as received; it is passed to WebRTC and also sent in a reject request.
     */
    String remoteOfferSDP;
    /**
     * Null until WebRTC succeeds in executeWithHandler, so sendRestToServer must not run before
     * that.
     */
    String localAnswerSDP;
    /**
     * The executor compares this with the ID of an already active remote offer, so a notification
     * that is delivered twice is dropped instead of rejected.
     */
    String notificationID;

    public RemoteOfferOperation(final Call call, final String remoteOffer, final String notificationID) {
        super(call);

        operationDescription = "Remote Offer Operation";
        operationID = "RemoteOfferOperation";
        TAG = "RemoteOfferOperation";

        // The executor switches to this state when execution begins, but only after
        // isValidOperation has already passed.
        initialExecutorState = ExecutorStates.SETTING_REMOTE_OFFER;

        remoteOfferSDP = remoteOffer;
        this.notificationID = notificationID;
    }

    /*
     * finishOperation update call states.
     *
     * @param No param
     * @return void.
     */
    private void finishOperation() {
        updateStates();
    }

    /*
     * updateStates update call states according to webrtc.
     *
     * @param No param
     * @return void.
     */
    private void updateStates() {
        // The remote mute flag moves the state one step in either direction, for example IN_CALL
        // becomes REMOTELY_HELD and ON_DOUBLE_HOLD becomes ON_HOLD once remote mute clears. Any
        // other state, such as ENDED, stays as it is.
        if (call.getWebRTCCall().getMediaState().remoteMute) {
            if (call.getCallState().getType() == CallState.Type.IN_CALL) {
                call.setCallState(CallState.Type.REMOTELY_HELD);
            } else if (call.getCallState().getType() == CallState.Type.ON_HOLD) {
                call.setCallState(CallState.Type.ON_DOUBLE_HOLD);
            }
        } else if (call.getCallState().getType() == CallState.Type.REMOTELY_HELD) {
            call.setCallState(CallState.Type.IN_CALL);
        } else if (call.getCallState().getType() == CallState.Type.ON_DOUBLE_HOLD) {
            call.setCallState(CallState.Type.ON_HOLD);
        }

        LogManager.log(LogLevel.TRACE, TAG, "Call state change to : " + call.getCallState().getType());

    }

    /*
    * callFailOprationCallBack calls in case of failure of operation.
     * Operation callback doesn't used with remote offer operation.
    *
    * @param <MobileError>error
    * @return void.
    */
    @Override
    public void callFailOperationCallBack(MobileError error) {
        // Failure is not reported to the application; the call state is only brought back in line
        // with the current WebRTC media state.
        finishOperation();
    }


    /*
   * callSuccessOperationCallBack calls in case of successful finish of operation.
    * Operation callback doesn't used with remote offer operation.
   *
   * @param No parameter
   * @return void.
   */
    @Override
    public void callSuccessOperationCallBack() {
        finishOperation();
    }

    /*
    * executeWithHandler executes WebRTC part of Operation.
    *
    * @param <OperationInterface>
    * @return void
    */
    @Override
    protected void executeWithHandler(final OperationInterface callback) {
        // Only the audio and video preferences stored on the call are offered here, so the answer
        // reflects what the call itself prefers, not what the remote offer asks for.
        call.getWebRTCCall().incomingOffer(remoteOfferSDP, call.preferedMediaAttributes.getLocalAudio(), call.preferedMediaAttributes.getLocalVideo(), new WebRTCHandler() {

            @Override
            public void onFail(MobileError error) {
                callback.onFail(error);
            }

            @Override
            public void onSuccess(String localAnswerSDP) {
                // The answer has to be stored before callback.onFinish, because onFinish makes the
                // executor call sendRestToServer, which reads this field.
                RemoteOfferOperation.this.localAnswerSDP = localAnswerSDP;
                updateStates();
                callback.onFinish();
            }
        });
    }

    /*
    * isValidOperation validate the operation
    * For remote offer operation, executor state is checked.
    *
    * @param no param
    * @return <Boolean> is operation valid
    */
    @Override
    protected boolean isValidOperation() {

        // The offer is accepted only if the executor is idle or creating a local offer. In any
        // other state the executor's invalid-operation path fails the operation, and here that
        // failure only refreshes the hold states.
        boolean executorIsIdle = call.getOperationExecutor().getExecuterState() == ExecutorStates.IDLE;
        boolean executerIsCreatingOffer = call.getOperationExecutor().getExecuterState() == ExecutorStates.CREATING_OFFER;

        return executorIsIdle || executerIsCreatingOffer;
    }

    /*
    * sendRejectRequestToServer send Reject Request to the server.
     *
     * @param No parameter
     * @return void
     */
    protected void sendRejectRequestToServer() {

        // Sending the reject resolves the glare with the server without touching WebRTC. Success
        // is only logged.
        RestResponseHandler rejectResponseHandler = new RestResponseHandler("callControlResponse", "RemoteOfferRejectHandler") {

            @Override
            public void onFinish(RestResponse restResponse) {
                LogManager.log(LogLevel.TRACE, RemoteOfferOperation.this.TAG, "Glare conditions RespondCallUpdate sent successfully.");
            }

            @Override
            public void onFail(MobileError error) {
                try {
                    // A failed reject reaches the application only as a published internal error
                    // event; a JSON error while building that event is logged and otherwise
                    // dropped.
                    NotificationData notificationData = new NotificationData(Helpers.createInternalErrorJson("RespondCallUpdateRequest", error));
                    NotificationEngine.getInstance().publishMessage(TopicMapper.getInstance().getTopicNameForEventType("internalError"), notificationData);

                } catch (JSONException e) {
                    LogManager.log(LogLevel.ERROR, RemoteOfferOperation.this.TAG, "JSON creation failed for Internal Error, reason" + e.getLocalizedMessage());
                }

                LogManager.log(LogLevel.TRACE, RemoteOfferOperation.this.TAG, "Glare conditions RespondCallUpdate failed because of " + error.getErrorCode() + " - " + error.getErrorMessage());
            }
        };

        RequestAdapterFactory.createRequestAdapter().sendRejectCallUpdateRequest(call, remoteOfferSDP, rejectResponseHandler);
    }

    /*
    * sendRestToServer prepare the rest response handler and send it to server via REST.
    *
    * @param <OperationInterface>
    * @return void
    */
    @Override
    protected void sendRestToServer(final OperationInterface callback) {

        String responseType = "callControlResponse";
        // Calls made with either kind of anonymous login expect the response type used for call-me
        // calls, not the one used for normal call control.
        if (Config.loginType == LoginType.REGULAR_ANONYMOUS || Config.loginType == LoginType.TOKEN_BASED_ANONYMOUS) {
            responseType = "callMeResponse";
        }

        RestResponseHandler restResponseHandler = new RestResponseHandler(responseType, "CallUpdateResponseHandler") {

            @Override
            public void onFinish(RestResponse restResponse) {
                LogManager.log(LogLevel.TRACE, RemoteOfferOperation.this.TAG, "sendRespondCallUpdateToServer sent successfully.");
                callback.onFinish();

            }

            @Override
            public void onFail(MobileError error) {

                LogManager.log(LogLevel.TRACE, RemoteOfferOperation.this.TAG, "sendRespondCallUpdateToServer failed because of : " + error.getErrorMessage());

                callback.onFail(error);


            }
        };

        // Success or failure here goes back to the executor's REST callback, which finishes the
        // operation or handles a retry.
        RequestAdapterFactory.createRequestAdapter().sendRespondCallUpdateRequest(call, localAnswerSDP, restResponseHandler);
    }
}
