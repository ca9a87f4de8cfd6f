package com.ixroto.kandy.api.services.profile;

public interface g {
    void a(android.net.Uri arg0);
    boolean b();
    void b(org.json.JSONObject arg0);
    boolean e();
    String f();
    String g();
}
