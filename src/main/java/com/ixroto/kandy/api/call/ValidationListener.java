/*
 * Callback base whose methods are all empty, so a subclass overrides only the outcomes it needs.
 */
package com.ixroto.kandy.api.call;

public abstract class ValidationListener {
    public void a(com.ixroto.kandy.api.call.AccountInfo accountInfo) {
    }

    public void a(com.ixroto.kandy.api.b.FullUserId result) {
    }

    public void a(int code, String message) {
    }
}
