package com.ixroto.kandy.api.services.events;

public interface ab {
    int a();
    int b();
    boolean c();
    boolean d();
    org.json.JSONObject e();
}
