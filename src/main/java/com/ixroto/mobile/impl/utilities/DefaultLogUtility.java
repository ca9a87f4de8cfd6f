/*
 * Sends SDK log calls to android.util.Log. ERROR, WARNING and INFO map to Log.e, Log.w and Log.i,
 * and every other level goes to Log.d.
 */
package com.ixroto.mobile.impl.utilities;

import android.util.Log;

import com.ixroto.mobile.api.utilities.Constants;
import com.ixroto.mobile.api.utilities.LoggingInterface;

public class DefaultLogUtility implements LoggingInterface {
    @Override
    public void log(Constants.LogLevel logLevel, String tag, String msg) {
        if (logLevel == Constants.LogLevel.ERROR) {
            Log.e(tag, msg);
        } else if (logLevel == Constants.LogLevel.WARNING) {
            Log.w(tag, msg);
        } else if (logLevel == Constants.LogLevel.INFO) {
            Log.i(tag, msg);
        } else {
            // Covers every level other than ERROR, WARNING and INFO, such as TRACE_WEBRTC, so
            // those messages log at debug priority.
            Log.d(tag, msg);
        }
    }

    @Override
    public void log(Constants.LogLevel logLevel, String tag, String msg, Exception exception) {

        // Uses the same level mapping as the three-argument form, but passes the exception so Log
        // also prints its stack trace.
        if (logLevel == Constants.LogLevel.ERROR) {
            Log.e(tag, msg,exception);
        } else if (logLevel == Constants.LogLevel.WARNING) {
            Log.w(tag, msg,exception);
        } else if (logLevel == Constants.LogLevel.INFO) {
            Log.i(tag, msg,exception);
        } else {
            Log.d(tag, msg,exception);
        }
    }

}
