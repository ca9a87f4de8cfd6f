/*
 * Mutable base class holding one phone-number URI. No constructor sets the URI, so it is null
 * until setPhoneNumber is called.
 */
package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.api.services.calls.UserUri;

public class PhoneNumberHolder {
    private UserUri phoneNumber;

    public final UserUri getPhoneNumber() {
        return phoneNumber;
    }

    public final void setPhoneNumber(UserUri phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
