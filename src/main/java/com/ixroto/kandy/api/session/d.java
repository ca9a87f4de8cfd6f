package com.ixroto.kandy.api.session;

public interface d {
    void a();
    void a(int responseCode, String text);
}
