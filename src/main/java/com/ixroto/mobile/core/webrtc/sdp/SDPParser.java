/*
 * Cuts an SDP text into a session part and audio and video parts by searching for the "m=audio "
 * and "m=video " markers, then reads each part's lines into an SDPLevel. parseSDPStr does the
 * cutting and returns raw lines. The three private parsers clean each line, match it by prefix or
 * suffix, and store the lines back into SDPLevel.sdp. Session parsing reads the origin address,
 * direction and rtpmap codecs. Audio and video parsing also read the port, connection address,
 * first ssrc id and crypto key. Public getters delegate to one parser each, and getNumberOfMLines
 * counts "m=" marks on its own.
 */
package com.ixroto.mobile.core.webrtc.sdp;

import com.ixroto.mobile.core.webrtc.sdp.SDPLevel.SDPLevels;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Parser for getting various SDP levels
 *
 */
public class SDPParser
{
    /**
     * Includes the trailing space so only the audio m-line itself matches; parseSDPStr also uses
     * it to find where the audio part begins.
     */
    private static String audioSplitter = "m=audio ";

    /**
     * Address lines are split on this and the last piece is kept, so a line without "IP4" yields
     * the whole line.
     */
    private static String ip4Splitter = "IP4";

    /**
     * Marks the end of the session part: everything before the first "m=" anywhere in the text is
     * session level.
     */
    private static String sessionLevelSplitter = "m=";

    private static String videoSplitter = "m=video ";

    /**
     * 
     * @param sdp String SDP to be parsed
     * @return list of SDPLevel
     */
    public static List<SDPLevel> getAllMediaLevels(String sdp)
    {
        // Fixed order: index 0 audio, 1 video, 2 session; the list always has three entries, and
        // an entry is null when its part is missing or the input is null or empty.
        List<SDPLevel> levels = new ArrayList<SDPLevel>();
        levels.add(parseSDPForAudioMediaLevel(sdp));
        levels.add(parseSDPForVideoMediaLevel(sdp));
        levels.add(parseSDPForSessionLevel(sdp));

        return levels;
    }

    /**
     * 
     * To get Audio medialevel params
     * @param sdp String SDP to be parsed
     * @return SDPLevel
     */
    public static SDPLevel getAudioMediaLevel(String sdp)
    {
        return parseSDPForAudioMediaLevel(sdp);
    }

    /**
     * 
     * Get number of m lines in SDP
     * @param sdp String SDP to be parsed
     * @return number of m lines
     */
    public static int getNumberOfMLines(String sdp)
    {
        if (sdp == null)
        {
            return 0;
        }
        // Counts every "m=" in the text, not only at line starts, from the length lost by deleting
        // them: a 100-character SDP with two m-lines shrinks to 96, and 4 / 2 = 2.
        int totalCount = sdp.length();
        int lessCount = sdp.replace("m=", "").length();
        totalCount -= lessCount;
        // divide by 2 as "m=" word present in 2 chars
        return totalCount / 2;
    }

    /**
     * 
     * To get Session Level params
     * @param sdp String SDP for session level
     * @return SDPLevel
     */
    public static SDPLevel getSessionLevel(String sdp)
    {
        return parseSDPForSessionLevel(sdp);
    }

    /**
     * 
     * To get Video Medialevel
     * @param sdp String SDP
     * @return SDPLevel
     */
    public static SDPLevel getVideoMediaLevel(String sdp)
    {
        return parseSDPForVideoMediaLevel(sdp);
    }

    /**
     * 
     * Parse SDP for audio Media level
     * @param sdp String SDP
     * @return SDPLevel
     */
    private static SDPLevel parseSDPForAudioMediaLevel(String sdp)
    {
        SDPLevel sdpLevel = new SDPLevel();
        sdpLevel.levelType = SDPLevels.AUDIO;
        String[] lines = parseSDPStr(sdp, SDPLevels.AUDIO);

        // No audio marker or null/empty input means no audio level, and the SDPLevel built above
        // is discarded.
        if (lines == null || lines.length == 0)
        {
            return null;
        }

        // parse lines and populate data structure
        for (String line : lines)
        {
            // parseSDPStr splits on LF only, so a trailing CR from CRLF line ends must be stripped
            // before the startsWith/endsWith checks.
            line = line.trim();
            line = line.replace("\r", "");

            line = line.replace("\n", "");

            if (line.startsWith(audioSplitter))
            {
                // "m=audio 9 UDP/TLS/RTP/SAVPF 111" splits on spaces to give port "9".
                String parts[] = line.split(" ");
                if (parts.length > 1)
                {
                    sdpLevel.port = parts[1];
                }
            }
            else if (line.startsWith("c="))
            {
                String parts[] = line.split(ip4Splitter);
                if (parts.length > 0)
                {
                    sdpLevel.ip = parts[parts.length - 1].trim();
                }
            }
            else if (line.endsWith("sendonly") || line.endsWith("recvonly") || line.endsWith("sendrecv")
                    || line.endsWith("inactive"))
            {
                // Any line not matched above that ends in one of the four direction words counts;
                // "a=sendrecv" splits on "=" to give "sendrecv".
                String parts[] = line.split("=");
                if (parts.length > 0)
                {
                    sdpLevel.direction = parts[parts.length - 1].trim();
                }
            }
            else if (line.startsWith("a=rtpmap:"))
            {
                // The list is created on the first rtpmap line, so it stays null rather than empty
                // when there are none.
                if (sdpLevel.supportedCodecs == null)
                {
                    sdpLevel.supportedCodecs = new ArrayList<String>();
                }
                String parts[] = line.split("=");
                if (parts.length > 0)
                {
                    // "a=rtpmap:111 opus/48000/2" stores "rtpmap:111 opus/48000/2", keeping the
                    // "rtpmap:" prefix, since only the text after the last "=" is taken.
                    sdpLevel.supportedCodecs.add(parts[parts.length - 1]);
                }
            }
            else if (line.startsWith("a=ssrc:"))
            {
                // Only the first a=ssrc line sets the id: "a=ssrc:1234 cname:x" gives "1234",
                // taken from the first space-separated token.
                if (sdpLevel.ssrc == null || sdpLevel.ssrc.isEmpty())
                {
                    String parts[] = line.split(" ")[0].split(":");
                    if (parts.length > 1)
                    {
                        sdpLevel.ssrc = parts[1];
                    }
                }
            }
            else if (line.startsWith("a=crypto:1 "))
            {
                // Only the crypto line with tag 1 is read; the key is the text after the first
                // "inline:", up to any second one, with CRs removed.
                String parts[] = line.split("inline:");
                if (parts.length > 1)
                {
                    sdpLevel.cryptoKey = parts[1].replaceAll("\r", "");
                }
            }

        }
        // Rebuilds sdp from the raw, untrimmed lines, each followed by a literal backslash and n
        // (two characters) rather than a line break, so the result is one line and may still
        // contain CRs.
        sdpLevel.sdp = "";
        for(String temp : lines)

        {
            sdpLevel.sdp+=temp +"\\n";
        }
        return sdpLevel;
    }

    /**
     * 
     * Parse SDP for SessionLevel
     * @param sdp SDP string to be parsed
     * @return SDPLevel
     */
    private static SDPLevel parseSDPForSessionLevel(String sdp)
    {
        SDPLevel sdpLevel = new SDPLevel();
        sdpLevel.levelType = SDPLevels.SESSION;
        // Session lines are trimmed and stripped of "\r" before matching.
        String[] lines = parseSDPStr(sdp, SDPLevels.SESSION);

        // Only null or empty input gives null here; text without any "m=" is treated as session
        // level as a whole.
        if (lines == null)
        {
            return null;
        }

        // parse lines and populate data structure
        for (String line : lines)
        {
            line = line.trim();
            line = line.replace("\r", "");

            // The origin line's address is the text after its last "IP4", trimmed.
            if (line.startsWith("o="))
            {
                String parts[] = line.split(ip4Splitter);
                if (parts.length > 0)
                {
                    sdpLevel.ip = parts[parts.length - 1].trim();
                }
            }
            else if (line.endsWith("sendonly") || line.endsWith("recvonly") || line.endsWith("sendrecv")
                    || line.endsWith("inactive"))
            {
                String parts[] = line.split("=");
                if (parts.length > 0)
                {
                    sdpLevel.direction = parts[parts.length - 1];
                }
            }
            else if (line.startsWith("a=rtpmap:"))
            {
                if (sdpLevel.supportedCodecs == null)
                {
                    sdpLevel.supportedCodecs = new ArrayList<String>();
                }
                String parts[] = line.split("=");
                if (parts.length > 0)
                {
                    sdpLevel.supportedCodecs.add(parts[parts.length - 1]);
                }
            }
        }
        sdpLevel.sdp = "";
        for(String temp : lines)

        {
            sdpLevel.sdp+=temp +"\\n";
        }
        return sdpLevel;
    }

    /**
     * 
     * Parse SDP for video Medialevel
     * @param sdp SDP string
     * @return SDPLevel
     */
    private static SDPLevel parseSDPForVideoMediaLevel(String sdp)
    {
        SDPLevel sdpLevel = new SDPLevel();
        sdpLevel.levelType = SDPLevels.VIDEO;
        String[] lines = parseSDPStr(sdp, SDPLevels.VIDEO);

        if (lines == null || lines.length == 0)
        {
            return null;
        }

        // parse lines and populate data structure
        for (String line : lines)
        {
            line = line.trim();
            line = line.replace("\r", "");

            line = line.replace("\n", "");

            if (line.startsWith(videoSplitter))
            {
                String parts[] = line.split(" ");
                if (parts.length > 1)
                {
                    sdpLevel.port = parts[1];
                }
            }
            else if (line.startsWith("c="))
            {
                String parts[] = line.split(ip4Splitter);
                if (parts.length > 0)
                {
                    sdpLevel.ip = parts[parts.length - 1].trim();
                }
            }
            else if (line.endsWith("sendonly") || line.endsWith("recvonly") || line.endsWith("sendrecv")
                    || line.endsWith("inactive"))
            {
                String parts[] = line.split("=");
                if (parts.length > 0)
                {
                    sdpLevel.direction = parts[parts.length - 1].trim();
                }
            }
            else if (line.startsWith("a=rtpmap:"))
            {
                if (sdpLevel.supportedCodecs == null)
                {
                    sdpLevel.supportedCodecs = new ArrayList<String>();
                }
                String parts[] = line.split("=");
                if (parts.length > 0)
                {
                    sdpLevel.supportedCodecs.add(parts[parts.length - 1]);
                }
            }
            else if (line.startsWith("a=ssrc:"))
            {
                // Sets ssrc only while it equals the empty string; once one a=ssrc line has set
                // it, later ones leave it unchanged.
                if (sdpLevel.ssrc.equals(""))
                {
                    String parts[] = line.split(" ")[0].split(":");
                    if (parts.length > 1)
                    {
                        sdpLevel.ssrc = parts[1];
                    }
                }
            }
            else if (line.startsWith("a=crypto:1 "))
            {
                String parts[] = line.split("inline:");
                if (parts.length > 1)
                {
                    sdpLevel.cryptoKey = parts[1].replaceAll("\r", "");
                }
            }

        }
        sdpLevel.sdp = "";
        for(String temp : lines)

        {
            sdpLevel.sdp+=temp +"\\n";
        }
        return sdpLevel;
    }

    /**
     * 
     * get single SessionLevel
     * @param sdp SDP string
     * @param levels Class basically to identify Session, Audio and Video m-lines
     * @return String array
     */
    protected static String[] parseSDPStr(String sdp, SDPLevels levels)
    {
        // Returns raw lines split on LF with CRs left in. It returns null for null or empty text,
        // for a missing audio or video marker, and for any other level.
        String s = null;
        if (sdp != null)
        {
            if (sdp.isEmpty())
            {
                return null;
            }
            s = sdp;
            if (levels == SDPLevels.SESSION)
            {
                if (s.indexOf(sessionLevelSplitter) >= 0)
                {
                    s = s.substring(0, s.indexOf(sessionLevelSplitter));
                }
            }
            else if (levels == SDPLevels.AUDIO)
            {
                if (s.indexOf(audioSplitter) < 0)
                {
                    return null;
                }
                // Audio ends where video starts only if video comes after it; if video is absent
                // (index -1) or comes earlier, audio runs to the end. Other m-lines, such as an
                // application section, are not boundaries and stay inside the part.
                if (s.indexOf(videoSplitter) > s.indexOf(audioSplitter))
                {
                    s = s.substring(s.indexOf(audioSplitter));
                    s = s.substring(0, s.indexOf(videoSplitter));
                }
                else
                {
                    s = s.substring(s.indexOf(audioSplitter));
                }
            }
            else if (levels == SDPLevels.VIDEO)
            {
                if (s.indexOf(videoSplitter) < 0)
                {
                    return null;
                }
                // Mirrors the audio case: when video comes before audio, the video part stops just
                // before "m=audio "; otherwise it runs to the end of the text.
                if (s.indexOf(audioSplitter) > s.indexOf(videoSplitter))
                {
                    s = s.substring(s.indexOf(videoSplitter));
                    s = s.substring(0, s.indexOf(audioSplitter));
                }
                else
                {
                    s = s.substring(s.indexOf(videoSplitter));
                }
            }
            else
            {
                return null;
            }
            String[] lines = s.split("\\n");
            return lines;
        }

        return null;
    }
}
