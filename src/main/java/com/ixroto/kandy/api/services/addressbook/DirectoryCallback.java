/*
 * Adapts the ContactListCallback hooks to two abstract a methods, and handleEvent passes the
 * response code and error text straight through.
 */
package com.ixroto.kandy.api.services.addressbook;

/** The domain directory as the app takes it. */
public abstract class DirectoryCallback extends ContactListCallback {
    public abstract void a(java.util.List<DirectoryContact> contacts);

    public abstract void a(int responseCode, String err);

    @Override
    public void onContactListLoaded(java.util.List<ContactInfo> contacts) {
        // A new ArrayList retypes the ContactInfo elements as DirectoryContact, and a null list
        // stays null rather than becoming empty.
        a(contacts == null ? null : new java.util.ArrayList<DirectoryContact>(contacts));
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
