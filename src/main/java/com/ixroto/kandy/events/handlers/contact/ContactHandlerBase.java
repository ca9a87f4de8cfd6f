/*
 * Abstract base for contact handlers that carries the contact operations and sends a refresh on to
 * the listener set its subclasses fill. While that set is null, refresh does nothing.
 */
package com.ixroto.kandy.events.handlers.contact;

import com.ixroto.kandy.api.services.addressbook.Refreshable;
import com.ixroto.kandy.handlers.contact.callbacks.ContactCallbacks;

import java.util.Set;

/**
 * @hide
 */
public abstract class ContactHandlerBase implements Refreshable, ContactCallbacks {

	protected Set<Refreshable> listeners;

	// forwards the refresh to every registered listener
	@Override
	public final void refresh() { // NOPMD
		if (listeners != null) {
			for (Refreshable listener : listeners) {
				listener.refresh();
			}
		}
	}
}
