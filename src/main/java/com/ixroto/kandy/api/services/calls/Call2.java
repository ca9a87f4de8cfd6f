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
public interface Call2 {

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
     * @see CallState2
     */
    CallState2 getState();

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
     * Reports the camera facing, which updateState takes as its first argument.
     */
    CameraFacing getCameraFacing();
}
