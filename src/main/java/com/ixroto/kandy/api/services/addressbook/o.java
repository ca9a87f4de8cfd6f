package com.ixroto.kandy.api.services.addressbook;

public interface o {
    void a(java.util.List<com.ixroto.kandy.api.services.calls.p> supportedContacts, java.util.List<com.ixroto.kandy.api.services.calls.p> notFoundContacts);
    void a(int reason, String errorMsg);
}
