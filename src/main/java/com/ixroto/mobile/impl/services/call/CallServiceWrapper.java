package com.ixroto.mobile.impl.services.call;

import com.ixroto.mobile.api.services.call.CallApplicationListener;
import com.ixroto.mobile.api.services.call.CallServiceInterface;
import com.ixroto.mobile.api.services.call.OutgoingCallCreateInterface;
import com.ixroto.mobile.api.utilities.ImmutableList;
import com.ixroto.mobile.api.utilities.ScreenOrientation;
import com.ixroto.mobile.api.utilities.exception.MobileException;

/**
 * Wrapper class with delegates for call service methods.
 */
public class CallServiceWrapper implements CallServiceInterface {

    /** Delegate for call service. */
    private CallService delegate;

    /**
     * Constructs the objects and wraps the given CallService with it.
     * @param delegate for the wrapped CallService.
     */
    private CallServiceWrapper(CallService delegate) {
        // Every method forwards to this delegate unchanged, so behaviour, threading and thrown
        // exceptions are those of the wrapped CallService.
        this.delegate = delegate;
    }

    /**
     * Wraps the CallService with the CallServiceWrapper object.
     * @param delegate CallService to wrap.
     * @return wrapped CallService
     */
    public static CallServiceInterface wrap(CallService delegate) {
        // The constructor is private, so this is the only way to build a wrapper. The result is
        // typed as the interface, so callers cannot reach CallService members outside it. A null
        // delegate is not rejected here; it throws NullPointerException on the first forwarded
        // call.
        return new CallServiceWrapper(delegate);
    }

    /**
     * See {@link CallServiceInterface#createOutgoingCall(String, CallApplicationListener, OutgoingCallCreateInterface)}
     */
	@Override
	public void createOutgoingCall(String token, CallApplicationListener callApplicationInterface, OutgoingCallCreateInterface outgoingCallCreateDelegate) {
		delegate.createOutgoingCall(token, callApplicationInterface, outgoingCallCreateDelegate);
	}

	/**
     * See {@link CallServiceInterface#createOutgoingCall(String, String, CallApplicationListener, OutgoingCallCreateInterface)}
     */
	@Override
	public void createOutgoingCall(String callerToken, String calleeNumber, CallApplicationListener callApplicationInterface, OutgoingCallCreateInterface outgoingCallCreateDelegate) {
		delegate.createOutgoingCall(callerToken, calleeNumber, callApplicationInterface, outgoingCallCreateDelegate);
	}

    /**
     * See {@link CallServiceInterface#createThreeWayCall(String, String, CallApplicationListener, OutgoingCallCreateInterface)}
     */
	@Override
	public void createThreeWayCall(String callId1, String callId2, CallApplicationListener callApplicationInterface, OutgoingCallCreateInterface threeWayCallCreateInterface) {
		delegate.createThreeWayCall(callId1, callId2, callApplicationInterface, threeWayCallCreateInterface);
	}

    /**
     * See {@link CallServiceInterface#getActiveCalls()}
     */
	@Override
	public ImmutableList getActiveCalls() {
		return delegate.getActiveCalls();
	}

    /**
     * See {@link CallServiceInterface#setCallApplication(CallApplicationListener)}
     */
	@Override
	public void setCallApplication(CallApplicationListener callappInterface) throws MobileException {
		// A MobileException thrown by the delegate reaches the caller unchanged.
		delegate.setCallApplication(callappInterface);
	}

    /**
     * See {@link CallServiceInterface#rotateCameraOrientationToPosition(ScreenOrientation)}
     */
    @Override
    public void rotateCameraOrientationToPosition(ScreenOrientation orientation){
        delegate.rotateCameraOrientationToPosition(orientation);
    }

    /**
     * See {@link CallServiceInterface#createOutgoingCall(String, String, String, CallApplicationListener, OutgoingCallCreateInterface)}
     */
    @Override
    public void createOutgoingCall(String originatorToken, String terminatorToken,String provisionKey, CallApplicationListener callApplicationInterface, OutgoingCallCreateInterface outgoingCallCreateDelegate) {
        // This five-argument overload passes its arguments in the same order, with the provision
        // key third.
        delegate.createOutgoingCall(originatorToken,terminatorToken, provisionKey,callApplicationInterface,outgoingCallCreateDelegate);
    }

}
