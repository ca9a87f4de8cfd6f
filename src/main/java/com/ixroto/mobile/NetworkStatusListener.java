package com.ixroto.mobile;

/**
 * Listens to various states of a network.
 */
interface NetworkStatusListener
{
    /**
     * Listens to if a network is not reachable or reachable.
     *
     * @param status {@link ReachabilityStatus}
     */
    void networkStatusChanged(ReachabilityStatus status);
}
