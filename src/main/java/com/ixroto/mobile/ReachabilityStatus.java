package com.ixroto.mobile;

/**
 * Enumerates the various states a network can be in.
 */
enum ReachabilityStatus {
    /**
     * NetworkWatcher starts in this state.
     */
    NotReachable,
    Reachable,
}
