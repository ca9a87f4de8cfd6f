package com.ixroto.kandy.api.services.chats;

public enum u {
    CHAT
}
