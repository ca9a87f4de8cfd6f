/*
 * Runs calls for non-anonymous logins as a lazily built singleton. The shorter createOutgoingCall
 * overloads pass null for the display name and the caller. The five-argument form validates the
 * arguments, builds an OutgoingCall on the dispatcher's task thread, adds it to the inherited
 * active list and reports it through callCreated on the requester's Looper. createThreeWayCall
 * does the same for a ThreeWayCall built from two call ids. Either unregistration result ends
 * every active call.
 */
package com.ixroto.mobile.impl.services.call;

import android.os.Looper;

import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.services.call.OutgoingCallCreateInterface;
import com.ixroto.mobile.api.services.call.OutgoingCallInterface;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.impl.utilities.Config;

import java.util.Iterator;

public class CallService extends CallServiceBase {

    private static final String TAG = "CallService";
    /**
     * Built on the first getInstance call and dropped by reset; unlike CallMeService, this class
     * has no setter for it.
     */
    private static CallService instance;

    private OutgoingCallInterface tmpOutgoingCall;

    /**
     * Private constructor to avoid further instantiation of this class
     */
    private CallService() {
    }

    /**
     * CallService is a singleton class. This function will always return the same instance of it.
     *
     * @return one and only instance of CallService
     */
    public static CallService getInstance() {
        if (instance == null) {
            instance = new CallService();
            LogManager.log(Constants.LogLevel.TRACE, TAG, "initialized call service instance");
        }
        return instance;
    }

    /**
     * Maps the global login type to a path. Either anonymous type gives /callMe; anything else,
     * null included, gives /callControl. The answer changes as soon as a CallMeService creation
     * method rewrites Config.loginType.
     */
    public static String getServiceTypeName() {
        if (Constants.LoginType.REGULAR_ANONYMOUS == Config.loginType ||
                Constants.LoginType.TOKEN_BASED_ANONYMOUS == Config.loginType) {
            return "/callMe";
        }

        return "/callControl";
    }

    public static void reset() {
        instance = null;
    }


    
    /**
     * Create out going call
     *
     * @param callee        calee destination
     * @param listener      CallApplicationListener
     * @param occi          OutgoingCallCreateInterface
     */
    public void createOutgoingCall(String callee, CallApplicationListener listener,
                                   OutgoingCallCreateInterface occi) {

        // Passes null as the caller, so the caller address later falls back to Config.userName.
        this.createOutgoingCall(null, callee, listener, occi);
    }

    /**
     *
     * Create out going call
     *
     * @param caller        calling Address
     * @param callee        call destination
     * @param listener      CallApplicationListener
     * @param occi          OutgoingCallCreateInterface
     */
    public void createOutgoingCall(String caller, String callee, CallApplicationListener listener,
                                   OutgoingCallCreateInterface occi) {

        // Passes null as the display name; OutgoingCall receives it unchanged.
        this.createOutgoingCall(null, caller, callee, listener, occi);
    }


    /**
     * Create out going call
     *
     * @param originator    String originatorName Display name
     * @param caller        String calling Address
     * @param callee        String call destination
     * @param listener      CallApplicationListener
     * @param occi          OutgoingCallCreateInterface
     */
    public void createOutgoingCall(final String originator,
                                   final String caller,
                                   final String callee,
                                   final CallApplicationListener listener,
                                   final OutgoingCallCreateInterface occi) {
        if (occi == null)
            return;

        // A null caller falls back to Config.userName as read at this moment. For example,
        // createOutgoingCall(callee, listener, occi) arrives here with a null caller and uses the
        // logged-in user name as both originatorName and caller address.
        final String originatorName = (caller == null) ? Config.userName : caller;

        // Only callee and listener are required; originator may stay null, and caller has already
        // been defaulted.
        if (callee == null || listener == null) {
            occi.callCreationFailed(new MobileError(Constants.ErrorCodes.NULL_POINTER_FAILURE,
                    "Orginator, terminator and callApplicationListener parameters can not be null"));
            return;
        }

        LogManager.log(Constants.LogLevel.INFO, TAG, "Creating outgoing call from : " + originatorName + " to :" + callee);
        final Looper looper = Looper.myLooper();

        threadDispatcher.dispatchTask(new Runnable() {
            @Override
            public void run() {
                final OutgoingCall call = new OutgoingCall(originator, originatorName, callee, listener);
                // The listener given by the requester becomes the call's application interface,
                // whereas CallMeService gives its calls its own relaying listener.
                call.setCallApplicationInterface(listener);
                call.setCallerAddress(originatorName);
                call.setCalleeAddress(callee);
                call.setVoiceEnabled(true);
                CallService.this.addCall(call);
                LogManager.log(Constants.LogLevel.TRACE, TAG, "Outgoing call successfully created for : {" + originatorName + "}{" + callee + "}");

                threadDispatcher.dispatchToThisLooper(looper, new Runnable() {
                    @Override
                    public void run() {
                        occi.callCreated(call);
                    }
                });
            }
        });
    }




    /**
     * Create a new object instance to represent a three way call.
     *
     * @param firstCallId     The id of the first Call.
     * @param secondCallId    The id of the second Call.
     * @param callEvtListener Call application listener
     * @param occi            call creation interface
     */
    public void createThreeWayCall(final String firstCallId,
                                   final String secondCallId,
                                   CallApplicationListener callEvtListener,
                                   final OutgoingCallCreateInterface occi) {
        // Both ids must be non-null; a null id is reported at once with
        // NOT_ALLOWED_METHOD_FAILURE. The ids are not looked up in the active list here.
        if ((firstCallId == null) || (secondCallId == null)) {
            occi.callCreationFailed(new MobileError(Constants.ErrorCodes.NOT_ALLOWED_METHOD_FAILURE,
                    "ThreeWay Call could not be created since at least two valid call ids are not provided properly"));
            return;
        }

        LogManager.log(Constants.LogLevel.INFO, TAG, "Creating three-way call. First session Id: " + firstCallId + ", Second session Id: " + secondCallId);
        final Looper looper = Looper.myLooper();
        final CallApplicationListener listener = callEvtListener;
        threadDispatcher.dispatchTask(new Runnable() {
            @Override
            public void run() {
                final ThreeWayCall threeWayCall = new ThreeWayCall(firstCallId, secondCallId, listener);
                CallService.this.addCall(threeWayCall);
                LogManager.log(Constants.LogLevel.TRACE, TAG, "Three-way call successfully created.");
                threadDispatcher.dispatchToThisLooper(looper, new Runnable() {
                    @Override
                    public void run() {
                        occi.callCreated(threeWayCall);
                    }
                });
            }

        });
    }




    /**
     * Nothing is done when the notification service binds for a non-anonymous login.
     */
    @Override
    public void notificationAndroidServiceBinded() {


    }
    
    @Override
    public void unregisterFailed() {
        // Whatever the unregistration outcome, every active call is ended locally.
        this.endAllCalls();
    }

    @Override
    public void unregisterSucceeded() {
        this.endAllCalls();
    }

    private void endAllCalls() {
        Iterator li = getActiveCalls().listIterator();
        while (li.hasNext()) {
            Call call = (Call) li.next();

            try {
                // Each call is ended with an ENDED state and fixed reason text and code; a failure
                // for one call is logged, and the loop moves on to the next.
                call.endCall(new CallState(CallState.Type.ENDED, "Unregister cause call end", 9907), false);
            } catch (MobileException e) {
                LogManager.log(Constants.LogLevel.ERROR, TAG, "End call failure: ", e);
            }
        }
        getActiveCalls().clear();
    }
}
