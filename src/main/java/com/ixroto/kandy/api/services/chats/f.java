package com.ixroto.kandy.api.services.chats;

public interface f {
    boolean d();
    boolean e();
}
