package com.ixroto.kandy.api.services.chats;

public interface t {

}
