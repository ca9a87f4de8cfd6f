/*
 * Receives PeerConnection events, queues each on the WebRTCThreadDispatcher, logs it and forwards
 * selected ones to the call's WebRTCCallInterface. It also runs the non-trickle wait for ICE
 * candidates: startIceCollection stores a callback, and reportIceEvent fires it at most once. That
 * happens when gathering completes, a relay candidate appears, or a half-timeout timer expires.
 * The iceCallback, relayCheckPending and webRTCCall fields are shared between dispatched tasks and
 * Handler timers. setWebRTCCall must run before events arrive, because most handlers dereference
 * webRTCCall; the CLOSED state clears it.
 */
package com.ixroto.mobile.core.webrtc;

import android.os.Handler;

import com.ixroto.mobile.api.utilities.Configuration;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.ICEServers;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.core.webrtc.utils.Utils;
import com.ixroto.mobile.core.webrtc.utils.WebRTCThreadDispatcher;
import com.ixroto.mobile.impl.utilities.Config;

import java.util.Iterator;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

class PeerConnectionObserver implements PeerConnection.Observer {
	protected WebRTCCall webRTCCall;
	/**
	 * Set by startIceCollection and cleared by reportIceEvent after it fires, so each wait
	 * completes its callback only once.
	 */
	private CompletionCallback iceCallback = null;
	protected String logTag = "WebRTC.PCObserver";
	/**
	 * Written directly on the PeerConnection's callback thread rather than through the dispatcher,
	 * so getIceGatheringState reflects the latest state at once.
	 */
	private PeerConnection.IceGatheringState iceGatheringState = PeerConnection.IceGatheringState.NEW;
	/**
	 * Starts null and only tracks CONNECTED or DISCONNECTED, so each of those transitions is
	 * reported just once in a row.
	 */
	private PeerConnection.IceConnectionState iceConnectionState = null;
	protected WebRTCThreadDispatcher dispatcher = WebRTCThreadDispatcher
			.getInstance();

	/**
	 * True only during the second half of the timeout, after the first check found no relay line;
	 * it lets onIceCandidate end the wait early.
	 */
	private boolean relayCheckPending = false;
	private Handler handler = new Handler();

	protected PeerConnectionObserver() {
	}

	protected final PeerConnection.IceGatheringState getIceGatheringState() {
		return iceGatheringState;
	}

	protected final void setWebRTCCall(WebRTCCall webRTCCall) {
		this.webRTCCall = webRTCCall;
	}

	/**
	 * On the dispatcher, clears the pending relay check and every timer posted on the handler. If
	 * a wait is still open, it reports the reason as "iceTimeout" info and completes the callback.
	 * Repeated calls after that only clear state.
	 */
	final void reportIceEvent(final String srIceState, final long timeStamp) {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				relayCheckPending = false;

				if (handler != null)
					handler.removeCallbacksAndMessages(null);

				if (iceCallback != null) {
					if (webRTCCall != null)
						webRTCCall.getWebRTCCallInterface().additionalInfo("iceTimeout", srIceState,
								timeStamp);
					iceCallback.onComplete();
					iceCallback = null;
				}
			}
		});
	}

	/**
	 * Example: with ICECollectionTimeout 10, the first check runs after 5000 ms, and a second
	 * timer fires at 10000 ms total if no relay line is found yet. A value of 0 or less posts no
	 * timers, so only gathering COMPLETE ends the wait.
	 */
	protected void startIceCollection(CompletionCallback completion) {
		this.iceCallback = completion;

		if (Config.ICECollectionTimeout > 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public final void run() {
					// Without a configured TURN server no relay candidate can be gathered
					Configuration.getInstance().getICEServers();
					Iterator<ICEServers.ICEServer> iterator = Config.ICEServers.getIceServers().iterator();
					boolean hasRelay = false;
					while(iterator.hasNext()) {
						ICEServers.ICEServer iceServer = iterator.next();
						// A turn: or turns: URL is the only thing counted as a relay server. With
						// none configured, the wait ends at half the timeout as iceNoRelay.
						if(iceServer.getUrl().startsWith("turn:") || iceServer.getUrl().startsWith("turns:")) {
							hasRelay = true;
							break;
						}
					}
					if (!hasRelay) {
						reportIceEvent("iceNoRelay",
								System.currentTimeMillis());
						return;
					}

					// Copied locally because the CLOSED handler can set webRTCCall to null.
					final WebRTCCall call = webRTCCall;
					if (call == null)
						return;

					// A relay candidate already present in the local SDP ends the wait
					// immediately.
					if (Utils.isSdpHasRelayLine(call
							.getLocalDescription().description)) {
						reportIceEvent("iceOneRelay",
								System.currentTimeMillis());
					} else {
						relayCheckPending = true;

						//Start a timer for the second half of the timeout to report no relay
						handler.postDelayed(new Runnable() {
							@Override
							public final void run() {
								reportIceEvent("iceNoRelay",
										System.currentTimeMillis());
							}
						}, Config.ICECollectionTimeout * 1000 / 2);
					}
				}
			}, Config.ICECollectionTimeout * 1000 / 2);
		}
	}

	/**
	 * Streams with no audio tracks are neither stored nor observed. Otherwise the stream becomes
	 * the call's remoteMediaStream and a MediaStreamObserver is attached.
	 */
	public void onAddStream(final MediaStream stream) {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.INFO, logTag,
						"Adding Remote Stream a:" + stream.audioTracks.size()
								+ " v:" + stream.videoTracks.size()
								+ " VideoView : " + webRTCCall.remoteVideoView);

				if (stream.audioTracks.size() == 0) {
					LogManager
							.log(Constants.LogLevel.TRACE, logTag,
									"Empty stream is received, not adding observer");
					return;
				}

				webRTCCall.remoteMediaStream = stream;
				MediaStreamObserver streamObserver = new MediaStreamObserver(
						webRTCCall);
				stream.addMediaStreamObserver(streamObserver);
				return;
			}
		});
	}

	@Override
	public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
	}

	public void onDataChannel(final DataChannel dataChannel) {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.WARNING, logTag,
						"Program doesn't use data channels, but got: "
								+ dataChannel.label() + " anyway!");
			}
		});
	}

	public void onIceCandidate(final IceCandidate candidate) {
		// The timestamp is taken before dispatching, so the reported time is when the candidate
		// arrived, not when the task ran.
		final long timeStamp = System.currentTimeMillis();
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.INFO, logTag,
						"ICE Candidate obtained: " + candidate);

				// Splices the candidate line after its a=mid line in the local SDP, then checks
				// the result for a relay line. For example, with sdpMid "0", "a=mid:0\r\n" becomes
				// "a=mid:0\r\n" followed by the candidate and "\r\n". The regex "\r\\n" matches CR
				// LF.
				if (relayCheckPending
						&& Utils.isSdpHasRelayLine(webRTCCall
								.getLocalDescription().description.replaceAll(
										"a=mid:" + candidate.sdpMid + "\r\\n",
										"a=mid:" + candidate.sdpMid
												+ "\r\n" + candidate.sdp
												+ "\r\n")))
					reportIceEvent("iceOneRelay", timeStamp);
			}
		});
	}

	public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {

				for (IceCandidate candidate : candidates) {
					LogManager.log(Constants.LogLevel.INFO, logTag,
							"Ice candiate removed: " + candidate);
				}

				return;
			}
		});
	}

	public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
		final long time = System.currentTimeMillis();

		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.INFO, logTag,
						"Ice Connection State Changed to " + newState);

				// Only a change into CONNECTED or DISCONNECTED is reported. Two CONNECTED events
				// in a row yield one "iceConnected".
				if (newState == PeerConnection.IceConnectionState.CONNECTED
						&& iceConnectionState != PeerConnection.IceConnectionState.CONNECTED) {
					iceConnectionState = PeerConnection.IceConnectionState.CONNECTED;
					webRTCCall
							.getWebRTCCallInterface().additionalInfo("iceState", "iceConnected",
									time);
				} else if (newState == PeerConnection.IceConnectionState.DISCONNECTED
						&& iceConnectionState != PeerConnection.IceConnectionState.DISCONNECTED) {
					iceConnectionState = PeerConnection.IceConnectionState.DISCONNECTED;
					webRTCCall
							.getWebRTCCallInterface().additionalInfo("iceState", "iceDisconnected",
									time);
				}

				// Maps by ordinal, so WRTCConnectionState must list its values in the same order
				// as PeerConnection.IceConnectionState.
				webRTCCall
						.getWebRTCCallInterface()
						.didChangeIceConnectionState(
								WebRTCCallInterface.WRTCConnectionState
										.values()[newState.ordinal()]);

				if (newState == PeerConnection.IceConnectionState.CLOSED) {
					// release associations
					webRTCCall.setWebRTCCallInterface(null);
					webRTCCall = null;
				}
			}
		});
	}

	public void onIceConnectionReceivingChange(final boolean receiving) {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.INFO, logTag,
						"Ice Connection Receiving is Changed to " + receiving);

				return;
			}
		});
	}

	public void onIceGatheringChange(final PeerConnection.IceGatheringState newState) {
		// Assigned synchronously, before the logging task is queued.
		iceGatheringState = newState;
		final long time = System.currentTimeMillis();

		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.INFO, logTag,
						"Ice Gathering State Changed to " + newState);

				// COMPLETE ends any open wait through reportIceEvent as "iceNormal".
				if (newState == PeerConnection.IceGatheringState.COMPLETE) {
					if (webRTCCall != null) {
						LogManager.log(Constants.LogLevel.INFO, logTag,
								"Ice Gathering completed");
						reportIceEvent("iceNormal", time);
					} else
						LogManager.log(Constants.LogLevel.ERROR, logTag,
								"onIceGatheringChange WebRTCCall Object is null");
				}
			}
		});
	}

	public void onRemoveStream(final MediaStream stream) {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.INFO, logTag,
						"Remote peer removed its media stream");

				// A match is only logged; remoteMediaStream is not cleared here.
				if (webRTCCall.remoteMediaStream != null
						&& webRTCCall.remoteMediaStream.equals(stream)) {
					LogManager.log(Constants.LogLevel.INFO, logTag,
							"Media stream delegate is removed");
				}

				return;
			}
		});

	}

	public void onRenegotiationNeeded() {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.WARNING, logTag,
						"Renogatiation is needed");
				return;
			}
		});
	}

	public void onSignalingChange(final PeerConnection.SignalingState newState) {
		dispatcher.dispatchTask(new Runnable() {
			@Override
			public final void run() {
				LogManager.log(Constants.LogLevel.INFO, logTag,
						"Signaling State Changed to " + newState);

				return;
			}
		});
	}
}
