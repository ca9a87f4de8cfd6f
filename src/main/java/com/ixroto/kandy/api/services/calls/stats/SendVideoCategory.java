/*
 * Adds no members of its own; it only narrows the RtpStatistics type.
 */
package com.ixroto.kandy.api.services.calls.stats;

public interface SendVideoCategory extends RtpStatistics {
    // empty interface
}
