package com.ixroto.kandy.api.error;

/** Keeps the analytics reports between runs, as the app writes it (JsonConvertible). */
public interface ReportStore extends JsonConvertible {
    org.json.JSONObject a();

    void a(org.json.JSONObject report);

    @Override
    default org.json.JSONObject toJson() {
        return a();
    }

    @Override
    default void fromJson(org.json.JSONObject json) {
        a(json);
    }
}
