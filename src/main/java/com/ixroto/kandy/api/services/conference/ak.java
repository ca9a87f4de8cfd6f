package com.ixroto.kandy.api.services.conference;

public interface ak {
    void a(java.util.List<s> succeeded, java.util.List<u> failed);
}
