package com.ixroto.kandy.api.services.chats;

public interface s {
    void a(java.lang.String arg0, android.net.Uri arg1);
    void b(java.lang.String arg0, android.net.Uri arg1);
}
