package com.ixroto.mobile.impl.services.push;

import com.ixroto.mobile.NotificationData;
import com.ixroto.mobile.NotificationEngine;
import com.ixroto.mobile.api.services.push.PushServiceInterface;
import com.ixroto.mobile.api.services.push.PushSubscriptionCallback;
import com.ixroto.mobile.api.services.push.PushSubscriptionListener;
import com.ixroto.mobile.api.services.push.PushUnsubscriptionCallback;
import com.ixroto.mobile.api.services.push.PushUpdateSubscriptionCallback;
import com.ixroto.mobile.api.utilities.Configuration;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.core.restmanager.RestDeleteRequest;
import com.ixroto.mobile.core.restmanager.RestManager;
import com.ixroto.mobile.core.restmanager.RestPostRequest;
import com.ixroto.mobile.core.restmanager.RestPutRequest;
import com.ixroto.mobile.core.restmanager.RestResponse;
import com.ixroto.mobile.core.restmanager.RestResponseHandler;
import com.ixroto.mobile.core.restmanager.RestUtils;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.Globals;

import java.net.URL;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push Service class implements and exposes the interface for supported Push Notification service.
 */
public final class PushService implements PushServiceInterface {

    /**
     * Log tag shared by every message this service writes.
     */
    private static final String TAG = "PushService";
    private static PushService instance = null;
    private PushThreadDispatcher threadDispatcher = null;
    private PushSubscriptionListener pushSubscriptionListener;

    /**
     * Private constructor of the singleton.
     */
    private PushService() {
        threadDispatcher = PushThreadDispatcher.getInstance();
        LogManager.log(Constants.LogLevel.INFO, TAG, "Push Service initialized");
    }

    /**
     * Create POST request to subscribe for Push notification.
     * @param registrationId
     *      Registration Id which has been returned by Google Play Services
     * @param bundleId
     *      Android app's bundle Id.
     * @param realm
     *      Realm which will be used during the subscription.
     * @return
     * RestPostRequest which will be used to perform the push subscription.
     * @throws
     * MobileException which is thrown when needed parameters for push subscription are not set.
     * @throws
     * JSONException which is thrown if the JSON data cannot be parsed
     */
    private RestPostRequest createPushSubscriptionRequest(final String bundleId, final String registrationId, final String realm) throws MobileException, JSONException{
        // The correlator is the stored device unique id followed by the user name, with
        // non-alphanumerics removed. It stays the same across calls for the same user on this
        // device.
        String clientCorrelator = Globals.getClientCorrelator(Config.userName);

        JSONObject postData = new JSONObject();
        JSONArray myArray = new JSONArray();
        // The service field is sent as a JSON array that holds only "call".
        myArray.put("call");
        postData.put("bundleID", bundleId);
        postData.put("clientCorrelator", clientCorrelator);
        postData.put("service", myArray);
        postData.put("deviceToken", registrationId);
        postData.put("realm", realm);

        URL serverURL = Configuration.getInstance().getPushServerURL();

        String url = serverURL.toExternalForm() + "/rest/version/1/user/" + Config.userName +
                "/push/google/devices";

        return new RestPostRequest(RestUtils.getDefaultCPaaSHeaders(), postData, url);
    }

    /**
     * Create DELETE request to unsubscribe from push notifications.
     * @param subscriptionId
     *      Specifies subscription id of the subscription which has been returned by push subscribe
     *      request
     * @return
     * RestDeleteRequest which will be used to perform the push unsubscription.
     */
    private RestDeleteRequest createPushUnSubscriptionRequest(final String subscriptionId) {

        // The subscription id is the last path segment, the same value
        // parsePushSubscriptionResponse returns after subscribing.
        URL serverURL = Configuration.getInstance().getPushServerURL();

        String url = serverURL.toExternalForm() + "/rest/version/1/user/" + Config.userName +
                "/push/google/devices/" + subscriptionId;

        RestDeleteRequest request = new RestDeleteRequest(RestUtils.getDefaultCPaaSHeaders(), url);
        LogManager.log(Constants.LogLevel.INFO, TAG, "unsubscribe request body : " + request.getURL());
        return request;
    }

    /**
     * Returns {@code PushService} instance.
     */
    public static PushService getInstance() {
        // The instance is created on the first call and bound to the shared PushThreadDispatcher.
        // Later calls return that same instance.
        if(instance == null)
            instance = new PushService();

        return instance;
    }

    /**
     * This will handle push notification when push channel is invalidated
     * @param notificationData
     *      {@code NotificationData} holds information about push channel
     */
    private void handlePushChannelInvalidated(NotificationData notificationData) {
        String notificationChannelId = notificationData.getDataString("notificationChannelId");
        LogManager.log(Constants.LogLevel.INFO, TAG, "Push subscription is invalidated with a gone" +
                " notification for channel : " + notificationChannelId);
        // Invalidation is reported only through the listener. If none is set, the event is logged
        // and goes no further.
        if(null != pushSubscriptionListener){
            pushSubscriptionListener.pushSubscriptionInvalidated(notificationChannelId);
        } else {
            LogManager.log(Constants.LogLevel.WARNING, TAG,
                    "PushSubscriptionListener is null, can't inform application about invalidation.");
        }
    }

    /**
     * Parse subscription ID from POST response
     * @param rawSubscriptionResponse
     *      Subscription response as a string
     * @return
     * Subscription id
     */
    private String parsePushSubscriptionResponse(String rawSubscriptionResponse) {
        JSONObject subscriptionResponseObject;
        String subscriptionId = null;
        try {
            subscriptionResponseObject = new JSONObject(rawSubscriptionResponse);
            // Expected shape is {"googleDeviceRegistrationResponse": {"registration":
            // ".../devices/<id>"}}.
            subscriptionResponseObject = subscriptionResponseObject.getJSONObject("googleDeviceRegistrationResponse");
            subscriptionId = subscriptionResponseObject.getString("registration");
            // Only the text after the last '/' is kept, so ".../push/google/devices/abc123" yields
            // "abc123". A value without '/' is kept whole, because lastIndexOf gives -1 and
            // substring starts at 0.
            subscriptionId = subscriptionId.substring(subscriptionId.lastIndexOf('/') + 1);
        } catch (JSONException e) {
            // Malformed JSON or a missing key leaves subscriptionId null, and null is what the
            // caller receives.
            e.printStackTrace();
        }
        return subscriptionId;
    }

    /**
     * Create PUT request to update push subscription.
     * @param registrationId
     *      Registration Id which has been returned by Google Play Services
     * @param bundleId
     *      Android app's bundle Id.
     * @param subscriptionId
     *      Subscription id of the push subscription which needs to be updated
     * @return
     * RestPutRequest which will be used to perform the push update subscription.
     * @throws
     * MobileException which is thrown when needed parameters for push subscription are not set.
     * @throws
     * JSONException which is thrown if the JSON data cannot be parsed
     */
    private RestPutRequest updatePushSubscriptionForServices(final String bundleId,
                                                             final String registrationId,
                                                             final String subscriptionId) throws MobileException, JSONException {

        // Unlike the create request, this body carries no clientCorrelator or realm. It holds only
        // the bundle, the service list and the new device token.
        JSONObject postData = new JSONObject();
        JSONArray myArray = new JSONArray();
        myArray.put("call");
        postData.put("bundleID", bundleId);
        postData.put("service", myArray);
        postData.put("deviceToken", registrationId);

        URL serverURL = Configuration.getInstance().getPushServerURL();

        // This is the same resource path that the unsubscribe request uses for this subscription
        // id.
        String url = serverURL.toExternalForm() + "/rest/version/1/user/" + Config.userName +
                "/push/google/devices/" + subscriptionId;

        return new RestPutRequest(RestUtils.getDefaultCPaaSHeaders(), postData, url);

    }

    /**
     * This should be called to inject the message that has been retrieved from GCM.
     * @param message
     *      Message that has been retrieved from GCM.
     * @throws MobileException
     * When injected message is not valid Mobile Exception will be thrown.
     */
    @Override
    public final void injectPushMessage(Map<String, String> message) throws MobileException {
        final NotificationData notificationData;
        // Check the validation of notification data
        try {
            // Any failure here is reported as MobileException 4006. That includes parsing the
            // JSON text of the map's notificationMessage value.
            notificationData = new NotificationData(new JSONObject().put("notificationMessage",
                    new JSONObject(message.get("notificationMessage"))));
        }
        catch (Exception exception) {
            throw new MobileException(Constants.ErrorCodes.VALIDITY_FAILURE, "Message can not be parsed.");
        }

        // Both eventType and statusCode must be present before anything is dispatched. A missing
        // field is rejected with code 4006.
        if (!notificationData.existsData("eventType")){
            throw new MobileException(Constants.ErrorCodes.VALIDITY_FAILURE, "Event type cannot be found" +
                    " in notification message.");
        }

        if (!notificationData.existsData("statusCode")){
            throw new MobileException(Constants.ErrorCodes.VALIDITY_FAILURE, "Notification message" +
                    " status code is not valid.");
        }

        // A "gone" event is handled on the caller's thread and is never published. Every other
        // event type is published on the push dispatcher thread under "spidr_push_notification".
        if (notificationData.getDataString("eventType").equals("gone")) {
            handlePushChannelInvalidated(notificationData);
        } else {
            threadDispatcher.dispatchTask(new Runnable() {
                @Override
                public void run() {
                    LogManager.log(Constants.LogLevel.INFO, TAG,
                            "Push notification received, will be processed : " + message.toString());
                    NotificationEngine.getInstance().publishMessage("spidr_push_notification", notificationData);
                }
            });
        }
    }

    /**
     * This will set Push Subscription Listener to the push service. In case of push channel invalidation
     * this push subscription listener will be notified.
     * @param pushSubscriptionListener
     *      Interface which comes from application layer to be used by Push Service in case of push channel
     *      invalidation.
     */
    @Override
    public final void setPushSubscriptionListener(PushSubscriptionListener pushSubscriptionListener) {
        this.pushSubscriptionListener = pushSubscriptionListener;
    }

    /**
     * This is will subscribe current logged in user to Push notifications.
     * @param bundleId
     *      Specifies app's bundle Id. Used in push notification subscription.
     * @param registrationId
     *      Specifies token which has been got from Google Play Services on android device.
     * @param realm
     *      Realm which will be used during the subscription.
     * @param pushSubscriptionCallback
     *      Listener which will return subscriptionId in case of subscription success.
     */
    @Override
    public final void subscribeToPushNotifications(final String bundleId, final String registrationId,
                                                   final String realm,
                                                   final PushSubscriptionCallback pushSubscriptionCallback) {
        RestResponseHandler handler = new RestResponseHandler("googleDeviceRegistrationResponse",
                "subscribeToPushNotificationsForServices") {

            @Override
            public void onFinish(RestResponse response) {
                // If the body lacks the expected fields, subscriptionId is null and is still
                // passed to onSuccess.
                String subscriptionId = parsePushSubscriptionResponse(response.getResponseBody());
                LogManager.log(Constants.LogLevel.INFO, TAG, "Subscribed to push notifications successfully." +
                        " Subscription Id : " + subscriptionId);
                pushSubscriptionCallback.onSuccess(subscriptionId);
            }

            @Override
            public void onFail(MobileError error) {
                LogManager.log(Constants.LogLevel.ERROR, TAG, "Error Type : " + error.getErrorCode() +
                        ", message : " + error.getErrorMessage());
                pushSubscriptionCallback.onFail(error);
            }
        };
        // Exceptions from building or executing the request reach the caller only through onFail,
        // with code 4006 and the exception's message.
        try {
            RestPostRequest request = createPushSubscriptionRequest(bundleId, registrationId, realm);
            RestManager.getInstance().execute(request,handler);

        } catch (Exception exception) {
            MobileError error = new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, exception.getMessage());
            pushSubscriptionCallback.onFail(error);
        }
    }

    /**
     * This will unsubscribe current logged in user from Push notifications.
     * @param subscriptionId
     *      Specifies subscription id of the subscription which has been returned by push subscribe
     *      request
     * @param pushUnsubscriptionCallback
     *      Listener which will be notified about unsubscription result.
     */
    @Override
    public final void unsubscribeFromPushNotifications(final String subscriptionId,
                                                       final PushUnsubscriptionCallback pushUnsubscriptionCallback) {
        // On success the reported id is the one passed in, not one read from the response.
        RestResponseHandler handler = new RestResponseHandler("googleDeviceUnRegistrationResponse",
                "unsubscribeFromPushNotifications") {

            @Override
            public void onFinish(RestResponse response) {
                LogManager.log(Constants.LogLevel.INFO, TAG, "Unsubscribed from push notifications" +
                        " successfully. Subscription Id : " + subscriptionId);
                pushUnsubscriptionCallback.onSuccess();
            }

            @Override
            public void onFail(MobileError error) {
                LogManager.log(Constants.LogLevel.ERROR, TAG, "Error Type : " + error.getErrorCode() +
                        ", message : " + error.getErrorMessage());
                pushUnsubscriptionCallback.onFail(error);
            }

            @Override
            public void parseRestResponse(RestResponse response) {
                //if push unsubscribe return 2xx - we assume that push unsubscription is
                // successful and ignore json content
                if (response.getResponseCode() / 100 == 2) {
                    onFinish(response);
                } else {
                    super.parseRestResponse(response);
                }
            }
        };
        // Exceptions raised before or during execute are turned into onFail with code 4006, never
        // thrown.
        try {
            RestDeleteRequest request = createPushUnSubscriptionRequest(subscriptionId);
            RestManager.getInstance().execute(request, handler);
        } catch (Exception exception) {
            MobileError error = new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, exception.getMessage());
            pushUnsubscriptionCallback.onFail(error);
        }
    }

    /**
     * This will update push subscription. Updated subscription will have same channel id as original
     * subscription.
     * @param bundleId
     *      Specifies app's bundle Id. Used in push notification subscription.
     * @param registrationId
     *      Specifies token which has been got from Google Play Services on android device.
     * @param subscriptionId
     *      Subscription id of the push subscription which should be updated.
     * @param pushUpdateSubscriptionCallback
     *      Callback which will be used to notify application about success and error of update
     */
    @Override
    public final void updatePushSubscription(final String bundleId, final String registrationId, final String subscriptionId,
                                             final PushUpdateSubscriptionCallback pushUpdateSubscriptionCallback) {
        RestResponseHandler handler = new RestResponseHandler("googleDeviceRegistrationResponse",
                "updatePushSubscriptionForServices") {

            @Override
            public void onFinish(RestResponse response) {
                // Success does not read the response body. The subscription id stays the one that
                // was passed in.
                LogManager.log(Constants.LogLevel.INFO, TAG, "Push notifications subscription is updated " +
                        "successfully. Subscription Id : " + subscriptionId);
                pushUpdateSubscriptionCallback.onSuccess();
            }

            @Override
            public void onFail(MobileError error) {
                LogManager.log(Constants.LogLevel.ERROR, TAG, "Error Type : " + error.getErrorCode() +
                        ", message : " + error.getErrorMessage());
                pushUpdateSubscriptionCallback.onFail(error);
            }
        };
        // Exceptions from building or executing the PUT go to onFail with code 4006.
        try {
            RestPutRequest request = updatePushSubscriptionForServices(bundleId, registrationId, subscriptionId);
            RestManager.getInstance().execute(request,handler);
        } catch (Exception exception) {
            MobileError error = new MobileError(Constants.ErrorCodes.VALIDITY_FAILURE, exception.getMessage());
            pushUpdateSubscriptionCallback.onFail(error);
        }
    }
}
