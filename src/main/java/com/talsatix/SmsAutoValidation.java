/*
 * Listens for the SMS Retriever broadcast and extracts an activation code from the received text
 * through a subclass hook. It submits the code with the subclass's user id and password to the SDK
 * signup call, using itself as the result listener. Results are passed on to an optional listener.
 * startListenForSms registers the receiver on the application context, and stopListenForSms
 * unregisters it and drops the listener. cancel sets a flag that stops the next submission.
 */
package com.talsatix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.call.AccountInfo;
import com.ixroto.kandy.api.call.ValidationListener;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.talsatix.log.LogManager;

public abstract class SmsAutoValidation extends ValidationListener {
    private static final String TAG = "bh";
    private IntentFilter smsIntentFilter = new IntentFilter();
    @Nullable
    private ValidationListener listener;
    private boolean cancelled;

    private BroadcastReceiver smsReceiver;


    public SmsAutoValidation() {
        smsIntentFilter.setPriority(1000);
        smsIntentFilter.addAction(SmsRetriever.SMS_RETRIEVED_ACTION);

        listener = null;
        cancelled = false;

        smsReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                // The handling runs on a new thread, so code extraction and submission stay off
                // the thread that calls onReceive.
                Thread thread = new Thread(() -> {
                    if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                        Bundle extras = intent.getExtras();
                        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                        switch (status.getStatusCode()) {
                            case CommonStatusCodes.SUCCESS:
                                // Get SMS message contents
                                String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                                LogManager.logger.debug(TAG + ":onReceive: message ***");
                                // Inside the lambda, this is the anonymous BroadcastReceiver, not
                                // the SmsAutoValidation instance, which matches the hook's
                                // parameter type.
                                String activationCode = extractCode(message, this);
                                onSmsReceived();
                                // A cancel made before this point is consumed here. The flag
                                // resets to false and the code is not submitted, so the next
                                // message is handled normally.
                                if (cancelled) {
                                    cancelled = false;
                                    return;
                                }
                                submitActivationCode(activationCode);
                                break;
                            // Any other status code is ignored.
                            case CommonStatusCodes.TIMEOUT:
                                LogManager.logger.debug(TAG + ":onReceive: SMS retrieve timeout");
                                break;
                        }
                    }
                });
                thread.start();
            }
        };
    }


    public void startListenForSms() {
        LogManager.logger.debug("SMSAutoValidation:startListenForSMS: ");
        KandyApplication.getInstance().getAppContext().registerReceiver(smsReceiver, smsIntentFilter);
    }

    public void stopListenForSms() {
        LogManager.logger.debug("SMSAutoValidation:stopListenForSMS: ");
        // Unregistering a receiver that is not registered throws IllegalArgumentException. It is
        // only logged, so stopping twice or before starting is tolerated.
        try {
            KandyApplication.getInstance().getAppContext().unregisterReceiver(smsReceiver);
        } catch (IllegalArgumentException e) {
            LogManager.logger.info("SMSAutoValidation:stopListenForSMS: unregisterReceiver IllegalArgumentException " + e.getMessage());
        }
        // The listener is dropped even when unregistering failed.
        clearListener();
    }

    public void setListener(ValidationListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    public void a(AccountInfo info) {
        LogManager.logger.debug("SMSAutoValidation:sendValidationCode:onRequestSuccess ");
        // Results from the SDK reach whichever listener is set when they arrive; with none, they
        // are only logged.
        if (listener != null) {
            listener.a(info);
        }
    }

    @Override
    public void a(int code, String message) {
        LogManager.logger.debug("SMSAutoValidation:sendValidationCode:onRequestFailed  ");
        if (listener != null) {
            listener.a(code, message);
        }
    }


    protected void submitActivationCode(String activationCode) {
        LogManager.logger.debug("SMSAutoValidationManager:sendValidationCode: activationCode: ***");
        String password = getPassword();
        String userId = getUserId();
        // Checked again after reading the credentials, so a cancel that arrives between the two
        // checks still stops this submission.
        if (cancelled) {
            cancelled = false;
            return;
        }
        // Passing this as the listener routes the SDK result into the two a methods above.
        com.ixroto.kandy.api.KandySdk.getSignup().a(userId, activationCode, password, this);
    }

    public final void cancel() {
        cancelled = true;
    }

    /**
     * Receives the receiver as its second argument; the code it returns is submitted unchanged.
     */
    public abstract String extractCode(String message, BroadcastReceiver receiver);

    public abstract String getUserId();

    public abstract String getPassword();

    public abstract void onSmsReceived();

}
