package com.ixroto.mobile.api.services.push;

import com.ixroto.mobile.api.utilities.MobileError;

/**
 * Result callback for unsubscribeFromPushNotifications. Success carries no data; failure carries a
 * MobileError.
 */
public interface PushUnsubscriptionCallback {
    /**
     * Callback is invoked on successful unsubscription of push token.
     */
    void onSuccess();

    /**
     * Called on failure while unsubscribing as specified in the error.
     *
     * @param error The error that happened.
     */
    void onFail(MobileError error);
}
