package com.ixroto.mobile.api.utilities;

import com.ixroto.mobile.api.utilities.exception.MobileException;

import java.util.Collections;
import java.util.Map;

/**
 * Codec to be replaced, associated with a payload number.
 */
public class CodecToReplace {

    private static final String TAG                   = CodecToReplace.class.getSimpleName();

    private String codecDefinition;
    private String payloadNumber;
    private Map<String, String> customProperties;

    /**
     * Private, so instances come only from create, and every stored payload number has passed its
     * check.
     */
    private CodecToReplace( String codecDefinition, String payloadNumber, Map<String, String> customProperties  )
    {
        this.codecDefinition    = codecDefinition;
        this.payloadNumber      = payloadNumber;
        this.customProperties   = customProperties;
    }

    /**
     * Uses an empty, immutable map when no custom properties are given.
     */
    public static CodecToReplace create(   String codecDefinition  , String payloadNumber         ) throws MobileException {
        return create(codecDefinition, payloadNumber, Collections.<String, String>emptyMap());
    }

    /**
     * Create replaced codec definition
     * @param codecDefinition
     *          Codec definition
     * @param payloadNumber
     *          Payload number to set
     * @param customProperties
     *          Custom properties to set
     * @return
     *          Codec - payload number association
     * @throws MobileException
     *          If payload number is invalid or out of range (96-127)
     */
    public static CodecToReplace create(   String codecDefinition  , String payloadNumber, Map<String, String> customProperties       ) throws MobileException {
        final int payload;
        try {
            // Null, empty or non-numeric input throws NumberFormatException, which is mapped to
            // MobileException 4006.
            payload = Integer.parseInt(payloadNumber);
        } catch (NumberFormatException e) {
            throw new MobileException(Constants.ErrorCodes.VALIDITY_FAILURE, "Payload Number is invalid: " + payloadNumber);
        }
        // 96 to 127 inclusive is the dynamic RTP payload type range. Both failures use code 4006;
        // only this one is logged.
        if (payload > 127 || payload < 96) {
            LogManager.log(Constants.LogLevel.ERROR, TAG,"Payload Number is out of range (96-127): "+payloadNumber);
            throw new MobileException(Constants.ErrorCodes.VALIDITY_FAILURE, "Payload Number is out of range (96-127): " + payloadNumber);
        }
        // The original string is kept, not the parsed number, so input such as "+100" passes and
        // is stored with its sign.
        return new CodecToReplace(codecDefinition, payloadNumber, customProperties);
    }

    public String getCodecDefinition() {
        return codecDefinition;
    }

    /**
     * Returns the stored map itself; create does not copy it.
     */
    public Map<String, String> getCustomProperties() {
        return customProperties;
    }

    public String getPayloadNumber() {
        return payloadNumber;
    }
}
