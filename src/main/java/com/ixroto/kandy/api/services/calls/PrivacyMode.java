package com.ixroto.kandy.api.services.calls;

/**
 * Chooses whether the caller identity is hidden for one call.
 */
public enum PrivacyMode {
    /*
     * Disable privacy for this call
     */
    NONE,

    /**
     * Hide sender identity for this call. Use <code>P-Asserted-Identity</code> header instead of
     * <code>From</code> header
     */
    BLOCKED
}
