package com.ixroto.kandy.api.services.h;

public interface ak {
    void a(java.util.List<com.ixroto.kandy.api.services.h.s> succeeded, java.util.List<com.ixroto.kandy.api.services.h.u> failed);
    void a(int responseCode, String err);
}
