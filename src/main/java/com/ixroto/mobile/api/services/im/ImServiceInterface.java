/*
 * Messages are created with createOutgoingIM, sent by their own send method, and the results reach
 * the listener set here.
 */
package com.ixroto.mobile.api.services.im;

/**
 * Out-of-dialog instant messages.
 */
public interface ImServiceInterface {
    void setApplicationListener(ImApplicationListener listener);

    OutgoingImInterface createOutgoingIM(String toAddress, String message);
}
