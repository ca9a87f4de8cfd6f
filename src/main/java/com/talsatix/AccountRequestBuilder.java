package com.talsatix;

import android.support.annotation.NonNull;

import com.ixroto.kandy.api.services.addressbook.i;
import com.ixroto.kandy.api.services.addressbook.m;
import com.ixroto.kandy.addressbook.contact.c;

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
	public final c buildRequest() {
		
		String givenName = source.getGivenName();
		String familyName = source.getFamilyName();
		ArrayList<m> numbers = null;

		// Without phone entries, numbers stays null and is passed on as null. Every number is
		// tagged MOBILE regardless of its source type.
		if (null != source.getPhoneEntries()) {
			numbers = new ArrayList<m>(source.getPhoneEntries().size());
			for (PhoneContactDetail phone: source.getPhoneEntries()) {
				numbers.add(new m(phone.number, i.MOBILE));
			}
		}
		
		// Only given and family name are set; all other constructor fields are null.
		com.ixroto.kandy.b.c.a.c.a_2 cont = new com.ixroto.kandy.b.c.a.c.a_2(null, null, null, null, givenName, familyName, null);
		cont.a(numbers);
		c result = new c(cont);
		return result;
	}
}
