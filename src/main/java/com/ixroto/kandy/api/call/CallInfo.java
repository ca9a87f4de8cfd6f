package com.ixroto.kandy.api.call;

import com.ixroto.kandy.api.services.calls.UserUri;

/**
 * Read-only view of one call; no setters are declared.
 */
public interface CallInfo {
    boolean isIncoming();

    boolean isVideoCall();

    String getCallId();

    UserUri getRemoteUri();

    String getSessionId();

    String getDisplayName();
}
