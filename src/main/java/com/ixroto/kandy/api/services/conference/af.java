package com.ixroto.kandy.api.services.conference;

public interface af {
    void a(org.json.JSONObject arg0);
    String b();
    boolean c();
    org.json.JSONObject c_();
    String d();
    String e();
}
