package com.ixroto.kandy.api.services.chat;

public interface ChatMessage {
    String getBody();
    String getFrom();
}
