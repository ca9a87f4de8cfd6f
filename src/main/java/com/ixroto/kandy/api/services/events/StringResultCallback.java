package com.ixroto.kandy.api.services.events;

/** A string callback as the app writes it: a(result) on success, a(code, error) on failure. */
public abstract class StringResultCallback extends StringCallback {
    public abstract void a(String result);

    public abstract void a(int responseCode, String err);

    @Override
    public final void onResult(String status) {
        a(status);
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
