package com.ixroto.kandy.util;

import android.text.format.DateUtils;

/**
 * Date and time formatter.
 */
public final class TimeFormatter {

    /**
     * Format date and time
     *
     * @param time time which need to be reformat.
     *
     * @return String value represents time relative to now, like "2 minutes ago".
     */
    public static String formatRelative(final long time) {
        // time is in milliseconds since the epoch and is measured against the current clock.
        return DateUtils.getRelativeTimeSpanString(time).toString();
    }
}
