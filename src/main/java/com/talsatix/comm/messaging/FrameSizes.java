/*
 * Holds a table of codec identifiers numbered in blocks of ten per codec family, each converted to
 * a single byte for transmission. Two arrays group the AMR 4.75 and AMR 12.2 variants in their
 * numeric order. convertImei normalises a device identifier string into exactly 15 ASCII letters
 * or digits.
 */
package com.talsatix.comm.messaging;

import android.support.annotation.NonNull;

import com.talsatix.log.LogManager;
import com.talsatix.log.Logger;

public final class FrameSizes {

    public enum CodecType {

        AMR_4_75(0),
        AMR_4_75_1(1),
        AMR_4_75_2(2),
        AMR_4_75_3(3),
        AMR_4_75_4(4),
        AMR_4_75_5(5),
        AMR_4_75_6(6),
        AMR_4_75_7(7),
        AMR_4_75_8(8),
        AMR_4_75_9(9),
        AMR_5_15(10),
        AMR_5_15_1(11),
        AMR_5_15_2(12),
        AMR_5_15_3(13),
        AMR_5_15_4(14),
        AMR_5_15_5(15),
        AMR_5_15_6(16),
        AMR_5_15_7(17),
        AMR_5_15_8(18),
        AMR_5_15_9(19),
        AMR_12_2(20),
        AMR_12_2_1(21),
        AMR_12_2_2(22),
        AMR_12_2_3(23),
        AMR_12_2_4(24),
        AMR_12_2_5(25),
        AMR_12_2_6(26),
        AMR_12_2_7(27),
        AMR_12_2_8(28),
        AMR_12_2_9(29),
        GSM_6_10(30),
        GSM_6_10_1(31),
        GSM_6_10_2(32),
        GSM_6_10_3(33),
        GSM_6_10_4(34),
        GSM_6_10_5(35),
        GSM_6_10_6(36),
        GSM_6_10_7(37),
        GSM_6_10_8(38),
        GSM_6_10_9(39),
        G729_0(40),
        G729_1(41),
        G729_2(42),
        G729_3(43),
        G729_4(44),
        G729_5(45),
        G729_6(46),
        G729_7(47),
        G729_8(48),
        G729_9(49),
        ILBC_0(50),
        ILBC_1(51),
        ILBC_2(52),
        ILBC_3(53),
        ILBC_4(54),
        ILBC_5(55),
        ILBC_6(56),
        ILBC_7(57),
        ILBC_8(58),
        ILBC_9(59),
        SPEEX_8_0(60),
        SPEEX_8_1(61),
        SPEEX_8_2(62),
        SPEEX_8_3(63),
        SPEEX_8_4(64),
        SPEEX_8_5(65),
        SPEEX_8_6(66),
        SPEEX_8_7(67),
        SPEEX_8_8(68),
        SPEEX_8_9(69),
        /**
         * Numbering runs without gaps from 0 to 69, then jumps to 74 for this entry.
         */
        SPEEX_15_4(74);

        int type;

        CodecType(int type) {
            this.type = type;
        }

        /**
         * Every value lies between 0 and 74, so the narrowing cast to byte keeps it unchanged.
         */
        public final byte toByte() {
            return (byte) type;
        }
    }

    /**
     * Variants 0 through 9 of AMR 4.75 in ascending order, so the array index equals the value
     * minus 0; amr122Types does the same for values 20 to 29.
     */
    public static final CodecType amr475Types[] = {
        CodecType.AMR_4_75, CodecType.AMR_4_75_1, CodecType.AMR_4_75_2, CodecType.AMR_4_75_3,
        CodecType.AMR_4_75_4, CodecType.AMR_4_75_5, CodecType.AMR_4_75_6, CodecType.AMR_4_75_7,
        CodecType.AMR_4_75_8, CodecType.AMR_4_75_9
    };

    public static final CodecType amr122Types[] = {
        CodecType.AMR_12_2, CodecType.AMR_12_2_1, CodecType.AMR_12_2_2, CodecType.AMR_12_2_3,
        CodecType.AMR_12_2_4, CodecType.AMR_12_2_5, CodecType.AMR_12_2_6, CodecType.AMR_12_2_7,
        CodecType.AMR_12_2_8, CodecType.AMR_12_2_9
    };

    static Logger logger = LogManager.logger;

    /**
     * Keeps the ASCII letters and digits of the input, up to 15 of them,
     * and pads the result with '0' to 15 characters.
     */
    @NonNull
    public static final String convertImei(@NonNull String imeiStr) {
        logger.debug("FrameSizes:convertIMEI(" + imeiStr + "): +");
        byte[] imeiRes = new byte[15];
        int j = 0;
        // Stops at the end of the input or once 15 characters are kept, whichever comes first; any
        // later characters are ignored.
        for (int i = 0; (i < imeiStr.length()) && (j < 15); i++) {
            char c = imeiStr.charAt(i);
            // Keeps only '0'-'9', 'A'-'Z' and 'a'-'z'; dashes, spaces and non-ASCII characters are
            // dropped, and letter case is kept.
            if (((c >= 0x30) && (c <= 0x39)) ||
                ((c >= 0x41) && (c <= 0x5A)) ||
                ((c >= 0x61) && (c <= 0x7A))) {
                imeiRes[j] = (byte) c;
                j++;
            }
        }
        // Pads with '0' to reach 15 characters, so "AB-12" becomes "AB1200000000000" and an empty
        // input becomes fifteen '0' characters.
        while (j < 15) {
            imeiRes[j++] = 0x30;
        }
        String result = new String(imeiRes);
        logger.debug("FrameSizes:convertIMEI(" + imeiStr + "): - (" + result + ")");
        return result;
    }

}
