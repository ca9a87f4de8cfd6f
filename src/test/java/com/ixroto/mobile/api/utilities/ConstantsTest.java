package com.ixroto.mobile.api.utilities;

import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ConstantsTest {

    /** An invalid state and a non-functional audio router come with codes of their own. */
    @Test
    public void invalidStateAndAudioRouterCodesDiffer() {
        assertNotEquals(Constants.ErrorCodes.INVALID_STATE, Constants.ErrorCodes.AUDIO_ROUTER_NOT_FUNCTIONAL);
    }
}
