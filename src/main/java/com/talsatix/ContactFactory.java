/*
 * Builds contact objects, choosing between GsmContact, AlienContact and GroupContact from a phone
 * number, a UserId or a numeric id. Phone-number lookups try the contacts table first, then
 * GsmContact's id lookup, then a search by number alone. The id-based overloads pick the class by
 * where the id falls around -1. All methods are static and keep no state of their own.
 */
package com.talsatix;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.contacts.GroupContact;
import com.talsatix.db.FringContactsTable;
import com.talsatix.log.LogManager;
import com.talsatix.session2.ContactContext;

public final class ContactFactory
{
	@Nullable
	public static GsmContact resolveContact(String number)
	{
		GsmContact contact;
		FringContactsTable table = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");

		contact = table.getContactByPhoneNumber(number);

		// Not in the table: an id of -1 from the lookup means no match, so the contact is built
		// from the number alone; any other id is loaded from the database.
		if (contact == null)
		{
			long contactId = GsmContact.getContactIdFromPhoneNumber(number);
			if (contactId != -1)
			{
				contact = new GsmContact(contactId, "");
				contact.buildFromDatabase(contactId);
			}
			else
			{
				contact = new GsmContact(number, GsmContact.SearchMode.PHONE);
			}
			// TextUtils.isEmpty also counts an empty toString() as missing; in either case the
			// number becomes the UserId under EANServiceId.
			if (contact.getUserId() == null || TextUtils.isEmpty(contact.getUserId().toString()))
			{
				contact.setUserId(new UserId(number, TServiceId.EANServiceId));
			}
		}
		else
		{
			// Found in the table: the fuller contact is read back through the static
			// ContactContext.getContact() after loading, and the table row is kept if that yields
			// null.
			ContactContext.loadContactById(contact.getUserId(), contact.getContactId());
			if (ContactContext.getContact() != null)
			{
				contact = ContactContext.getContact();
			}
		}
		return contact;
	}

	/**
	 * Restricted ids always give a GroupContact; ids found in the alien hash give the cached entry
	 * when displayName is null or empty, else a new AlienContact with that name; every other id
	 * gives a GsmContact.
	 */
	public static GsmContact resolveContact(@NonNull UserId userId, String displayName)
	{
		if (userId.isRestricted())
		{
			return new GroupContact(userId);
		}

		if (KandyApplication.getInstance().getAlienContactsHash().containsKey(userId.getName()))
		{
			return TextUtils.isEmpty(displayName) ? KandyApplication.getInstance().getAlienContactsHash().get(userId.getName()) : new AlienContact(userId,
					displayName);
		}
		return new GsmContact(userId, displayName);
	}

	/**
	 * Ids below -1 give an AlienContact, and -1 and above give a GsmContact: -5 gives
	 * AlienContact, while -1 and 0 give GsmContact.
	 */
	@NonNull
	public static GsmContact createContact(long contactId, String name, GsmContact.CallType callType, String phoneNumber, boolean isFbContactDeleted)
	{
		if (contactId < -1)
		{
			return new AlienContact(contactId, name, callType, phoneNumber, isFbContactDeleted);
		}
		else
		{
			return new GsmContact(contactId, name, callType, phoneNumber, isFbContactDeleted);
		}
	}

	/**
	 * Here -1 itself counts as alien: -1 and -5 give AlienContact, and 0 gives GsmContact.
	 */
	public static GsmContact createContact(long contactId)
	{
		if (contactId <= -1)
		{
			return new AlienContact();
		}
		else if (contactId > -1)
		{
			return new GsmContact();
		}
		else
		{
			LogManager.logger.error("ContactFactory: failed to create new contact , contact id is -1 ");
			return null;
		}
	}

	/**
	 * Exactly -1 is rejected, which logs an error and returns null; -2 gives AlienContact and 0
	 * gives GsmContact.
	 */
	public static GsmContact createContact(String name, int contactId, boolean isAppContact)
	{
		if (contactId < -1)
		{
			return new AlienContact(name, contactId, isAppContact);
		}
		else if (contactId >= 0)
		{
			return new GsmContact(name, contactId, isAppContact);
		}
		else
		{
			LogManager.logger.error("ContactFactory: failed to create new contact , contact id is -1 ");
			return null;
		}
	}

	/**
	 * Same split as the int overload: below -1 gives AlienContact, above -1 gives GsmContact, and
	 * -1 logs an error and returns null.
	 */
	public static GsmContact createContact(long id, String number)
	{
		if (id < -1)
		{
			return new AlienContact(id, number);
		}
		else if (id > -1)
		{
			return new GsmContact(id, number);
		}
		else
		{
			LogManager.logger.error("ContactFactory: failed to create new contact , contact id is -1 ");
			return null;
		}
	}
}
