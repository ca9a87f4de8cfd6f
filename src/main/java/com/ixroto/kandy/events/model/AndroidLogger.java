/*
 * Adapts the SDK's Logger interface to Android's Log class, turning an integer level into the
 * matching Log call, with or without an attached Throwable.
 */
package com.ixroto.kandy.events.model;

import android.util.Log;

import com.ixroto.kandy.api.error.Logger;

public final class AndroidLogger implements Logger {

    // levels: 1 error, 2 warn, 3 info, 5 verbose, anything else debug
    @Override
    public final void log(int type, String tag, String msg) {
        // Level 4 has no case of its own, so it is written at debug like any other unlisted value.
        switch (type) {
            case 1:
                Log.e(tag, msg);
                break;
            case 3:
                Log.i(tag, msg);
                break;
            case 2:
                Log.w(tag, msg);
                break;
            case 5:
                Log.v(tag, msg);
                break;
            default:
                Log.d(tag, msg);
                break;
        }
    }

    @Override
    public final void log(int type, String tag, String msg, Throwable t) {
        // Uses the same level mapping as the two-argument form, and passes the Throwable on to Log
        // so its stack trace is printed with the message.
        switch (type) {
            case 1:
                Log.e(tag, msg, t);
                break;
            case 3:
                Log.i(tag, msg, t);
                break;
            case 2:
                Log.w(tag, msg, t);
                break;
            case 5:
                Log.v(tag, msg, t);
                break;
            default:
                Log.d(tag, msg, t);
                break;
        }
    }

}
