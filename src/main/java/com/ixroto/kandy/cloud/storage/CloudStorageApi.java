package com.ixroto.kandy.cloud.storage;

import com.ixroto.kandy.api.services.chats.FileMessage;
import com.ixroto.kandy.api.services.chats.MediaSize;
import com.ixroto.kandy.api.services.chats.MessageRecord;
import com.ixroto.kandy.api.services.events.MessageCallback;
import com.ixroto.kandy.api.services.events.UriCallback;

/**
 * Interface with all the Kandy's Cloud Storage functionality
 *
 */
public interface CloudStorageApi {

	/**
	 * Upload file
	 * @param message KandyMessage
	 * @param listener callback with {@link MessageCallback} interface.
     */
	void uploadFile(MessageRecord message, MessageCallback listener);

	/**
	 * skipPolicyCheck true bypasses the implementation's download policy and permission checks.
	 */
	void downloadFile(FileMessage fileItem, boolean skipPolicyCheck, UriCallback callback);

	/**
	 * Same as the overload above, for the file carried in the message body.
	 */
	void downloadFile(MessageRecord message, boolean skipPolicyCheck, UriCallback callback);
	/**
	 * Download content based on the content UUID
	 *
	 * @param fileItem IKandy file item data
	 * @param callback callback with {@link UriCallback} interface.
	 */
	void downloadFile(FileMessage fileItem, UriCallback callback);

	/**
	 * Download content thumbnail based on the content UUID
	 *
	 * @param fileItem IKandy file item data
	 * @param mediaSize thumbnail size
	 * @param callback  callback with {@link UriCallback} interface.
	 */
	void downloadThumbnail(FileMessage fileItem, MediaSize mediaSize, UriCallback callback);

	/**
	 * Download content thumbnail based on the content UUID
	 * @param message KandyMessage
	 * @param mediaSize thumbnail size
	 * @param callback  callback with {@link UriCallback} interface.
     */
	void downloadThumbnail(MessageRecord message, MediaSize mediaSize, UriCallback callback);
}
