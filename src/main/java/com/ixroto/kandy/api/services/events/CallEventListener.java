package com.ixroto.kandy.api.services.events;

import com.ixroto.kandy.api.services.chats.MessageStatusInfo;
import com.ixroto.kandy.api.services.group.GroupUpdateHandler;

/**
 * Abstract class for client to get call back with a {@link MessageStatusInfo}.
 */

public abstract class CallEventListener extends GroupUpdateHandler {
	
	/**
	 * Called with the message status information.
	 */
	public abstract void handleEvent(MessageStatusInfo info);
}
