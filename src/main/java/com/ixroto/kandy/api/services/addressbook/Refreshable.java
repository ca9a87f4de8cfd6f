package com.ixroto.kandy.api.services.addressbook;

/**
 * Single-method contract for an object that can be told to refresh itself.
 */
public interface Refreshable {
    void refresh();
}
