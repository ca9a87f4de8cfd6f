/*
 * Single-method view of a phone number entry; DirectoryContact.c() returns a list of these.
 */
package com.ixroto.kandy.api.services.addressbook;

public interface PhoneNumberInfo {
    String b();
}
