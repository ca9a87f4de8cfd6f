/*
 * Fring-out call event that differs from FringOutCallEvent only by reporting MVAS_CALL.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

public final class MvasCallEvent extends FringOutCallEvent {

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.MVAS_CALL;
    }
}
