/*
 * Exposes the event operations through one lazily created object. Each method passes its arguments
 * unchanged to the events manager, which it fetches from KandyCore's component registry on every
 * call. A DeletedEventListener registered through onDeletedEventsReceived goes to the manager's
 * addListener. It pairs with unregisterListener, which calls removeListener with the listener it
 * is given. No method returns a value: any outcome goes back only through the handlers and
 * callbacks that callers supply.
 */
package com.ixroto.kandy.events;

import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.UserUri;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.api.services.events2.DeletedEventListener;
import com.ixroto.kandy.api.services.events2.EventsListener;
import com.ixroto.kandy.api.services.events2.ResultHandler;
import com.ixroto.kandy.api.services.events2.StatusHandler;
import com.ixroto.kandy.core.KandyCore;

import java.util.List;

public final class EventsService implements EventsListener {

    /**
     * Null until the first getInstance call and assigned only there, so every later call returns
     * the same object.
     */
    private static EventsService instance;

    /**
     * initialize the component in lazy mode
     */
    private EventsService() {
        KandyLog.logDebug("KandyEventsService", "initialize KandyEventsService");
    }

    /**
     * Creates the singleton instance of KandyEventsService
     */
    public synchronized static EventsService getInstance() {
        // The method is synchronized on the class, so two threads that call it at once cannot both
        // see null and each build an instance.
        if (instance == null) {
            instance = new EventsService();
        }
        return instance;
    }

    @Override
    public final void onEventReceived(long offset, ResultHandler rh) {
        // requestHistory gets the offset exactly as given; nothing here checks its range, so zero
        // or a negative value reaches the manager unchanged.
        KandyCore.getInstance().getComponents().getEventsManager().requestHistory(offset, rh);
    }

    @Override
    public final void onMessageStatus(UserUri sender, int type, long id, StatusHandler rh) {
        KandyCore.getInstance().getComponents().getEventsManager().sendMessage(sender, type, id, rh);
    }

    @Override
    public final void onAckReceived(VoidCallback callback) {
        // The acknowledgement callback goes to the manager's cancelFetch, not to a listener list.
        KandyCore.getInstance().getComponents().getEventsManager().cancelFetch(callback);
    }

    @Override
    public final void onDeletedEventsReceived(DeletedEventListener listener) {
        KandyCore.getInstance().getComponents().getEventsManager().addListener(listener);
    }

    @Override
    public final void onEventsRead(List<String> events, UserUri contact, VoidCallback callback) {
        // The event ids, the contact and the callback go to fetchContacts in the same order they
        // arrive.
        KandyCore.getInstance().getComponents().getEventsManager().fetchContacts(events, contact, callback);
    }

    @Override
    public final void onParticipantsUpdated(List<UserUri> events, VoidCallback callback) {
        KandyCore.getInstance().getComponents().getEventsManager().fetchGroups(events, callback);
    }

    @Override
    public final void unregisterListener(DeletedEventListener listener) {
        KandyCore.getInstance().getComponents().getEventsManager().removeListener(listener);
    }

}
