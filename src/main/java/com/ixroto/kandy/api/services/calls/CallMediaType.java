/*
 * Two media modes. CallService maps VIDEO to START_CALL_WITH_VIDEO and any other value, null
 * included, to START_CALL_WITHOUT_VIDEO.
 */
package com.ixroto.kandy.api.services.calls;

public enum CallMediaType {
    AUDIO, VIDEO
}
