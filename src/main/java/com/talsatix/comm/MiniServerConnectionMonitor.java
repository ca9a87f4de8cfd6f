/*
 * Runs an operation only once the session is ready, waiting up to 10 s for reconnection. If the
 * session is not created yet, ensureConnected shows a non-cancelable progress dialog, registers
 * stateListener and starts a Timer. If SESSION_CREATED arrives first, the listener cancels the
 * timer, dismisses the dialog, unregisters, reports to analytics and calls onSessionCreated on the
 * main thread. If the timer fires first, it unregisters and dismisses, and while the state is
 * still RECONNECTING it reports a failure and shows either the no-server dialog or dialog 2005.
 * Subclasses supply onSessionCreated, and onRetry, which the error dialog's "try again" button
 * calls.
 */
package com.talsatix.comm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.TransparentProgressDialog;
import com.tortanor.ui.BaseKandyActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * this class provides a rapper to a specific server reconnection operation which will use a "call back"
 * so it would not affect other operations types.
 */
public abstract class MiniServerConnectionMonitor {

    /**
     * The wait for reconnection, 10000 ms, or 10 seconds.
     */
    private final int timeoutMillis = 10000;
    // Reference to operation made by user
    private CallEvent operation;
    /**
     * Set by ensureConnected and not cleared on dismiss.
     */
    private TransparentProgressDialog progressDialog;

    /**
     * Holds the pending wait, or null when none is pending; both completion paths reset it to
     * null.
     */
    @Nullable
    public Timer refreshTimer;

    @NonNull
    private KandyApplication.ApplicationStateListener stateListener = new KandyApplication.ApplicationStateListener() {
        @Override
        public final void onApplicationStateChanged(final KandyApplication.ApplicationState newApplicationState) {
            // Other states are ignored here; the timer is what handles a failed wait.
            if (newApplicationState == KandyApplication.ApplicationState.SESSION_CREATED) {
                if (MiniServerConnectionMonitor.this.refreshTimer != null) {
                    MiniServerConnectionMonitor.this.refreshTimer.cancel();
                    MiniServerConnectionMonitor.this.refreshTimer = null;
                }

                MiniServerConnectionMonitor.this.dismissProgressDialog();

                // Removed before onSessionCreated is posted, so later state events cannot run it
                // again.
                KandyApplication.getInstance().removeStateListener(MiniServerConnectionMonitor.this.stateListener);
                GoogleAnalyticsManager analyticsReporter = KandyApplication.getInstance().getAnalyticsReporter();

                if (analyticsReporter != null) {
                    analyticsReporter
                            .sendEvent(
                                    ReportCategory.RECONECT_OPERATION,
                                    (true ? "Operation Reconnection Succeeded "
                                            : "Operation Reconnection Failed "),
                                    MiniServerConnectionMonitor.this.operation.toString(), 0);
                }

                (new Handler(Looper.getMainLooper()))
                        .post(new Runnable() {
                            public final void run() {
                                MiniServerConnectionMonitor.this.onSessionCreated();
                            }
                        });
            }
        }
    };

    /**
     * operation must be non-null, because both analytics events call its toString.
     */
    public MiniServerConnectionMonitor(CallEvent operation) {
        this.operation = operation;
    }


    /**
     * In case the specific mini server is not connected show a reconnection dialog
     * @param activity the base activity responsible for the operation.
     */
    public final void ensureConnected(@Nullable final BaseKandyActivity activity) {
        if (activity == null) {
            Context context = KandyApplication.getInstance().getAppContext();
            String text = context.getResources().getString(R.string.dlg_cant_dial_while_not_connected_body);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } else {
            // Dialog 2008 appears only when airplane mode is on and no network is available;
            // airplane mode with wifi still available goes on to the checks below.
            if (FringConnectionManager.isAirplaneModeOn(activity)) {
                if (!AndroidDeviceConnectivityMonitor.isNetworkAvailable(activity)) {
                    activity.showDialog(2008);
                    return;
                }
            }

            // If the activity has shown its own no-network dialog, nothing else happens.
            if (!activity.showNoNetworkDialogIfNeeded()) {
                if (KandyApplication.getInstance().getApplicationState() != KandyApplication.ApplicationState.SESSION_CREATED) {
                    KandyApplication.getInstance().addStateListener(this.stateListener);
                    // Non-cancelable, so the user waits for either the session or the timeout.
                    this.progressDialog = TransparentProgressDialog.showNonCancelable(activity, null);
                    // Cancels any earlier wait so that only the latest timer fires.
                    if (this.refreshTimer != null) {
                        this.refreshTimer.cancel();
                    }
                    // A fresh Timer each time, because a cancelled java.util.Timer refuses new
                    // tasks.
                    final Timer timer = new Timer();
                    this.refreshTimer = timer;
                    this.refreshTimer.schedule(new TimerTask() {
                        public final void run() {
                            // Cancelling after this one run ends the timer's background thread.
                            timer.cancel();
                            (new Handler(Looper.getMainLooper()))
                                    .post(new Runnable() {
                                        public final void run() {
                                            KandyApplication.getInstance().removeStateListener(MiniServerConnectionMonitor.this.stateListener);
                                            MiniServerConnectionMonitor.this.dismissProgressDialog();
                                            MiniServerConnectionMonitor.this.refreshTimer = null;
                                            // If by the timeout the state is no longer
                                            // RECONNECTING, only a log line is written and no
                                            // dialog is shown.
                                            if (KandyApplication.getInstance()
                                                    .getApplicationState() == KandyApplication.ApplicationState.RECONNECTING) {
                                                GoogleAnalyticsManager analyticsReporter =
                                                        KandyApplication.getInstance().getAnalyticsReporter();
                                                if (analyticsReporter != null) {
                                                    analyticsReporter.sendEvent(ReportCategory.RECONECT_OPERATION,
                                                            (false ? "Operation Reconnection Succeeded "
                                                                    : "Operation Reconnection Failed "),
                                                            MiniServerConnectionMonitor.this.operation.toString(), 0);
                                                }

                                                // Dialogs are skipped for a finishing activity. With
                                                // the network up but the server not ready, the retry
                                                // dialog appears; with no network, dialog 2005
                                                // appears.
                                                if (!((FragmentActivity) activity).isFinishing()) {
                                                    if (KandyApplication.getInstance()
                                                            .getConnectionManager().isNetworkAvailable()) {
                                                        MiniServerConnectionMonitor.this.showNoServerDialog(
                                                                ((FragmentActivity) activity).getSupportFragmentManager());
                                                    } else {
                                                        activity.showDialog(2005);
                                                    }
                                                }

                                            } else {
                                                LogManager.logger.debug(
                                                        "MiniServerConnectionMonitor.displayConnectionStatusDlg(...). timer end but application is not reconnecting");
                                            }

                                        }
                                    });
                        }
                    }, this.timeoutMillis);
                } else {
                    // The session is already created, so the no-server dialog is shown without any
                    // wait.
                    showNoServerDialog(activity.getSupportFragmentManager());
                }
            }
        }
    }

    /**
     * The IllegalArgumentException that dismiss can throw is logged at verbose and ignored; the
     * reference is kept, so a later call tries to dismiss again.
     */
    public final void dismissProgressDialog() {
        if (this.progressDialog != null) {
            try {
                this.progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                LogManager.logger.verbose("MiniServerConnectionMonitor:closeProgressDialog IllegalArgumentException " + e);
            }
        }
    }

    /**
     * Called on the main thread once the session has been created while waiting for reconnection.
     */
    public abstract void onSessionCreated();

    /**
     * Called when the user presses "try again" in the error dialog.
     */
    public abstract void onRetry();

    /**
     * Only the neutral "try again" button does anything, calling onRetry; the positive and
     * negative handlers are empty and cancel is hidden. The listener is set through a static call
     * on BaseAlertDialogFragment, not on this dialog instance.
     */
    protected final void showErrorDialog(@NonNull final FragmentManager fragmentManager, int errorMessageId) {
        BaseAlertDialogFragment dialogFragment = BaseAlertDialogFragment.createWithTitle(R.string.dlg_cant_dial_while_not_connected_title);
        dialogFragment.setMessageResId(errorMessageId);

        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {

            }

            @Override
            public void onNegative() {

            }

            @Override
            public void onNeutral() {
                onRetry();
            }
        });

        dialogFragment.setNeutralButtonText(R.string.try_again);
        dialogFragment.setShowCancel(false);

        try {
            // An IllegalStateException from show is logged and swallowed, so no dialog appears and
            // onRetry cannot be reached.
            dialogFragment.show(fragmentManager, "dialog");
        } catch (IllegalStateException e) {
            LogManager.logger.debug("MiniServerConnectionMonitor:showNoServerDialog failed to show dialog " + e);
        }
    }

    /**
     * Shows the error dialog telling that the server is not reachable.
     *
     * @param fragmentManager [!null]
     */
    protected void showNoServerDialog(@NonNull final FragmentManager fragmentManager) {
        showErrorDialog(fragmentManager, R.string.dlg_cant_dial_while_not_connected_body);
    }
}
