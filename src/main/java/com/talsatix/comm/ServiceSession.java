/*
 * Adds two plain holders to MiniServerConnectionMonitor, a service id and a list of chat items.
 * Both are stored by reference and returned as they are, while the CallEvent is passed to the
 * superclass.
 */
package com.talsatix.comm;

import com.talsatix.TServiceId;
import com.talsatix.analytics.CallEvent;
import com.talsatix.chat.ChatMessageItem;

import java.util.ArrayList;

public abstract class ServiceSession extends MiniServerConnectionMonitor {
    private TServiceId serviceId;
    /**
     * Null until setChatItems is called.
     */
    private ArrayList<ChatMessageItem> chatItems;

    public ServiceSession(CallEvent callEvent) {
        super(callEvent);
    }

    public final TServiceId getServiceId() {
        return serviceId;
    }

    public final void setServiceId(TServiceId serviceId) {
        this.serviceId = serviceId;
    }

    public final ArrayList<ChatMessageItem> getChatItems() {
        return chatItems;
    }

    public final void setChatItems(ArrayList<ChatMessageItem> chatItems) {
        this.chatItems = chatItems;
    }
}
