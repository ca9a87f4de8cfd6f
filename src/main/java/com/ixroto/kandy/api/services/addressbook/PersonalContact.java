package com.ixroto.kandy.api.services.addressbook;

/** A personal address book contact as the app reads it (ContactDetails). */
public interface PersonalContact extends DirectoryContact {
    /** The contact id. */
    String d();

    /** The contact type. */
    String e();
}
