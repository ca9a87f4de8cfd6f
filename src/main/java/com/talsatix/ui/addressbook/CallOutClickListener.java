/*
 * Click handler for an MVAS row's status icon. It reloads the contact from the database, then
 * starts a checked call-out to the contact's first phone number through the adapter's activity and
 * fragment manager.
 */
package com.talsatix.ui.addressbook;

import android.view.View;

import com.talsatix.GsmContact;
import com.talsatix.PhoneContactDetail;
import com.talsatix.TServiceId;
import com.talsatix.contacts.ContactsActionsHelper;

/**
 * Starts a call-out to the contact's first phone number.
 */
final class CallOutClickListener implements View.OnClickListener {

	final ContactListAdapter adapter;

	final GsmContact contact;

	CallOutClickListener(ContactListAdapter adapter, GsmContact contact) {
		this.adapter = adapter;
		this.contact = contact;
	}

	@Override
	public final void onClick(View v) {
		contact.buildFromDatabase(contact.getContactId());
		// get(0) throws when the reloaded contact has no phone entries.
		ContactsActionsHelper.callNumberChecked(contact, TServiceId.EfringOut,
						adapter.activity,
						contact.getPhoneEntries().get(0).number,
						adapter.fragmentManager);
	}
}
