package com.ixroto.mobile.api.services.im;

/**
 * An instant message to send.
 */
public interface OutgoingImInterface {
    /**
     * @return the server's message id, known once the send succeeded
     */
    String getId();

    void send();
}
