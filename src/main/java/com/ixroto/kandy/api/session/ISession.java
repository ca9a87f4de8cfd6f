/*
 * Receives session problems (expired token, invalid session, rate limit, required update), each
 * with a message.
 */
package com.ixroto.kandy.api.session;

public interface ISession {
    void onAccessTokenExpired(java.lang.String message);
    void onSessionInvalid(java.lang.String message);
    void onTooManyRequests(java.lang.String message);
    void onUpdateRequired(java.lang.String message);
}
