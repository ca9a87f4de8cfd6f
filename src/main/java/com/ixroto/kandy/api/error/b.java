package com.ixroto.kandy.api.error;

public interface b {
    void a(org.json.JSONObject report);
}
