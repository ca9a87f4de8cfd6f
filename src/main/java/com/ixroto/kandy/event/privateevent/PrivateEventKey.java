/*
 * Implements EventCounter by returning the constructor's first value from count(). The kind code
 * and the flags are stored but not read here.
 */
package com.ixroto.kandy.event.privateevent;

import com.ixroto.kandy.api.services.events2.EventCounter;

public final class PrivateEventKey implements EventCounter {
	private int value;
    private int flags;
    private int kindCode;

    public PrivateEventKey(final int value,
                           final int kindCode,
                           final int flags) {
		this.value = value;
        this. kindCode = kindCode;
        this.flags = flags;
	}

	@Override
	public final int count() {
		return value;
	}
}
