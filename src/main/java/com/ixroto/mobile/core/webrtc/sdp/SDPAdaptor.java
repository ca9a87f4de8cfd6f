package com.ixroto.mobile.core.webrtc.sdp;

import com.ixroto.mobile.api.utilities.CodecSet;
import com.ixroto.mobile.api.utilities.Configuration;
import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rewrites SDP text: orders and trims the payload lists of audio and video m-lines by the
 * configured preferred codec set, and copies a crypto line from the audio level to the video
 * level.
 */
public class SDPAdaptor
{
    private String cryptoLineDefinition = "a=crypto";
    private String TAG = "WebRTC.SDPAdaptor";

    /**
     * Matches by prefix, so a longer attribute name starting with requiredLine also counts.
     */
    private boolean checkLevelIncludesLine(ArrayList<String> sdpLevelLines, String requiredLine){
        for (String sdpLine : sdpLevelLines){
            if (sdpLine.startsWith(requiredLine)){
                return true;
            }
        }
        return false;
    }

    /**
     * Each line, the last included, is followed by "\n".
     */
    private String convertArrayListToString(ArrayList<String> sdpArrayList){
        StringBuilder sdpStringBuilder = new StringBuilder();
        for (String sdpLine : sdpArrayList){
            sdpStringBuilder.append(sdpLine).append("\n");
        }
        return sdpStringBuilder.toString();
    }

    /**
     *
     * This method builds the payload number list for the audio level of a SDP as much as possible according
     * to the preference set by the user
     *
     * @return preferredAudioCodecNumbers Returns payload numbers to be set in the SDP
     *
     * @param sdp SDP String to modify
     * @param preferredCodecNumbers Filter for codecs outside the preferred set; null keeps all of them
     *
     */

    private String createPreferredAudioCodecList(String sdp, String preferredCodecNumbers){
        HashMap<CodecSet.AudioCodecType, ArrayList<RtpMapEntry>> sdpCodecMap = new HashMap<>();
        ArrayList<RtpMapEntry> codecMapExtraEntries = new ArrayList<>();

        Pattern rtpMapPattern = Pattern.compile("a=rtpmap:.*");
        Matcher rtpMapMatcher = rtpMapPattern.matcher(sdp);
        while (rtpMapMatcher.find()) {
            String rtpMapLine = rtpMapMatcher.group();
            String rtpMapDetails = rtpMapLine.split(":")[1];
            // "a=rtpmap:111 opus/48000/2" gives name "opus", payload 111 and clock rate 48000. A
            // line lacking a space or '/' after the colon throws ArrayIndexOutOfBoundsException,
            // and a non-numeric payload or rate throws NumberFormatException.
            RtpMapEntry rtpMapEntry = new RtpMapEntry(rtpMapDetails.split(" ")[1].split("/")[0],
                    Integer.parseInt(rtpMapDetails.split(" ")[0]), Integer.parseInt(rtpMapDetails.split(" ")[1].split("/")[1]));
            CodecSet.AudioCodecType codecType = getAudioTypeByName(rtpMapEntry.codecName);
            if (codecType == null){
                // The filter tests whether the preferred string contains the encoding text, such
                // as "opus/48000/2", not the payload number.
                if (preferredCodecNumbers == null || preferredCodecNumbers.contains(rtpMapLine.split(":")[1].split(" ")[1])){
                    codecMapExtraEntries.add(rtpMapEntry);
                }
            }
            else{
                // Entries of one type keep their SDP order.
                if (!sdpCodecMap.containsKey(codecType)){
                    sdpCodecMap.put(codecType, new ArrayList<RtpMapEntry>());
                }
                sdpCodecMap.get(codecType).add(rtpMapEntry);
            }
        }

        return listAudioCodecNumbers(sdpCodecMap, codecMapExtraEntries);
    }

    /**
     *
     * This method builds the payload number list for the video level of a SDP as much as possible according
     * to the preference set by the user
     *
     * @return preferredVideoCodecNumbers Returns payload numbers to be set in the SDP
     *
     * @param sdp SDP String to modify
     * @param preferredCodecNumbers Filter for codecs outside the preferred set; null keeps all of them
     *
     */

    private String createPreferredVideoCodecList(String sdp, String preferredCodecNumbers){
        HashMap<CodecSet.VideoCodecType, ArrayList<RtpMapEntry>> sdpCodecMap = new HashMap<>();
        ArrayList<RtpMapEntry> codecMapExtraEntries = new ArrayList<>();

        Pattern compiledPattern = Pattern.compile("a=rtpmap:.*");
        Matcher rtpMapMatcher = compiledPattern.matcher(sdp);
        while (rtpMapMatcher.find()) {
            String rtpMapLine = rtpMapMatcher.group();
            String rtpMapDetails = rtpMapLine.split(":")[1];
            RtpMapEntry rtpMapEntry = new RtpMapEntry(rtpMapDetails.split(" ")[1].split("/")[0],
                    Integer.parseInt(rtpMapDetails.split(" ")[0]), Integer.parseInt(rtpMapDetails.split(" ")[1].split("/")[1]));
            CodecSet.VideoCodecType codecType = getVideoTypeByName(rtpMapEntry.codecName);
            if (codecType == null){
                if (preferredCodecNumbers == null || preferredCodecNumbers.contains(rtpMapLine.split(":")[1].split(" ")[1])){
                    codecMapExtraEntries.add(rtpMapEntry);
                }
            }
            else{
                if (!sdpCodecMap.containsKey(codecType)){
                    sdpCodecMap.put(codecType, new ArrayList<RtpMapEntry>());
                }
                sdpCodecMap.get(codecType).add(rtpMapEntry);
            }
        }

        return listVideoCodecNumbers(sdp, sdpCodecMap, codecMapExtraEntries);
    }

    private CodecSet.AudioCodecType getAudioTypeByName(String name){
        for (CodecSet.AudioCodecType codecType : CodecSet.AudioCodecType.values()) {
            // A type matches on the text between the first and second underscore of its enum name,
            // ignoring case. An enum name without an underscore throws.
            if (codecType.name().split("_")[1].equalsIgnoreCase(name)) {
                return codecType;
            }
        }
        return null;
    }

    private String getLineFromLevel(ArrayList<String> sdpLevelLines, String requiredLine){
        for (String sdpLine : sdpLevelLines){
            if (sdpLine.startsWith(requiredLine)){
                return sdpLine;
            }
        }
        return null;
    }

    private CodecSet.VideoCodecType getVideoTypeByName(String name){
        for (CodecSet.VideoCodecType codecType : CodecSet.VideoCodecType.values()) {
            if (codecType.name().split("_")[1].equalsIgnoreCase(name)) {
                return codecType;
            }
        }
        return null;
    }

    /**
     * Payload numbers come out in the order of the configured preference, with all entries of one
     * type together. After them come unrecognised codecs whose clock rate equals that of a chosen
     * one. With opus 111 at 48000 chosen, telephone-event 110 at 48000 is kept and one at 8000 is
     * dropped. The result is space-separated with a trailing space, and empty if nothing matched.
     */
    private String listAudioCodecNumbers(HashMap<CodecSet.AudioCodecType, ArrayList<RtpMapEntry>> codecMap, ArrayList<RtpMapEntry> codecMapExtraEntries){
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<Integer> matchedRtpMapClockRates = new ArrayList<>();
        for (CodecSet.AudioCodecType codecType:Configuration.getInstance().getPreferredCodecSet().audioCodecs){
            if (codecMap.containsKey(codecType)){
                for (RtpMapEntry preferredRtpMapEntry : codecMap.get(codecType)){
                    stringBuilder.append(preferredRtpMapEntry.payloadType).append(" ");
                    matchedRtpMapClockRates.add(preferredRtpMapEntry.clockRate);
                }
            }
        }
        for (RtpMapEntry extraRtpMapEntry : codecMapExtraEntries){
            if (matchedRtpMapClockRates.contains(extraRtpMapEntry.clockRate)){
                stringBuilder.append(extraRtpMapEntry.payloadType).append(" ");
            }
        }
        return stringBuilder.toString();
    }

    private String listVideoCodecNumbers(String sdp, HashMap<CodecSet.VideoCodecType, ArrayList<RtpMapEntry>> codecMap, ArrayList<RtpMapEntry> codecMapExtraEntries){
        StringBuilder stringBuilder = new StringBuilder();
        ArrayList<Integer> matchedRtpMapClockRates = new ArrayList<>();
        ArrayList<Integer> matchedFmtpAptNumbers = new ArrayList<>();
        for (CodecSet.VideoCodecType codecType:Configuration.getInstance().getPreferredCodecSet().videoCodecs){
            if (codecMap.containsKey(codecType)){
                for (RtpMapEntry rtpMapEntry : codecMap.get(codecType)){
                    stringBuilder.append(rtpMapEntry.payloadType).append(" ");
                    matchedRtpMapClockRates.add(rtpMapEntry.clockRate);

                    // The bracket is a character class matching one '\r', '\n' or '|', so apt=96
                    // must be directly followed by one of them. "a=fmtp:97 apt=96\r\n" adds 97,
                    // while "apt=961" does not match. The captured number must parse as an
                    // integer.
                    Pattern fmtpAptNumberPattern = Pattern.compile("a=fmtp:(.+?) apt="+rtpMapEntry.payloadType+"[\\r|\\r\\n]");
                    Matcher fmtpAptNumberMatcher = fmtpAptNumberPattern.matcher(sdp);
                    while (fmtpAptNumberMatcher.find()) {
                        matchedFmtpAptNumbers.add(Integer.parseInt(fmtpAptNumberMatcher.group(1)));
                    }
                }
            }
        }
        for (RtpMapEntry extraRtpMapEntry : codecMapExtraEntries){
            // rtx entries are never kept for their clock rate. They are kept only when an fmtp apt
            // line ties them to a chosen codec.
            if (!extraRtpMapEntry.codecName.equals("rtx")){
                if (matchedRtpMapClockRates.contains(extraRtpMapEntry.clockRate)){
                    stringBuilder.append(extraRtpMapEntry.payloadType).append(" ");
                }
            }
            if (matchedFmtpAptNumbers.contains(extraRtpMapEntry.payloadType)){
                stringBuilder.append(extraRtpMapEntry.payloadType).append(" ");
            }
        }

        // Add the payload numbers of red codecs and of the fmtp lines that refer to them with apt
        Pattern redPattern = Pattern.compile("(?<=a=rtpmap:).*?(?=\\sred)");
        Matcher redMatcher = redPattern.matcher(sdp);
        while (redMatcher.find()) {
            stringBuilder.append(redMatcher.group(0)).append(" ");
            Pattern ulpfecPattern = Pattern.compile("(?<=a=fmtp:).*?(?=\\sapt="+redMatcher.group(0)+")");
            Matcher ulpfecMatcher = ulpfecPattern.matcher(sdp);
            while (ulpfecMatcher.find()) {
                stringBuilder.append(ulpfecMatcher.group(0)).append(" ");
            }
        }

        return stringBuilder.toString();
    }

    private String replaceCodecList(boolean audioLevel, String sdpLevelStringPiece, String preferredCodecNumbers){
        String sdpLevelStringNew = sdpLevelStringPiece;
        Pattern compiledPattern = Pattern.compile(audioLevel?"^audio.*":"^video.*");
        Matcher audioLevelMatcher = compiledPattern.matcher(sdpLevelStringNew);

        //Re-create the MLINE
        while (audioLevelMatcher.find()){
            String originalMLINE = audioLevelMatcher.group();
            String[] originalMLINESplit = originalMLINE.split(" ");
            // Keeps the media, port and protocol fields and replaces the format list, so "audio 9
            // RTP/SAVPF 111 103 0" with "111 0 " becomes "audio 9 RTP/SAVPF 111 0 ". Without
            // MULTILINE, ^ anchors only at the start of the piece, which is where the split on
            // "m=" leaves the media type. '.' stops before '\r', so the line ending is kept. An
            // m-line with fewer than three fields throws.
            sdpLevelStringNew = sdpLevelStringNew.replace(originalMLINE, originalMLINESplit[0]+
                    " "+originalMLINESplit[1]+
                    " "+originalMLINESplit[2]+
                    " "+preferredCodecNumbers);
        }

        Pattern rtpMapPattern = Pattern.compile("a=rtpmap:.*");

        // Delete all codec attributes that are listed in not used payload number
        Matcher rtpMapMatcher = rtpMapPattern.matcher(sdpLevelStringNew);
        // The matcher scans the text as it was before any removal, so every rtpmap line is still
        // visited after sdpLevelStringNew is reassigned.
        while (rtpMapMatcher.find()){
            String payloadNumber = rtpMapMatcher.group().split(":")[1].split(" ")[0];
            // Entries in the list end with a space, so the payload number is looked up with one on
            // each side, and a space is put before the list.
            if (!(" "+preferredCodecNumbers).contains(" "+payloadNumber+" ")){
                // Matches the rtpmap, fmtp and rtcp-fb lines with ":<payload>" followed by
                // whitespace. Only lines ending in "\r\n" are removed.
                Pattern propertyLinesPattern = Pattern.compile("a=(?:rtpmap|fmtp|rtcp-fb):"+payloadNumber+"\\s.*");
                Matcher propertyLinesMatcher = propertyLinesPattern.matcher(sdpLevelStringNew);
                ArrayList<String> propertyLinesToRemove = new ArrayList<>();
                while (propertyLinesMatcher.find()){
                    String propertyLine = propertyLinesMatcher.group();
                    propertyLinesToRemove.add(propertyLine);
                }
                for (String propertyLineToRemove : propertyLinesToRemove){
                    sdpLevelStringNew = sdpLevelStringNew.replace(propertyLineToRemove+"\r\n", "");
                }
            }
        }

        return sdpLevelStringNew;
    }

    /**
     * This method checks if the SDP video level contains an "a=crypto" line, in case it does not, then
     * it checks the audio level. If found, the line is added to the end of the SDP video level.
     *
     * @param sdp_G This is the string SDP that will be checked for a proper crypto key.
     *
     * @return String This is a proper SDP String to which the "a=crypto" line was added
     */
    public String checkCyrptoForVideoLevel(String sdp_G){
        // A null or empty video level returns the SDP unchanged.
        String sdpStringNew = sdp_G;
        String[] sdpLevelStringPieces =
                SDPParser.parseSDPStr(sdpStringNew, SDPLevel.SDPLevels.VIDEO);
        if (sdpLevelStringPieces != null){
            if (sdpLevelStringPieces.length != 0){
                ArrayList<String> sdpLevelStringPiecesArrayList = new ArrayList<>(Arrays.asList(sdpLevelStringPieces));
                if (!checkLevelIncludesLine(sdpLevelStringPiecesArrayList, cryptoLineDefinition)){
                    LogManager.log(Constants.LogLevel.WARNING, TAG, "SDP does not contain any "+cryptoLineDefinition+" line in video level");
                    String[] audioSdpLevelStringPieces =
                            SDPParser.parseSDPStr(sdpStringNew, SDPLevel.SDPLevels.AUDIO);
                    ArrayList<String> audioSdpLevelStringPiecesArrayList = new ArrayList<>(Arrays.asList(audioSdpLevelStringPieces));
                    String cryptoKeyAudioLine = getLineFromLevel(audioSdpLevelStringPiecesArrayList,cryptoLineDefinition);
                    if (cryptoKeyAudioLine != null){
                        ArrayList<String> videoSdpLevelStringPiecesNew = new ArrayList<>(sdpLevelStringPiecesArrayList);
                        videoSdpLevelStringPiecesNew.add(cryptoKeyAudioLine);
                        // sdpStringNew changes only if the video lines occur in the SDP exactly as
                        // joined here, each followed by "\n". The first crypto line of the audio
                        // level is appended after them.
                        sdpStringNew = sdpStringNew.replace(convertArrayListToString(sdpLevelStringPiecesArrayList), convertArrayListToString(videoSdpLevelStringPiecesNew));
                        LogManager.log(Constants.LogLevel.INFO, TAG, cryptoLineDefinition+"  is added to video level of SDP");
                        sdpLevelStringPiecesArrayList.add(cryptoKeyAudioLine);
                    }
                    else{
                        LogManager.log(Constants.LogLevel.WARNING, TAG, cryptoLineDefinition+" can not be added to video level of SDP");
                    }
                }
            }
        }

        return sdpStringNew;
    }

    /**
     *
     * This is a method that modifies the preferred codec list on the SDP according to the setting chosen on
     * the configuration setter
     *
     * @param sdp_G The string SDP to be modified
     * @param preferredCodecNumbers The preferred numbers to apply
     * @return sdpStringNew_G Returns the SDP
     */
    public String setPreferredCodecs(String sdp_G, String preferredCodecNumbers){
        LogManager.log(Constants.LogLevel.INFO, TAG, "Setting preferred codecs");
        String sdpStringNew_G;
        // Piece 0 is the session part, and each later piece starts with its media type. The merge
        // puts "m=" back between every piece, so an "m=" inside some other line is restored as
        // well. The fragment after such an "m=" is left unchanged unless it starts with audio or
        // video.
        String[] sdpLevelStringPieces_G =
                sdp_G.split("m=");
        String[] sdpLevelStringPiecesNew =
                new String[sdpLevelStringPieces_G.length];
        for (int i = 0; i < sdpLevelStringPieces_G.length;i++){
            if (sdpLevelStringPieces_G[i].startsWith("audio")){
                String preferredAudioCodecNumbers;
                // A null or empty configured list leaves the level as it is. Otherwise the m-line
                // is rewritten even when no payload matched, which leaves it with no formats and
                // strips its payload attribute lines.
                if (Configuration.getInstance().getPreferredCodecSet().audioCodecs != null &&
                        Configuration.getInstance().getPreferredCodecSet().audioCodecs.length != 0){
                    preferredAudioCodecNumbers = createPreferredAudioCodecList(sdpLevelStringPieces_G[i], preferredCodecNumbers);
                    sdpLevelStringPiecesNew[i] = replaceCodecList(true, sdpLevelStringPieces_G[i],preferredAudioCodecNumbers);
                }
                else{
                    sdpLevelStringPiecesNew[i] = sdpLevelStringPieces_G[i];
                    LogManager.log(Constants.LogLevel.INFO, TAG, "Audio preferred codec list is null. Audio codec list will not modified.");
                }
            }
            else if (sdpLevelStringPieces_G[i].startsWith("video")){
                String preferredVideoCodecNumbers;
                if (Configuration.getInstance().getPreferredCodecSet().videoCodecs != null &&
                        Configuration.getInstance().getPreferredCodecSet().videoCodecs.length != 0){
                    preferredVideoCodecNumbers = createPreferredVideoCodecList(sdpLevelStringPieces_G[i], preferredCodecNumbers);
                    sdpLevelStringPiecesNew[i] = replaceCodecList(false, sdpLevelStringPieces_G[i], preferredVideoCodecNumbers);
                }
                else{
                    sdpLevelStringPiecesNew[i] = sdpLevelStringPieces_G[i];
                    LogManager.log(Constants.LogLevel.INFO, TAG, "Video preferred codec list is null. Video codec list will not modified.");
                }
            }
            else{
                sdpLevelStringPiecesNew[i] = sdpLevelStringPieces_G[i];
            }
        }

        // Merge edited SDP pieces back into one SDP
        sdpStringNew_G = sdpLevelStringPiecesNew[0];
        for (int i = 1; i < sdpLevelStringPiecesNew.length; i++){
            sdpStringNew_G = sdpStringNew_G+ "m=" +sdpLevelStringPiecesNew[i];
        }

        return sdpStringNew_G;
    }

    private final class RtpMapEntry{
        public String codecName;
        public Integer clockRate;
        public Integer payloadType;
        /**
         * Arguments are name, payload type and clock rate, which is not the field order.
         */
        public RtpMapEntry(String codecName, Integer payloadType, Integer clockRate){
            this.codecName = codecName;
            this.clockRate = clockRate;
            this.payloadType = payloadType;
        }
    }
}
