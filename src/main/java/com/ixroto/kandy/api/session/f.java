/*
 * Lists three login states: logged in, logged out, and failed.
 */
package com.ixroto.kandy.api.session;

public enum f {
    LOGGED_IN, LOGGED_OUT, LOGIN_FAILED
}
