package com.tortanor.call;

import org.junit.Test;

public class InCallControlsTest extends CallJobsTest {

    /** Job 43: hold sends a call update to the other side; hanging up ends the call there. */
    @Test
    public void heldCallUpdatesAndHangupEndsItForTheOtherSide() throws Exception {
        callBob();
        calls().hold(null);
        bob.await("startCallUpdate");
        calls().hangupActiveCall();
        bob.await("callEnd");
    }
}
