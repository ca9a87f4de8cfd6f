package com.ixroto.kandy.call.core2;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.Call;
import com.ixroto.kandy.api.services.calls.CallListener;
import com.ixroto.kandy.api.services.calls.StartCallMode;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.spidr.registration.SpidrRegistrationCore;
import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.call.core.spi.CallType;
import com.ixroto.kandy.call.core.base.ReportingCall;
import com.ixroto.mobile.api.services.call.OutgoingCallCreateInterface;
import com.ixroto.mobile.api.services.call.OutgoingCallInterface;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.impl.services.call.ThreeWayCall;

/**
 * Receives the result of an outgoing call creation and attaches the created
 * call to the pending call registered under the call id.
 * 
 */
public class OutgoingCallCreator implements CallListener, OutgoingCallCreateInterface {

    private static final String TAG = "a";

    protected UserUri callee;

    private UserUri caller;

    private StartCallMode manager;

    private CallType mediaSettings;

    protected CallListener listener;

    private String callId;

    /**
     * Constructs the new instance of the OutgoingCallCreator
     * 
     * @param callId Id of the call
     * @param callee the callee information
     * @param manager the StartCallMode type to use for call creation
     * @param mediaSettings the media settings
     * @param listener the call back listener
     */
    public OutgoingCallCreator(final String callId, final UserUri callee,
            final StartCallMode manager, final CallType mediaSettings, final CallListener listener) {
        this.callee = callee;
        // With no caller given, the caller defaults to the callee. The six-argument constructor
        // overwrites this value.
        this.caller = callee;
        this.manager = manager;
        this.mediaSettings = mediaSettings;
        this.listener = listener;
        this.callId = callId;
    }

    /**
     * Constructs the new instance of the OutgoingCallCreator
     * 
     * @param callId Id of the call
     * @param callee the callee information
     * @param caller the caller information
     * @param manager the StartCallMode type to use for call creation
     * @param mediaSettings the media settings
     * @param listener the call back listener
     */
    public OutgoingCallCreator(final String callId, final UserUri callee, UserUri caller,
            final StartCallMode manager, final CallType mediaSettings, final CallListener listener) {
        // Delegates so all shared fields are set in one place, then replaces the defaulted caller.
        this(callId, callee, manager, mediaSettings, listener);
        this.caller = caller;
    }

    @Override
    public final void onCallUpdated(Call call) {
        KandyLog.logDebug(TAG, "onRequestSucceeded: " + call + ", callID:" + call.getRemoteUri());
    }

    @Override
    public final void onCallFailed(Call call, int errorCode, String errorMessage) {
        KandyLog.logError(TAG, "onRequestFailed:  " + errorMessage);
        if (listener != null) {
            // Passes null because no call object exists for a request that failed.
            listener.onCallFailed(null, errorCode, errorMessage);
        }
    }

    /**
     * The callback method from the interface that attaches the created call to
     * the pending call.
     */
    @Override
    public void callCreated(OutgoingCallInterface callInterface) {
        KandyLog.logDebug(TAG, "callCreated: callInterface: CallId:" + callInterface.getCallId()
                + "\n mCallee.getUri(): " + callee.getUri() + "\n callInterface: " + callInterface
                + "\n callee: " + callInterface.getCalleeAddress() + "\n caller: "
                + callInterface.getCallerAddress());
        // Looks up the pending call by the id given at construction. The cast assumes anything
        // registered under that id is a ReportingCall.
        ReportingCall call = (ReportingCall) CallCoreService.getInstance().getCallByCallId(callId);
        // The pending call may be gone before creation completes. The listener then gets error
        // 9901 and the created call is not attached.
        if (call == null) {
            if (listener != null) {
                listener.onCallFailed(null, 9901, "Call is not exist anymore");
            }
            return;
        }
        call.reportCallState(ClientAction.OUTGOING_CALL_CREATED);
        SpidrCall callToReport = new SpidrCall(callee, caller, callInterface, manager);
        // From here callId holds the SDK's id, so a later callCreationFailed looks up that id
        // instead of the original.
        callId = callInterface.getId();
        callToReport.setDisplayName(callInterface.getId());
        // For a ThreeWayCall, the callee address is set explicitly and the start time is carried
        // over from the pending call.
        if (callInterface instanceof ThreeWayCall) {
            KandyLog.logDebug(TAG,
                    "callCreated: Received call object is instance of ThreeWayCall. Will set calleeAddress");
            ((ThreeWayCall) callInterface).setCalleeAddress(callee.getUri());
            callToReport.setStartTime(call.getStartTime());
        }
        callToReport.setForwardedTo(call.getRemoteAddress());
        KandyLog.logDebug(TAG, "callCreated: caller:" + callToReport.getRemoteAddress());
        callToReport.setType(mediaSettings);
        // The views are read from the current call before setCall replaces it, so this must stay
        // ahead of setCall.
        callToReport.setLocalView(call.getCall().getLocalView());
        callToReport.setRemoteView(call.getCall().getRemoteView());
        // Cleared before the new call is attached, so its id counts as not yet reported.
        call.setSpidrCallIdReported(false);
        call.setCall(callToReport);
        call.answerCall(listener);
    }

    /**
     * The callback method from the interface that will notify on error.
     */
    @Override
    public void callCreationFailed(MobileError error) {
        // Assumes error is non-null.
        KandyLog.logError(TAG, "callCreationFailed:  " + error.getErrorMessage());
        Call call = CallCoreService.getInstance().getCallByCallId(callId);
        // The pending call may already be removed, so the failure state is reported only when it
        // is still registered.
        if (null != call) {
            ((ReportingCall) call).reportCallState(ClientAction.OUTGOING_CALL_FAIL);
        }
        if (null != listener) {
            listener.onCallFailed(null, error.getErrorCode(), error.getErrorMessage());
        }
        // The registration core is told of the error after the listener has been notified.
        SpidrRegistrationCore.getInstance().onInternalError(error);
    }
}
