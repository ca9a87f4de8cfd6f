package com.ixroto.kandy.api.services.calls;

public final class GsmCallWatcher {
    private final GsmCallStateListener listener;

    /** Watches the GSM call state and reports it to the given listener. */
    public GsmCallWatcher(android.content.Context context, final GsmCallWatcherListener callListener) {
        listener = new GsmCallStateListener(context, new GsmCallListener() {
            @Override
            public void onGSMCallIncoming(Call call, String number) {
                callListener.onGSMCallIncoming(call instanceof KandyCall ? (KandyCall) call : null, number);
            }

            @Override
            public void onGSMCallConnected(Call call, String number) {
                callListener.onGSMCallConnected(call instanceof KandyCall ? (KandyCall) call : null, number);
            }

            @Override
            public void onGSMCallDisconnected(Call call, String number) {
                callListener.onGSMCallDisconnected(call instanceof KandyCall ? (KandyCall) call : null, number);
            }
        });
    }

    /** Starts listening; the call, when given, is reported with each change. */
    public void a(KandyCall call) {
        listener.startListening(call instanceof Call ? (Call) call : null);
    }

    /** Stops listening. */
    public void a() {
        listener.stopListening();
    }
}
