package com.ixroto.mobile.api.services.push;

import com.ixroto.mobile.api.utilities.MobileError;

/**
 * Result callback for updatePushSubscription. Success carries no data; failure carries a
 * MobileError.
 */
public interface PushUpdateSubscriptionCallback {
    /**
     * Callback is invoked on successful update of push token.
     */
    void onSuccess();

    /**
     * Called on failure while updating subscription as specified in the error.
     *
     * @param error The error that happened.
     */
    void onFail(MobileError error);
}
