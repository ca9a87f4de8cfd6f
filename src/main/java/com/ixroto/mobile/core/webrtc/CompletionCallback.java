/*
 * No-argument callback interface; onComplete signals that a piece of work has finished.
 */
package com.ixroto.mobile.core.webrtc;

interface CompletionCallback {
    void onComplete();
}
