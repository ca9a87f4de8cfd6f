package com.ixroto.mobile.impl.services.call;

import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;

import java.util.Map;

/**
 * Outgoing call of an anonymous user. The client registers for this one call only: establishing
 * starts the registration, and the call is started once the registration succeeds.
 */
public class AnonymousCall extends OutgoingCall {

    private static final String TAG = "AnonymousCall";

    private boolean pendingVideo;
    private boolean pendingAudioOnly;
    private Map<String, String> pendingHeaders;

    public AnonymousCall(String originator, String callerAddress, String calleeAddress,
                         CallApplicationListener callApplicationInterface) {
        super(null, callerAddress, calleeAddress, callApplicationInterface);
        setCallerName(originator);
    }

    public AnonymousCall(String callerAddress, String calleeAddress, CallApplicationListener callApplicationInterface) {
        this(callerAddress, callerAddress, calleeAddress, callApplicationInterface);
    }

    /**
     * Keeps the call type and asks CallMeService to register first.
     */
    @Override
    protected void createOutgoingCall(boolean withVideo, boolean audioOnly, Map<String, String> customSIPHeaders) {
        pendingVideo = withVideo;
        pendingAudioOnly = audioOnly;
        pendingHeaders = customSIPHeaders;
        LogManager.log(Constants.LogLevel.INFO, TAG, "Registering before the anonymous call starts");
        CallMeService.getInstance().startRegistrationProcess();
    }

    /**
     * The subscription is there (and with it any TURN credential), so the call starts now.
     */
    public void registrationSucceeded() {
        threadDispatcher.dispatchTask(new Runnable() {
            @Override
            public void run() {
                if (getCallState().getType() != CallState.Type.INITIAL) {
                    return;
                }
                if (webRTCCall == null) {
                    createWebRTCCall();
                }
                AnonymousCall.super.createOutgoingCall(pendingVideo, pendingAudioOnly, pendingHeaders);
            }
        });
    }

    public void registrationFailed() {
        final MobileError error = new MobileError(Constants.ErrorCodes.INTERNAL_SERVER_FAILURE, "Anonymous registration failed");
        threadDispatcher.dispatchCallback(new Runnable() {
            @Override
            public void run() {
                callApplicationInterface.establishCallFailed(AnonymousCall.this, error);
            }
        }, this);
        dispose(new CallState(CallState.Type.ENDED, error.getErrorMessage(), 9906));
    }
}
