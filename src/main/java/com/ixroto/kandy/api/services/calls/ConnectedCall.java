package com.ixroto.kandy.api.services.calls;

/**
 * KandyCall connected to other party. Only read only operations on remaining is avilable.
 */
public interface ConnectedCall extends Call {
    /**
     * Get peer account address to chat/share data
     */
    UserUri getPeerAddress();

    /**
     * Get own account address to chat/share data.
     */
    UserUri getOwnAddress();

    /**
     * Get epoch time when the call was connected.
     *
     * @return Connected time in millisecond
     */
    long getConnectedTime();

    /**
     * Get epoch time when the call was Ended/Terminated.
     *
     * @return Ended time in millisecond
     */
    long getEndedTime();


}
