/*
 * File-transfer states reported through MessageStatusInfo.getStatus.
 */
package com.ixroto.kandy.api.services.chats;

public enum UploadStatus {

	NONE,
	IN_PROGRESS,
	COMLETED,
    FAILED,
    CANCELED
}
