/*
 * Loads contacts for the address-book list: it reads the contacts table filtered by the source
 * chosen at construction and drops the entry whose user id name matches the logged-in username. It
 * then passes the remaining AlienContact entries, keyed by display name, to the comm connection as
 * cached hints before returning the array. getHeaderState returns 0 for every position.
 */
package com.talsatix.ui.addressbook;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

import com.talsatix.AlienContact;
import com.talsatix.BuddyList;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.db.FringContactsTable;
import com.talsatix.dto.ContactDTO.ContactSource;
import com.talsatix.ui.frag.BuddyListFragment;

import java.util.ArrayList;
import java.util.Hashtable;

public final class ContactListLoader extends ContactListAdapter
{
	private ContactSource filter;

	public ContactListLoader(Activity activity, FragmentManager inflater,
			BuddyListFragment buddyListFragment, ContactSource filter)
	{
		super(activity, inflater, false,buddyListFragment);
		this.filter = filter;
	}

	@Override
	@NonNull
	protected final synchronized GsmContact[] queryContacts(String text, DisplayMode range)
	{
		FringContactsTable addressBookDS = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
		// ContactSource.list expands the single filter passed to the constructor into the source
		// list the table query takes.
		ArrayList<GsmContact> contacs = addressBookDS.getContactsByType(text, ContactSource.list(filter));
		// the user's own contact is left out of the result
		GsmContact ownContact = null;
		// If several contacts match the username, only the last one found is kept and removed.
		for (GsmContact contact : contacs) {
			if(contact.getUserId().getName().equals(KandyApplication.getInstance().getUsername())) {
				ownContact = contact;
			}		
		}
		if(ownContact != null){contacs.remove(ownContact);}
		
		Hashtable<String, AlienContact> cachedHints = new Hashtable<String, AlienContact>(); 		
		for (GsmContact contact : contacs) {
			if(contact instanceof AlienContact)
			{
				// Contacts sharing a display name overwrite each other, so the last one wins;
				// Hashtable rejects a null key with NullPointerException.
				cachedHints.put(contact.getDisplayName2(),(AlienContact)contact);	
			}
		}
		BuddyList cc = KandyApplication.getInstance().getCommConnection();			
		// A fresh map is built and handed over on every query.
		cc.setCachedHints(cachedHints);
		
		GsmContact[] resultArray = new GsmContact[contacs.size()];
		return contacs.toArray(resultArray);
	}


	@Override
	public final int getHeaderState(int position)
	{
		return 0;
	}
}
