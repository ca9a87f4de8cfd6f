package com.ixroto.mobile.api.services.push;

import com.ixroto.mobile.api.utilities.MobileError;

/**
 * Result callback for subscribeToPushNotifications. onSuccess carries the subscription id, which
 * is needed later to update or unsubscribe.
 */
public interface PushSubscriptionCallback {
    /**
     * Called on successful subscription of token.
     * @param subscriptionId The subscription ID associated with this subscription.
     */
    void onSuccess(String subscriptionId);

    /**
     * Called on failure while subscribing.
     *
     * @param error The error that happened.
     */
    void onFail(MobileError error);
}
