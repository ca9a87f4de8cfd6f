/*
 * Provisioning operations that all return void and report back through a callback or listener
 * argument. The listener type fixes the result: CallListener gets a CallInfo, MessageListener a
 * KandyUser, NotificationListener a BooleanWrapper and CallStateListener a MessageInfo.
 * getUserProvisionInfo has two forms, one taking a UserUri and one taking source and destination
 * strings.
 */
package com.ixroto.kandy.api.call;

import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.IntCallback;
import com.ixroto.kandy.api.services.events.UserProvisionInfoCallback;
import com.ixroto.kandy.api.services.events.MessageHandler;
import com.ixroto.kandy.api.services.events.DomainUserProvisionInfoCallback;
import com.ixroto.kandy.api.services.events.VoidCallback;

public interface CallService {
    void getUserProvisionInfo(UserUri userUri, UserProvisionInfoCallback callback);

    void signup(ChannelType channelType, String source, String destination, String content, boolean enabled,
            IntCallback callback);

    void deactivate(VoidCallback callback);

    void getRecommendedAppVersion(MessageHandler handler);

    void getHeaderEnhancementProvisionInfo(CallListener listener);

    void signupWithEmail(String id, MessageListener listener);

    void checkUserExists(String source, String destination, NotificationListener listener);

    void getUserProvisionInfo(String source, String destination, DomainUserProvisionInfoCallback callback);

    void validation(String source, String destination, String callId, CallStateListener listener);
}
