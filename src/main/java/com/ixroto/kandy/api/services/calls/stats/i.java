package com.ixroto.kandy.api.services.calls.stats;

public interface i {
    ReceiveAudioCategory a();
    org.json.JSONObject toJson();
}
