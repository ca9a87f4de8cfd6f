/*
 * Puts a call on hold on behalf of the synchronizer. execute logs a start analytics event and
 * issues the SDK request through call.b. Its listener logs a success or failure event and relays
 * the result. execute then sends a HOLD participant action through the application's call manager.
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

public final class HoldCallAction extends HoldableCallAction {

    private KandyCall call;

    public HoldCallAction(KandyCall call) {
        this.call = call;
    }

    @Override
    public final void execute(@Nullable final CallOperationListener listener) {
        LogManager.debug("HoldCallAction:execute:  ");
        // Analytics
        GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.HOLD_CALL, call.e().a(), 0);

        // When the listener is the synchronizer, this relay is what clears its requestSent and
        // releases the next parked action. With a null listener, the outcome is only tracked and
        // logged.
        call.b(new CallOperationListener() {
            @Override
            public void a(@NonNull KandyCall call, int code, String message) {
                // Analytics
                GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.HOLD_CALL_FAIL, call.e().a(), 0);

                LogManager.error("HoldCallAction.execute(...).new KandyCallResponseListener() {...}:onRequestFailed:  " + message);
                if (listener != null) {
                    listener.a(call, code, message);
                }
            }

            @Override
            public void a(@NonNull KandyCall call) {
                // Analytics
                GoogleAnalyticsManager.trackEvent(ReportCategory.CALL, CallEvent.HOLD_CALL_SUCCESS, call.e().a(), 0);

                LogManager.debug("HoldCallAction.execute(...).new KandyCallResponseListener() {...}:onRequestSucceeded:  ");
                if (listener != null) {
                    listener.a(call);
                }
            }
        });
        // Runs unconditionally once call.b returns, whatever the SDK outcome.
        KandyApplication.getInstance().getCallManager().sendMpvAction(ParticipantAction.HOLD);
    }

    @Override
    @NonNull
    public final ActionType getActionType() {
        return ActionType.HOLD;
    }

    @Override
    public final String getCallId() {
        // Same key the synchronizer uses for its per-call map.
        return call.a();
    }
}
