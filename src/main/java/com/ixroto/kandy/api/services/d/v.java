package com.ixroto.kandy.api.services.d;

public interface v {
    void a(int responseCode, String err);
    void a();
}
