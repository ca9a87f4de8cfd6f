package com.ixroto.kandy.api.services.a;

/** A phone number of a contact to store, as the app builds it (LabeledAddress). */
public class m extends com.ixroto.kandy.api.services.addressbook.LabeledAddress {
    public m(String number, i type) {
        super(number, com.ixroto.kandy.api.services.addressbook.PhoneNumberType.valueOf(type.name()));
    }
}
