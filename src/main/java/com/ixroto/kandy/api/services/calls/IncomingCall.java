package com.ixroto.kandy.api.services.calls;

/**
 * This interface represents a incoming call. This call will go through various states (i.e. non
 * terminated states) prior to become a {@link ConnectedCall} which is terminated call*/
public interface IncomingCall extends Call, OutgoingKandyCall {

    /**
     * Answers this incoming call; the outcome goes to the given CallListener.
     */
    void answerCall(CallListener callBackInterface);


    /** Establishes the outgoing call. */
    @Override
    default void k(CallOperationListener listener) {
        answerCall(Call.listener(listener));
    }
}
