/*
 * An in-call event of the screen-share type that starts out already marked as read.
 */
package com.talsatix.event;

import android.support.annotation.NonNull;

public final class ScreenShareEvent extends InCallEvent {

	public ScreenShareEvent() {
		super();
		setUnreadFlag(false);
	}

    @NonNull
    @Override
    public final EventType getEventType() {
        return EventType.SCREEN_SHARE;
    }

}
