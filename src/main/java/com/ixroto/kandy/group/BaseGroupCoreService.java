/*
 * Fans group events out to registered listeners. The class is itself a GroupEventListener, and
 * each callback passes the same event object on to every listener in its set. The set is created
 * on the first registration, so until then every callback does nothing and unregistering has no
 * effect. The GroupCoreApi group operations are left to subclasses.
 */
package com.ixroto.kandy.group;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.group.GroupChatEvent;
import com.ixroto.kandy.api.services.group.GroupEventListener;
import com.ixroto.kandy.api.services.group.GroupParticipantKicked;
import com.ixroto.kandy.api.services.group.GroupParticipantLeft;
import com.ixroto.kandy.api.services.group.GroupParticipantsJoined;
import com.ixroto.kandy.api.services.group.GroupUpdatedEvent;
import com.ixroto.kandy.group.api.GroupCoreApi;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseGroupCoreService implements GroupEventListener, GroupCoreApi {
    /**
     * A HashSet, so registering the same listener twice keeps one entry and it gets each event
     * once. Listeners are called in no fixed order.
     */
    protected Set<GroupEventListener> listeners;

    @Override
    public final void registerNotificationListener2(GroupEventListener listener) {
        if(listeners == null){
            listeners = new HashSet<>();
        }
        KandyLog.logDebug("KandyBaseGroupCoreService","KandyBaseGroupCoreService:registerNotificationListener(): registered listener");
        listeners.add(listener);
    }

    @Override
    public final void unregisterNotificationListener2(GroupEventListener listener) {
        if (listeners != null) {
            KandyLog.logDebug("KandyBaseGroupCoreService","KandyBaseGroupCoreService:unregisterNotificationListener(): unregistered listener");
            // Removing a listener that was never registered leaves the set unchanged.
            listeners.remove(listener);
        }
    }

    @Override
    public void onGroupDestroyed(GroupChatEvent groupChatEvent){
        if (listeners != null) {
            // Listeners are called one after another on the thread that delivered the event, so a
            // slow listener delays the ones after it.
            for (GroupEventListener listener : listeners) {
                listener.onGroupDestroyed(groupChatEvent);
            }
        }
    }

    @Override
    public void onGroupUpdated( GroupUpdatedEvent groupEvent){
        if (listeners != null) {
            for (GroupEventListener listener : listeners) {
                listener.onGroupUpdated(groupEvent);
            }
        }
    }

    @Override
    public void onParticipantJoined( GroupParticipantsJoined participants){
        if (listeners != null) {
            for (GroupEventListener listener : listeners) {
                listener.onParticipantJoined(participants);
            }
        }
    }

    @Override
    public void onParticipantKicked( GroupParticipantKicked kickedobj){
        if (listeners != null) {
            for (GroupEventListener listener : listeners) {
                listener.onParticipantKicked(kickedobj);
            }
        }
    }

    @Override
    public void onParticipantLeft( GroupParticipantLeft leftobj){
        if (listeners != null) {
            for (GroupEventListener listener : listeners) {
                listener.onParticipantLeft(leftobj);
            }
        }
    }
}
