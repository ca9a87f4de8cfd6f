package com.ixroto.kandy.api.services.chats;

public interface g {
    String h();
    String j();
    String k();
}
