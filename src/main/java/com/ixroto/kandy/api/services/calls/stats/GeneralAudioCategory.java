/*
 * Adds no members of its own; it only narrows the RtpStatistics type.
 */
package com.ixroto.kandy.api.services.calls.stats;

public interface GeneralAudioCategory extends RtpStatistics {
    // empty interface
}
