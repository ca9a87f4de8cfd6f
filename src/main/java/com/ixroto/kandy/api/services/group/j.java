package com.ixroto.kandy.api.services.group;

public interface j {
    String a();
    void a(android.net.Uri arg0);
    boolean b();
    boolean c();
}
