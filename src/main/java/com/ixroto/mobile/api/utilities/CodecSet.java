package com.ixroto.mobile.api.utilities;

/**
 * Preferred audio and video codecs, most preferred first. The part of a constant's name after
 * "AC_"/"VC_" is the codec name as written in an SDP rtpmap line.
 */
public class CodecSet {

    public enum AudioCodecType {
        AC_OPUS, AC_G722, AC_PCMA, AC_PCMU, AC_ISAC, AC_ILBC
    }

    public enum VideoCodecType {
        VC_VP8, VC_VP9, VC_H264
    }

    public AudioCodecType[] audioCodecs;
    public VideoCodecType[] videoCodecs;

    /**
     * All codecs, in declaration order.
     */
    public CodecSet() {
        this(null, null);
    }

    /**
     * A null list stands for all codecs of that kind, in declaration order.
     */
    public CodecSet(AudioCodecType[] audioCodecs, VideoCodecType[] videoCodecs) {
        this.audioCodecs = audioCodecs != null ? audioCodecs : AudioCodecType.values();
        this.videoCodecs = videoCodecs != null ? videoCodecs : VideoCodecType.values();
    }
}
