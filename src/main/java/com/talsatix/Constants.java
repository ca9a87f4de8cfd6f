/*
 * Holds app-wide static values. The static initializer sets the tags and reads the invite count
 * from FeatureConfig. The version strings and code stay null or zero until loadVersionInfo reads
 * the package info. That method adjusts the version name by the configured "appVersionDelta" in
 * two ways. The full version adds the delta's integer part to the leading number. The short
 * version subtracts each delta part from the matching version part.
 */
package com.talsatix;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;

import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

public class Constants {
    private static byte seed;
    private static String versionFullName;
    private static String versionShort;
    private static int versionCode;
    private static boolean initialized;

    static {
        Constants.seed = 71;
        Constants.testCallTag = "fring-test-call";
        Constants.friendTag = "fring-friend";

        FeatureConfig.getConfigVersion();
        inviteMessageTimes = FeatureConfig.getInt("times_for_invite_message_to_appear");
    }

    @NonNull
    private static String testCallTag;
    @NonNull
    private static String friendTag;
    public static final int inviteMessageTimes;

    public static void loadVersionInfo(@NonNull Context context) {
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final String versionName = packageInfo.versionName;
            // A search that starts at the first '.' finds that same '.', so indexOf is the first
            // dot's position. A versionName with no dot gives -1 and makes substring throw.
            final int indexOf = versionName.indexOf(46, versionName.indexOf(46));
            final int intValue = Integer.valueOf(versionName.substring(0, indexOf));
            final String string = Float.toString(FeatureConfig.getFloat("appVersionDelta"));
            final int intValue2 = Integer.valueOf(string.substring(0, string.indexOf(46)));
            // The two ints are added before the string is joined, so "3.5.2" with a delta of 1.0
            // gives 3 + 1 = 4 followed by ".5.2", which is "4.5.2".
            Constants.versionFullName = intValue + intValue2 + versionName.substring(indexOf);
            Constants.versionShort = adjustVersion(packageInfo.versionName);
            Constants.versionCode = packageInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
            LogManager.logger.error("Exception: obtainFromContext(): " + ex.toString());
        }
        // Set even when the package lookup failed, and then the version fields keep their unset
        // values.
        Constants.initialized = true;
    }

    // Subtracts the configured version delta from each version part that is larger than it.
    @NonNull
    private static String adjustVersion(@NonNull final String s) {
        final String[] split = s.split("\\.");
        final String[] split2 = Float.toString(FeatureConfig.getFloat("appVersionDelta")).split("\\.");
        final StringBuilder sb = new StringBuilder();
        // Example: "4.5.2" with a delta of 1.0 splits the delta into ["1","0"]. This gives 4-1=3,
        // then 5 (5-0), then 2 unchanged because no delta part remains, so the result is "3.5.2".
        for (int i = 0; i < split.length; ++i) {
            int int1 = Integer.parseInt(split[i]);
            if (i < split2.length) {
                final int int2 = Integer.parseInt(split2[i]);
                if (int1 > int2) {
                    int1 -= int2;
                }
            }
            String s2;
            if (i == 0) {
                s2 = "";
            }
            else {
                s2 = ".";
            }
            sb.append(s2);
            sb.append(int1);
        }
        return sb.toString();
    }

    public static boolean isInitialized() {
        return Constants.initialized;
    }

    public static String getFullVersion() {
        return Constants.versionFullName;
    }

    public static String getShortVersion() {
        return Constants.versionShort;
    }

    @NonNull
    public static String getTestCallTag() {
        return Constants.testCallTag;
    }
}
