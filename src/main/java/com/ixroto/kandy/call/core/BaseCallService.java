/*
 * Keeps a list of tracked calls and a set of call event listeners, and relays each call event it
 * receives to every registered listener. addCall and removeCall maintain the list. The two lookups
 * scan it in order, matching a tracked call's local uri or remote uri, and addCall uses those same
 * lookups to turn away duplicates. The listener set stays null until the first addListener, so
 * each relay does nothing before then. The class is abstract and leaves the remaining CallService
 * methods to subclasses.
 */
package com.ixroto.kandy.call.core;

import com.ixroto.kandy.analytics.ClientAction;
import com.ixroto.kandy.api.error.KandyLog;
import com.ixroto.kandy.api.services.calls.Call;
import com.ixroto.kandy.api.services.calls.CallEventListener;
import com.ixroto.kandy.api.services.calls.CallState;
import com.ixroto.kandy.api.services.calls.HoldableCall;
import com.ixroto.kandy.api.services.events.MediaState;
import com.ixroto.kandy.api.services.events.MissedCall;
import com.ixroto.kandy.api.services.events.VoiceMailStatus;
import com.ixroto.kandy.call.core.base.ReportingCall;
import com.ixroto.kandy.call.core.spi.CallService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class BaseCallService implements CallEventListener, CallService {
    private static final String NAME = "KandyBaseCallCoreService";
    /**
     * Only addCall inserts into this private list, so every element is a ReportingCall, which the
     * casts in both lookups rely on.
     */
    private ArrayList<Call> calls = new ArrayList();

    /**
     * Null until the first addListener; as a HashSet it holds each listener once and gives no
     * delivery order.
     */
    protected Set<CallEventListener> listeners;

    /**
     * A null uri skips its check, so a call whose uris are both null is always added. Example:
     * while a call with local uri "a" is tracked, a new call with local uri "a" is dropped
     * whatever its remote uri. call itself must not be null, since getCall() is invoked on it.
     */
    public final void addCall(ReportingCall call) {
        KandyLog.logDebug(NAME, "addNewCall:  " + call);
        // Only track the call if it is not already known by its call id or session id
        if ((call.getCall().getLocalUri() == null
                || getCallByCallId(call.getCall().getLocalUri()) == null)
                && (call.getCall().getRemoteUri() == null
                || getCallBySessionId(call.getCall().getRemoteUri()) == null)) {
            this.calls.add(call);
        }
        KandyLog.logDebug(NAME, "addNewCall: callList size after addNewCall:" + this.calls.size());
    }

    /**
     * ArrayList.remove drops the first entry equal to call; an untracked call leaves the list
     * unchanged.
     */
    public final void removeCall(ReportingCall call) {
        KandyLog.logDebug(NAME, "removeCall: call: " + call);
        if (call == null) {
            KandyLog.logError(NAME, "removeCall:  try to remove NULL call, Ignore");
            return;
        }
        this.calls.remove(call);
        KandyLog.logDebug(NAME, "removeCall: callList size after remove:" + this.calls.size());
    }

    /**
     * Returns the first tracked call whose wrapped call's local uri equals callId, or null after
     * logging an error. callId must not be null while any call is tracked, because equals is
     * invoked on it.
     */
    public final Call getCallByCallId(String callId) {
        KandyLog.logDebug(NAME, "getCallByCallID: callID:" + callId);
        Iterator iterator = this.calls.iterator();
        while (iterator.hasNext()) {
            Call call = (Call) iterator.next();
            if (callId.equals(((ReportingCall) call).getCall().getLocalUri())) {
                KandyLog.logDebug(NAME, "getCallByCallID: callID: " + callId + " call found : " + call);
                return call;
            }
        }
        KandyLog.logError(NAME, "getCallByCallID: callID: " + callId + " call not found");
        return null;
    }

    /**
     * Same scan as getCallByCallId, but it compares against the wrapped call's remote uri; a null
     * sessionId throws once any call is tracked.
     */
    @Override
    public final Call getCallBySessionId(String sessionId) {
        KandyLog.logDebug(NAME, "getCallBySessionID: sessionID:" + sessionId);
        Iterator iterator = this.calls.iterator();
        while (iterator.hasNext()) {
            Call call = (Call) iterator.next();
            if (sessionId.equals(((ReportingCall) call).getCall().getRemoteUri())) {
                KandyLog.logDebug(NAME, "getCallBySessionID: sessionID: " + sessionId + " call found : " + call);
                return call;
            }
        }
        KandyLog.logError(NAME, "getCallBySessionID: sessionID: " + sessionId + " call not found");
        return null;
    }

    /**
     * Listeners must not add or remove listeners from inside a callback, because changing the
     * HashSet mid-iteration makes its iterator throw ConcurrentModificationException; this holds
     * for every relay here.
     */
    @Override
    public void onCallStateChanged(CallState state, Call call) {
        if (this.listeners != null) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((CallEventListener) iterator.next()).onCallStateChanged(state, call);
            }
            return;
        }
    }

    /**
     * Same fan-out for the GSM and media events below; the arguments pass through unchanged.
     */
    @Override
    public void onGSMCallConnected(Call call, String callInfo) {
        if (this.listeners != null) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((CallEventListener) iterator.next()).onGSMCallConnected(call, callInfo);
            }
            return;
        }
    }

    @Override
    public void onGSMCallDisconnected(Call call, String callInfo) {
        if (this.listeners != null) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((CallEventListener) iterator.next()).onGSMCallDisconnected(call, callInfo);
            }
            return;
        }
    }

    @Override
    public void onGSMCallIncoming(Call call, String callInfo) {
        if (this.listeners != null) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((CallEventListener) iterator.next()).onGSMCallIncoming(call, callInfo);
            }
            return;
        }
    }

    /**
     * Unlike the other relays, this one reports INCOMING_CALL on the call first, even when no
     * listener is registered. call must therefore be a ReportingCall, or the cast throws
     * ClassCastException.
     */
    @Override
    public void onIncomingCall(HoldableCall call) {
        ((ReportingCall) call).reportCallState(ClientAction.INCOMING_CALL);
        if (this.listeners != null) {
            KandyLog.logDebug(NAME, "onIncomingCall: listeners size: " + this.listeners.size());
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((CallEventListener) iterator.next()).onIncomingCall(call);
            }
            return;
        }
        KandyLog.logDebug(NAME, "onIncomingCall: listeners null");
    }

    @Override
    public void onMediaStateChanged(Call call, MediaState mediaState) {
        if (this.listeners != null) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((CallEventListener) iterator.next()).onMediaStateChanged(call, mediaState);
            }
            return;
        }
    }

    @Override
    public void onMissedCall(MissedCall missedCall) {
        if (this.listeners != null) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((CallEventListener) iterator.next()).onMissedCall(missedCall);
            }
            return;
        }
    }

    @Override
    public void onVideoStateChanged(Call call, boolean isVideoEnabled, boolean isLocal) {
        if (this.listeners != null) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((CallEventListener) iterator.next()).onVideoStateChanged(call, isVideoEnabled, isLocal);
            }
            return;
        }
    }

    @Override
    public void onWaitingVoiceMailCall(VoiceMailStatus voiceMailStatus) {
        if (this.listeners != null) {
            Iterator iterator = this.listeners.iterator();
            while (iterator.hasNext()) {
                ((CallEventListener) iterator.next()).onWaitingVoiceMailCall(voiceMailStatus);
            }
            return;
        }
    }

    /**
     * Adding an already registered listener leaves the set unchanged, so that listener still
     * receives each event once.
     */
    @Override
    public final void addListener(CallEventListener listener) {
        if (this.listeners == null) {
            this.listeners = new HashSet();
        }
        KandyLog.logDebug(NAME, "registerServiceNotificationsListener: register listener " + listener);
        this.listeners.add(listener);
    }

    /**
     * Removing an unregistered listener is a no-op; before any addListener, only a debug line is
     * logged.
     */
    @Override
    public final void removeListener(CallEventListener listener) {
        if (this.listeners != null) {
            KandyLog.logDebug(NAME, "unregisterServiceNotificationsListener: unregister listener " + listener);
            this.listeners.remove(listener);
            return;
        }
        KandyLog.logDebug(NAME, "unregisterServiceNotificationsListener: listeners is null so can not unregister listener");
    }
}
