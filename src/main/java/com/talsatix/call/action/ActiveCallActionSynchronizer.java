/*
 * Serialises hold, unhold, start-video and stop-video requests so that only one is in flight. Each
 * public entry rejects duplicates, then, under the object lock, either runs the action through
 * execute or parks it in actionStack while requestSent is set. The synchronizer is itself the
 * result listener. Each result clears requestSent and either runs the next parked action or passes
 * the result to the single stored callback.
 */
package com.talsatix.call.action;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.services.calls.KandyCall;
import com.ixroto.kandy.api.services.calls.CallOperationListener;
import com.talsatix.log.LogManager;

import java.util.HashMap;

public final class ActiveCallActionSynchronizer implements CallOperationListener {

    /**
     * Holds the type last executed for each call, keyed by getCallId. A failure or removeCall
     * deletes the entry; a success leaves it in place.
     */
    private HashMap<String, ActionType> actionsByCallId = new HashMap<>();

    /**
     * There is one slot for all requests, so results of parked actions reach the listener of the
     * latest request.
     */
    @Nullable
    private CallActionListener callback;

    private ActionStack actionStack = new ActionStack();

    private boolean requestSent;

    public final void startVideo(KandyCall call,
                                 @Nullable final CallActionListener listener) {
        CallActionBase action = new StartVideoAction(call);
        callback = listener;
        // The boolean from call.l() is passed as onHold. A rejected request goes to the listener's
        // failure path with code 12344321 and is neither run nor parked.
        if (isSameActionExecuting(action, call.l())) {
            if (listener != null) {
                listener.a(call, 12344321, "Already executing " + ActionType.START_VIDEO + " action");
            }
            return;
        }

        synchronized (this) {
            if (requestSent) {
                // Replaces any video action already parked, so a quick start followed by a stop
                // leaves only the stop pending.
                actionStack.pushVideoAction((VideoCallAction) action);

            } else {
                execute(action);
            }
        }
    }

    public final void stopVideo(KandyCall call,
                                @Nullable final CallActionListener listener) {

        CallActionBase action = new StopVideoAction(call);
        callback = listener;
        if (isSameActionExecuting(action, call.l())) {
            if (listener != null) {
                listener.a(call, 12344321, "Already executing " + ActionType.STOP_VIDEO + " action");
            }
            return;
        }
        synchronized (this) {
            if (requestSent) {
                actionStack.pushVideoAction((VideoCallAction) action);
            } else {
                execute(action);
            }
        }
    }

    public final void resumeCall(KandyCall call,
                                 @Nullable final CallActionListener listener) {
        LogManager.debug("ActiveCallAsyncActionsSynchronizer:sendCallResumeMessage:  ");
        CallActionBase action = new UnholdCallAction(call);
        callback = listener;
        if (isSameActionExecuting(action, call.l())) {
            if (listener != null) {
                listener.a(call, 12344321, "Already executing " + ActionType.UNHOLD + " action");
            }
            return;
        }
        synchronized (this) {
            if (requestSent) {
                LogManager.debug("ActiveCallAsyncActionsSynchronizer:sendCallResumeMessage: synchronized(): mRequestSent: " + requestSent + " stack.put(" + ActionType.UNHOLD + ")");
                // Replaces any parked hold-type action, and it will run ahead of a parked video
                // action.
                actionStack.pushHoldAction((HoldableCallAction)action);
            } else {
                LogManager.debug("ActiveCallAsyncActionsSynchronizer:sendCallResumeMessage: synchronized(): mRequestSent: " + requestSent + " execute(" + ActionType.UNHOLD + ")");
                execute(action);
            }
        }
    }

    public final void holdCall(KandyCall call,
                               @Nullable final CallActionListener listener) {
        LogManager.debug("ActiveCallAsyncActionsSynchronizer:sendCallHoldMessage: sendCallHoldMessage: ");
        CallActionBase action = new HoldCallAction(call);
        if (isSameActionExecuting(action, call.l())) {
            if (listener != null) {
                listener.a(call, 12344321, "Already executing " + ActionType.HOLD + " action");
            }
            return;
        }
        // Here callback changes only after the duplicate check, so a rejected hold keeps the
        // earlier listener; the other three entries replace it first.
        callback = listener;
        synchronized (this) {
            if (requestSent) {
                LogManager.debug("ActiveCallAsyncActionsSynchronizer:sendCallHoldMessage: sendCallHoldMessage: synchronized(): mRequestSent: " + requestSent + " stack.put(" + ActionType.HOLD + ")");
                actionStack.pushHoldAction((HoldableCallAction)action);
            } else {
                LogManager.debug("ActiveCallAsyncActionsSynchronizer:sendCallHoldMessage: sendCallHoldMessage: synchronized(): mRequestSent: " + requestSent + " execute(" + ActionType.HOLD + ")");
                execute(action);
            }
        }
    }

    /**
     * Failure path. Clearing the recorded type lets the same action be retried. When an action is
     * parked, it runs instead, and the callback never hears of this failure.
     */
    @Override
    public final void a(KandyCall call, int code, String reason) {
        ActionType action = actionsByCallId.get(call.a());

        LogManager.error("ActiveCallAsyncActionsSynchronizer:onRequestFailed: action: " + action + " error: " + reason);

        synchronized (this) {
            requestSent = false;
            actionsByCallId.remove(call.a());
            if (actionStack.peek() == null) {
                LogManager.error("ActiveCallAsyncActionsSynchronizer:onRequestFailed:stack.pick() == null:error:  " + reason);
                if (callback != null) {
                    callback.a(call, code, reason);
                }
            } else {
                CallAction nextAction = actionStack.pop();
                LogManager.error("ActiveCallAsyncActionsSynchronizer:onRequestFailed:stack.pick() != null: execute(" + nextAction.getActionType() + ")");
                execute(nextAction);
            }
        }
    }

    /**
     * Success path. The recorded type stays, so isSameActionExecuting still compares against it.
     * The callback hears the result only when nothing is parked.
     */
    @Override
    public final void a(KandyCall call) {
        ActionType action = actionsByCallId.get(call.a());
        LogManager.debug("ActiveCallAsyncActionsSynchronizer:onRequestSucceeded: action: " + action);

        synchronized (this) {
            requestSent = false;
            if (actionStack.peek() == null) {
                LogManager.debug("ActiveCallAsyncActionsSynchronizer:onRequestSucceeded:stack.pick() == null");
                if (callback != null) {
                    callback.a(call);
                }

            } else {
                CallAction nextAction = actionStack.pop();
                LogManager.debug("ActiveCallAsyncActionsSynchronizer:onRequestSucceeded:stack.pick() != null: execute (" + nextAction.getActionType() + " )");
                execute(nextAction);
            }
        }
    }

    /**
     * Lets a later request of the recorded type pass the duplicate check; an unknown ID is only
     * logged.
     */
    public final void removeCall(String callId) {
        if (actionsByCallId.keySet().contains(callId)) {
            actionsByCallId.remove(callId);
            LogManager.debug("ActiveCallAsyncActionsSynchronizer:removeCall: removed - Call ID: " + callId);
        } else
            LogManager.debug("ActiveCallAsyncActionsSynchronizer:removeCall: callId not exist - Call ID: " + callId);

    }

    /**
     * Every caller holds the object lock. requestSent is set before the request goes out, so
     * newcomers are parked. onStarted fires for each executed action, parked ones included, and
     * passing this routes the result back to the two a methods.
     */
    private void execute(@NonNull CallAction action) {
        requestSent = true;
        if (callback != null) {
            callback.onStarted();
        }
        LogManager.debug("ActiveCallAsyncActionsSynchronizer:execute: execute(" + action.getActionType() + ")");
        actionsByCallId.put(action.getCallId(), action.getActionType());
        action.execute(this);
    }

    /**
     * Matches the recorded type for the call against the new action's type, with the video
     * exception below. Example: with START_VIDEO recorded, a new StartVideoAction gives true when
     * onHold is true and false when onHold is false. A StopVideoAction after a recorded STOP_VIDEO
     * is a duplicate only when onHold is false.
     */
    private boolean isSameActionExecuting(@NonNull CallAction action, boolean onHold) {
        ActionType current = actionsByCallId.get(action.getCallId());
        boolean result = action.getActionType().equals(current);
        // a video action is only treated as a duplicate in the matching call state
        if ((action instanceof StartVideoAction && !onHold) || (action instanceof StopVideoAction && onHold))
            result = false;
        LogManager.debug("ActiveCallAsyncActionsSynchronizer:isSameActionExecuting: " + result);
        return result;
    }
}
