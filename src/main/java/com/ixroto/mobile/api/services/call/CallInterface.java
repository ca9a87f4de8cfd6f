package com.ixroto.mobile.api.services.call;

import android.content.Intent;
import android.hardware.Camera;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.VideoViewType;
import com.ixroto.mobile.api.utilities.exception.MobileException;
import com.ixroto.mobile.core.webrtc.view.VideoView;
import com.ixroto.mobile.impl.services.call.CallState;
import com.ixroto.mobile.impl.services.call.MediaAttributes;

import java.beans.PropertyChangeListener;
import java.util.Map;

/**
 * CallInterface provides access to the call operations like hold, resume, transfer,
 * call mute/unMute and call statistics.
 */
public interface CallInterface {


    /**
     * This method stops the call.
     *
     * @throws MobileException
     */
    void endCall() throws MobileException;
    /**
     * Overload of endCall() that also takes a header string; like the no-argument form, it can
     * throw MobileException.
     */
    void endCall(String header) throws MobileException;

    /**
     * This method holds the call.
     */
    void holdCall() ;


    /**
     * This method resumes a held call.
     */
    void unHoldCall() ;

    /**
     * Transfer a call to the given consulted call.
     *
     * @param callToConsult the call to transfer to.
     */
    void consultativeTransfer(CallInterface callToConsult);

    /**
     * Transfer a call to given dialed number.
     *
     * @param dialedNumberOrURL Dialed number or URL.
     */
    void transferCall(String dialedNumberOrURL);

    /**
     * Change the video resolution.
     *
     * @param height Camera resolution height.
     * @param width  Camera resolution width.
     */
    void changeVideoResolution(int height, int width);

    /**
     * Get the camera resolution applied on this call.
     *
     * @return The camera resolution.
     */
    Camera.Size getCameraResolution();

    /**
     * Get active camera on this call {FRONT/BACK}
     *
     * @return {CAMERA_TYPE} Active Camera
     */
    int getActiveCamera();

    /**
     * Sets the capture device from the given intent data.
     *
     * @param data      {@link Intent} Intent Data
     * @param listener  {@link ProcessListener} notified of the result
     */
    void setCaptureDevice(Intent data, ProcessListener listener);

    /**
     * Sets the capture device with the given camera mode and video resolution.
     *
     * @param cameraMode      camera mode to use
     * @param videoResolution video resolution to use
     * @param listener        {@link ProcessListener} notified of the result
     */
    void setCaptureDevice(int cameraMode, Camera.Size videoResolution, ProcessListener listener);

    /**
     * Get RTP statistics information.
     *
     * @param handler the listener.
     */
    void getRTPStatistics(RTPStatisticsHandler handler);

    /**
     * Returns the call id.
     */
    String getCallId();

    /**
     * Returns the id.
     */
    String getId();

    /**
     * Returns the callState
     */
    CallState getCallState();

    /**
     * Returns the calleeAddress
     */
    String getCalleeAddress();

    /**
     * Returns the callerAddress
     */
    String getCallerAddress();

    /**
     * Mute the current call.
     */
    void mute();

    /**
     * Unmute the current call.
     */
    void unMute();

    /**
     * Returns call mute status.
     */
    boolean isMute();

    /**
     * Send dtmf
     * @param character like (1,2,3,4,5,#,...)
     */
    boolean sendDTMF(char character);

    /**
     * Gets the call media's attributes - audio & video.
     *
     * @return MediaAttributes the current media attributes for the call.
     */
    MediaAttributes getMediaAttributes();


    /**
     * Turns video off/on based on the boolean switch parameter. Please note this is not
     * an instantaneous trigger when called but a negotiated operation.
     *
     * @param enable a boolean to turn video on/off.
     * Note: - use videoStart(), videoStop(),  instead.
     */

    void setVideoEnabled(boolean enable);

    /**
     * Starts video.
     */
    void videoStart();

    /**
     * Stops video.
     */
    void videoStop();

    /**
     * Returns boolean value for video transmission
     */
    boolean isVideoEnabled();

    /**
     * Returns boolean value for audio transmission
     */
    boolean isVoiceEnabled();

    /**
     * Turns local audio off/on based on the boolean switch parameter. Please
     * note this is not an instantaneous trigger when called but a negotiated operation.
     *
     * @param enable a boolean to turn audio on/off.
     */
    void setVoiceEnabled(boolean enable);

    /**
     * Set the local video view of the call.
     *
     * @param videoView the video view.
     */
    void setLocalVideoView(VideoView videoView);

    /**
     * Set the remote video view of the call.
     *
     * @param videoView the video view.
     */
    void setRemoteVideoView(VideoView videoView);

    /**
     * Set the name associated with the call.
     *
     * @param callerName name of the participant.
     */
    void setCallerName(String callerName);

    /**
     * Set the custom parameters.
     *
     * @param customParameters custom parameters.
     */
    void setCustomParameters(Map<String, String> customParameters);

    /**
     * Gets the custom parameters.
     *
     * @return existing custom parameters.
     */
    Map<String, String> getCustomParameters();

    /**
     * Sends custom parameters.
     *
     * @param customParameters Set of custom parameters
     */
    void sendCustomParameters(Map<String, String> customParameters);

    /**
     * Adds a listener for changes of the property identified by the given key.
     *
     * @param listenerKey The unique property identifier to map to properties.
     * @param listener    the PropertyChangeListener that will receive updates as they occur
     */
    void addPropertyChangeListener(Constants.ChangeListenerKey listenerKey, PropertyChangeListener listener);

    /**
     * This method takes a snapshot of the local video media and calls a provided callback.
     *
     * @param callback callback that will be called in the case of success or failure.
     */
    void takeLocalVideoSnapshot(Snapshot.TakeSnapshotCallback callback);

    /**
     * This method brings the provided video view to the front.
     *
     * @param vv the video view to bring to the front.
     */
    void bringVideoViewToFront(VideoViewType vv);

    /**
     * This method returns Video view type (Remote/Local) which is currently on Front.
     *
     * @return VideoViewType
     */
    VideoViewType getVideoViewOnFront();


    /* Check the video send and receive capability of the platform. */
    boolean canSendVideo();
    /**
     * Receive-side counterpart of canSendVideo(). The two are separate checks, so check each
     * direction on its own.
     */
    boolean canReceiveVideo();



}
