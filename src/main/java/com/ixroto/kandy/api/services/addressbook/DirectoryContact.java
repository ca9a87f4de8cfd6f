package com.ixroto.kandy.api.services.addressbook;

/** A directory contact as the app reads it (ContactInfo). */
public interface DirectoryContact {
    /** The contact's server identifier. */
    com.ixroto.kandy.api.services.calls.UserAddress a();

    /** The name. */
    String b();

    /** The phone numbers. */
    java.util.List<PhoneNumberInfo> c();

    /** The user's devices as the directory lists them ({"devices": [...]}), null when it lists none. */
    default String f() {
        return null;
    }
}
