package com.talsatix.call;

/**
 * Direction of a call row in the timeline; 0 stands for no call row bound yet.
 */
public final class CallDirection {
    public static final int INCOMING = 1;
    public static final int OUTGOING = 2;

    private CallDirection() {
    }
}
