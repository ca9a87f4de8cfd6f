package com.ixroto.kandy.base.listeners;

import com.ixroto.kandy.api.session.ConnectionState;
import com.ixroto.kandy.api.session.RegistrationState;
import com.ixroto.kandy.api.session.SessionListener;
import com.ixroto.kandy.base.listeners.callback.DispatchListener;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * Forwards each SessionListener callback to every registered listener. Because it is a
 * SessionListener itself, dispatchers can be chained.
 */
public abstract class EventDispatcher implements SessionListener, DispatchListener {
    /**
     * Created on the first addListener and null until then, so every dispatch checks for null.
     * Iteration runs over a snapshot, so a listener may add or remove listeners during a dispatch.
     * Adding the same listener twice keeps one entry.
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
        // Removing before any add does nothing.
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public final void dispatchStateChange(ConnectionState state) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.dispatchStateChange(state);
            }
        }
    }

    @Override
    public final void dispatchError(RegistrationState error) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.dispatchError(error);
            }
        }
    }

    /**
     * Unlike the final dispatch methods, dispatchMessage, dispatchAlert and dispatchNotice can be
     * overridden by subclasses.
     */
    @Override
    public void dispatchMessage(String message) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.dispatchMessage(message);
            }
        }
    }

    @Override
    public final void dispatchEvent(JSONObject json) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.dispatchEvent(json);
            }
        }
    }

    @Override
    public void dispatchAlert(String message) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.dispatchAlert(message);
            }
        }
    }

    @Override
    public void dispatchNotice(String message) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.dispatchNotice(message);
            }
        }
    }

    @Override
    public final  void dispatchWarning(String message) {
        if (listeners != null) {
            for (final SessionListener listener : listeners) {
                listener.dispatchWarning(message);
            }
        }
    }
}
