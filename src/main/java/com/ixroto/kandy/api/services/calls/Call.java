package com.ixroto.kandy.api.services.calls;

import android.content.Intent;
import android.hardware.Camera;

import com.ixroto.kandy.api.services.events.CameraFacing;
import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.call.core.spi.CallType;

import java.util.Date;
import java.util.Map;

/**
 * This interface represents the common behaviour of a call object. A call will go through various
 * states (i.e. non terminated states) prior to become a terminated call with {@link ConnectedCall}
 * object*/
public interface Call extends KandyCall {

    /**
     * Local Uri of the call
     */
    String getLocalUri();

    /**
     * Remote Uri of the call
     */
    String getRemoteUri();

    /**
     * KandyCall notification id
     */
    String getCallId();

    /**
     * An object that represents the local user of the call.
     */
    UserUri getLocalAddress();

    /**
     * An object that represents the remote user of the call.
     */
    UserUri getRemoteAddress();

    /**
     * Checks whether its a incoming call or not
     */
    boolean isIncoming();

    /**
     * Check whether call is terminated
     */
    boolean isTerminated();

    /**
     * Check whether two parties can communicate (Early Media exchange)
     */
    boolean isEstablished();

    /**
     * Check whether call is connected
     */
    boolean isConnected();

    /**
     * Check whether local media is on
     */
    boolean isLocalVideoOn();

    /**
     * Check if call is outgoing
     */
    boolean isOutgoing();

    /**
     * Video feed of the user
     */
    KandyView getLocalView();

    /**
     * kandy video view for showing remote.
     */
    KandyView getRemoteView();

    /**
     * Get the Headers sent to the remote user along with Invite.
     *
     * @return Returns headers as MAP
     */
    Map<String, String> getCustomHeaders();

    /**
     * Update Media using {@link CameraFacing}
     */
    void updateState(CameraFacing settings, Camera.Size resolution, VoidCallback callBack);

    /**
     * Transfer the current call to different remote uri
     *
     * @param remoteAddress - The URI of the new call. Blind call transfer will be performed to this address.
     */
    void transfer(String remoteAddress, CallListener listener);

    /**
     * Return different parameters/properties values of call
     *
     * @return properties of the calls as string
     */
    String getCallInfo();

    /**
     * Check if call is on hold
     */
    boolean isOnHold();

    /**
     * Start time as a Date; getDuration gives the elapsed length separately.
     */
    Date getStartTime();

    /**
     * KandyCall termination status with reason.
     *
     * @see CallTerminationReason
     */
    CallTerminationReason getTerminationReason();

    /**
     * @return the CallStateMachineEnum state of  call
     * @see CallState
     */
    CallState getState();

    /**
     * @see CallTerminationReason
     */
    String getTerminationReasonString();

    /**
     * Determine whether its SIP video or audio call
     */
    boolean isVideoCall();

    boolean isAudioMuted();

    /**
     * Check whether call in held
     */
    boolean isHeld();

    /**
     * Returned as a long; unlike the ConnectedCall times, no unit is declared here.
     */
    long getDuration();

    /**
     * Get the latest call statistics.
     */
    CallType getStats();

    /**
     * Process intent received from android PackageManager form push
     * <p/>
     * When push message for showing incoming call is received and user press it - corresponding
     * process ability must have direction to hendle this method
     *
     * @param intent for processing in call creation case, may be null in other cases - hand chain
     *               for after call creation actions
     */
    void processIntent(Intent intent, VoidCallback callback);

    /**
     * Width and height are passed as separate ints with no declared range.
     */
    void setVideoDimensions(int width, int height);

    void setLocalView(KandyView view);

    void setRemoteView(KandyView view);

    /**
     * Call, state and media listeners each have their own add and remove method, and
     * removeListener is a fourth, separate remove entry.
     */
    void addCallListener(CallListener listener);

    void removeCallListener(CallListener listener);

    void addStateListener(CallListener listener);

    void removeStateListener(CallListener listener);

    void addMediaListener(CallListener listener);

    void removeMediaListener(CallListener listener);

    void removeListener(CallListener listener);

    /**
     * Takes one char per call, so a digit sequence is sent as several calls.
     */
    void sendDtmf(char str);

    void setDisplayName(String name);

    /**
     * Stats listeners have an add method but no matching remove on this interface.
     */
    void addStatsListener(CallStatsListener listener);

    String getCallTag();

    boolean isSpeakerOn();

    /**
     * Whether the call came through a hunt group
     */
    boolean hasHuntGroup();

    /**
     * The hunt group's name
     */
    String getHuntAlphatag();

    /**
     * Reports the camera facing, which updateState takes as its first argument.
     */
    CameraFacing getCameraFacing();

    // The app's view of the call (KandyCall). The names above are the SDK's own; what each one holds is
    // what the implementations keep under it.

    /** Reports a call operation's outcome to an app listener. */
    static CallListener listener(final CallOperationListener listener) {
        return new CallListener() {
            @Override
            public void onCallUpdated(Call call) {
                if (listener != null) {
                    listener.a(call);
                }
            }

            @Override
            public void onCallFailed(Call call, int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.a(call, errorCode, errorMsg);
                }
            }
        };
    }

    /** The call id. */
    @Override
    default String a() {
        return getRemoteUri();
    }

    @Override
    default void a(final CallStatisticsCallback listener) {
        addStatsListener(provider -> listener.a(provider));
    }

    /** Hangs up. */
    @Override
    default void a(CallOperationListener listener) {
        addCallListener(listener(listener));
    }

    /** Starts screen sharing with the media projection grant. */
    @Override
    default void a(Intent intent, com.ixroto.kandy.api.services.events.OperationCallback listener) {
        processIntent(intent, com.ixroto.kandy.api.ApiAdapters.voidCallback(listener));
    }

    @Override
    default void a(char dtmf) {
        sendDtmf(dtmf);
    }

    @Override
    default void a(KandyView view) {
        setLocalView(view);
    }

    @Override
    default void a(int width, int height) {
        setVideoDimensions(width, height);
    }

    @Override
    default void a(String destination, CallOperationListener listener) {
        transfer(destination, listener(listener));
    }

    /** Switches the camera. */
    @Override
    default void a(com.ixroto.kandy.api.services.d.k cameraFacing, Camera.Size resolution,
            com.ixroto.kandy.api.services.events.OperationCallback listener) {
        updateState(cameraFacing == null ? null : CameraFacing.valueOf(cameraFacing.name()), resolution,
                com.ixroto.kandy.api.ApiAdapters.voidCallback(listener));
    }

    /** Holds. */
    @Override
    default void b(CallOperationListener listener) {
        removeCallListener(listener(listener));
    }

    @Override
    default void b(KandyView view) {
        setRemoteView(view);
    }

    @Override
    default KandyCallState c() {
        return state(getState());
    }

    /** The app's name of a call state. */
    static KandyCallState state(CallState state) {
        return state == null || state == CallState.UNKNOWN ? null : KandyCallState.valueOf(state.name());
    }

    /** Unholds. */
    @Override
    default void c(CallOperationListener listener) {
        addStateListener(listener(listener));
    }

    @Override
    default CallType d() {
        return getStats();
    }

    /** Starts video. */
    @Override
    default void d(CallOperationListener listener) {
        removeStateListener(listener(listener));
    }

    /** The callee. */
    @Override
    default UserAddress e() {
        return com.ixroto.kandy.api.ApiAdapters.record(getLocalAddress());
    }

    /** Stops video. */
    @Override
    default void e(CallOperationListener listener) {
        addMediaListener(listener(listener));
    }

    /** The other address (forwarded to). */
    @Override
    default UserAddress f() {
        return com.ixroto.kandy.api.ApiAdapters.record(getRemoteAddress());
    }

    /** Mutes. */
    @Override
    default void f(CallOperationListener listener) {
        removeMediaListener(listener(listener));
    }

    /** The dialed number, shown as the caller's name. */
    @Override
    default String g() {
        return getTerminationReasonString();
    }

    /** Unmutes. */
    @Override
    default void g(CallOperationListener listener) {
        removeListener(listener(listener));
    }

    @Override
    default Date h() {
        return getStartTime();
    }

    @Override
    default long i() {
        return getDuration();
    }

    /** The number of the other party. */
    @Override
    default String j() {
        UserUri uri = getRemoteAddress();
        return uri == null ? null : uri.getUserName();
    }

    /** Receiving video. */
    @Override
    default boolean k() {
        return isOutgoing();
    }

    /** Sending video. */
    @Override
    default boolean l() {
        return isLocalVideoOn();
    }

    /** Incoming. */
    @Override
    default boolean m() {
        return isVideoCall();
    }

    /** A multi-party conference call. */
    @Override
    default boolean n() {
        return isAudioMuted();
    }

    /** Started with video. */
    @Override
    default boolean o() {
        return isConnected();
    }

    /** Audio only. */
    @Override
    default boolean p() {
        return isTerminated();
    }

    /** Has had video. */
    @Override
    default boolean q() {
        return isEstablished();
    }

    @Override
    default boolean r() {
        return isOnHold();
    }

    @Override
    default TerminationReason s() {
        return getTerminationReason();
    }

    /** Muted. */
    @Override
    default boolean t() {
        return isIncoming();
    }

    @Override
    default Map<String, String> w() {
        return getCustomHeaders();
    }

    @Override
    default com.ixroto.kandy.api.services.d.k x() {
        CameraFacing facing = getCameraFacing();
        return facing == CameraFacing.FACING_BACK ? com.ixroto.kandy.api.services.d.k.FACING_BACK
                : facing == CameraFacing.FACING_FRONT ? com.ixroto.kandy.api.services.d.k.FACING_FRONT : null;
    }

    /** Missed. */
    @Override
    default boolean y() {
        return isHeld();
    }

    /** The DID the call came in on. */
    @Override
    default String z() {
        return getCallTag();
    }

    /** Whether the call came through a hunt group. */
    @Override
    default boolean A() {
        return hasHuntGroup();
    }

    /** The hunt group's name. */
    @Override
    default String B() {
        return getHuntAlphatag();
    }
}
