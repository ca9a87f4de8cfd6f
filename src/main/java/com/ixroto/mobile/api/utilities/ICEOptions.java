package com.ixroto.mobile.api.utilities;

/**
 * How ICE candidates reach the other side: all inside the SDP after gathering (vanilla), or one by
 * one as they are found (trickle).
 */
public enum ICEOptions {
    ICE_VANILLA,
    ICE_TRICKLE
}
