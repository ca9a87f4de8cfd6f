package com.ixroto.kandy.api.services.addressbook;

import com.ixroto.kandy.api.services.calls.UserUri;

import java.util.List;

/**
 * Read-only view of a contact: one number plus a list of labeled addresses.
 */
public interface ContactInfo {

    UserUri getPhoneNumber();

    List<LabeledAddress> getNumbers();
    String getLabel();
}
