package com.ixroto.kandy.api.services.chats;

public interface w {
    String b();
    String i();
}
