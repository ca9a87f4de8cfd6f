package com.ixroto.kandy.api.services.addressbook;

public interface l {
    void a(java.util.List<com.ixroto.kandy.api.services.calls.p> blockedContacts);
    void a(int reason, String errorMsg);
}
