package com.ixroto.mobile.impl.services.call;

import com.ixroto.mobile.core.webrtc.utils.WebRTCMediaState;

/**
 * This object holds the media attributes of a call.
 * 
 * @hide
 */
public class MediaAttributes {

	/** boolean indicating whether local audio is available. */
	private boolean localAudio;

	/** boolean indicating whether local video is available. */
	private boolean localVideo;

	/** float value holding the aspect ratio of the local video. */
	private float localVideoAspectRatio;

	/** boolean indicating whether remote video is available. */
	private boolean remoteVideo;

	/** float value holding the aspect ratio of the remote video. */
	private float remoteVideoAspectRatio;

	/** Constructor setting all values to default. */
	protected MediaAttributes() {
	}

	/**
	 * Constructs the objects sets the values from the given media state.
	 * 
	 * @param mediaState
	 */
	protected MediaAttributes(WebRTCMediaState mediaState) {
		// These five fields are also the set compared in isEqualToCurrentMediaAttributes. A new
		// field must be added to both constructors and to the comparison.
		localAudio = mediaState.localAudio;
		localVideo = mediaState.localVideo;
		remoteVideo = mediaState.remoteVideo;
		remoteVideoAspectRatio = mediaState.remoteVideoAspectRatio;
		localVideoAspectRatio = mediaState.localVideoAspectRatio;
	}

	/**
	 * Creates a deep object clone from the given media attributes.
	 * 
	 * @param other
	 *            MediaAttributes object to clone from.
	 */
	protected MediaAttributes(MediaAttributes other) {
		// All fields are primitives, so this gives an independent copy; setters on one object
		// never affect the other.
		localAudio = other.localAudio;
		localVideo = other.localVideo;
		remoteVideo = other.remoteVideo;
		remoteVideoAspectRatio = other.remoteVideoAspectRatio;
		localVideoAspectRatio = other.localVideoAspectRatio;
	}

	/**
	 * See {@link VideoCallInterface#getLocalAudio()}
	 * 
	 * @return boolean indicating whether local audio is available.
	 */
	public boolean getLocalAudio() {
		return localAudio;
	}

	/**
	 * See {@link VideoCallInterface#getLocalVideo()}
	 * 
	 * @return boolean indicating whether local video is available.
	 */
	public boolean getLocalVideo() {
		return localVideo;
	}

	/**
	 * See {@link VideoCallInterface#getLocalVideoAspectRatio()}
	 * 
	 * @return float value holding the aspect ratio of the local video.
	 */
	public float getLocalVideoAspectRatio() {
		return localVideoAspectRatio;
	}

	/**
	 * See {@link VideoCallInterface#getRemoteVideo()}
	 * 
	 * @return boolean indicating whether remote video is available.
	 */
	public boolean getRemoteVideo() {
		return remoteVideo;
	}

	/**
	 * See {@link VideoCallInterface#getRemoteVideoAspectRatio()}
	 * 
	 * @return float value holding the aspect ratio of the remote video.
	 */
	public float getRemoteVideoAspectRatio() {
		return remoteVideoAspectRatio;
	}

	/**
	 * Compare media attributes with current media attributes
	 * 
	 * @param mediaState
	 *            of the WebRTCCall
	 * @return boolean indicating whether another media attributes are the same as this one
	 */
	boolean isEqualToCurrentMediaAttributes(WebRTCMediaState mediaState) {
		// The aspect ratios are compared with exact float equality, so any tiny change counts as
		// different. A NaN ratio never equals itself, so it always reports a difference.
		boolean result = (localAudio == mediaState.localAudio
				&& localVideo == mediaState.localVideo
				&& remoteVideo == mediaState.remoteVideo
				&& remoteVideoAspectRatio == mediaState.remoteVideoAspectRatio && localVideoAspectRatio == mediaState.localVideoAspectRatio);
		return result;
	}

	/**
	 * Sets the local audio boolean.
	 * 
	 * @param localAudio
	 *            boolean to be set.
	 */
	public void setLocalAudio(boolean localAudio) {
		this.localAudio = localAudio;
	}

	/**
	 * Sets the local video boolean.
	 * 
	 * @param localVideo
	 *            boolean to be set.
	 */
	public void setLocalVideo(boolean localVideo) {
		this.localVideo = localVideo;
	}

	/**
	 * sets the local video aspect ratio.
	 * 
	 * @param localVideoAspectRatio
	 *            the float value to set.
	 */
	public void setLocalVideoAspectRatio(float localVideoAspectRatio) {
		// No range check is made; zero or negative ratios are stored as given.
		this.localVideoAspectRatio = localVideoAspectRatio;
	}

	/**
	 * Sets the remote video boolean.
	 * 
	 * @param remoteVideo
	 *            boolean to be set.
	 */
	public void setRemoteVideo(boolean remoteVideo) {
		this.remoteVideo = remoteVideo;
	}

	/**
	 * sets the remote video aspect ratio.
	 * 
	 * @param remoteVideoAspectRatio
	 *            the float value to set.
	 */
	public void setRemoteVideoAspectRatio(float remoteVideoAspectRatio) {
		this.remoteVideoAspectRatio = remoteVideoAspectRatio;
	}
}
