package com.ixroto.kandy.api.services.profile;

public interface i {
    void a(String key, String value);
}
