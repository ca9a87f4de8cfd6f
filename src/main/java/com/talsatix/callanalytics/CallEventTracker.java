/*
 * Sends call analytics to Adjust. One event carries partner parameters read as strings from a
 * CallSnapshot, and the other is sent with no parameters. Both tracking methods are static, so
 * neither needs the lazily created instance.
 */
package com.talsatix.callanalytics;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

public final class CallEventTracker {
    private static CallEventTracker instance;

    /**
     * Creates the instance on the first call with no locking; every later call returns that same
     * object.
     */
    public static CallEventTracker getInstance() {
        if (instance == null) {
            instance = new CallEventTracker();
        }
        return instance;
    }

    /**
     * Each call builds a fresh event. The six partner parameters come from the snapshot's string
     * getters, so boolean values arrive as "true" or "false".
     */
    public static void trackCallEvent(CallSnapshot snapshot) {
        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_CALL_EVENT_TOKEN");
        adjustEvent.addPartnerParameter("duration", snapshot.getDuration());
        adjustEvent.addPartnerParameter("is_video", snapshot.isVideo());
        adjustEvent.addPartnerParameter("is_multiparty", snapshot.isMultiparty());
        adjustEvent.addPartnerParameter("is_incoming", snapshot.isIncoming());
        adjustEvent.addPartnerParameter("destination", snapshot.getDestination());
        adjustEvent.addPartnerParameter("is_offnet", snapshot.isOffnet());
        Adjust.trackEvent(adjustEvent);
    }

    public static void trackDefaultEvent() {
        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_DEFAULT_EVENT_TOKEN");
        Adjust.trackEvent(adjustEvent);
    }
}
