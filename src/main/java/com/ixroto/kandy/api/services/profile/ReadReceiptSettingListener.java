package com.ixroto.kandy.api.services.profile;

/** A listener to the read receipt setting as the app writes it. */
public interface ReadReceiptSettingListener extends AllowSendReadCallback {
    void a(ReadReceiptSetting allowSendReadProfileParams);

    @Override
    default void onAllowSendReadReceived(AllowSendReadProfileParams event) {
        a(event);
    }
}
