/*
 * Stops video on a call for the synchronizer. execute logs a start analytics event and issues the
 * SDK request through call.e. Its listener records the outcome in analytics and the log and relays
 * it. execute then sends a DISABLE_VIDEO participant action through the application's call
 * manager.
 */
package com.talsatix.call.action;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.services.calls.KandyCall;
import com.ixroto.kandy.api.services.calls.CallOperationListener;
import com.ixroto.kandy.api.services.conference.ParticipantAction;
import com.talsatix.KandyApplication;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.log.LogManager;

public final class StopVideoAction extends VideoCallAction {

    private KandyCall call;

    /**
     * Package-private, so only classes in this package, such as the synchronizer, can create a
     * stop-video action.
     */
    StopVideoAction(KandyCall call) {
        this.call = call;
    }

    @Override
    public final void execute(@Nullable final CallOperationListener listener) {
        LogManager.debug("StopVideoAction:execute:  ");



        // Analytics
        GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.STOP_VIDEO, call.e().a(), 0);


        // Relaying the result lets the synchronizer clear requestSent and run a parked action. A
        // null listener leaves only the analytics and log entries.
        call.e(new CallOperationListener() {
            @Override
            public void a(@NonNull KandyCall call) {
                // Analytics
                GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.STOP_VIDEO_SUCCESS, call.e().a(), 0);

                LogManager.debug("StopVideoAction.execute(...).new KandyCallResponseListener() {...}:onRequestSucceeded:  ");
                if (listener != null) {
                    listener.a(call);
                }
            }

            @Override
            public void a(@NonNull KandyCall call, int code, String message) {
                // Analytics
                GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.STOP_VIDEO_FAIL, call.e().a(), 0);

                LogManager.error("StopVideoAction.execute(...).new KandyCallResponseListener() {...}:onRequestFailed:  " + message);
                if (listener != null) {
                    listener.a(call, code, message);
                }
            }
        });

        // Sent after call.e returns, regardless of the request's outcome.
        KandyApplication.getInstance().getCallManager().sendMpvAction(ParticipantAction.DISABLE_VIDEO);
    }

    @Override
    @NonNull
    public final ActionType getActionType() {
        return ActionType.STOP_VIDEO;
    }

    @Override
    public final String getCallId() {
        // Same per-call key the other three actions use.
        return call.a();
    }
}
