/*
 * Any text passed as a description is taken with almost no checks, and no candidate string is ever
 * parsed, where the library parses both and reports failure for malformed input.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
 * Stand-in for the WebRTC native media engine (org.webrtc), which cannot run here. Only the
 * members the project calls are present.
 *
 * It carries out the offer/answer state machine: an offer or answer it creates is plain SDP text
 * built from the local tracks and the constraints (an answer follows the m-lines and codecs of the
 * remote offer), and it reports to the SdpObserver and the Observer on its own signaling thread,
 * as the engine does. ICE gathering completes at once without candidates, the remote stream is
 * announced when a remote description with media is set, and the connection reports CONNECTED
 * once offer and answer are both applied. No media flows. Each local track has one sender, kept
 * while the connection lives (its DTMF sender keeps the tones it was given), and open() lists the
 * connections not yet disposed, where the phone (the host) sees what a call sends.
 */
public class PeerConnection {

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private static final String[] AUDIO_CODECS = {"111 opus/48000/2", "9 G722/8000", "0 PCMU/8000", "8 PCMA/8000",
            "103 ISAC/16000", "102 ILBC/8000", "110 telephone-event/48000", "126 telephone-event/8000"};
    private static final String[] VIDEO_CODECS = {"96 VP8/90000", "98 VP9/90000", "100 H264/90000"};

    private static final ExecutorService signalingThread = Executors.newSingleThreadExecutor();
    /** The connections not yet disposed. */
    private static final List<PeerConnection> open = new CopyOnWriteArrayList<PeerConnection>();

    private final Observer observer;
    private final boolean dtls;
    private final Random random = new Random();
    private final long sessionId = Math.abs(new Random().nextLong() % 1000000000000L);
    private final List<MediaStream> localStreams = new ArrayList<MediaStream>();
    private final Map<MediaStreamTrack, RtpSender> senders = new HashMap<MediaStreamTrack, RtpSender>();
    private final String iceUfrag = token(4);
    private final String icePwd = token(24);
    private final String fingerprint;
    private int sessionVersion = 1;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    private IceGatheringState gatheringState = IceGatheringState.NEW;
    private IceConnectionState connectionState = IceConnectionState.NEW;
    private MediaStream remoteStream;
    private boolean closed;

    PeerConnection(MediaConstraints constraints, Observer observer) {
        this.observer = observer;
        this.dtls = constraints == null || !"false".equals(constraints.get("DtlsSrtpKeyAgreement"));
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            builder.append(i == 0 ? "" : ":").append(String.format(Locale.US, "%02X", random.nextInt(256)));
        }
        fingerprint = builder.toString();
        open.add(this);
    }

    /** The connections not yet disposed, in the order they were made. */
    public static List<PeerConnection> open() {
        return new ArrayList<PeerConnection>(open);
    }

    private String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder builder = new StringBuilder();
        Random r = new Random();
        for (int i = 0; i < length; i++) {
            builder.append(chars.charAt(r.nextInt(chars.length())));
        }
        return builder.toString();
    }

    private void post(Runnable task) {
        signalingThread.execute(task);
    }

    private boolean hasLocal(String kind) {
        for (MediaStream stream : localStreams) {
            if ("audio".equals(kind) ? !stream.audioTracks.isEmpty() : !stream.videoTracks.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String direction(boolean send, boolean receive) {
        return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
    }

    private void appendSection(StringBuilder sdp, String kind, List<String> codecs, String direction, String setup, int index) {
        StringBuilder payloads = new StringBuilder();
        for (String codec : codecs) {
            payloads.append(' ').append(codec.split(" ")[0]);
        }
        sdp.append("m=").append(kind).append(" 9 ").append(dtls ? "UDP/TLS/RTP/SAVPF" : "RTP/SAVPF").append(payloads).append("\r\n");
        sdp.append("c=IN IP4 0.0.0.0\r\n");
        sdp.append("a=rtcp:9 IN IP4 0.0.0.0\r\n");
        sdp.append("a=ice-ufrag:").append(iceUfrag).append("\r\n");
        sdp.append("a=ice-pwd:").append(icePwd).append("\r\n");
        if (dtls) {
            sdp.append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            sdp.append("a=setup:").append(setup).append("\r\n");
        } else {
            sdp.append("a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:").append(token(40)).append("\r\n");
        }
        sdp.append("a=mid:").append(index).append("\r\n");
        sdp.append("a=").append(direction).append("\r\n");
        sdp.append("a=rtcp-mux\r\n");
        for (String codec : codecs) {
            String[] parts = codec.split(" ");
            sdp.append("a=rtpmap:").append(parts[0]).append(' ').append(parts[1]).append("\r\n");
            if (parts[1].startsWith("H264/")) {
                sdp.append("a=fmtp:").append(parts[0]).append(" level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f\r\n");
            }
        }
        if (direction.startsWith("send")) {
            for (MediaStream stream : localStreams) {
                List<? extends MediaStreamTrack> tracks = "audio".equals(kind) ? stream.audioTracks : stream.videoTracks;
                for (MediaStreamTrack track : tracks) {
                    sdp.append("a=ssrc:").append(Math.abs(track.id().hashCode()) + index).append(" msid:")
                            .append(stream.getId()).append(' ').append(track.id()).append("\r\n");
                }
            }
        }
    }

    private StringBuilder sessionPart() {
        return new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(sessionVersion++)
                .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    sdpObserver.onCreateFailure("PeerConnection is closed");
                    return;
                }
                StringBuilder sdp = sessionPart();
                int index = 0;
                boolean sendAudio = hasLocal("audio");
                boolean receiveAudio = constraints == null || !"false".equals(constraints.get("OfferToReceiveAudio"));
                if (sendAudio || receiveAudio) {
                    appendSection(sdp, "audio", java.util.Arrays.asList(AUDIO_CODECS), direction(sendAudio, receiveAudio), "actpass", index++);
                }
                boolean sendVideo = hasLocal("video");
                boolean receiveVideo = constraints != null && "true".equals(constraints.get("OfferToReceiveVideo"));
                if (sendVideo || receiveVideo) {
                    appendSection(sdp, "video", java.util.Arrays.asList(VIDEO_CODECS), direction(sendVideo, receiveVideo), "actpass", index);
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
            }
        });
    }

    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(new Runnable() {
            @Override
            public void run() {
                if (remoteDescription == null || signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                    sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer");
                    return;
                }
                StringBuilder sdp = sessionPart();
                String[] sections = remoteDescription.description.split("\r?\n(?=m=)");
                for (int i = 1; i < sections.length; i++) {
                    String section = sections[i].trim();
                    String kind = section.substring(2, section.indexOf(' '));
                    List<String> codecs = new ArrayList<String>();
                    for (String codec : "audio".equals(kind) ? AUDIO_CODECS : VIDEO_CODECS) {
                        java.util.regex.Matcher m = java.util.regex.Pattern.compile("a=rtpmap:(\\d+) "
                                + java.util.regex.Pattern.quote(codec.split(" ")[1]), java.util.regex.Pattern.CASE_INSENSITIVE).matcher(section);
                        if (m.find()) {
                            codecs.add(m.group(1) + " " + codec.split(" ")[1]);
                        }
                    }
                    boolean remoteSends = !section.contains("a=recvonly") && !section.contains("a=inactive");
                    boolean remoteReceives = !section.contains("a=sendonly") && !section.contains("a=inactive");
                    java.util.regex.Matcher setup = java.util.regex.Pattern.compile("a=setup:(\\w+)").matcher(section);
                    String role = setup.find() && "active".equals(setup.group(1)) ? "passive" : "active";
                    appendSection(sdp, kind, codecs, direction(remoteReceives && hasLocal(kind), remoteSends), role, i - 1);
                }
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
            }
        });
    }

    private static boolean allowed(SignalingState state, SessionDescription.Type type, boolean local) {
        switch (type) {
            case OFFER:
                return local ? state == SignalingState.STABLE || state == SignalingState.HAVE_LOCAL_OFFER
                        : state == SignalingState.STABLE || state == SignalingState.HAVE_REMOTE_OFFER;
            default:
                return local ? state == SignalingState.HAVE_REMOTE_OFFER || state == SignalingState.HAVE_LOCAL_PRANSWER
                        : state == SignalingState.HAVE_LOCAL_OFFER || state == SignalingState.HAVE_REMOTE_PRANSWER;
        }
    }

    private void changeSignaling(SignalingState newState) {
        if (signalingState != newState) {
            signalingState = newState;
            observer.onSignalingChange(newState);
        }
    }

    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                // Any text of an allowed type is stored as the local description, even one this
                // connection never created; the library parses it and calls onSetFailure on
                // malformed SDP.
                if (closed || !allowed(signalingState, sdp.type, true)) {
                    sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                    return;
                }
                localDescription = sdp;
                changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER
                        : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_LOCAL_PRANSWER : SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                if (gatheringState != IceGatheringState.COMPLETE) {
                    gatheringState = IceGatheringState.GATHERING;
                    observer.onIceGatheringChange(gatheringState);
                    gatheringState = IceGatheringState.COMPLETE;
                    observer.onIceGatheringChange(gatheringState);
                }
                connectIfNegotiated();
            }
        });
    }

    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(new Runnable() {
            @Override
            public void run() {
                if (closed || !allowed(signalingState, sdp.type, false)) {
                    sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
                    return;
                }
                // A remote description passes this check if it merely contains "m=", whereas the
                // library parses the whole description and fails on any malformed line.
                if (!sdp.description.contains("m=")) {
                    sdpObserver.onSetFailure("Failed to parse SessionDescription: no media section");
                    return;
                }
                remoteDescription = sdp;
                changeSignaling(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER
                        : sdp.type == SessionDescription.Type.PRANSWER ? SignalingState.HAVE_REMOTE_PRANSWER : SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                if (remoteStream == null && sdp.description.matches("(?s).*m=audio [1-9].*")) {
                    remoteStream = new MediaStream("remote" + sessionId);
                    remoteStream.addTrack(new AudioTrack("remoteAudio" + sessionId));
                    if (sdp.description.matches("(?s).*m=video [1-9].*")) {
                        remoteStream.addTrack(new VideoTrack("remoteVideo" + sessionId));
                    }
                    observer.onAddStream(remoteStream);
                }
                connectIfNegotiated();
            }
        });
    }

    private void connectIfNegotiated() {
        if (signalingState == SignalingState.STABLE && localDescription != null && remoteDescription != null
                && connectionState == IceConnectionState.NEW) {
            connectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(connectionState);
            connectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(connectionState);
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public boolean addStream(MediaStream stream) {
        if (localStreams.contains(stream)) {
            return false;
        }
        localStreams.add(stream);
        return true;
    }

    public void removeStream(MediaStream stream) {
        localStreams.remove(stream);
    }

    /** Candidates are accepted once a remote description exists. */
    public boolean addIceCandidate(IceCandidate candidate) {
        // The candidate string is never parsed, so any non-null text counts as added once a remote
        // description is set; the library returns false for a candidate it cannot parse.
        return remoteDescription != null && candidate != null && candidate.sdp != null;
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<RtpSender>();
        for (MediaStream stream : localStreams) {
            for (AudioTrack track : stream.audioTracks) {
                senders.add(sender(track));
            }
            for (VideoTrack track : stream.videoTracks) {
                senders.add(sender(track));
            }
        }
        return senders;
    }

    /** The track's sender, made when the track is first sent. */
    private synchronized RtpSender sender(MediaStreamTrack track) {
        RtpSender sender = senders.get(track);
        if (sender == null) {
            sender = new RtpSender(track);
            senders.put(track, sender);
        }
        return sender;
    }

    /** Reports no statistics: no media flows through this stand-in. */
    public boolean getStats(final StatsObserver statsObserver, MediaStreamTrack track) {
        post(new Runnable() {
            @Override
            public void run() {
                statsObserver.onComplete(new StatsReport[0]);
            }
        });
        return true;
    }

    /**
     * Closing runs later on the signaling thread, and the streams passed to addStream are left
     * undisposed; the library's dispose closes the connection before it returns and disposes the
     * local streams added to it.
     */
    public void dispose() {
        post(new Runnable() {
            @Override
            public void run() {
                if (closed) {
                    return;
                }
                closed = true;
                open.remove(PeerConnection.this);
                changeSignaling(SignalingState.CLOSED);
                connectionState = IceConnectionState.CLOSED;
                observer.onIceConnectionChange(connectionState);
            }
        });
    }
}
