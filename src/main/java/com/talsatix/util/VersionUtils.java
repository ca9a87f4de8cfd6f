package com.talsatix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Utility class for version comparison
 */
public final class VersionUtils {

    /**
     * Returns -1, 0 or 1 comparing dot-separated numeric parts. Null input throws, and a
     * non-numeric part at the first textual difference throws NumberFormatException.
     */
    public static Integer compareVersions(String str1, String str2) {
        List<String> vals1 = new ArrayList<>(Arrays.asList(str1.split("\\.")));
        List<String> vals2 = new ArrayList<>(Arrays.asList(str2.split("\\.")));
        // pad the shorter version with zeros
        while (vals1.size() != vals2.size()) {
            if (vals1.size() < vals2.size()) {
                vals1.add("0");
            } else {
                vals2.add("0");
            }
        }
        // After padding both lists have equal length. So "1.2" and "1.2.0" compare equal.
        int i = 0;

        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.size() && i < vals2.size() && partsEqual(vals1.get(i), vals2.get(i))) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.size() && i < vals2.size()) {
            // Parts are compared as numbers, so "1.10" is greater than "1.9", and "1.02" equals
            // "1.2".
            int diff = Integer.valueOf(vals1.get(i)).compareTo(Integer.valueOf(vals2.get(i)));
            return Integer.signum(diff);
        } else {
            // the strings are equal
            return Integer.signum(vals1.size() - vals2.size());
        }
    }

    private static boolean partsEqual(String a, String b) {
        return a.equals(b) || Integer.valueOf(a).equals(Integer.valueOf(b));
    }
}
