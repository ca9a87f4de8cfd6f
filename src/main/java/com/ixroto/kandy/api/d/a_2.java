package com.ixroto.kandy.api.d;

public interface a_2 {
    void a(int level, String tag, String message);
    void a(int level, String tag, String message, Throwable throwable);
}
