/*
 * Handles a session-progress notification for a known call that has not ended by queuing a
 * SessionProgressOperation with the remote SDP. The SDP is used as sent, decoded when its format
 * is "compressed", or fetched by a poll request when it is "url". processResponseCallUpdate builds
 * the SESSION_PROGRESS state that the operation is given for success, using the notification's
 * reason text and status code. An unknown or ended call, a failed poll or a failed decompression
 * produces no operation.
 */
package com.ixroto.mobile.impl.services.call.handler;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.NotificationProcessCallback;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallServiceBase;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.models.CallSessionNotification;
import com.ixroto.mobile.impl.services.call.operations.SessionProgressOperation;

import java.io.IOException;

public class SessionProgressHandler {
	private static final String TAG = "SessionProgressHandler";
	
	public static void handleNotification(final NotificationData restData, final CallServiceBase callService) {
		
		final CallSessionNotification notification = new CallSessionNotification(restData);
		
		final String sessionId = notification.getSessionParams().getSessionData();
		final String remoteSDP = notification.getSessionParams().getSdp();

		final Call cNotification = callService.getCall(sessionId);
		// Notifications for unknown or ended calls are dropped without a log entry.
		if (cNotification != null && cNotification.getCallState().getType() != CallState.Type.ENDED) {

            String remoteSdp = notification.getSessionParams().getSdp();
            String remoteFormat = notification.getSessionParams().getSdpFormat();

            if ("url".equals(remoteFormat)) {
                //Do a REST request
                HandlerUtil.pollRequest(TAG, remoteSdp, new NotificationProcessCallback() {

                    @Override
                    public void onSuccess(String sdpString) {
                        LogManager.log(Constants.LogLevel.INFO, TAG, "Poll request is successful.");
                        // Replaces the poll path in the notification with the fetched SDP, so
                        // later readers of the notification see the real SDP.
                        notification.getSessionParams().setSdp(sdpString);
                        processResponseCallUpdate(notification, cNotification, sdpString);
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
                    processResponseCallUpdate(notification, cNotification, uncompressedSdp);
                } catch (IOException e) {
                    LogManager.log(Constants.LogLevel.WARNING, TAG, "Decompress SDP failed, message: " + e.getMessage());
                }
            } else {
                //Not compressed SDP
                processResponseCallUpdate(notification, cNotification, remoteSDP);
		    }
		}
	}

	private static void processResponseCallUpdate(CallSessionNotification notification, Call cNotification, String remoteSDP) {
		// Empty fields fall back to defaults: an empty reason gives "Reason not provided", an
		// empty status gives 9900, and "183" would give 183.
		String reasonText = "Reason not provided";

		if (!notification.getSessionParams().getReasonText().equals("")) {
			reasonText = notification.getSessionParams().getReasonText();
		}

		int statusCode = 9900;
		if (!notification.getSessionParams().getStatusCode().equals("")) {
			statusCode = Integer.parseInt(notification.getSessionParams().getStatusCode());
		}

		CallState callState = new CallState(CallState.Type.SESSION_PROGRESS, reasonText, statusCode);
		SessionProgressOperation sessionProgressOp = new SessionProgressOperation(cNotification, remoteSDP);
		// The operation carries this state to use on success; the executor runs it after any
		// operations already in the call's queue.
		sessionProgressOp.setSuccessState(callState);
		cNotification.getOperationExecutor().addOperationToQueue(sessionProgressOp);
	}
}
