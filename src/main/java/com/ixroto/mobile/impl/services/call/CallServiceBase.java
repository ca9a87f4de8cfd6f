package com.ixroto.mobile.impl.services.call;

import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.ImmutableList;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.ScreenOrientation;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.core.webrtc.utils.Utils;
import com.ixroto.mobile.impl.services.call.receivers.ApplicationMessageReceiver;
import com.ixroto.mobile.impl.services.call.receivers.ApplicationMessageReceiverFactory;
import com.ixroto.mobile.impl.services.call.receivers.CallMessageReceiver;
import com.ixroto.mobile.impl.services.call.receivers.CallMessageReceiverFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared bookkeeping for both call services: active calls, blacklisted call ids and the
 * application listener. Both lists are plain ArrayLists.
 */
public abstract class CallServiceBase {
    private static final String TAG = "CallServiceBase";
    protected CallServiceThreadDispatcher threadDispatcher;
    private List<Call> activeCallList = new ArrayList<>();
    private List<String> blackListCalls = new ArrayList<>();
    private CallApplicationListener callApplicationInterface;
    protected CallMessageReceiver callMessageReceiver;
    protected ApplicationMessageReceiver appMessageReceiver;

    /**
     * Subscribes call messages for "registration" and "spidr_call" and application messages for
     * "application". Every new subclass instance, including one rebuilt after reset(), adds its
     * own subscriptions.
     */
    public CallServiceBase() {
        this.callMessageReceiver = CallMessageReceiverFactory.createCallMessageReceiver(
                new ArrayList<String>(){{
                    add("registration");
                    add("spidr_call");
                }});
        callMessageReceiver.subscribe();
        appMessageReceiver = ApplicationMessageReceiverFactory
                .createApplicationMessageReceiver("application");
        appMessageReceiver.subscribe();
        threadDispatcher = CallServiceThreadDispatcher.getInstance();
    }

    /**
     * Add black-list calls
     *
     * @param callId String
     */
    public void addBlacklist(String callId) {
        // Keeps each id at most once; a null id can be stored once too.
        if (!this.isBlackListed(callId))
            blackListCalls.add(callId);
    }


    /**
     * Add Call into ActiveCallList
     *
     * @param call Call object
     * @return boolean
     */
    public boolean addCall(Call call) {
        // Duplicates are detected with Call.equals. A second add of the same call returns false
        // and leaves the list unchanged.
        if (this.activeCallList.contains(call)) {
            LogManager.log(Constants.LogLevel.TRACE, TAG, "Call already added to the list");
            return false;
        }

        this.activeCallList.add(call);
        return true;
    }

    /**
     * Get Active Call List
     *
     * @return ImmutableList<Call>
     */
    public ImmutableList getActiveCalls() {
        // A new wrapper around the live list is built on each call.
        return new ImmutableList(this.activeCallList);
    }

    /**
     * Get call object which is currently associated with callId.
     *
     * It returns null if there is no active call associated with callId
     *
     * @param callId String call id
     * @return Call object
     */
    public Call getCall(String callId) {
        // Calls that have no id yet are skipped, so a null callId always returns null.
        for (Call call : activeCallList) {
            String tmpCallId = call.getCallId();
            if (tmpCallId != null && tmpCallId.equals(callId))
                return call;
        }

        return null;
    }


    /**
     * Get Call Application Listener
     *
     * @return CallApplicationListener
     */
    public CallApplicationListener getCallApplicationInterface() {
        return callApplicationInterface;
    }


    public abstract void notificationAndroidServiceBinded();


    /**
     * Check whether a call id is in black list.
     *
     * @param callId String call id
     * @return boolean
     */
    public boolean isBlackListed(String callId) {
        return blackListCalls.contains(callId);
    }


    /**
     * remove call from ActiveCallList
     *
     * @param call Call object
     * @return boolean
     */
    protected boolean removeCall(Call call) {
        // Removes only the first element equal to call.
        if (this.activeCallList.remove(call)) {
            LogManager.log(Constants.LogLevel.TRACE, TAG, "Call removed from the call list : " + call.getCallId());
            return true;
        }

        LogManager.log(Constants.LogLevel.TRACE, TAG, "Can not remove call from the call list as there is no call related : " + call.getCallId());
        return false;
    }

    /**
     * Remove call id from black list
     * @param callId String
     */
    public void removeFromBlacklist(String callId) {
        blackListCalls.remove(callId);
    }


    public void rotateCameraOrientationToPosition(final ScreenOrientation orientation) {
        CallServiceThreadDispatcher.getInstance().dispatchTask(new Runnable() {

            @Override
            public void run() {
                // converts ScreenOrientation enum to angles, note that it will add one to the ordinal
                // before multiplying by 90 degrees.
                int angle = (orientation.ordinal() + 1) * 90;
                // Example: ordinal 0 gives 90 degrees and ordinal 3 gives 360. Runs on the
                // dispatcher task thread, not the caller's.
                Utils.setManualCameraOrientation(angle);
            }
        });
    }

    /**
     * Assign application interface to be able to receive call Callbacks/Notifications.
     *
     * @param callApplicationInterface CallApplicationListener
     */
    public void setCallApplication(CallApplicationListener callApplicationInterface)
            throws MobileException {
        // A null listener is rejected with code 4011 and the current listener is kept.
        if (callApplicationInterface == null) {
            throw new MobileException(Constants.ErrorCodes.NULL_POINTER_FAILURE, "Call Application Listener can not be null");
        }
        this.callApplicationInterface = callApplicationInterface;
        LogManager.log(Constants.LogLevel.TRACE, TAG, "setCallApplicationInterface done");
    }
    public abstract void unregisterFailed();

    public abstract void unregisterSucceeded();
}
