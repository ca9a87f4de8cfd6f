package com.ixroto.kandy.api.services.events;

import android.net.Uri;

import com.ixroto.kandy.api.services.chats.MessageStatusInfo;

/**
 * Abstract class for client to get callback by implementing URI interface.
 */

public abstract class UriCallback extends EventHandler {

	/**
	 * Called with a URI result.
	 * 
	 * @param uri
	 *            Resulting URI.
	 */
	public abstract void onUri(Uri uri);
	
	/**
	 * Called with message information.
	 * 
	 * @param messageInfo Message information.
	 */
	public abstract void onMessage(MessageStatusInfo messageInfo);
}
