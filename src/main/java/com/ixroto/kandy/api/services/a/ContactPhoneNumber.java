package com.ixroto.kandy.api.services.a;

import com.ixroto.kandy.api.services.addressbook.PhoneNumberType;

/** A phone number of a contact to store, as the app builds it (LabeledAddress). */
public class ContactPhoneNumber extends com.ixroto.kandy.api.services.addressbook.LabeledAddress {
    public ContactPhoneNumber(String number, PhoneNumberType type) {
        super(number, type);
    }
}
