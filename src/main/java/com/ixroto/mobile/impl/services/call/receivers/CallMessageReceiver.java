/*
 * Dispatches call-related notifications by their eventType field to the call service, the calls it
 * tracks and their operation executors. Each notification first needs an application listener on
 * the service and then passes a duplicate check on its eventId; the ten most recent eventIds are
 * kept. The call ID comes from the notification's session data. That ID selects the call to ring,
 * cancel, end, update or feed ICE candidates. Ending and network changes are queued as operations
 * on the call's executor, while pause-free actions such as ICE restart act on calls directly.
 * Registration outcomes go to the first active call, treated as anonymous.
 */
package com.ixroto.mobile.impl.services.call.receivers;

import com.ixroto.mobile.MessageReceiver;
import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.impl.services.call.AnonymousCall;
import com.ixroto.mobile.impl.services.call.Call;
import com.ixroto.mobile.impl.services.call.CallService;
import com.ixroto.mobile.impl.services.call.CallServiceBase;
import com.ixroto.mobile.impl.services.call.CallServiceProvider;
import com.ixroto.mobile.impl.services.call.CallServiceThreadDispatcher;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.handler.IncomingCallHandler;
import com.ixroto.mobile.impl.services.call.handler.RespondCallUpdateHandler;
import com.ixroto.mobile.impl.services.call.handler.SessionProgressHandler;
import com.ixroto.mobile.impl.services.call.handler.StartCallUpdateHandler;
import com.ixroto.mobile.impl.services.call.models.CallCancelNotification;
import com.ixroto.mobile.impl.services.call.models.CallEndNotification;
import com.ixroto.mobile.impl.services.call.models.CallRingNotification;
import com.ixroto.mobile.impl.services.call.models.CallSessionNotification;
import com.ixroto.mobile.impl.services.call.models.CallUpdateNotification;
import com.ixroto.mobile.impl.services.call.operations.EndCallOperation;
import com.ixroto.mobile.impl.services.call.operations.IPChangeOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CallMessageReceiver extends MessageReceiver {

    private final static String TAG = "CallMessageReceiver";
    /**
     * Shared dispatcher instance, passed on only to the incoming call handler.
     */
    private CallServiceThreadDispatcher threadDispatcher;



    /**
     * Most recent eventIds first, capped at ten entries, used to drop notifications delivered more
     * than once.
     */
    private List<String> processedNotifications;
    
    

    public CallMessageReceiver(String serviceID) {
        super(serviceID);
        this.threadDispatcher = CallServiceThreadDispatcher.getInstance();
        processedNotifications = new ArrayList<String>();
    }

    /**
     * Differs from the other constructor only in passing a list of service IDs to the base
     * receiver.
     */
    public CallMessageReceiver(ArrayList<String> servicesIDList) {
        super(servicesIDList);
        this.threadDispatcher = CallServiceThreadDispatcher.getInstance();
        processedNotifications = new ArrayList<String>();
    }

    /**
     * Inserts the eventId at the head and removes index 10, so the list keeps the ten latest IDs;
     * for example, after IDs 1 to 11 arrive, ID 1 is dropped. A notification without an eventId is
     * not recorded.
     */
    private void addProcessedNotification(NotificationData notification) {
        if(notification.getDataString("eventId") != null) {
            processedNotifications.add(0, notification.getDataString("eventId"));
            if (processedNotifications.size() > 10) {
                processedNotifications.remove(10);
            }
        }
    }

    /**
     * A notification without an eventId is never seen as a duplicate, so it is processed every
     * time it arrives.
     */
    private boolean isDuplicateNotification(NotificationData notification) {
        boolean isDuplicate = false;
        if(notification.getDataString("eventId") != null) {
            isDuplicate = processedNotifications.contains(notification.getDataString("eventId"));
        }
        return isDuplicate;

    }





    protected CallServiceBase createCallService() {
        return CallServiceProvider.createCallService();
    }

    /**
     * Precondition: the first active call is an AnonymousCall, otherwise the cast throws
     * ClassCastException.
     */
    protected AnonymousCall getActiveAnonymousCall(CallServiceBase service){
        return (AnonymousCall)service.getActiveCalls().firstObject();
    }



    @Override
    public void handleNotification(NotificationData notification) {

        // Without an application listener nothing is processed and the eventId is not recorded, so
        // a redelivery after the listener is set is still handled.
        CallServiceBase service = createCallService();
        CallApplicationListener applicationListener = service.getCallApplicationInterface();
        if (applicationListener == null) {
            LogManager.log(Constants.LogLevel.ERROR, TAG, "CallService Listener was not set correctly!!");
            return;
        }


        // The eventId is recorded before dispatch, so even a notification with an unknown event
        // type counts as processed.
        if(isDuplicateNotification(notification)) {
            LogManager.log(Constants.LogLevel.WARNING, TAG, "This notification is processed before, ignoring. eventID : " + notification.getDataString("eventId"));
            return;
        } else {

            addProcessedNotification(notification);
        }

        // Event types are matched exactly and case-sensitively; every branch returns, so only the
        // first match runs.
        String eventType = notification.getDataString("eventType");
        LogManager.log(Constants.LogLevel.INFO, TAG, "Call Notification Event Type is " + eventType);


        // Incoming calls and both call-update event types are delegated to dedicated handlers.
        if ("call".equals(eventType)) {
            IncomingCallHandler.handleNotification(notification, service, applicationListener, threadDispatcher);
            return;
        }

        if ("respondCallUpdate".equals(eventType)) {
            RespondCallUpdateHandler.handleNotification(notification, service);
            return;
        }

        if ("startCallUpdate".equals(eventType)) {
            StartCallUpdateHandler.handleNotification(notification, service);
            return;
        }

        if ("callCancel".equals(eventType)) {
            CallCancelNotification callCancelNotification = new CallCancelNotification(notification);
            // The notification's session data carries the call ID used to look up the call.
            String callID = callCancelNotification.getSessionParams().getSessionData();
            Call call = service.getCall(callID);
            if ((call != null)) {
                // Only a call still ringing is ended, with status 9904 because it was answered
                // elsewhere; a cancel for a call in any other state, or for an unknown call, is
                // ignored.
                if(call.getCallState().getType() == CallState.Type.RINGING) {
                    //End Ringing call

                    CallState callState = new CallState(CallState.Type.ENDED, "Responded from another device", 9904);
                    call.dispose(callState);
                }

            }

            return;
        }

        if ("callEnd".equals(eventType)) {


            CallEndNotification callEndNotification = new CallEndNotification(notification);
            String callID = callEndNotification.getSessionParams().getSessionData();
            // Defaults used when the notification gives an empty reason text or status code.
            String reasonText = "Reason not provided";
            int statusCode = 9900;
            Call call = service.getCall(callID);
            if (call != null) {
                // if reasonText or statusCode is empty, keep the default values
                if(!callEndNotification.getSessionParams().getReasonText().equals("")) {
                    reasonText = callEndNotification.getSessionParams().getReasonText();
                }


                if(!callEndNotification.getSessionParams().getStatusCode().equals("")) {
                    // A non-numeric status code makes parseInt throw NumberFormatException out of
                    // this method.
                    statusCode = Integer.parseInt(callEndNotification.getSessionParams().getStatusCode());
                }


                CallState callState = new CallState(CallState.Type.ENDED, reasonText, statusCode);
                // create end call operation and excute
                EndCallOperation endCallOperation = new EndCallOperation(call, callState, false);
                // The end is handed to the call's own executor queue rather than performed inline;
                // the false flag is passed unchanged to EndCallOperation.
                call.getOperationExecutor().addOperationToQueue(endCallOperation);
            } else {

                //If callEnd received withOut any Call found(call is not in call list),
                //add this callID to black list, this list used to ignore any sdp offer after call end.

                LogManager.log(Constants.LogLevel.TRACE, TAG, "There is no call associated with this call Id. Call will added to black list, callId: " + callID);
                // Uses the CallService singleton here rather than the service created for this
                // notification.
                CallService.getInstance().addBlacklist(callID);
            }

            return;
        }

        if ("ringing".equals(eventType)) {
            
            CallRingNotification callRingingNotification = new CallRingNotification(notification);
            String callID = callRingingNotification.getSessionParams().getSessionData();
            Call call = service.getCall(callID);
            // Ringing only moves a call forward from DIALING or SESSION_PROGRESS; a repeated or
            // late ringing event for a call in any other state leaves it unchanged. The ringing
            // time in milliseconds is recorded as a call metric before the state changes.
            if ((call != null) && (call.getCallState().getType() == CallState.Type.DIALING || call.getCallState().getType() == CallState.Type.SESSION_PROGRESS)) {
                call.additionalInfo("callMetric", "calRinging", System.currentTimeMillis());
                call.setCallState(CallState.Type.RINGING);
            }
            return;
        }

        

        

        if ("sessionComplete".equals(eventType)) {
            CallSessionNotification callSessionNotification = new CallSessionNotification(notification);
            String callID = callSessionNotification.getSessionParams().getSessionData();

            Call call = service.getCall(callID);
            // The current operation is finished without an error before the EndCallOperation with
            // status 9905 is queued, both on the same executor.
            if (call != null) {
                // finish the active operation
                call.getOperationExecutor().finishOperationWithError(null);
                // send call end
                CallState callState = new CallState(CallState.Type.ENDED, "Session completed", 9905);
                // create end call operation and excute
                EndCallOperation endCallOperation = new EndCallOperation(call, callState, false);
                call.getOperationExecutor().addOperationToQueue(endCallOperation);

            }
            return;
        }

        if ("sessionFail".equals(eventType)) {

            CallSessionNotification callSessionNotification = new CallSessionNotification(notification);

            String callID = callSessionNotification.getSessionParams().getSessionData();


            Call call = service.getCall(callID);
            // A failure for a call already ENDED is ignored, so an ended call gets no second end
            // operation; otherwise the running operation fails with SESSION_FAILED and the call
            // ends with status 9901.
            if ((call != null) && (call.getCallState().getType() != CallState.Type.ENDED)) {
                //Failed Transfer


                MobileError error = new MobileError(Constants.ErrorCodes.SESSION_FAILED,"Session failed");
                // need to inform operation with error in callBack method
                call.getOperationExecutor().finishOperationWithError(error);
                // send call end
                CallState callState = new CallState(CallState.Type.ENDED, ("Transfer Session failed"), 9901);
                // create end call operation and excute
                EndCallOperation endCallOperation = new EndCallOperation(call, callState, false);

                call.getOperationExecutor().addOperationToQueue(endCallOperation);
            }
            return;
        }



        if ("sessionProgress".equals(eventType)) {
            SessionProgressHandler.handleNotification(notification, service);
            return;
        }

        if ("registerFailure".equals(eventType)) {
            // Registration results are routed to the first active call, see
            // getActiveAnonymousCall.
            AnonymousCall anonymousActiveCall = getActiveAnonymousCall(service);
            anonymousActiveCall.registrationFailed();
            return;
        }

        if ("registerSuccess".equals(eventType)) {
            AnonymousCall anonymousActiveCall = getActiveAnonymousCall(service);
            anonymousActiveCall.registrationSucceeded();
            return;
        }

        if ("unregisterFailure".equals(eventType)) {
            LogManager.log(Constants.LogLevel.ERROR, TAG, "Unregister Failed");
            service.unregisterFailed();
            return;
        }

        // Every active call gets its own IPChangeOperation queued on its executor.
        if ("activeNetworkChanged".equals(eventType)) {
            Iterator<Call> iterator = service.getActiveCalls().listIterator();
            while (iterator.hasNext()) {
                Call call = iterator.next();
                // active network interface changed while a call is active
                IPChangeOperation operation = new IPChangeOperation(call);
                call.getOperationExecutor().addOperationToQueue(operation);
            }
            return;
        }


        // On websocket reconnection ICE is restarted directly on each active call, without going
        // through the operation queue.
        if ("webSocketEventConnected".equals(eventType)) {
            Iterator<Call> iterator = service.getActiveCalls().listIterator();
            while (iterator.hasNext()) {
                Call call = iterator.next();
                call.restartICE();
            }
            return;
        }

        if ("unregisterSuccess".equals(eventType)) {
            LogManager.log(Constants.LogLevel.INFO, TAG, "Unregister Succeeded");
            service.unregisterSucceeded();
            return;
        }

        if ("IceCandidate".equals(eventType)) {
            LogManager.log(Constants.LogLevel.INFO, TAG, "ICE Candidate received");
            CallUpdateNotification callUpdateNotification = new CallUpdateNotification(notification);
            String callID = callUpdateNotification.getSessionParams().getSessionData();
            ArrayList<HashMap<String,Object>> candidateList = callUpdateNotification.getSessionParams().getIceCandidates();
            Call call = service.getCall(callID);
            // Candidates for an unknown call ID are logged and dropped.
            if (call!= null) {
                call.addIceCandidate(candidateList);

            } else {
                LogManager.log(Constants.LogLevel.WARNING, TAG, "Call is not found for ice candidate update ID " + callID);
            }
            return;
        }


        // A null eventType also ends here, since every comparison calls equals on the literal.
        LogManager.log(Constants.LogLevel.ERROR, TAG, "Unknown event type!!");


    }

}
