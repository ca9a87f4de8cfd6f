package com.ixroto.kandy.api.session;

public interface e {
    void a();
    void a(int responseCode, String text);
}
