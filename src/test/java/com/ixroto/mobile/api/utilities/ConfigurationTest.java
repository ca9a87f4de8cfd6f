package com.ixroto.mobile.api.utilities;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConfigurationTest {

    /** The ICE option set is the one read back, not the user name. */
    @Test
    public void iceOptionReadsBack() {
        Configuration configuration = Configuration.getInstance();
        configuration.setUsername("user@x");
        configuration.setIceOption(ICEOptions.ICE_TRICKLE);
        assertEquals(ICEOptions.ICE_TRICKLE, configuration.getIceOption());
    }
}
