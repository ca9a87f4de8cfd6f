// Stands in for the sign-in facade library's token receiver (loaded by name, not in this
// repository): asked for the user's token (its action, isWebView false), it signs the user in,
// hands the listener the app set a token of its own for that sign-in, and tells the app's
// connection that the sign-in succeeded (com.talsatix.comm.BroadcastReceiver, isSuccess). Web
// pages' token requests are the facade app's (stubs/phone Facade). It keeps no tokens.
package com.immmr.facade.oauth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.talsatix.ui.topbar.MenuActionListener;

import java.util.UUID;

public class TokenBroadcastReceiver extends BroadcastReceiver {
    private MenuActionListener listener;

    /** The one told of the sign-ins (the app's profile menu). */
    public void setListener(MenuActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (intent.getBooleanExtra("isWebView", false)) {
            return;
        }
        final MenuActionListener told = listener;
        // the sign-in answers later, not inside the sender's call
        new Handler(Looper.getMainLooper()).post(() -> {
            if (told != null) {
                told.onAuthenticationStarted();
                told.onAuthenticationTokenReceived(UUID.randomUUID().toString());
            }
            context.sendBroadcast(new Intent("com.talsatix.comm.BroadcastReceiver").putExtra("isSuccess", true));
        });
    }
}
