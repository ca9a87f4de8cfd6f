package com.ixroto.kandy.api.call;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.IntCallback;
import com.ixroto.kandy.api.services.events.ProvisionDataCallback;
import com.ixroto.kandy.api.services.events.MessageHandler;
import com.ixroto.kandy.api.services.events.UserProvisionInfoCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;

/**
 * No method returns a value; every result is delivered through a callback or listener argument.
 */
public interface CallService2 {
    void makeCall(UserUri userUri, ProvisionDataCallback callback);

    /**
     * channelType selects SMS or CALL for the given source, destination and content.
     */
    void startCall(ChannelType channelType, String source, String destination, String content, boolean enabled,
            IntCallback callback);

    void endAllCalls(VoidCallback callback);

    void setMessageHandler(MessageHandler handler);

    void addCallListener(CallListener listener);

    void subscribeMessages(String id, MessageListener listener);

    void addNotificationListener(String source, String destination, NotificationListener listener);

    void requestCall(String source, String destination, UserProvisionInfoCallback callback);

    /**
     * The listener is tied to the source, the destination and the call id together.
     */
    void setCallStateListener(String source, String destination, String callId, CallStateListener listener);
}
