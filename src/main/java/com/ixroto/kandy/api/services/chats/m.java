package com.ixroto.kandy.api.services.chats;

/** The status of a message on its way as the app reads it (MessageStatusInfo). */
public interface m extends com.ixroto.kandy.api.services.c.m {

}
