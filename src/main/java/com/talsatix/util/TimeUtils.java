package com.talsatix.util;

import android.os.Build;
import android.support.annotation.NonNull;

import com.ixroto.kandy.api.KandySdk;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class TimeUtils {

    /**
     * Utility method for converting milliseconds to seconds depending on OS
     */
    public static long millisToSeconds(long milliseconds) {
        // Both branches truncate toward zero, for example 1999 ms gives 1 s. TimeUnit is only used
        // from API level GINGERBREAD up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return TimeUnit.MILLISECONDS.toSeconds(milliseconds);
        }
        return milliseconds / 1000;
    }

    @NonNull
    public static Date toDate(long utcTimeSeconds) {
        return new Date(utcTimeSeconds + KandySdk.getSession().c());
    }

    /**
     * Determines how many days between 2 dates. Should be passed in UTC milliseconds from epoch
     */
    public static long daysBetween(long utcMillisDate1, long utcMillisDate2) {
        // Counts UTC day boundaries, not 24-hour spans. 23:00 on one day and 01:00 the next give
        // 1. Argument order doesn't matter.
        long millisInDay = 1000 * 60 * 60 * 24;
        long utcDateDays1 = utcMillisDate1 / millisInDay; // Days since 1970
        long utcDateDays2 = utcMillisDate2 / millisInDay; // Days since 1970
        return Math.abs(utcDateDays1 - utcDateDays2);
    }
}
