package com.ixroto.kandy.providers;

/**
 * Keys of the handler registries that KandyCore.getComponent hands out. GENERIC is the Kandy REST
 * registry, CHAT the SPiDR registry (gateway registration and calls) and CHAT_SERVICE the routing
 * registry that spreads each request over the other two. The component names below are the keys
 * the routing services look their targets up with.
 */
public final class ProviderType {

    public static final int UNSUPPORTED = 0;
    public static final int GENERIC = 1;
    public static final int CHAT = 2;
    public static final int CHAT_SERVICE = 3;

    /** Kandy session: REST login and connection. */
    public static final int SESSION = GENERIC;
    /** Call forwarding and voice mail through the REST API. */
    public static final int CALL_ROUTING = GENERIC;
    public static final int ADDRESS_BOOK = GENERIC;
    /** Gateway registration. */
    public static final int REGISTRATION = CHAT;
    /** Gateway calls, GSM call events included. */
    public static final int CALL = CHAT;
    public static final int GSM_CALL = CHAT;
    public static final int CALL_SERVICE = CHAT;

    private ProviderType() {
    }
}
