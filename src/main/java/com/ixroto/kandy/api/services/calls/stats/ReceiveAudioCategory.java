/*
 * Extends RtpStatistics with receive-side audio getters that implementers supply; the seven
 * defaults a to g each forward to one getter unchanged, so an implementer writes only the getters.
 */
package com.ixroto.kandy.api.services.calls.stats;

/** Receive audio statistics; the app reads them under the one-letter names. */
public interface ReceiveAudioCategory extends RtpStatistics {
    int getCurrentDelayMs();

    int getJitterBufferMs();

    int getReceivedPackets();

    int getReceivedPacketsLost();

    float getMos();

    /**
     * The interval counters are separate getters from the running totals getReceivedPackets and
     * getReceivedPacketsLost; f and g forward to the interval ones.
     */
    int getIntervalReceivedPacketsLost();

    int getIntervalReceivedPackets();

    /** The latency. */
    default int a() {
        return getCurrentDelayMs();
    }

    /** The jitter. */
    default int b() {
        return getJitterBufferMs();
    }

    default int c() {
        return getReceivedPackets();
    }

    default int d() {
        return getReceivedPacketsLost();
    }

    /**
     * Returns the float MOS value as the getter gives it, with no rounding or scaling.
     */
    default float e() {
        return getMos();
    }

    default int f() {
        return getIntervalReceivedPacketsLost();
    }

    default int g() {
        return getIntervalReceivedPackets();
    }
}
