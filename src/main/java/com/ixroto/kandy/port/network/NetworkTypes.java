package com.ixroto.kandy.port.network;

/**
 * HttpMethod lists the five HTTP verbs as enum constants.
 */
public interface NetworkTypes {

    /**
     * {@code enum} used to describe http method types
     */
    enum HttpMethod {
        GET, POST, DELETE, PUT, PATCH
    }
}
