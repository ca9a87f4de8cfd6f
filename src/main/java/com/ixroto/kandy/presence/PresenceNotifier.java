package com.ixroto.kandy.presence;

import com.ixroto.kandy.api.services.dates.DateProvider;
import com.ixroto.kandy.presence.listener.PresenceListener;
import com.ixroto.kandy.presence.response.PresenceCallback;

import java.util.Set;

/**
 * Base presence class that forwards every received presence to the registered
 * {@link PresenceCallback}s.
 */
public abstract class PresenceNotifier implements PresenceListener, PresenceCallback {

    /**
     * Set of registered {@link PresenceCallback}s.
     */
    protected Set<PresenceCallback> listeners;

    /**
     * When the presence response is received the event is delivered to all listeners.
     *
     * @param providers the received presence.
     */
    @Override
    public final void onPresence(DateProvider providers) {
        // Nothing here creates the set, so until a subclass assigns listeners, presence events are
        // dropped without error.
        if (listeners != null) {
            for (PresenceCallback listener : listeners) {
                // Each callback is called in the set's iteration order, on the caller's thread.
                listener.onPresence(providers);
            }
        }
    }
}
