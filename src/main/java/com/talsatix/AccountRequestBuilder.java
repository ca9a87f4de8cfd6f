/*
 * Turns one GsmContact into an AddressBookContactParams request. buildRequest copies the given and
 * family names, maps each phone entry to a ContactPhoneNumber, and wraps the resulting
 * AddressBookContact.
 */
package com.talsatix;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.services.addressbook.PhoneNumberType;
import com.ixroto.kandy.api.services.a.ContactPhoneNumber;
import com.ixroto.kandy.addressbook.contact.AddressBookContact;
import com.ixroto.kandy.addressbook.contact.AddressBookContactParams;

import java.util.ArrayList;

public final class AccountRequestBuilder {

	private GsmContact source;

	/**
	 * builds the contact request for the given source contact
	 */
	public AccountRequestBuilder(GsmContact source) {
		this.source = source;
	}

	@NonNull
	public final AddressBookContactParams buildRequest() {
		
		String givenName = source.getGivenName();
		String familyName = source.getFamilyName();
		ArrayList<com.ixroto.kandy.api.services.addressbook.LabeledAddress> numbers = null;

		// With no phone entries, numbers stays null rather than becoming an empty list, and
		// setNumbers receives that null.
		if (null != source.getPhoneEntries()) {
			numbers = new ArrayList<com.ixroto.kandy.api.services.addressbook.LabeledAddress>(source.getPhoneEntries().size());
			for (PhoneContactDetail phone: source.getPhoneEntries()) {
				// Each number is tagged MOBILE, and only the number field of the entry is copied.
				numbers.add(new ContactPhoneNumber(phone.number, PhoneNumberType.MOBILE));
			}
		}
		
		// Only the given and family names are filled in; the other five constructor arguments are
		// null.
		AddressBookContact cont = new AddressBookContact(null, null, null, null, givenName, familyName, null);
		cont.setNumbers(numbers);
		AddressBookContactParams result = new AddressBookContactParams(cont);
		return result;
	}
}
