package com.ixroto.mobile.api.services.push;

import com.ixroto.mobile.api.utilities.exception.MobileException;

import java.util.Map;

/**
 * This class provides methods to subscribe, update the subscription and unsubscribe from push
 * notifications.
 */
public interface PushServiceInterface {

    /**
     * This method is used to set a handler to be notified of push subscription events.
     *
     * @param pushSubscriptionListener Use variable of <code>PushSubscriptionListener</code> to be notified of the subscription push
     *                                 events.
     */
    void setPushSubscriptionListener(PushSubscriptionListener pushSubscriptionListener);

    /**
     * This method is used to subscribe a token for the push notifications.<br>
     * <br>
     * Notification for success is given in <code>PushSubscriptionCallback</code>. If success, you will be given
     * subscription id in onSuccess of <code>PushSubscriptionCallback</code>. Record this subscription id in your application to update or
     * unsubscribe later.<br>
     * <br>
     *
     * @param pushToken            Push token received from the push server.
     * @param pushType             Push type like "FCM".
     * @param appId                Unique for each push client on a device.
     * @param pushSubscriptionCallback  Callback to be notified in case of success or failure.
     */
    void subscribeToPushNotifications(String pushToken, String pushType, String appId, PushSubscriptionCallback pushSubscriptionCallback);

    /**
     * This method is used to update the subscription for a push token. Use this method when the new
     * token is received from the push server replacing the old one.<br>
     * <br>
     * Notification for success is given in <code>PushUpdateSubscriptionCallback</code>.
     * <br>
     *
     * @param newPushToken               New push token received from the push server.
     * @param pushType                   Push type like "FCM".
     * @param appId                      Unique for each push client on a device.
     * @param pushUpdateSubscriptionCallback Callback to be notified in case of success or failure.
     */
    void updatePushSubscription(String newPushToken, String pushType, String appId, PushUpdateSubscriptionCallback pushUpdateSubscriptionCallback);

    /**
     * This method is used to unsubscribe from the push token. Use this method only when you want to
     * completely stop receiving push notifications.<br>
     * <br>
     * Notification for success is given in <code>PushUnsubscriptionCallback.onSuccess()</code>.<br>
     *
     * @param subscriptionId Subscription Id.
     * @param pushUnsubscriptionCallback   Callback to be notified in case of success or failure.
     */
    void unsubscribeFromPushNotifications(String subscriptionId, PushUnsubscriptionCallback pushUnsubscriptionCallback);

    /**
     * This method is used to inject a push message. This is helpful if you have a push service implementation that directly
     * deserializes the push data map to pass in the SDK.
     *
     * @param data The push message deserialized in key value pairs.
     * @throws MobileException Throws an exception if the push message cannot be handled.
     */
    void injectPushMessage(Map<String, String> data) throws MobileException;
}
