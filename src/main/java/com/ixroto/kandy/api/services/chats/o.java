package com.ixroto.kandy.api.services.chats;

public interface o {
    String b();
    String i();
}
