package com.ixroto.kandy.api.a;

public interface b {
    default void a(com.ixroto.kandy.api.session.c connectionState) {
    }

    default void a(com.ixroto.kandy.api.a.f registrationState) {
    }

    default void a(String message) {
    }

    default void b(String message) {
    }

    default void c(String message) {
    }

    default void d(String message) {
    }

    default void a(org.json.JSONObject configuration) {
    }
}
