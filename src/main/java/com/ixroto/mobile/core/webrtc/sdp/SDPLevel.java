package com.ixroto.mobile.core.webrtc.sdp;

import java.util.List;

/**
 * This is a class that stores the information of a SDP in a segmented manner, this is good for individual SDP
 * analysis and justification
 *
 */
public class SDPLevel
{
    /**
     * This is enum of the possible SDP levels
     *
     */
    public enum SDPLevels
    {
        SESSION,
        AUDIO,
        VIDEO
    }
    /**
     * String fields start empty rather than null, while levelType and supportedCodecs start null.
     */
    public SDPLevels levelType;
    public String direction = "";
    public List<String> supportedCodecs;
    public String ip = "";
    public String port = "";
    public String ssrc = "";
    public String cryptoKey = "";
    public String sdp = "";
}
