package com.ixroto.kandy.api.services.events;

public interface KandyUser {
    String getPassword();
    String getUserId();
}
