package com.ixroto.mobile.core.webrtc.utils;

import com.ixroto.mobile.api.utilities.AudioCodecConfiguration;
import com.ixroto.mobile.api.utilities.CallReceiveBandwidthLimit;
import com.ixroto.mobile.api.utilities.CodecToReplace;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;
import com.ixroto.mobile.api.utilities.OrientationMode;
import com.ixroto.mobile.core.webrtc.DTLSRole;
import com.ixroto.mobile.impl.utilities.Config;
import com.ixroto.mobile.impl.utilities.Globals;

import org.webrtc.MediaConstraints;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SDP rewriting and media helpers used by the WebRTC layer. SDP text is handled line by line;
 * lines are joined with CRLF, as SDP requires.
 */
public final class Utils {

    private static final String TAG = "WebRTC.Utils";
    private static final String CRLF = "\r\n";
    /** H.264 profile-level-id the engine uses when an offer names none (constrained baseline 3.1). */
    private static final String PROFILE_LEVEL_ID_DEFAULT_FOR_WEBRTC = "42e01f";
    private static final Pattern SETUP_PATTERN = Pattern.compile("a=setup:([a-z]+)");

    /** Camera rotation in degrees (0, 90, 180 or 270) that capture uses. */
    private static volatile int cameraOrientation = 0;

    private Utils() {
    }

    private static List<String> lines(String sdp) {
        List<String> result = new ArrayList<String>();
        for (String line : sdp.split("\r?\n")) {
            if (!line.isEmpty()) {
                result.add(line);
            }
        }
        return result;
    }

    private static String join(List<String> lines) {
        StringBuilder builder = new StringBuilder();
        for (String line : lines) {
            builder.append(line).append(CRLF);
        }
        return builder.toString();
    }

    /** Media type ("audio", "video"…) of the section each line is in; null for the session part. */
    private static List<String> sectionsOf(List<String> lines) {
        List<String> sections = new ArrayList<String>();
        String media = null;
        for (String line : lines) {
            if (line.startsWith("m=")) {
                media = line.substring(2).split(" ")[0];
            }
            sections.add(media);
        }
        return sections;
    }

    public static MediaConstraints createMediaConstraints(boolean onHold, boolean videoEnabled, boolean singleMLine) {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        // A video m-line is offered unless the call is audio only, so video can be added later.
        boolean receiveVideo = videoEnabled || !singleMLine;
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(receiveVideo)));
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Media constraints (hold: " + onHold + ", video: " + receiveVideo + ")");
        return constraints;
    }

    public static MediaConstraints createPeerConnectionConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", String.valueOf(Config.DTLS)));
        return constraints;
    }

    public static AudioDeviceModule createJavaAudioDevice() {
        return JavaAudioDeviceModule.builder(Globals.applicationContext).createAudioDeviceModule();
    }

    /**
     * Puts "b=AS:" limits (kbit/s) into the audio and video sections; 0 leaves a section unlimited.
     */
    public static String setBitrate(String sdp, CallReceiveBandwidthLimit limit) {
        if (sdp == null || limit == null) {
            return sdp;
        }
        List<String> in = lines(sdp);
        List<String> sections = sectionsOf(in);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < in.size(); i++) {
            String line = in.get(i);
            String media = sections.get(i);
            int kbps = "audio".equals(media) ? limit.getAudioReceiveBandwidth()
                    : "video".equals(media) ? limit.getVideoReceiveBandwidth() : 0;
            if (kbps > 0 && line.startsWith("b=AS:")) {
                continue;
            }
            out.add(line);
            // b= comes after the section's c= line
            if (kbps > 0 && line.startsWith("c=") && media != null) {
                out.add("b=AS:" + kbps);
            }
        }
        return join(out);
    }

    /**
     * Drops the remote video track (its ssrc and msid lines), so the engine removes it.
     */
    public static String modifySDPToRemoveVideoTrack(String sdp) {
        List<String> in = lines(sdp);
        List<String> sections = sectionsOf(in);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < in.size(); i++) {
            String line = in.get(i);
            if ("video".equals(sections.get(i)) && (line.startsWith("a=ssrc") || line.startsWith("a=msid"))) {
                continue;
            }
            out.add(line);
        }
        return join(out);
    }

    /**
     * Inactive or disabled (port 0) sections carry no stream, so their ssrc lines go.
     */
    public static String removeSSRCOfInactiveMedia(String sdp) {
        List<String> in = lines(sdp);
        List<String> out = new ArrayList<String>();
        List<String> section = new ArrayList<String>();
        for (String line : in) {
            if (line.startsWith("m=")) {
                flushSection(section, out);
            }
            section.add(line);
        }
        flushSection(section, out);
        return join(out);
    }

    private static void flushSection(List<String> section, List<String> out) {
        boolean inactive = !section.isEmpty() && section.get(0).startsWith("m=")
                && (section.contains("a=inactive") || section.get(0).split(" ")[1].equals("0"));
        for (String line : section) {
            if (!(inactive && line.startsWith("a=ssrc"))) {
                out.add(line);
            }
        }
        section.clear();
    }

    public static boolean isSdpHasRelayLine(String sdp) {
        return sdp != null && sdp.contains(" typ relay");
    }

    /**
     * @return true when the engine's own H.264 offer names another profile-level-id than the one
     *         assumed for offers without it
     */
    public static boolean checkDefaultProfileLevelIdOfWebRTCIsUpdated(String sdp) {
        List<String> h264 = payloadsOf(sdp, "H264");
        for (String line : lines(sdp)) {
            Matcher m = Pattern.compile("a=fmtp:(\\d+) .*profile-level-id=([0-9a-fA-F]{6})").matcher(line);
            if (m.find() && h264.contains(m.group(1))
                    && !m.group(2).substring(2).equalsIgnoreCase(PROFILE_LEVEL_ID_DEFAULT_FOR_WEBRTC.substring(2))) {
                return true;
            }
        }
        return false;
    }

    /**
     * An H.264 payload without profile-level-id gets the engine's default one.
     */
    public static String modifyProfileLevelIdIfNeeded(String sdp) {
        List<String> h264 = payloadsOf(sdp, "H264");
        if (h264.isEmpty()) {
            return sdp;
        }
        List<String> out = new ArrayList<String>();
        List<String> withFmtp = new ArrayList<String>();
        for (String line : lines(sdp)) {
            Matcher m = Pattern.compile("a=fmtp:(\\d+) (.*)").matcher(line);
            if (m.matches() && h264.contains(m.group(1))) {
                withFmtp.add(m.group(1));
                if (!m.group(2).contains("profile-level-id")) {
                    line = line + ";profile-level-id=" + PROFILE_LEVEL_ID_DEFAULT_FOR_WEBRTC;
                }
            }
            out.add(line);
        }
        List<String> result = new ArrayList<String>();
        for (String line : out) {
            result.add(line);
            Matcher m = Pattern.compile("a=rtpmap:(\\d+) H264/.*").matcher(line);
            if (m.matches() && !withFmtp.contains(m.group(1))) {
                result.add("a=fmtp:" + m.group(1) + " profile-level-id=" + PROFILE_LEVEL_ID_DEFAULT_FOR_WEBRTC);
            }
        }
        return join(result);
    }

    private static List<String> payloadsOf(String sdp, String codecName) {
        List<String> payloads = new ArrayList<String>();
        Matcher m = Pattern.compile("a=rtpmap:(\\d+) " + Pattern.quote(codecName) + "/", Pattern.CASE_INSENSITIVE).matcher(sdp);
        while (m.find()) {
            payloads.add(m.group(1));
        }
        return payloads;
    }

    /**
     * Without DTLS the media is keyed by SDES, so every active section needs a crypto line.
     */
    public static String checkCryptoKeys(String sdp) {
        if (!Config.DTLS && sdp.contains("m=") && !sdp.contains("a=crypto:")) {
            LogManager.log(Constants.LogLevel.WARNING, TAG, "SDES keying is expected but the SDP has no crypto line");
        }
        return sdp;
    }

    /**
     * Crypto tags start at 1 (RFC 4568), so a tag 0 becomes 1.
     */
    public static String replaceCryptoZeroLinesWithCryptoOne(String sdp) {
        return sdp.replace("a=crypto:0 ", "a=crypto:1 ");
    }

    public static String removeCryptoLinesIfDTLSEnabled(String sdp) {
        if (!Config.DTLS || sdp == null) {
            return sdp;
        }
        List<String> out = new ArrayList<String>();
        for (String line : lines(sdp)) {
            if (!line.startsWith("a=crypto:")) {
                out.add(line);
            }
        }
        return join(out);
    }

    /**
     * "c=IN IP4 0.0.0.0" reads as hold to older gateways, so it is replaced with the device's
     * address when one is known.
     */
    public static String changeZeroIPValues(String sdp) {
        if (sdp == null || !sdp.contains("IN IP4 0.0.0.0")) {
            return sdp;
        }
        String address = localIPv4Address();
        return address == null ? sdp : sdp.replace("c=IN IP4 0.0.0.0", "c=IN IP4 " + address);
    }

    private static String localIPv4Address() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogManager.log(Constants.LogLevel.WARNING, TAG, "Local address not found: " + e.getMessage());
        }
        return null;
    }

    /**
     * Writes the configured Opus parameters into the Opus fmtp line.
     */
    public static String modifyAudioCodecParameters(String sdp) {
        AudioCodecConfiguration configuration = Config.audioCodecConfiguration;
        List<String> opus = payloadsOf(sdp, "opus");
        if (configuration == null || opus.isEmpty()) {
            return sdp;
        }
        String payload = opus.get(0);
        String fmtp = "a=fmtp:" + payload + " " + configuration.getOpusFmtpLine();
        List<String> out = new ArrayList<String>();
        boolean replaced = sdp.contains("a=fmtp:" + payload + " ");
        for (String line : lines(sdp)) {
            if (line.startsWith("a=fmtp:" + payload + " ")) {
                line = fmtp;
                replaced = true;
            }
            out.add(line);
            if (!replaced && line.startsWith("a=rtpmap:" + payload + " ")) {
                out.add(fmtp);
                replaced = true;
            }
        }
        return join(out);
    }

    /**
     * Without DTLS the DTLS attributes (setup, fingerprint) are left out of the local SDP.
     */
    public static String modifySetupLineIfNeeded(String sdp) {
        if (Config.DTLS) {
            return sdp;
        }
        List<String> out = new ArrayList<String>();
        for (String line : lines(sdp)) {
            if (!line.startsWith("a=setup:") && !line.startsWith("a=fingerprint:")) {
                out.add(line);
            }
        }
        return join(out);
    }

    /**
     * Gives each codec named in the list the payload number asked for, in the m-line and in all
     * attribute lines of its old number, and adds its custom fmtp properties.
     */
    public static String modifyCodecToReplace(String sdp, List<CodecToReplace> codecs) {
        if (sdp == null || codecs == null) {
            return sdp;
        }
        for (CodecToReplace codec : codecs) {
            Matcher m = Pattern.compile("a=rtpmap:(\\d+) " + Pattern.quote(codec.getCodecDefinition())).matcher(sdp);
            if (!m.find()) {
                continue;
            }
            String oldPayload = m.group(1);
            String newPayload = codec.getPayloadNumber();
            List<String> out = new ArrayList<String>();
            boolean hasFmtp = false;
            for (String line : lines(sdp)) {
                if (line.startsWith("m=")) {
                    String[] parts = line.split(" ");
                    for (int i = 3; i < parts.length; i++) {
                        if (parts[i].equals(oldPayload)) {
                            parts[i] = newPayload;
                        }
                    }
                    line = android.text.TextUtils.join(" ", parts);
                } else if (line.matches("a=[a-z-]+:" + oldPayload + "( .*)?")) {
                    line = line.replaceFirst(":" + oldPayload, ":" + newPayload);
                    if (line.startsWith("a=fmtp:")) {
                        hasFmtp = true;
                        line = line + customProperties(codec.getCustomProperties(), ";");
                    }
                }
                out.add(line);
            }
            String properties = customProperties(codec.getCustomProperties(), "");
            if (!hasFmtp && !properties.isEmpty()) {
                int index = out.size() - 1;
                for (int i = 0; i < out.size(); i++) {
                    if (out.get(i).startsWith("a=rtpmap:" + newPayload + " ")) {
                        index = i;
                    }
                }
                out.add(index + 1, "a=fmtp:" + newPayload + " " + properties);
            }
            sdp = join(out);
        }
        return sdp;
    }

    private static String customProperties(Map<String, String> properties, String prefix) {
        if (properties == null || properties.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            builder.append(builder.length() == 0 ? prefix : ";").append(entry.getKey()).append("=").append(entry.getValue());
        }
        return builder.toString();
    }

    private static DTLSRole declaredRole(String sdp) {
        if (sdp == null) {
            return null;
        }
        Matcher m = SETUP_PATTERN.matcher(sdp);
        return m.find() ? DTLSRole.fromString(m.group(1)) : null;
    }

    /**
     * @param local true for this side's SDP; for the remote SDP this side takes the opposite role
     * @return this side's DTLS role, or null when the SDP has no setup line
     */
    public static DTLSRole inferRoleFromSDP(String sdp, boolean local) {
        DTLSRole role = declaredRole(sdp);
        if (local || role == null) {
            return role;
        }
        if (role == DTLSRole.ACTIVE) {
            return DTLSRole.PASSIVE;
        }
        if (role == DTLSRole.PASSIVE) {
            return DTLSRole.ACTIVE;
        }
        return role;
    }

    public static String modifySetupLineWithRole(String sdp, DTLSRole role) {
        if (sdp == null || role == null) {
            return sdp;
        }
        return SETUP_PATTERN.matcher(sdp).replaceAll("a=setup:" + role.toString());
    }

    /**
     * Both sides claiming the same fixed role (both active or both passive) is a conflict.
     */
    public static boolean detectRoleConflict(String remoteSdp, DTLSRole localRole) {
        DTLSRole remoteRole = declaredRole(remoteSdp);
        return Config.DTLS && localRole != null && localRole == remoteRole
                && (localRole == DTLSRole.ACTIVE || localRole == DTLSRole.PASSIVE);
    }

    public static boolean isTurnAddressValid(String url) {
        if (url == null) {
            return false;
        }
        Matcher m = Pattern.compile("^(stun|stuns|turn|turns):([^:?\\s]+)(:\\d{1,5})?(\\?transport=(udp|tcp))?$").matcher(url.trim());
        return m.matches();
    }

    /**
     * Sensor orientation in degrees; used while the orientation mode follows the device.
     */
    public static void setCameraOrientation(int orientation) {
        if (orientation < 0 || Config.orientationMode != OrientationMode.CAMERA_ORIENTATION_USES_DEVICE) {
            return;
        }
        cameraOrientation = ((orientation + 45) / 90 * 90) % 360;
    }

    /**
     * Orientation set by the application; 360 is the same as 0.
     */
    public static void setManualCameraOrientation(int angle) {
        cameraOrientation = angle % 360;
        LogManager.log(Constants.LogLevel.TRACE, TAG, "Camera orientation set to " + cameraOrientation);
    }
}
