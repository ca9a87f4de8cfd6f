/*
 * Holds at most one pending hold-type action and one pending video action. Pushing into a filled
 * slot replaces what was there, so only the newest request of each kind survives.
 */
package com.talsatix.call.action;

import android.support.annotation.Nullable;

public final class ActionStack {

    @Nullable
    private VideoCallAction pendingVideoAction;

    @Nullable
    private HoldableCallAction pendingHoldAction;

    public final void pushVideoAction(VideoCallAction action) {
        pendingVideoAction = action;
    }

    public final void pushHoldAction(HoldableCallAction action) {
        pendingHoldAction = action;
    }

    /**
     * The hold-type action comes first: with both slots filled, pop returns it, then the video
     * action on the next call. Each pop empties its slot, and peek reads in the same order without
     * emptying.
     */
    @Nullable
    public final CallAction pop() {
        if (pendingHoldAction != null) {
            HoldableCallAction value = pendingHoldAction;
            pendingHoldAction = null;
            return value;

        } else if (pendingVideoAction != null) {
            VideoCallAction value = pendingVideoAction;
            pendingVideoAction = null;
            return value;
        } else {

            return null;
        }
    }

    @Nullable
    public final CallAction peek() {
        if (pendingHoldAction != null) {
            return pendingHoldAction;
        }

        if (pendingVideoAction != null) {
            return pendingVideoAction;
        }

        return null;
    }
}
