/*
 * Turns an incoming-call notification into an IncomingCall that is registered with the call
 * service and announced to the application. handleNotification first drops a notification whose
 * session id already names a known call. It then gets the remote SDP according to sdpFormat:
 * fetched by a poll request for "url", Base64 and GZIP decoded for "compressed", or used as sent
 * otherwise. processIncomingCall creates and adds the call, dispatches the listener callback
 * through the thread dispatcher, and under trickle ICE queues a pre-accept operation. A failed
 * poll or decompression is only logged, so no call is created and the application is not told.
 */
package com.ixroto.mobile.impl.services.call.handler;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.NotificationProcessCallback;
import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.ICEOptions;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallServiceBase;
import com.ixroto.mobile.impl.services.call.CallServiceThreadDispatcher;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.IncomingCall;
import com.ixroto.mobile.impl.services.call.IncomingCallNotification;
import com.ixroto.mobile.impl.services.call.operations.ICallPreAcceptOperation;
import com.ixroto.mobile.impl.utilities.Config;

import java.io.IOException;

public class IncomingCallHandler {
	private static final String TAG = "IncomingCallHandler";
	
	public static void handleNotification(final NotificationData restData, final CallServiceBase callService, final CallApplicationListener callAppListener, final CallServiceThreadDispatcher callServiceThreadDispatcher) {
		final IncomingCallNotification notification = new IncomingCallNotification(restData);
		
		// The notification's session data serves as the call id, both for the duplicate check and
		// for later lookups.
		final String incomingCallId = notification.getSessionParams().getSessionData();
		final Call findIncomingCall = callService.getCall(incomingCallId);
        // A repeated notification for a call that is already tracked is ignored, so the
        // application does not see the same call twice.
        if (findIncomingCall != null) {
            LogManager.log(Constants.LogLevel.INFO, TAG,
                "Ignored iterated incoming call notification with callId : "+ incomingCallId);
            return;
        }
        String remoteSdp = notification.getSessionParams().getSdp();
        String remoteFormat = notification.getSessionParams().getSdpFormat();

        if ("url".equals(remoteFormat)) {
            //Do a REST request
            HandlerUtil.pollRequest(TAG, remoteSdp, new NotificationProcessCallback() {

                @Override
                public void onSuccess(String sdpString) {
                    LogManager.log(Constants.LogLevel.INFO, TAG, "Poll request is successful.");
                    // The poll answers asynchronously, so the call may have been added while it
                    // was in flight; the check is repeated under a class-wide lock, so two poll
                    // callbacks for the same id cannot both add the call.
                    synchronized (IncomingCallHandler.class) {
                        if (callService.getCall(incomingCallId) != null) {
                            LogManager.log(Constants.LogLevel.INFO, TAG,
                                "Ignored iterated incoming call notification with callId : " + incomingCallId);
                            return;
                        }
                        // Replaces the poll path in the notification with the fetched SDP before
                        // the notification is used to build the call.
                        notification.getSessionParams().setSdp(sdpString);
                        processIncomingCall(notification, callService, callAppListener, sdpString, callServiceThreadDispatcher);
                    }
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
                // A malformed GZIP stream raises IOException, which is logged below; in that case
                // no call is created.
                uncompressedSdp = HandlerUtil.decompress(remoteSdp);
                notification.getSessionParams().setSdp(uncompressedSdp);
                processIncomingCall(notification, callService, callAppListener, uncompressedSdp, callServiceThreadDispatcher);
            } catch (IOException e) {
                LogManager.log(Constants.LogLevel.WARNING, TAG, "Decompress SDP failed, message: " + e.getMessage());
            }
        } else {
            //Not compressed SDP
            processIncomingCall(notification, callService, callAppListener, remoteSdp, callServiceThreadDispatcher);
        }
	}

    private static void processIncomingCall(IncomingCallNotification notification, CallServiceBase callService,
        final CallApplicationListener callAppListener, String remoteSdp, CallServiceThreadDispatcher callServiceThreadDispatcher) {
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Incoming call caller name is "
            + notification.getCallNotificationParams().getCallerName());
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Incoming call caller address is "
            + notification.getCallNotificationParams().getCallerDisplayNumber());
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Incoming call callee address is "
            + notification.getCallNotificationParams().getCalleeDisplayNumber());
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Incoming Call remote sdp is " + remoteSdp);

        //Call is able to ring
        final IncomingCall incomingCall = new IncomingCall(callAppListener, notification);
        // The call can be rejected only when the disposition actions list contains "reject".
        incomingCall.canBeReject = notification.getCallDispositionParams().getActions()
                .contains("reject");
        // The call is added before the application callback runs, so a later duplicate
        // notification finds it and is dropped.
        callService.addCall(incomingCall);
        callServiceThreadDispatcher.dispatchNotification(new Runnable() {
            @Override
            public void run() {
                callAppListener.incomingCall(incomingCall);

                // The state moves to RINGING only if it is still INITIAL after the listener
                // returns; if the listener has already moved the call on, that state is kept.
                if (incomingCall.getCallState().getType() == CallState.Type.INITIAL) {
                    incomingCall.setCallState(CallState.Type.RINGING);
                }
            }
        });

        // With any other ICE option, no operation is queued here.
        if(Config.iceOption == ICEOptions.ICE_TRICKLE) {
            // Queue the pre-accept operation for the trickle ICE call sequence.
            ICallPreAcceptOperation preAccept = new ICallPreAcceptOperation(incomingCall, remoteSdp);
            incomingCall.getOperationExecutor().addOperationToQueue(preAccept);
        }
    }
}
