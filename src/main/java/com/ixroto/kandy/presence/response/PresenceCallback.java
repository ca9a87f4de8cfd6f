package com.ixroto.kandy.presence.response;

import com.ixroto.kandy.api.services.dates.DateProvider;

/**
 * Receives a presence.
 */
public interface PresenceCallback {

    /**
     * When the presence response is received the event is delivered to the listener.
     *
     * @param providers the received presence.
     */
    void onPresence(DateProvider providers);
}
