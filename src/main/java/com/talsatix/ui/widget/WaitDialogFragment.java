/*
 * Shows a non-cancelable spinner dialog whose message comes from the arguments bundle and which
 * can dismiss itself after a timeout. onCreateDialog reads the message keys and an optional
 * TIMEOUT in seconds. A Timer fires on a background thread and posts the dismissal to a Handler on
 * the creating thread. onDestroy cancels the timer, and the posted task acts only if its timer is
 * still the current one.
 */
package com.talsatix.ui.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.talsatix.R;
import com.talsatix.log.LogManager;

import java.util.Timer;
import java.util.TimerTask;

public class WaitDialogFragment extends DialogFragment {
    @Nullable
    private Timer timeoutTimer;
    @Nullable
    private Handler timeoutHandler;
    private static Runnable dismissAction;

    public WaitDialogFragment() {
	// An empty bundle is set up front, so callers can add keys to getArguments() and
	// onCreateDialog can read it without a null check.
	setArguments(new Bundle());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
	setCancelable(false);
	ProgressDialog progress = new ProgressDialog(getActivity());
	progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

	Bundle arg = getArguments();
	// Message order of precedence: a string resource id first, then a literal string, then the
	// default please-wait text.
	if (arg.containsKey("MESSAGE_TEXT_RESOURCE_ID")) {
	    progress.setMessage(getActivity().getString(arg.getInt("MESSAGE_TEXT_RESOURCE_ID")));
	} else if (arg.containsKey("MESSAGE_TEXT_STIRNG")) {
	    progress.setMessage(arg.getString("MESSAGE_TEXT_STIRNG"));
	} else {
	    progress.setMessage(getActivity().getString(R.string.please_wait));
	}
	if (arg.containsKey("TIMEOUT")) {
	    int timeout = arg.getInt("TIMEOUT");
	    // A timeout of -1 disables automatic dismissal; any other value is in seconds, so 5
	    // schedules the task after 5000 ms.
	    if (timeout != -1) {
		// The Handler is bound to the thread that creates the dialog, so the Timer's background
		// callback is moved back onto it.
		timeoutHandler = new Handler();
		timeoutTimer = new Timer();
		final Timer timer = timeoutTimer;
		final Handler handler = timeoutHandler;
		timeoutTimer.schedule(new TimerTask() {
		    @Override
		    public final void run() {
			handler.post(new Runnable() {
			    @Override
			    public void run() {
				// If onDestroy or a newer dialog creation has replaced the field, this timer no
				// longer matches and the callback does nothing.
				if (timeoutTimer != timer) {
				    return;
				}
				timer.cancel();
				try {
				    // dismiss can throw IllegalStateException when the fragment state no longer
				    // allows it. That is logged, and the timeout cleanup still runs.
				    dismiss();
				} catch (IllegalStateException e) {
				    LogManager.logger.e("WaitDialogFragment:onCreateDialog:  " + e.getLocalizedMessage());
				}
				// dismissAction is static, so it is shared by every instance.
				if (dismissAction != null) {
				    handler.post(dismissAction);
				}
				timeoutTimer = null;
				timeoutHandler = null;
			    }
			});
		    }
		}, timeout * 1000);
	    }
	}
	return progress;
    }

    @Override
    public void onDestroy() {
	if (timeoutTimer != null) {
	    timeoutTimer.cancel();
	    timeoutTimer = null;
	}
	timeoutHandler = null;
	super.onDestroy();
    }
}
