/*
 * Kinds of UserAddress; UserAddress's one-argument constructor defaults to CONTACT.
 */
package com.ixroto.kandy.api.services.calls;

public enum UserAddressType {
    CONTACT, GROUP
}
