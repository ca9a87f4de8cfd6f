/*
 * Routes a start-call-update notification to the matching call's operation queue.
 * handleNotification parses the notification and looks up the call by its session data id. It then
 * gets a plain-text SDP according to the sdp format: for "url" the SDP field is passed to
 * HandlerUtil.pollRequest and the response body is used, for "compressed" it is decompressed, and
 * any other format is used as it stands. processStartCallUpdate then queues a slow-start offer for
 * an empty SDP, or a remote offer with the SDP and event id otherwise.
 */
package com.ixroto.mobile.impl.services.call.handler;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.NotificationProcessCallback;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallServiceBase;
import com.ixroto.mobile.impl.services.call.models.CallUpdateNotification;
import com.ixroto.mobile.impl.services.call.operations.RemoteOfferOperation;
import com.ixroto.mobile.impl.services.call.operations.SlowStartRemoteOfferOperation;

import java.io.IOException;

public class StartCallUpdateHandler {

    private static final String TAG = "StartCallUpdateHandler";

    public static void handleNotification(NotificationData notificationData, CallServiceBase service) {
        final CallUpdateNotification notification = new CallUpdateNotification(notificationData);
        final String sdpInNotification = notification.getSessionParams().getSdp();
        final String sessionDataId = notification.getSessionParams().getSessionData();
        // The call is looked up once, before any polling, and this same reference is the one the
        // poll callback later uses.
        final Call call = service.getCall(sessionDataId);

        if ("url".equals(notification.getSessionParams().getSdpFormat())) {
            HandlerUtil.pollRequest(TAG, sdpInNotification, new NotificationProcessCallback() {
                @Override
                public void onSuccess(String responseBody) {
                    LogManager.log(Constants.LogLevel.INFO, TAG, "Poll request is successful.");
                    // Writing the fetched body back keeps the notification's session params in
                    // step with the SDP that is actually processed.
                    notification.getSessionParams().setSdp(responseBody);
                    processStartCallUpdate(notification, call, responseBody, sessionDataId);
                }

                @Override
                public void onFail(MobileError error) {
                    // On failure nothing is queued, so the call gets no offer operation for this
                    // update.
                    LogManager.log(Constants.LogLevel.WARNING, TAG, "Poll request failed, code: " + error.getErrorCode() + ", message: " + error.getErrorMessage());
                }
            });
        } else if ("compressed".equals(notification.getSessionParams().getSdpFormat())) {
            try {
                String sdpInPlainText = HandlerUtil.decompress(sdpInNotification);
                notification.getSessionParams().setSdp(sdpInPlainText);
                processStartCallUpdate(notification, call, sdpInPlainText, sessionDataId);
            } catch (IOException e) {
                // A decompression failure is only logged, and no operation is queued.
                LogManager.log(Constants.LogLevel.WARNING, TAG, "Decompress SDP failed, message: " + e.getMessage());
            }
        } else {
            // Any format other than "url" or "compressed", including the "text" default from
            // SessionParams, passes the SDP through unchanged.
            processStartCallUpdate(notification, call, sdpInNotification, sessionDataId);
        }
    }

    private static void processStartCallUpdate(CallUpdateNotification notification, Call call, String sdp, String sessionDataId) {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Start call update remote sdp is " + sdp);

        if (call != null) {
            // SessionParams turns a missing sdp into an empty string, so an update without SDP
            // arrives here and starts the slow-start offer, which gets no SDP.
            if (sdp == null || sdp.length() == 0) {
                SlowStartRemoteOfferOperation operation = new SlowStartRemoteOfferOperation(call);
                call.getOperationExecutor().addOperationToQueue(operation);
            } else {
                RemoteOfferOperation operation = new RemoteOfferOperation(call, sdp, notification.getEventId());
                call.getOperationExecutor().addOperationToQueue(operation);
            }
        } else {
            LogManager.log(Constants.LogLevel.WARNING, TAG, "Call is not found for start call update ID " + sessionDataId);
        }
    }

}
