package com.ixroto.kandy.api.messaging;

public interface MessageHandler {

}
