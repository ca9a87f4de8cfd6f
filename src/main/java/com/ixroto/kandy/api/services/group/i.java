package com.ixroto.kandy.api.services.group;

public interface i {
    String a();
    void a(boolean arg0);
    void a(com.ixroto.kandy.api.services.calls.p arg0);
    void a(com.ixroto.kandy.api.services.chats.h arg0);
    void a(java.lang.String arg0);
    void a(java.util.Date arg0);
    String b();
    boolean c();
    boolean d();
    com.ixroto.kandy.api.services.chats.h e();
    boolean f();
}
