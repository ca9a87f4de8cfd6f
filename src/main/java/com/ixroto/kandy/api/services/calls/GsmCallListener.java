package com.ixroto.kandy.api.services.calls;

/**
 * An interface for notifying GSM call event changes.
 */
public interface GsmCallListener {
    /**
     * Called when GSM call incoming.
     *
     * @param call        Instance of the {@link Call}
     * @param phoneNumber Phone number of remote party
     */
    void onGSMCallIncoming(final Call call, final String phoneNumber);

    /**
     * Called GSM call connected.
     *
     * @param call        Instance of the {@link Call}
     * @param phoneNumber Phone number of remote party
     */
    void onGSMCallConnected(final Call call, final String phoneNumber);

    /**
     * Called GSM call disconnected.
     *
     * @param call        Instance of the {@link Call}
     * @param phoneNumber Phone number of remote party
     */
    void onGSMCallDisconnected(final Call call, final String phoneNumber);
}
