package com.ixroto.kandy.api.session;

public interface ISession {
    void onAccessTokenExpired(java.lang.String arg0);
    void onSessionInvalid(java.lang.String arg0);
    void onTooManyRequests(java.lang.String arg0);
    void onUpdateRequired(java.lang.String arg0);
}
