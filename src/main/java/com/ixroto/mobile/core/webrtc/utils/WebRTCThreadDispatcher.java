/*
 * Holds one WebRTCThreadDispatcher, built eagerly in a static initializer; the private constructor
 * leaves getInstance as the only way to reach it.
 */
package com.ixroto.mobile.core.webrtc.utils;

import com.ixroto.mobile.impl.utilities.concurency.ThreadDispatcher;

public class WebRTCThreadDispatcher extends ThreadDispatcher {
    private static WebRTCThreadDispatcher instance;
    static {
        instance = new WebRTCThreadDispatcher();
    }

    private WebRTCThreadDispatcher() {

    }
    
    public static WebRTCThreadDispatcher getInstance() {
        return instance;
    }
}
