/*
 * Turns registration notifications into server calls through the RegistrationService the receiver
 * was built with: a "registerAnonym" event registers with the CallMe subscription, and an
 * "unregisterAnonym" event unregisters. The result is not returned. Each call's completion
 * listener publishes a new notification whose event type names the outcome, on the topic
 * TopicMapper gives for that type, so the result flows back through NotificationEngine.
 */
package com.ixroto.mobile;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.MobileError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration message receiver for anonymous registration requests.
 */
final class AnonymousRegistrationReceiver extends MessageReceiver
{
    private final String logTag = "AnonymousRegMessageReceiver";

    /**
     * Only a RegistrationService is accepted, which is what lets handleNotification cast the
     * inherited service field back to RegistrationService.
     */
    public AnonymousRegistrationReceiver(RegistrationService service)
    {
        super("registration", service);
    }

    @Override
    public final void handleNotification(NotificationData notification)
    {
        // May be null; the literal-first equals checks below then match neither branch and the
        // notification is ignored, as is any other event type.
        String eventType = notification.getDataString("eventType");
        RegistrationService registrationService = (RegistrationService)service;

        LogManager.log(Constants.LogLevel.TRACE, logTag, "Anonymous Registration message event " + eventType);
        if ("registerAnonym".equals(eventType)) {
            // The subscription array and the value 3600 are passed unchanged; registerToServer's
            // result arrives only through the listener's onFail or onSuccess.
            registrationService.registerToServer(
                    new Constants.SubscribeServices[] {Constants.SubscribeServices.CallMe}, 3600, new OnCompletionListener() {
                @Override
                public void onFail(MobileError error)
                {
                    // Builds {"notificationMessage":{"eventType":"registerFailure"}}; the
                    // MobileError is not included in the published message.
                    JSONObject json = new JSONObject();
                    JSONObject notificationMessageJson = new JSONObject();
                    try {
                        notificationMessageJson.put("eventType", "registerFailure");
                        json.put("notificationMessage", notificationMessageJson);
                        // The topic is looked up by the same string as the event type, so the two
                        // stay paired.
                        NotificationEngine.getInstance().publishMessage(TopicMapper.getInstance()
                                .getTopicNameForEventType("registerFailure"),
                                new NotificationData(json));
                    }
                    catch (JSONException e) {
                        // If building the JSON fails, the stack trace is printed and nothing is
                        // published for this outcome.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess()
                {
                    // Same shape as the failure message, with "registerSuccess" as both the event
                    // type and the topic key.
                    JSONObject json = new JSONObject();
                    JSONObject notificationMessageJson = new JSONObject();
                    try {
                        notificationMessageJson.put("eventType", "registerSuccess");
                        json.put("notificationMessage", notificationMessageJson);
                        NotificationEngine.getInstance().publishMessage(TopicMapper.getInstance()
                                .getTopicNameForEventType("registerSuccess"),
                                new NotificationData(json));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        else if ("unregisterAnonym".equals(eventType)) {
            // Unregistration takes only the listener; its outcomes are published the same way as
            // registration's, under "unregisterFailure" and "unregisterSuccess".
            registrationService.unregisterFromServer(new OnCompletionListener() {
                @Override
                public void onFail(MobileError error)
                {
                    JSONObject json = new JSONObject();
                    JSONObject notificationMessageJson = new JSONObject();
                    try {
                        notificationMessageJson.put("eventType", "unregisterFailure");
                        json.put("notificationMessage", notificationMessageJson);
                        NotificationEngine.getInstance().publishMessage(TopicMapper.getInstance()
                                .getTopicNameForEventType("unregisterFailure"),
                                new NotificationData(json));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess()
                {
                    JSONObject json = new JSONObject();
                    JSONObject notificationMessageJson = new JSONObject();
                    try {
                        notificationMessageJson.put("eventType", "unregisterSuccess");
                        json.put("notificationMessage", notificationMessageJson);
                        NotificationEngine.getInstance().publishMessage(TopicMapper.getInstance()
                                .getTopicNameForEventType("unregisterSuccess"),
                                new NotificationData(json));
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
