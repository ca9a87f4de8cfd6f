package com.ixroto.kandy.api.services.profile;

/** The read receipt setting as the app reads it (AllowSendReadProfileParams). */
public interface ReadReceiptSetting {
    boolean isAllowReadNotification();

    default boolean h() {
        return isAllowReadNotification();
    }
}
