package com.ixroto.kandy.api.services.conference;

public interface p {
    void a(java.util.ArrayList<com.ixroto.kandy.api.services.calls.p> arg0);
    void b(java.util.ArrayList<com.ixroto.kandy.api.services.calls.p> arg0);
    void c(java.util.ArrayList<java.lang.String> arg0);
    void d(java.util.ArrayList<java.lang.String> arg0);
}
