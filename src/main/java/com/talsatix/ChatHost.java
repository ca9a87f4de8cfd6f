package com.talsatix;

import com.talsatix.event.EventNotifier;

/**
 * Gives the chat layer the session's token, user name, managers and event notifier.
 */
public interface ChatHost {

    public Class getChatClass(int chatServiceType);

    public String getAccessToken();

    public String getUserName();

    public CallManager getCallManager();

    public EventNotifier getEventNotifier();

}
