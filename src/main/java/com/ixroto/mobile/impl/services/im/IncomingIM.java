package com.ixroto.mobile.impl.services.im;

import com.ixroto.mobile.NotificationData;

/**
 * An instant message from an "IM" notification. Its fields are in the imNotificationParams
 * section, named as in the send request: fromUrl, toUrl, message, charset, type, messageId.
 */
public class IncomingIM extends IMEntity {

    private static final String PARAMS_KEY = "imNotificationParams";

    private final String id;

    public IncomingIM(NotificationData notificationData) {
        id = notificationData.getSubDataString(PARAMS_KEY, "messageId");
        setFromAddress(notificationData.getSubDataString(PARAMS_KEY, "fromUrl"));
        setToAddress(notificationData.getSubDataString(PARAMS_KEY, "toUrl"));
        setMessage(notificationData.getSubDataString(PARAMS_KEY, "message"));
        String charSet = notificationData.getSubDataString(PARAMS_KEY, "charset");
        if (charSet != null) {
            setCharSet(charSet);
        }
        String type = notificationData.getSubDataString(PARAMS_KEY, "type");
        if (type != null) {
            setClientType(type);
        }
    }

    @Override
    public String getId() {
        return id;
    }
}
