package com.ixroto.kandy.api.services.events;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EventHandlerTest {

    /** A failure that no subclass takes ends quietly, whichever name it comes in by. */
    @Test
    public void unhandledFailureEnds() {
        EventHandler handler = new EventHandler() {
        };
        handler.handleEvent(1, "a");
        handler.onRequestFailed(2, "b");
        handler.onFailure(3, "c");
        handler.onError(4, "d");
    }

    /** Each failure reaches the one name the subclass takes, once. */
    @Test
    public void failureReachesOverride() {
        final int[] calls = new int[2];
        EventHandler byHandleEvent = new EventHandler() {
            @Override
            public void handleEvent(int code, String err) {
                calls[0]++;
            }
        };
        EventHandler byRequestFailed = new EventHandler() {
            @Override
            public void onRequestFailed(int code, String err) {
                calls[1]++;
            }
        };
        byHandleEvent.onError(1, "a");
        byHandleEvent.onFailure(1, "a");
        byRequestFailed.handleEvent(1, "a");
        byRequestFailed.onError(1, "a");
        assertEquals(2, calls[0]);
        assertEquals(2, calls[1]);
    }
}
