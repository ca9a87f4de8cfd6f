package com.ixroto.kandy.api.services.addressbook;

/** The result of an unblock as the app takes it: the unblocked contacts and those not found. */
public abstract class UnblockResultCallback extends DuplicateContactsCallback {
    public abstract void a(java.util.List<com.ixroto.kandy.api.services.calls.UserAddress> supportedContacts, java.util.List<com.ixroto.kandy.api.services.calls.UserAddress> notFoundContacts);

    public abstract void a(int reason, String errorMsg);

    @Override
    public void onDuplicatesFound(java.util.List<com.ixroto.kandy.api.services.calls.UserUri> supportedContacts, java.util.List<com.ixroto.kandy.api.services.calls.UserUri> notFoundContacts) {
        a(com.ixroto.kandy.api.ApiAdapters.records(supportedContacts), com.ixroto.kandy.api.ApiAdapters.records(notFoundContacts));
    }

    @Override
    public void handleEvent(int reason, String errorMsg) {
        a(reason, errorMsg);
    }
}
