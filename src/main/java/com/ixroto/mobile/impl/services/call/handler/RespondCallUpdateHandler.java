/*
 * Routes a respond-call-update notification to the call it answers, then either completes that
 * call's pending operation or queues an answer. The call is looked up by the notification's
 * session id. If that fails and the login is not anonymous, the first active ThreeWayCall whose
 * executor is still SENDING_REST is used, because such a call has not yet received its REST
 * response and session id. handleNotification resolves the remote SDP from its URL, compressed or
 * plain form. processResponseCallUpdate then updates the call's addresses and, depending on the
 * executor state, sets the remote answer, fails the current operation with the reported status, or
 * queues an AnswerOperation.
 */
package com.ixroto.mobile.impl.services.call.handler;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.NotificationProcessCallback;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallServiceBase;
import com.ixroto.mobile.impl.services.call.ThreeWayCall;
import com.ixroto.mobile.impl.services.call.models.CallUpdateNotification;
import com.ixroto.mobile.impl.services.call.operations.AnswerOperation;
import com.ixroto.mobile.impl.services.call.operations.ExecutorStates;
import com.ixroto.mobile.impl.utilities.Config;

import java.io.IOException;
import java.util.Iterator;

public class RespondCallUpdateHandler {

    private static final String TAG = "RespondCallUpdateHandler";

    private static Call getAnswerWaitingCallWithCallId(final CallServiceBase callService, final String callIdFromNotification) {

        Call respondedCall = callService.getCall(callIdFromNotification);

        // Anonymous logins skip the ThreeWayCall fallback, so an unknown id simply returns null.
        if (respondedCall == null && !Config.isAnonymousLogin()) {
            LogManager.log(Constants.LogLevel.INFO, TAG, "Looking for a ThreeWayCall for the received Respond Call Update.");
            Iterator<Call> iterator = callService.getActiveCalls().listIterator();
            while (iterator.hasNext()) {

                Call call = iterator.next();

                if (call instanceof ThreeWayCall) {
                    // Only the first match is taken; when several three-way calls are waiting on
                    // REST, the order of the active-call list decides which one gets the update.
                    if (call.getOperationExecutor().getExecuterState() == ExecutorStates.SENDING_REST) {

                        LogManager.log(Constants.LogLevel.INFO, TAG, "ThreeWayCall found for the received Respond Call Update, which didn't receive a REST response and session Id yet and will process the Respond Call Update.");
                        respondedCall = call;
                        break;
                    }
                }
            }

            if (respondedCall == null) {
                LogManager.log(Constants.LogLevel.WARNING, TAG, "Couldn't find a ThreeWayCall for the received Respond Call Update.");
            }
        }

        return respondedCall;
    }


    public static void handleNotification(final NotificationData restData, final CallServiceBase callService) {

        final CallUpdateNotification notification = new CallUpdateNotification(restData);

        String remoteSDP = notification.getSessionParams().getSdp();
        final String respondCallUpdateId = notification.getSessionParams().getSessionData();

        LogManager.log(Constants.LogLevel.TRACE, TAG, "Respond call update remote sdp is " + remoteSDP);

        // The call is resolved before the SDP is fetched, so a call found now is used even if the
        // poll completes later.
        final Call respondedCall = getAnswerWaitingCallWithCallId(callService, respondCallUpdateId);

        String remoteSdp = notification.getSessionParams().getSdp();
        String remoteFormat = notification.getSessionParams().getSdpFormat();

        if ("url".equals(remoteFormat)) {
            //Do a REST request
            HandlerUtil.pollRequest(TAG, remoteSdp, new NotificationProcessCallback() {

                @Override
                public void onSuccess(String sdpString) {
                    LogManager.log(Constants.LogLevel.INFO, TAG, "Poll request is successful.");
                    notification.getSessionParams().setSdp(sdpString);
                    // If the poll fails, nothing is processed here and the call's pending
                    // operation is not finished by this handler.
                    processResponseCallUpdate(restData, notification, respondedCall, sdpString, respondCallUpdateId);
                }

                @Override
                public void onFail(MobileError error) {
                    LogManager.log(Constants.LogLevel.WARNING, TAG, "Poll request failed, code: " + error.getErrorCode()
                            + ", message: " + error.getErrorMessage());
                }
            });
        } else if ("compressed".equals(remoteFormat)) {
            //Decompress SDP by using GZIP and Base64
            String uncompressedSdp;
            try {
                uncompressedSdp = HandlerUtil.decompress(remoteSdp);
                notification.getSessionParams().setSdp(uncompressedSdp);
                processResponseCallUpdate(restData, notification, respondedCall, uncompressedSdp, respondCallUpdateId);
            } catch (IOException e) {
                LogManager.log(Constants.LogLevel.WARNING, TAG, "Decompress SDP failed, message: " + e.getMessage());
            }
        } else {
            //Not compressed SDP
            processResponseCallUpdate(restData, notification, respondedCall, remoteSdp, respondCallUpdateId);
        }
    }

    private static void processResponseCallUpdate(final NotificationData restData, final CallUpdateNotification notification,
        final Call respondedCall, String remoteSdp, final String respondCallUpdateId) {
        String eventName = restData.getDataString("eventType");
        // A null call, from an unknown id or no matching ThreeWayCall, leads only to the warning
        // below.
        if (respondedCall != null) {

            /*
             * Update the call's caller and callee addresses from the call notification params
             * sent within the respond call update notification.
             */

            String callerAddress = restData.getSubDataString(
                    "callNotificationParams",
                    "callerDisplayNumber");

            String calleeAddress = restData.getSubDataString(
                    "callNotificationParams",
                    "calleeDisplayNumber");

            LogManager.log(Constants.LogLevel.TRACE, TAG, eventName + " , RespondCalUpdate caller address is: " + callerAddress);
            LogManager.log(Constants.LogLevel.TRACE, TAG, eventName + " , Incoming call callee address is: "	+ calleeAddress);

            respondedCall.setCallerAddress(callerAddress);
            respondedCall.setCalleeAddress(calleeAddress);

            ExecutorStates executeState = respondedCall.getOperationExecutor().getExecuterState();

            // SENDING_REST is accepted too, because the notification can arrive before the REST
            // response to the request that started the update.
            if (ExecutorStates.WAITING_RESPOND_CALL_UPDATE.equals(executeState)
                    || ExecutorStates.SENDING_REST.equals(executeState)) {

                // Both "200" and "0" count as success; e.g. status "488" takes the error branch
                // with code 488 and the notification's reason text.
                if (notification.getSessionParams().getStatusCode().equals("200")
                        || notification.getSessionParams().getStatusCode().equals("0")) {
                    // Set remote answer if status code is 200 or 0
                    respondedCall.getOperationExecutor().setRemoteAnswer(remoteSdp);
                } else {
                    // Otherwise finish the operation with the received error
                    int errorCode;
                    try {
                        errorCode = Integer.parseInt(notification.getSessionParams().getStatusCode());
                    } catch (NumberFormatException e) {
                        LogManager.log(Constants.LogLevel.WARNING, TAG, "Invalid status code in respond call update: " + e.getMessage());
                        // A non-numeric status code is reported as -1 instead of throwing.
                        errorCode = -1;
                    }
                    String errorMsg = notification.getSessionParams().getReasonText();
                    MobileError callUpdateError = new MobileError(errorCode, errorMsg);
                    // The retry-after value is copied onto the error, so whoever receives the
                    // failure can see it.
                    callUpdateError.retryAfter = notification.getSessionParams().getRetryAfter();
                    respondedCall.getOperationExecutor().finishOperationWithError( callUpdateError);
                }

            } else {
                // In any other executor state the notification is treated as a fresh answer: the
                // time of receipt is recorded in milliseconds as a call metric, and an
                // AnswerOperation is queued so the SDP is applied in order with the call's other
                // operations.
                respondedCall.additionalInfo(
                        "callMetric",
                        "callAnswerReceived",
                        System.currentTimeMillis());
                AnswerOperation initAnswer = new AnswerOperation(respondedCall, remoteSdp);
                respondedCall.getOperationExecutor().addOperationToQueue(initAnswer);
            }

        } else {
            LogManager.log(Constants.LogLevel.WARNING,TAG, "Call is not found for respond call update ID "+ respondCallUpdateId);
        }
    }

}
