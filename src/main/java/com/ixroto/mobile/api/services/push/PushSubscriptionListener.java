package com.ixroto.mobile.api.services.push;

/**
 * Registered through setPushSubscriptionListener. Unlike the per-request callbacks, it reports
 * that an earlier subscription id is no longer valid.
 */
public interface PushSubscriptionListener {
    /**
     * Callback which will be notified whenever a push subscription is invalidated.
     * Implement this interface and set a listener using <code>setPushSubscriptionListener</code> to
     * receive such events.<br>
     * <br>
     * The given push subscription ID is invalid. Update your saved push subscription ID.
     * <br>
     *
     * @param subscriptionId the invalidated subscription ID.
     */
    void pushSubscriptionInvalidated(String subscriptionId);
}
