package com.ixroto.mobile.impl.services.call.models;

/**
 * The callDispositionParams section of an incoming call: its session and the actions the callee
 * may take (e.g. "accept,reject").
 */
public class CallDispositionParams {

    private final String sessionData;
    private final String actions;

    /**
     * A missing actions value reads as "", so no action is offered.
     */
    public CallDispositionParams(String sessionData, String actions) {
        this.sessionData = sessionData;
        this.actions = actions == null ? "" : actions;
    }

    public String getSessionData() {
        return sessionData;
    }

    public String getActions() {
        return actions;
    }
}
