package com.ixroto.mobile.api.utilities;

/**
 * Describes the values for different call policies set in Slow start phase.
 */
public enum SlowStartCallPolicy {
    /**
     * Call policy enum value to make audio only call. Video properties set in the call policy
     * will be ignored.
     */
    AUDIO_ONLY,

    /**
     * Call policy enum value to make audio/video call based on properties set in the call policy.
     * Using this option video is supported.
     */
    AUDIO_VIDEO
}
