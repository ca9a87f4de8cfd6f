/*
 * Guesses whether the device is rooted from three signals: build tags containing "test-keys", a su
 * binary or Superuser.apk at fixed paths, and output from running which su. isRooted
 * short-circuits, so a later check runs only when the earlier ones return false. postIfRooted runs
 * the checks on a new thread and posts the runnable to the app's UI handler only when the result
 * is positive.
 */
package com.talsatix.util;

import android.os.Build;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class RootDetectUtils {

    public static boolean isRooted() {
        boolean result;
        // The order puts the cheap property read first and the process spawn last.
        result = checkRootMethod1() || checkRootMethod2() || checkRootMethod3();
        return result;
    }

    /**
     * Runs the root checks on a background thread and posts the runnable
     * to the UI handler if the device is rooted.
     */
    public static void postIfRooted(final Runnable runnable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null runnable skips all the checks, because && stops before isRooted.
                if (runnable != null && isRooted()) {
                    KandyApplication.getInstance().getUiHandler().post(runnable);
                }
            }
        }).start();
    }

    private static boolean checkRootMethod1() {
        String buildTags = Build.TAGS;
        // Build.TAGS can be null, and the guard treats that as not rooted.
        boolean result = buildTags != null && buildTags.contains("test-keys");
        LogManager.debug("RootDetectUtils:checkRootMethod1() root detected: " + result);
        return result;
    }

    private static boolean checkRootMethod2() {
        String[] paths = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                LogManager.debug("RootDetectUtils:checkRootMethod2() root detected: true, path: " + path);
                return true;
            }
        }
        LogManager.debug("RootDetectUtils:checkRootMethod2() root detected: false");
        return false;
    }

    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            // If the which binary is absent, exec throws and the catch returns false.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Any output line counts as a match, because which prints nothing when su is not
            // found.
            if (in.readLine() != null) {
                LogManager.debug("RootDetectUtils:checkRootMethod3() root detected: true");
                return true;
            } else {
                LogManager.debug("RootDetectUtils:checkRootMethod3() root detected: false");
                return false;
            }
        } catch (Throwable e) {
            LogManager.debug("RootDetectUtils:checkRootMethod3() error: " + e.getMessage());
            return false;
        } finally {
            if (process != null) {
                // The process is destroyed on every path, including the early returns.
                process.destroy();
            }
        }
    }

}
