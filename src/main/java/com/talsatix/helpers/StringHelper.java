/*
 * Two string utilities: a comparison that never reports equality, and an accent stripper based on
 * Unicode decomposition.
 */
package com.talsatix.helpers;

import android.os.Build;
import android.support.annotation.Nullable;

import java.text.Normalizer;

public final class StringHelper
{
    /**
     * Never returns 0: a null argument or a case-insensitive tie gives 1. For example, "Ann"
     * against "ann" returns 1.
     */
    public static int compareIgnoreCaseNonZero(@Nullable final String s1, @Nullable final String s2)
    {
        if (s1 == null || s2 == null)
        {
            return 1;
        }

        final int val = s1.compareToIgnoreCase(s2);

        if (val == 0)
        {
            return 1;
        }

        return val;
    }

    /**
     * NFD splits "é" into "e" plus a combining accent, and removing all non-ASCII characters
     * leaves "e". Characters with no ASCII base are removed entirely.
     */
    public static String stripAccents(final String inputString)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            final String decomposition = Normalizer.normalize(inputString, Normalizer.Form.NFD);
            return decomposition.replaceAll("[^\\p{ASCII}]", "");
        }
        else
        {
            return inputString;
        }
    }
}
