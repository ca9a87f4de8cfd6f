package com.tortanor.call;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OutgoingCallTest extends CallJobsTest {

    /** Job 40: the callee is offered the call; once it answers, the app is talking to it. */
    @Test
    public void outgoingCallIsOfferedAndAnswered() throws Exception {
        assertEquals(bob.fullId, callBob().e().a());
    }
}
