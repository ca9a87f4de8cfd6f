/*
 * Adapts the CallLogCallback hooks to the app's two abstract a methods. onCallLogLoaded converts
 * the UserUri list to UserAddress records through ApiAdapters.records, and handleEvent forwards
 * the reason and error text as they are.
 */
package com.ixroto.kandy.api.services.addressbook;

/** The block list as the app takes it. */
public abstract class BlockedContactsCallback extends CallLogCallback {
    public abstract void a(java.util.List<com.ixroto.kandy.api.services.calls.UserAddress> blockedContacts);

    public abstract void a(int reason, String errorMsg);

    @Override
    public void onCallLogLoaded(java.util.List<com.ixroto.kandy.api.services.calls.UserUri> blockedContacts) {
        a(com.ixroto.kandy.api.ApiAdapters.records(blockedContacts));
    }

    @Override
    public void handleEvent(int reason, String errorMsg) {
        a(reason, errorMsg);
    }
}
