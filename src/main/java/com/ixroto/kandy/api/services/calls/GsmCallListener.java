package com.ixroto.kandy.api.services.calls;

/**
 * An interface for notifying GSM call event changes.
 */
public interface GsmCallListener {
    /**
     * Called when GSM call incoming.
     *
     * @param call        Instance of the {@link Call2}
     * @param phoneNumber Phone number of remote party
     */
    void onGSMCallIncoming(final Call2 call, final String phoneNumber);

    /**
     * Called GSM call connected.
     *
     * @param call        Instance of the {@link Call2}
     * @param phoneNumber Phone number of remote party
     */
    void onGSMCallConnected(final Call2 call, final String phoneNumber);

    /**
     * Called GSM call disconnected.
     *
     * @param call        Instance of the {@link Call2}
     * @param phoneNumber Phone number of remote party
     */
    void onGSMCallDisconnected(final Call2 call, final String phoneNumber);
}
