package com.ixroto.mobile.api.services.im;

import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.impl.services.im.IncomingIM;

/**
 * Receives incoming instant messages and the results of sent ones.
 */
public interface ImApplicationListener {
    void incomingIM(IncomingIM incomingIM);

    void sendSucceeded(OutgoingImInterface outgoingIM);

    void sendFailure(OutgoingImInterface outgoingIM, MobileError error);
}
