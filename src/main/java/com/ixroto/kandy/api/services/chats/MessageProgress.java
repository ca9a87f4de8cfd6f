package com.ixroto.kandy.api.services.chats;

/** The status of a message on its way as the app reads it (MessageStatusInfo). */
public interface MessageProgress extends com.ixroto.kandy.api.services.c.TransferProgress {

}
