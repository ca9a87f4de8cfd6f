/*
 * A call is made in two steps: createOutgoingCall or createThreeWayCall hands the new call object
 * to the OutgoingCallCreateInterface given. The call's later events then reach the
 * CallApplicationListener passed in the same request.
 */
package com.ixroto.mobile.api.services.call;

import com.ixroto.mobile.api.utilities.ImmutableList;
import com.ixroto.mobile.api.utilities.ScreenOrientation;
import com.ixroto.mobile.api.utilities.exception.MobileException;

/**
 * Call service as the application sees it.
 */
public interface CallServiceInterface {
    /**
     * The overloads differ in how much they name: just the terminator, the originator as well, or
     * a provision key on top of both.
     */
    void createOutgoingCall(String terminatorToken, CallApplicationListener callApplicationInterface,
                            OutgoingCallCreateInterface outgoingCallCreateDelegate);

    void createOutgoingCall(String originatorToken, String terminatorToken, CallApplicationListener callApplicationInterface,
                            OutgoingCallCreateInterface outgoingCallCreateDelegate);

    void createOutgoingCall(String originatorToken, String terminatorToken, String provisionKey,
                            CallApplicationListener callApplicationInterface, OutgoingCallCreateInterface outgoingCallCreateDelegate);

    /**
     * Joins the two existing calls named by their ids into one three-way call.
     */
    void createThreeWayCall(String callId1, String callId2, CallApplicationListener callApplicationInterface,
                            OutgoingCallCreateInterface threeWayCallCreateInterface);

    /**
     * Returns a read view of the active calls; its iterator works over a copy of the list.
     */
    ImmutableList getActiveCalls();

    void setCallApplication(CallApplicationListener callApplicationInterface) throws MobileException;

    /**
     * Under CAMERA_ORIENTATION_USES_NONE this is the only source of the camera angle, which is
     * (ordinal + 1) * 90 degrees.
     */
    void rotateCameraOrientationToPosition(ScreenOrientation orientation);
}
