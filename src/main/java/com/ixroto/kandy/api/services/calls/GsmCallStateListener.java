/*
 * Watches the device's telephony call state and turns each change into one GsmCallListener
 * callback, passing along the Call given to startListening. startListening registers with the
 * TelephonyManager and records the current state as a baseline. stopListening unregisters, forgets
 * the call and resets the baseline to idle. onCallStateChanged forwards a state only when it
 * differs from the last one seen, so repeated reports of the same state are dropped.
 */
package com.ixroto.kandy.api.services.calls;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.ixroto.kandy.api.error.KandyLog;

public final class GsmCallStateListener extends PhoneStateListener {

    private GsmCallListener listener;
    private TelephonyManager telephonyManager;
    private Call call;
    /**
     * The last telephony state that was forwarded or recorded at start; it is the only guard
     * against duplicate callbacks.
     */
    private int lastCallState;

    public GsmCallStateListener(Context context, GsmCallListener listener) {
        this.listener = listener;
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public void stopListening() {
        KandyLog.logDebug("GSMCallPhoneStateListener","stopToListenState:  ");
        telephonyManager.listen(this, LISTEN_NONE);
        call = null;
        lastCallState = TelephonyManager.CALL_STATE_IDLE;
    }

    public void startListening(Call call) {
        KandyLog.logDebug("GSMCallPhoneStateListener","startToListenState:  ");
        telephonyManager.listen(this, LISTEN_CALL_STATE);
        // Because the baseline is taken here, a report of the state the phone is already in, such
        // as idle when there is no GSM call, raises no callback.
        lastCallState = telephonyManager.getCallState();
        this.call = call;
    }

    @Override
    public void onCallStateChanged(int state, String number) {
        // Example starting from idle: RINGING fires onGSMCallIncoming, a second RINGING returns at
        // once, OFFHOOK fires onGSMCallConnected and IDLE fires onGSMCallDisconnected. Any other
        // state value is ignored. The call passed on is null before startListening or after
        // stopListening, and the info log is written even for a duplicate.
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE: {
                KandyLog.logInfo("GSMCallPhoneStateListener","GSM CALL STATE IDLE: onGSMCallDisconnected");
                if (lastCallState != state) {
                    lastCallState = state;
                    if (listener != null) {
                        listener.onGSMCallDisconnected(call, number);
                    }
                } else {
                    return;
                }
                break;
            }

            case TelephonyManager.CALL_STATE_RINGING: {
                KandyLog.logInfo("GSMCallPhoneStateListener","GSM CALL STATE RINGING: onGSMCallIncoming");
                if (lastCallState != state) {
                    lastCallState = state;
                    if (listener != null) {
                        listener.onGSMCallIncoming(call, number);
                    }
                } else {
                    return;
                }
                break;
            }

            case TelephonyManager.CALL_STATE_OFFHOOK: {
                KandyLog.logInfo("GSMCallPhoneStateListener","GSM CALL STATE OFFHOOK: onGSMCallConnected");
                if (lastCallState != state) {
                    lastCallState = state;
                    if (listener != null) {
                        listener.onGSMCallConnected(call, number);
                    }
                } else {
                    return;
                }
                break;
            }
        }
    }
}
