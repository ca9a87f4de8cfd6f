package com.tortanor;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * A text toast as the phone makes it: for an app that targets Android 10 (Q) or lower it has the
 * platform's toast view with the text in it (from Android 11 the system draws text toasts, and
 * getView is null only for apps that target it). Robolectric's own shadow never gives a text toast
 * a view. Registered for every test in robolectric.properties.
 */
@Implements(Toast.class)
public class RealToast extends ShadowToast {

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getString(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.Q) {
            Resources platform = Resources.getSystem();
            View view = LayoutInflater.from(context).inflate(platform.getIdentifier("transient_notification", "layout", "android"), null);
            ((TextView) view.findViewById(platform.getIdentifier("message", "id", "android"))).setText(text);
            toast.setView(view);
        }
        return toast;
    }
}
