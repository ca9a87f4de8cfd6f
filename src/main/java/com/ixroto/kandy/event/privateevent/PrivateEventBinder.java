/*
 * Holds a sender URI and a ChatType item that are set through its two setters, and nothing in this
 * class reads them back.
 */
package com.ixroto.kandy.event.privateevent;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events2.ChatType;

public final class PrivateEventBinder {
	private UserUri       sender;

    private ChatType eventItem;

    public final void setSender(final UserUri sender) {
    	this.sender = sender;
    }

    public final void setEventItem(final ChatType eventItem) {
        this.eventItem = eventItem;
    }
}
