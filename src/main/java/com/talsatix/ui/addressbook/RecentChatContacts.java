/*
 * Fills the buddy list with contacts taken from chat events in the event log, one contact for each
 * event returned.
 */
package com.talsatix.ui.addressbook;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.EventType;
import com.talsatix.event.TimelineEvent;
import com.talsatix.ui.eventlog.EventLogHelper;
import com.talsatix.ui.frag.BuddyListFragment;

import java.util.ArrayList;
import java.util.Vector;

public final class RecentChatContacts extends ContactListAdapter {

	public RecentChatContacts(Activity activity, FragmentManager fragmentManager, BuddyListFragment parentFragment) {
		super(activity, fragmentManager,  false , parentFragment);
	}

	/**
	 * Builds one contact per chat-type event for the name filter, in the order EventLogHelper
	 * returns them, so a user with several returned events appears several times. Every returned
	 * event must be a TimelineEvent, or the cast throws. The array length equals the event count,
	 * so no slot is left null.
	 */
	@Override
	@NonNull
	protected final GsmContact[] queryContacts(String name, DisplayMode displayMode) {
        
        Vector<EventType> types = new Vector<EventType>();
        types.add(EventType.CHAT_INCOMING);
        types.add(EventType.CHAT_OUT_GOING);
        types.add(EventType.CHAT);
        
        boolean filter = false;
        int index = 0;
        GsmContact[] contacts;
        ArrayList<BaseEvent> events = EventLogHelper.getEventsForTypes(name, types, filter);
        contacts = new GsmContact[events.size()];
        for (BaseEvent e : events) {
            TimelineEvent event = (TimelineEvent) e;
            contacts[index] = ContactFactory.resolveContact(event.getUserId(), event.getTitle());
            index++;
        }
        
        return contacts;
	}

	/**
	 * Every position reports header state 0.
	 */
	@Override
	public final int getHeaderState(int position) {
		return 0;
	}
}
