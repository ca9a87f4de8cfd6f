package com.ixroto.kandy.api.services.profile;

/** The voicemail greetings as the app takes them: a(system, personal) or a(code, error). */
public abstract class VoicemailGreetingsCallback extends KeyValueCallback {
    public abstract void a(String key, String value);

    public abstract void a(int responseCode, String err);

    @Override
    public void onKeyValueReceived(String key, String value) {
        a(key, value);
    }

    @Override
    public void handleEvent(int responseCode, String err) {
        a(responseCode, err);
    }
}
