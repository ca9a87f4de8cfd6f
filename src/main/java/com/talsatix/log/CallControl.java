/*
 * Declares the controls for one call: attaching and detaching a video view, asking whether the
 * call is active, running call actions, and the begin, finish and release steps. Extending the
 * three listener interfaces means one object also receives their connection, call service and
 * quality events.
 */
package com.talsatix.log;

import android.support.annotation.NonNull;
import android.view.View;

import com.ixroto.kandy.api.services.calls.CallServiceListener;
import com.talsatix.camera.quality.MosListener;

public interface CallControl extends com.ixroto.kandy.api.a.ConnectionStatusListener, CallServiceListener, MosListener
{
    void attachView(@NonNull View video);

    void detachView(@NonNull View video);

    boolean isActive();

    void performAction(@NonNull CallAction action);

    void performAction(@NonNull CallAction action, int duration, @NonNull String transferAddress);

    void begin();

    void finish();

    void release();

    /**
     * Each action carries a readable label that getHuman returns. Where the constant joins words
     * with underscores, the label uses spaces, so START_VIDEO_SHARING gives "START VIDEO SHARING".
     */
    enum CallAction
    {
        HANGUP("HANGUP"), TRANSFER("TRANSFER"), HOLD("HOLD"), UNHOLD("UNHOLD"),
        START_VIDEO_SHARING("START VIDEO SHARING"), STOP_VIDEO_SHARING("STOP VIDEO SHARING"),
        MUTE("MUTE"), UNMUTE("UNMUTE"),
        REJECT("REJECT"), ESTABLISH("ESTABLISH");

        private String mHumanType;

        CallAction(String humanType)
        {
            mHumanType = humanType;
        }

        public String getHuman()
        {
            return mHumanType;
        }
    }
}
