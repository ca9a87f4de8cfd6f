/*
 * Starts video on a call for the synchronizer. execute logs a start analytics event and issues the
 * SDK request through call.d. Its listener records success or failure in analytics and the log and
 * relays the result. execute then sends an ENABLE_VIDEO participant action through the
 * application's call manager.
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

public final class StartVideoAction extends VideoCallAction {

    private KandyCall call;

    public StartVideoAction(KandyCall call) {
        this.call = call;
    }

    @Override
    public final void execute(@Nullable final CallOperationListener listener) {
        LogManager.debug("StartVideoAction:execute:  ");
        // Analytics
        GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.START_VIDEO, call.e().a(), 0);

        // The relayed failure or success drives the synchronizer's next step, clearing requestSent
        // and starting any parked action. A null listener leaves only the analytics and log
        // entries.
        call.d(new CallOperationListener() {
            @Override
            public void a(@NonNull KandyCall call, int code, String message) {
                // Analytics
                GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.START_VIDEO_FAIL, call.e().a(), 0);

                LogManager.error("StartVideoAction.execute(...).new KandyCallResponseListener() {...}:onRequestFailed:  " + message);
                if (listener != null) {
                    listener.a(call, code, message);
                }
            }

            @Override
            public void a(@NonNull KandyCall call) {
                // Analytics
                GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.START_VIDEO_SUCCESS, call.e().a(), 0);

                LogManager.debug("StartVideoAction.execute(...).new KandyCallResponseListener() {...}:onRequestSucceeded:  ");
                if (listener != null) {
                    listener.a(call);
                }
            }
        });

        // Not tied to the SDK result: it runs as soon as call.d returns.
        KandyApplication.getInstance().getCallManager().sendMpvAction(ParticipantAction.ENABLE_VIDEO);
    }

    @Override
    @NonNull
    public final ActionType getActionType() {
        return ActionType.START_VIDEO;
    }

    @Override
    public final String getCallId() {
        // Same key as the other actions build for this call, so all four types share one map entry
        // per call.
        return call.a();
    }
}
