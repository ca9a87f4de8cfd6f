package com.talsatix;

import com.ixroto.kandy.api.services.chats.MessageStatusInfo;

public abstract interface ServiceListener extends StatusListener {
    /**
     * Adds message-status events to the group and error callbacks.
     */
    void onServiceEvent(MessageStatusInfo msgInfo);
}
