/*
 * Every method is an empty default, so an implementer overrides only the events it needs.
 */
package com.ixroto.kandy.api.a;

public interface ConnectionStatusListener {
    default void a(com.ixroto.kandy.api.session.ConnectionStatus connectionState) {
    }

    default void a(com.ixroto.kandy.api.a.RegistrationStatus registrationState) {
    }

    default void a(String message) {
    }

    /**
     * ApiAdapters.session sends both registration and auth-failure messages here.
     */
    default void b(String message) {
    }

    default void c(String message) {
    }

    default void d(String message) {
    }

    default void a(org.json.JSONObject configuration) {
    }
}
