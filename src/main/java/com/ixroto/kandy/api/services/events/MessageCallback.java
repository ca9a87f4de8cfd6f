package com.ixroto.kandy.api.services.events;

import com.ixroto.kandy.api.services.chats.MessageStatusInfo;

/**
 * Abstract class for client to get callback by implementing Message interface. Extends {@link VoidCallback}
 */
public abstract class MessageCallback extends VoidCallback {


	/**
	 * Called with message information.
	 * 
	 * @param messageInfo
	 *            Message information.
	 */
	public abstract void onMessage(MessageStatusInfo messageInfo);

}
