package com.ixroto.kandy.profile;

import com.ixroto.kandy.api.services.profile.AllowSendReadCallback;
import com.ixroto.kandy.api.services.profile.AllowSendReadProfileParams;
import com.ixroto.kandy.profile.listener.ProfileService;

import java.util.HashSet;
import java.util.Set;

/**
 * Base {@link ProfileService} class that keeps the registered {@link AllowSendReadCallback}s
 * and forwards received params to them.
 */
public abstract class ProfileNotifier implements AllowSendReadCallback, ProfileService {

    /**
     * Set of available {@link AllowSendReadCallback}s which  were added
     * in {@link ProfileService#addListener(AllowSendReadCallback)}.
     */
    protected Set<AllowSendReadCallback> listeners;


    /**
     * Forwards params to every registered callback. With none added yet, nothing happens.
     */
    @Override
    public final void onAllowSendReadReceived(AllowSendReadProfileParams params) {
        if (listeners != null) {
            for (AllowSendReadCallback listener : listeners) {
                listener.onAllowSendReadReceived(params);
            }
        }
    }

    @Override
    public final void addListener(AllowSendReadCallback callback) {
        // The set is created on the first add. Since it is a HashSet, adding the same callback
        // twice keeps one entry, so it is notified once per event.
        if (listeners == null) {
            listeners = new HashSet<>();
        }
        listeners.add(callback);
    }

    @Override
    public final void removeListener(AllowSendReadCallback callback) {
        // Removing before any add, or removing a callback never added, does nothing.
        if (listeners != null) {
            listeners.remove(callback);
        }
    }
}
