package com.ixroto.kandy.api.services.profile;

/** A listener to the read receipt setting as the app writes it. */
public interface f extends AllowSendReadCallback {
    void a(c allowSendReadProfileParams);

    @Override
    default void onAllowSendReadReceived(AllowSendReadProfileParams event) {
        a(event);
    }
}
