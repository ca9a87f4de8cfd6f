/*
 * Resumes a held call for the synchronizer. execute logs a start analytics event and issues the
 * SDK request through call.c. Its listener records the outcome in analytics and the log and relays
 * it. execute then sends an UNHOLD participant action through the application's call manager.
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

public final class UnholdCallAction extends HoldableCallAction {

    private KandyCall call;

    public UnholdCallAction(KandyCall call) {
        this.call = call;
    }

    @Override
    public final void execute(@Nullable final CallOperationListener listener) {
        LogManager.debug("UnholdCallAction:execute:  ");

        // Analytics
        GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.UNHOLD_CALL, call.e().a(), 0);

        // The relayed outcome is what frees the synchronizer for its next parked action. With a
        // null listener, the result goes nowhere beyond analytics and the log.
        call.c(new CallOperationListener() {
            @Override
            public void a(@NonNull KandyCall call, int code, String message) {
                // Analytics
                GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.UNHOLD_CALL_FAIL, call.e().a(), 0);

                LogManager.error("UnholdCallAction.execute(...).new KandyCallResponseListener() {...}:onRequestFailed:  " + message);
                if (listener != null) {
                    listener.a(call, code, message);
                }
            }

            @Override
            public void a(@NonNull KandyCall call) {
                // Analytics
                GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.UNHOLD_CALL_SUCCESS, call.e().a(), 0);

                LogManager.debug("UnholdCallAction.execute(...).new KandyCallResponseListener() {...}:onRequestSucceeded:  ");
                if (listener != null) {
                    listener.a(call);
                }
            }
        });

        // Issued once call.c returns, independent of the SDK result.
        KandyApplication.getInstance().getCallManager().sendMpvAction(ParticipantAction.UNHOLD);
    }

    @Override
    @NonNull
    public final ActionType getActionType() {
        // Differs from HOLD, so a hold request passes the duplicate check while an unhold is
        // recorded.
        return ActionType.UNHOLD;
    }

    @Override
    public final String getCallId() {
        return call.a();
    }
}
