package com.ixroto.kandy.api.services.calls;

/**
 * Service will give operations for calling
 */
public interface CallService extends com.ixroto.kandy.api.KandySdk.Calls {

    // The app's calls (KandySdk.Calls) over the service's own names.

    /** Whether a GSM call is going on (the service is then not ready). */
    @Override
    default boolean a() {
        return isReady();
    }

    @Override
    default OutgoingKandyCall a(UserAddress callee, CallMediaType mode) {
        return startCall(com.ixroto.kandy.api.ApiAdapters.uri(callee),
                mode == CallMediaType.VIDEO ? StartCallMode.START_CALL_WITH_VIDEO : StartCallMode.START_CALL_WITHOUT_VIDEO);
    }

    @Override
    default OutgoingKandyCall a(UserAddress caller, UserAddress callee) {
        return startCallTo(com.ixroto.kandy.api.ApiAdapters.uri(caller), com.ixroto.kandy.api.ApiAdapters.uri(callee));
    }

    /** A call to a phone number with the given caller id privacy. */
    @Override
    default OutgoingKandyCall a(UserAddress caller, String number, PrivacyMode privacyMode) {
        return startCallWithPrivacy(com.ixroto.kandy.api.ApiAdapters.uri(caller), number, privacyMode);
    }

    /** Joins the two calls into one. */
    @Override
    default void a(UserAddress caller, String callId, String otherCallId, CallOperationListener listener) {
        sendMessage(com.ixroto.kandy.api.ApiAdapters.uri(caller), callId, otherCallId, Call.listener(listener));
    }

    @Override
    default void a(CallServiceListener listener) {
        addCallEventListener(com.ixroto.kandy.api.ApiAdapters.callEvents(listener));
    }

    @Override
    default void b(CallServiceListener listener) {
        removeCallEventListener(com.ixroto.kandy.api.ApiAdapters.callEvents(listener));
    }

    @Override
    default VideoSettings b() {
        return getVideoSettings();
    }


    /**
     * This method should be used to make normal calls.
     * <p/>
     * This will create a new call with the given parameters.
     *
     * @param calleeURI - callee uri
     *                  - uri with '#' sign is not supported
     * @param mode      - must be one of the pre defined modes
     * @return {@link IncomingCall} - basic version of CallBackInterface
     */
    IncomingCall startCall(UserUri calleeURI, StartCallMode mode);

    /**
     * Sets an listener for listening for various call events like incoming call, media event,
     * voice mail received events etc.
     *
     * @param listener
     */
    void addCallEventListener(CallEventListener listener);

    /**
     * To know whether this component is ready to start calls.
     *
     * @return
     */
    boolean isReady();

    /**
     * To remove the listener for listening for various call events like incoming call, media event,
     * voice mail received events etc.
     *
     * @param listener
     */
    void removeCallEventListener(CallEventListener listener);

    /**
     * Starts new call with hidden.
     *
     * @param calleeURI
     * @return {@link IncomingCall} - basic version of CallBackInterface
     * @see #startCall(UserUri, StartCallMode)
     */
    IncomingCall startCallWithPrivacy(UserUri calleeURI, String name, PrivacyMode mode);

    /**
     * Starts new call to.
     *
     * @param from Caller address.
     * @param to   Callee address.
     * @return {@link IncomingCall} - basic version of CallBackInterface
     * @see #startCall(UserUri, StartCallMode)
     */
    IncomingCall startCallTo(UserUri from, UserUri to);

    /**
     * Send Message for given callee
     *
     * @param callee
     * @param message
     * @param contentType
     * @param listener
     */
    void sendMessage(UserUri callee, String message, String contentType, CallListener listener);

    /**
     * Get video settings.
     *
     * @return {@link VideoSettings}
     */
    VideoSettings getVideoSettings();
}
