package com.ixroto.mobile.api.services.call;

import com.ixroto.mobile.api.utilities.MobileError;

/**
 * Result of creating an outgoing (or three-way) call object.
 */
public interface OutgoingCallCreateInterface {
    void callCreated(OutgoingCallInterface callInterface);

    void callCreationFailed(MobileError error);
}
