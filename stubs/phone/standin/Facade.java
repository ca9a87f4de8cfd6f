// Stands in for the external sign-in facade app, which is not in this repository: it answers the
// app's token requests (the facade's token action that the app's code names) as that app would
// once it holds a valid session, on the app's web-page action with isSuccess. It keeps no tokens.
// Test code only; AppHost installs it on the phone.
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class Facade extends BroadcastReceiver {
    public static final String TOKEN_ACTION = "com.immmr.facade.oauth.TokenBroadcastReceiver";

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!intent.getBooleanExtra("isWebView", false)) {
            return;
        }
        // another app's answer comes later, not inside the sender's call
        new Handler(Looper.getMainLooper()).post(() ->
                context.sendBroadcast(new Intent("com.tortanor.BroadcastReceiver").putExtra("isSuccess", true)));
    }
}
