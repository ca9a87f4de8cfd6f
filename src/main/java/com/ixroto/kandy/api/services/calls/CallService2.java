package com.ixroto.kandy.api.services.calls;

/**
 * Service will give operations for calling
 */
public interface CallService2 {

    /**
     * This method should be used to make normal calls.
     * <p/>
     * This will create a new call with the given parameters.
     *
     * @param calleeURI - callee uri
     *                  - uri with '#' sign is not supported
     * @param mode      - must be one of the pre defined modes
     * @return {@link IncomingCall2} - basic version of CallBackInterface
     */
    IncomingCall2 startCall(UserUri calleeURI, StartCallMode mode);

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
     * @return {@link IncomingCall2} - basic version of CallBackInterface
     * @see #startCall(UserUri, StartCallMode)
     */
    IncomingCall2 startCallWithPrivacy(UserUri calleeURI, String name, PrivacyMode mode);

    /**
     * Starts new call to.
     *
     * @param from Caller address.
     * @param to   Callee address.
     * @return {@link IncomingCall2} - basic version of CallBackInterface
     * @see #startCall(UserUri, StartCallMode)
     */
    IncomingCall2 startCallTo(UserUri from, UserUri to);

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
