/*
 * Exposes a directory contact through DirectoryContact's a, b and c by delegating to the
 * phone-number, label and number-list getters. The phone URI is wrapped by ApiAdapters.record. The
 * LabeledAddress list is copied into a new PhoneNumberInfo list, and a null list stays null.
 */
package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.api.services.calls.UserUri;

import java.util.List;

public interface ContactInfo extends DirectoryContact {

    UserUri getPhoneNumber();

    List<LabeledAddress> getNumbers();
    String getLabel();

    @Override
    default com.ixroto.kandy.api.services.calls.UserAddress a() {
        return com.ixroto.kandy.api.ApiAdapters.record(getPhoneNumber());
    }

    @Override
    default String b() {
        return getLabel();
    }

    @Override
    default List<PhoneNumberInfo> c() {
        return getNumbers() == null ? null : new java.util.ArrayList<PhoneNumberInfo>(getNumbers());
    }
}
