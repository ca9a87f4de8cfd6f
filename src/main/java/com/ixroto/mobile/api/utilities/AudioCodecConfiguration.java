package com.ixroto.mobile.api.utilities;

/**
 * Holds Opus settings. For the int fields, -1 means no value is set: the WebRTC default applies
 * and getOpusFmtpLine leaves that parameter out.
 */
public class AudioCodecConfiguration {

    private final String
            TAG =
            AudioCodecConfiguration.class.getSimpleName();    //Tag constant for location identifier
    private int maxAverageBitRate = -1;
    private int maxPlaybackRate   = -1;
    /**
     * Stored and returned by getPtime, but never written into the FMTP line, which always carries
     * minptime=3 instead.
     */
    private int ptime        = -1;
    /**
     * These initial values are what WEBRTC_DEFAULT_SET keeps: FEC on, DTX off, and all limits
     * unset.
     */
    private boolean fec = true;
    private boolean dtx = false;

    /* Default values for MOBILESDK_PREFERRED_SET configuration*/
    private final int MOBILESDK_PREFERRED_MAX_AVERAGE_BITRATE = 20000;
    private final int MOBILESDK_PREFERRED_PLAYBACK_RATE       = 16000;
    private final int MOBILESDK_PREFERRED_DEFAULT_PTIME  = 60;

    /**
     * Defines type of internal default settings. Used to initializing the class
     */

    public enum DefaultConfigurationType {
            MOBILESDK_PREFERRED_SET, //<   Used for MobileSDK's preferred configurations
            WEBRTC_DEFAULT_SET       //<   Used for WebRTC's defaults (empty) configurations
        }

    /**
     * <p>AudioCodecConfiguration class is used to setting and getting configurations about OPUS Codec.</p>
     * <p>
     * With {@link com.ixroto.mobile.api.utilities.AudioCodecConfiguration.DefaultConfigurationType#MOBILESDK_PREFERRED_SET}
     * the Codec will use MobileSDK's preferred configurations. If WEBRTC_DEFAULT_SET parameter
     * is used, WebRTC's defaults will be used. Configurations can be changed later on with related
     * setter functions
     * </p>
     *
     * @param defaultConfigurationType {@link com.ixroto.mobile.api.utilities.AudioCodecConfiguration.DefaultConfigurationType}
     */
    public AudioCodecConfiguration(DefaultConfigurationType defaultConfigurationType) {


        // Only the preferred set changes the field initialisers; WEBRTC_DEFAULT_SET and null both
        // keep them as they are.
        if(defaultConfigurationType == DefaultConfigurationType.MOBILESDK_PREFERRED_SET) {
            this.maxAverageBitRate = this.MOBILESDK_PREFERRED_MAX_AVERAGE_BITRATE;
            this.maxPlaybackRate = this.MOBILESDK_PREFERRED_PLAYBACK_RATE;
            this.ptime = this.MOBILESDK_PREFERRED_DEFAULT_PTIME;
            this.fec = true;
            // DTX is the one value here that differs from its initialiser, which leaves it off.
            this.dtx = true;
        }


    }

    /**
     * Get OPUS codec's DTX (Discontinuous Transmission) value. Returns true when DTX is ON, false when OFF
     */
    public boolean getOpusDtx() {
        return this.dtx;
    }

    /**
     * Get OPUS codec's FEC (Forward Error Correction) value. Returns true when FEC is ON, false when OFF
     */
    public boolean getOpusFec() {
        return this.fec;
    }

    /**
     * Get OPUS codec's FMTP value. Parameter takes some Opus-codec related configurations and results
     * as an FMTP line. e.g. (minptime=3;useinbandfec=1).
     */
    public String getOpusFmtpLine() {
        // Example with MOBILESDK_PREFERRED_SET:
        // "minptime=3;useinbandfec=1;maxplaybackrate=16000;maxaveragebitrate=20000;usedtx=1". With
        // WEBRTC_DEFAULT_SET: "minptime=3;useinbandfec=1".
        String fmtpLine = "";

        fmtpLine = fmtpLine + "minptime=3;";
        fmtpLine = fmtpLine + "useinbandfec=" + (this.fec?"1":"0") + ";";

        if(this.maxPlaybackRate != -1)
            fmtpLine = fmtpLine + "maxplaybackrate=" + String.valueOf(this.maxPlaybackRate) + ";";
        if(this.maxAverageBitRate != -1)
            fmtpLine = fmtpLine + "maxaveragebitrate=" + String.valueOf(this.maxAverageBitRate)+ ";";
        // Every part ends in ';' and useinbandfec is always written, so the string is never empty
        // here and the strip below always removes a ';'.
        fmtpLine = fmtpLine + ((this.dtx)?"usedtx=1;":"");

        //Remove last ';'
        fmtpLine = fmtpLine.replaceFirst(".$","");

        return fmtpLine;
    }

    /**
     * Get OPUS codec's max average bit rate value
     */
    public int getOpusMaxAverageBitRate() {
        return this.maxAverageBitRate;
    }

    /**
     * Get OPUS codec's max playback rate value
     */
    public int getOpusMaxPlaybackRate() {
        return this.maxPlaybackRate;
    }

    /**
     * Get OPUS codec's ptime (The duration of a packet in an audio RTP stream).
     * The possible values for ptime in OPUS Codec:
     * 3, 5, 10, 20, 40, 60 , or an Opus frame size rounded up the next full integer value,
     */
    public int getPtime() {
        return this.ptime;
    }

    /**
     * Set OPUS codec's DTX (Discontinuous Transmission) value.
     *
     * @param dtx true for ON, false for OFF
     */
    public void setOpusDtx(boolean dtx) {
        this.dtx = dtx;

        LogManager.log(Constants.LogLevel.INFO, TAG,"DTX set as: "+this.dtx);
    }

    /**
     * Set OPUS codec's FEC (Forward Error Correction) value.
     *
     * @param fec true for ON, false for OFF
     */
    public void setOpusFec(boolean fec) {
        this.fec = fec;

        LogManager.log(Constants.LogLevel.INFO, TAG,"FEC set as: "+this.fec);
    }

    /**
     * Set OPUS codec's MaxAverageBitRate value.
     *
     * @param maxAverageBitRate (6000 - 510000) bits/s, or -1 for WebRTC defaults
     */
    public void setOpusMaxAverageBitRate(int maxAverageBitRate) {
        // Inclusive range 6000 to 510000. Any other value except -1 is only logged, and the
        // previous value stays.
        if(maxAverageBitRate >= 6000 && maxAverageBitRate <= 510000){
            this.maxAverageBitRate = maxAverageBitRate;

            LogManager.log(Constants.LogLevel.INFO, TAG,"MaxAverageBitRate set as: "+maxAverageBitRate);
        }
        else if(maxAverageBitRate == -1){
            this.maxAverageBitRate = maxAverageBitRate;

            LogManager.log(Constants.LogLevel.INFO, TAG,"MaxAverageBitRate set as -1 , WebRTC defaults will be use for this parameter");
        }
        else
            LogManager.log(Constants.LogLevel.ERROR, TAG,"MaxAverageBitRate couldn't set because it is not in specified range.");
    }

    /**
     * Set OPUS codec's MaxPlaybackRate value
     *
     * @param maxPlaybackRate (8000 - 48000), or -1 for WebRTC defaults
     */
    public void setOpusMaxPlaybackRate(int maxPlaybackRate) {
        // Inclusive range 8000 to 48000. Values outside it, other than -1, are logged and leave
        // the previous value in place.
        if(maxPlaybackRate >= 8000 && maxPlaybackRate <= 48000){
            this.maxPlaybackRate = maxPlaybackRate;

            LogManager.log(Constants.LogLevel.INFO, TAG,"MaxPlaybackRate set as: "+maxPlaybackRate);
        }
        else if(maxPlaybackRate == -1){
            this.maxPlaybackRate = maxPlaybackRate;

            LogManager.log(Constants.LogLevel.INFO, TAG,"MaxPlayBackRate set as -1 , WebRTC defaults will be use for this parameter");
        }
        else
            LogManager.log(Constants.LogLevel.ERROR, TAG,"MaxPlaybackRate couldn't set because it is not in specified range.");
    }

    /**
     * Set OPUS codec's ptime value
     *
     * @param ptime Possible values: 3, 5, 10, 20, 40, 60, or an arbitrary multiple of an Opus frame size
     *              rounded up to the next full integer value, up to a maximum value of 120; -1 for WebRTC defaults.
     */
    public void setPtime(int ptime) {
        // Inclusive range 3 to 120. Other values except -1 are logged and ignored.
        if(ptime >= 3 && ptime <= 120){
            // Accepts ptime when ptime or ptime - 0.5 is a multiple of 2.5. For example, 3, 5, 8,
            // 10, 13 and 60 pass; 4, 6 and 7 are rejected and the old value is kept. Halves and
            // 2.5 are exact in double, so the modulo test is exact.
            if(!(((((double)ptime)-0.5)%2.5 == 0) || ((((double)ptime)%2.5) == 0)))
                LogManager.log(Constants.LogLevel.ERROR, TAG,"Possible values for ptime are 3, 5, 10, 20, 40, 60, or an arbitrary\n" +
                        "      multiple of an Opus frame size rounded up to the next full integer\n" +
                        "      value, up to a maximum value of 120.");
            else {
                this.ptime = ptime;

                LogManager.log(Constants.LogLevel.INFO, TAG,"Ptime set as: "+ptime);
            }
        }
        else if(ptime == -1){
            this.ptime = ptime;

            LogManager.log(Constants.LogLevel.INFO, TAG,"Ptime set as -1 , WebRTC defaults will be use for this parameter");
        }
        else
            LogManager.log(Constants.LogLevel.ERROR, TAG,"Ptime couldn't set because it is not in specified range.");
    }
}
