package com.ixroto.kandy.api.messaging;

import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.api.services.chats.MediaSize;
import com.ixroto.kandy.api.services.events.UriCallback;

/**
 * File messages handler interface
 * 
 */
public interface FileMessageHandler {

	/**
	 * Resolves the URI of a file message for the given media size
	 * 
	 * @param message
	 *            File message
	 */
	void resolveFileUri(FileMessage message, final MediaSize mediaSize,
			final UriCallback callback);

	/**
	 * Downloads the file of a file message
	 * 
	 * @param fileMessage
	 *            File message
	 */
	void downloadFile(FileMessage fileMessage,
			final UriCallback uriCallback);

	/**
	 * To get file thumbnail
	 * 
	 * @param message
	 * @param uriCallback
	 */
	void getThumbnail(final FileMessage message,
			final UriCallback uriCallback);
}
