/*
 * Fans out each session event to every SessionListener registered through addListener. The set is
 * created lazily on the first add, so until then every dispatch and removeListener call does
 * nothing. Because it is a CopyOnWriteArraySet, adding a listener twice keeps one copy. Each loop
 * also walks a snapshot, so a listener may add or remove listeners during a callback without a
 * ConcurrentModificationException; the change applies from the next event. The remaining
 * DispatchListener methods are left to subclasses.
 */
package com.ixroto.kandy.base.listeners;

import com.ixroto.kandy.api.session.ConnectionState;
import com.ixroto.kandy.api.session.RegistrationState;
import com.ixroto.kandy.api.session.SessionListener;
import com.ixroto.kandy.base.listeners.callback.DispatchListener;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

public abstract class EventDispatcher implements SessionListener, DispatchListener {
    /**
     * Null until the first addListener call; every reader checks for null before iterating.
     */
    protected CopyOnWriteArraySet<SessionListener> listeners;

    @Override
    public final void addListener(SessionListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<SessionListener>();
        }
        listeners.add(listener);
    }

    @Override
    public final void removeListener(SessionListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public final void onConnectionStateChanged(ConnectionState state) {
        if (listeners != null) {
            // Listeners are called in the set's order on the caller's thread; an exception from
            // one stops delivery to the rest.
            for (final SessionListener listener : listeners) {
                listener.onConnectionStateChanged(state);
            }
        }
    }

    @Override
    public final void onRegistrationStateChanged(RegistrationState error) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.onRegistrationStateChanged(error);
            }
        }
    }

    /**
     * Unlike the final dispatch methods, onError, onRegistered and onUnregistered can be
     * overridden by subclasses.
     */
    @Override
    public void onError(String message) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.onError(message);
            }
        }
    }

    @Override
    public final void onEvent(JSONObject json) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.onEvent(json);
            }
        }
    }

    @Override
    public void onRegistered(String message) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.onRegistered(message);
            }
        }
    }

    @Override
    public void onUnregistered(String message) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.onUnregistered(message);
            }
        }
    }

    @Override
    public final  void onAuthFailed(String message) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.onAuthFailed(message);
            }
        }
    }
}
