package com.ixroto.kandy.api.services.chats;

public interface h {
    String d();
}
