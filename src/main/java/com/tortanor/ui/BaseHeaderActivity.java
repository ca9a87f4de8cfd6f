/*
 * Base activity that counts how many instances are currently resumed, reports that to the push
 * handler, and turns application-wide states into modal dialogs or exit steps. onResume raises the
 * shared counter, records itself as the current activity and starts an asynchronous
 * minimum-version check. Unless a static exit or logout flag is set, it then registers as a state
 * listener and handles the current state at once. onPause undoes the counter and the registration
 * and drops any progress dialog. Subclasses plug in through hooks such as initViews, setActionBar,
 * ifReconectOnConnectivityChange, onConnectivityChange and isConnectgOnMoveToForeground.
 */
package com.tortanor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroto.kandy.api.services.events.h;
import com.ixroto.kandy.core.KandyCore;
import com.talsatix.CallManager;
import com.talsatix.Constants;
import com.talsatix.DialogQueue;
import com.talsatix.ForegroundListener;
import com.talsatix.KandyApplication;
import com.talsatix.KandyApplication.ApplicationState;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.comm.FringConnectionManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.util.VersionUtils;

public abstract class BaseHeaderActivity extends AppCompatActivity implements KandyApplication.ApplicationStateListener
{
    /**
     * Passed to setResult by onExitClicked just before finish, so an activity that started this
     * one for a result receives it as the result code.
     */
    protected static final int EXIT_APPLICATION_RESULT_CODE = 999;

    /**
     * Shared by every instance and subclass: onResume increments it and onPause decrements it, so
     * it counts activities between resume and pause. Example: A resumed gives 1; opening B pauses
     * A (0) and then resumes B (1). A value above zero is reported to the push handler as a
     * visible screen.
     */
    protected static int activitiesInstances = 0;
    /**
     * Created on the UI thread by runProgressDialog and dismissed and nulled by
     * clearProgressDialog; null whenever no progress dialog is held.
     */
    @Nullable private ProgressDialog mProgressDialog;
    /**
     * Yes/No confirmation raised when a cancellable progress dialog is cancelled; cleared together
     * with the progress dialog.
     */
    @Nullable private AlertDialog mCancelDialog;
    protected boolean mConnectivityPanelIsShown = false;
    @Nullable protected RelativeLayout mConnectivityPanel;
    @Nullable protected TextView mConncetivityIndicatorText;
    @Nullable protected View mConnectivityIndicatorProgressBar;

    /**
     * True only between this instance's onResume and onPause.
     */
    protected boolean mIsResumed = false;

    /**
     * Set when the double-login dialog is built and reset when its OK button is pressed.
     */
    protected boolean isShowingDoubleLoginDialog = false;

    /**
     * Once either flag is true, onResume finishes the activity instead of registering for state
     * changes. showWrongPasswordDlg sets both and exitApplicationProcessStarted sets only the exit
     * flag; nothing in this class clears them.
     */
    static public boolean shouldExitApplication = false;
    static public boolean shouldLogout = false;

    @Override
    protected void onPause() {
        super.onPause();
        mIsResumed = false;
        activitiesInstances--;
        LogManager.logger.debug(getClass().getName() + ":onPause Activities = " + activitiesInstances);
        ForegroundListener pushListener = KandyApplication.getInstance().getPushHandler();
        if (pushListener != null) {
            pushListener.updateScreenState(activitiesInstances>0, isConnectgOnMoveToForeground());
        }
        // Unregistering here means listener-driven state handling, and the dialogs it opens, reach
        // only resumed activities.
        uninstallConnectivityListener();
        clearProgressDialog();
    }

    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);
        if (KandyApplication.getInstance().getStartPreferences().getBoolean("use_action_bar", false)) {
            setActionBar();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Enum compareTo follows declaration order, so any state declared after STARTED hides the
        // registration header; layouts without R.id.registerHeader are skipped by the null check.
        if (KandyApplication.getInstance().getApplicationState().compareTo(ApplicationState.STARTED) > 0) {
            LogManager.logger.info("KandyTitleActivity:setContentView show");
            View v = findViewById(R.id.registerHeader);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
        // Runs last so subclasses overriding initViews can find views in the layout that was just
        // set.
        initViews();
    }

    /**
     * Hook called by setContentView only when "use_action_bar" is true; empty here.
     */
    protected void setActionBar() {
        // Set up your ActionBar
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsResumed = true;
        // Incremented before updateForeground so the push handler sees at least one visible
        // screen.
        activitiesInstances++;
        GoogleAnalyticsManager analyticsManager = KandyApplication.getInstance().getAnalyticsReporter();
        if (analyticsManager != null) {
            analyticsManager.sendScreenView(getLocalClassName(), ReportCategory.PAGE_VIEWS);
        }
        LogManager.logger.debug(getClass().getName() + ":onResume Activities = " + activitiesInstances);
        KandyApplication.getInstance().setCurrentActivity(this);

        updateForeground();

        // Check the supported version code
        KandyCore.getInstance();
        // Asynchronous check. The String override logs the minimum supported version, and when
        // VersionUtils.compareVersions returns a positive value against
        // Constants.getShortVersion() it posts a HeaderRunnable through runOnUiThread, so it runs
        // on the main thread whatever thread delivers the callback. The int/String override only
        // logs.
        KandyCore.getCallsApi().getRecommendedAppVersion(new h() {
            @Override
            public void a(String minSupportedAppVersion) {
                LogManager.logger.info("BaseHeaderActivity: getRecommendedAppVersion: onRequestSuccess: min supported app version: " + minSupportedAppVersion);
                if ((VersionUtils.compareVersions(minSupportedAppVersion, Constants.getShortVersion())) > 0) {
                    runOnUiThread(new HeaderRunnable(BaseHeaderActivity.this));
                }
            }

            @Override
            public void a(int id, String message) {
                LogManager.logger.error("BaseHeaderActivity: getRecommendedAppVersion: onRequestFailed error: " + message);
            }
        });

        // A pending exit or logout makes the activity finish at once and skip listener
        // registration. Each activity below it in the back stack then resumes and finishes in
        // turn.
        if (shouldExitApplication || shouldLogout) {
            finish();
        } else {
            installConnectivityListener();
            printRunningActivities();
            // Handing the current state to the listener method directly covers states reached
            // while this activity was not registered.
            onApplicationStateChanged(KandyApplication.getInstance().getApplicationState());
        }

        // Runs on every resume, after the exit check, whichever branch was taken.
        checkForCrashes();
    }

    /**
     * Sends the push handler two values: counter > 0 as screen visibility, and the subclass answer
     * from isConnectgOnMoveToForeground. Nothing is sent when there is no push handler.
     */
    protected void updateForeground() {
        ForegroundListener pushListener = KandyApplication.getInstance().getPushHandler();
        if (pushListener != null) {
            pushListener.updateScreenState(activitiesInstances>0, isConnectgOnMoveToForeground());
        }
    }

    /**
     * Hook passed to the push handler on pause and resume; base returns false.
     */
    protected boolean isConnectgOnMoveToForeground() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing again after onPause catches a dialog created later, for example by a
        // runProgressDialog call posted from a background thread.
        clearProgressDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        clearProgressDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    protected void initViews() {
        /* for inheritance use*/
    }


    protected void installConnectivityListener() {
        // Paired with uninstallConnectivityListener in onPause, so the activity is registered only
        // while resumed.
        KandyApplication.getInstance().addStateListener(this);
    }

    protected void uninstallConnectivityListener() {
        KandyApplication.getInstance().removeStateListener(this);
    }


    /**
     * Note the argument order: this method takes the message before the listener, while the
     * four-argument overload takes the listener first.
     */
    protected void runCancellableDialog(String title, String msg, final String cancelMessege, final DialogInterface.OnClickListener cancelClickListener) {
        runProgressDialog(title, msg, cancelClickListener, cancelMessege);
    }

    protected void runProgressDialog(String title, String msg) {
        // With a null listener the four-argument overload builds a plain cancelable dialog, so the
        // empty cancel message is never shown.
        runProgressDialog(title, msg, null, "");
    }

    /**
     * Existing dialogs are dismissed on the calling thread; the new one is built on the UI thread.
     * Without a listener, back or an outside touch simply cancels the dialog. With one, cancelling
     * opens mCancelDialog: "Yes" runs the caller's listener and "No" re-shows the same progress
     * dialog.
     */
    protected void runProgressDialog(final String title, final String msg, @Nullable final DialogInterface.OnClickListener cancelClickListener, final String cancelMessege) {
        clearProgressDialog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (cancelClickListener == null) {
                    mProgressDialog = ProgressDialog.show(BaseHeaderActivity.this, title, msg, true, true);
                    mProgressDialog.setOwnerActivity(BaseHeaderActivity.this);
                    LogManager.logger.debug("!!!cancelClickListener is null");
                } else {
                    DialogInterface.OnCancelListener firtsClickListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Drops a previous confirmation so at most one is on screen.
                            if (mCancelDialog != null) {
                                mCancelDialog.dismiss();
                                mCancelDialog = null;
                            }
                            mCancelDialog = new AlertDialog.Builder(BaseHeaderActivity.this).create();
                            mCancelDialog.setMessage(cancelMessege);
                            // setButton fills the positive slot and setButton2 the negative slot
                            // of AlertDialog, so "Yes" is positive and triggers the caller's
                            // listener.
                            mCancelDialog.setButton("Yes", cancelClickListener);
                            mCancelDialog.setButton2("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mCancelDialog.dismiss();
                                    if (mProgressDialog != null) {
                                        // Cancelling dismissed the progress dialog, but
                                        // mProgressDialog still holds it, so show() brings the
                                        // same dialog back.
                                        mProgressDialog.show();
                                    }
                                }
                            });
                            mCancelDialog.show();
                        }
                    };

                    LogManager.logger.debug("!!! cancelClickListener is not null");

                    mProgressDialog = ProgressDialog.show(BaseHeaderActivity.this, title, msg, true, true, firtsClickListener);
                }
                mProgressDialog.setOwnerActivity(BaseHeaderActivity.this);

                // Returning true consumes the search key while the dialog is up; every other key
                // returns false and keeps default handling, so back still cancels.
                mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_SEARCH) return true; //Swallow the search button while the dialog is shown
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Each dialog is dismissed only when non-null and then nulled, so repeated calls from pause,
     * stop, destroy and runProgressDialog do nothing extra.
     */
    protected void clearProgressDialog() {
        if ((mProgressDialog != null)) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mCancelDialog != null) {
            mCancelDialog.dismiss();
            mCancelDialog = null;
        }
    }

    /**
     * Hook: returning false makes onApplicationStateChanged stop after the fatal-state checks, so
     * it neither reconnects nor shows the database error.
     */
    protected boolean ifReconectOnConnectivityChange() {
        return true;
    }

    /**
     * Checked on the UI thread; returning true while the state is DISCONNECTED starts a reconnect.
     * The base returns false, so the base class alone never reconnects.
     */
    protected boolean onConnectivityChange() {
        return false;
    }


    /**
     * The fragment is built before the finishing check. Returns false when the activity is
     * finishing or when show throws IllegalStateException, which FragmentManager raises for
     * transactions after the state is saved; true only when the dialog was shown.
     */
    public boolean showCustomDialog(@NonNull final DialogQueue.CustomDialog customDialog) {
        LogManager.logger.debug("BaseKandyActivity:showCustomDialog [" + (String) null + "]: " + customDialog.getTitle());
        BaseAlertDialogFragment dialog = buildCustomDialog(customDialog);
        if (isFinishing()) {
            return false;
        }
        try {
            dialog.show(getSupportFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
            LogManager.logger.info("BaseKandyActivity:showCustomDialog failed to show dialog probebly because the application is in the bg");
            return false;
        }
        return true;
    }

    @NonNull
    protected BaseAlertDialogFragment buildCustomDialog(@NonNull final DialogQueue.CustomDialog customDialog) {
        LogManager.logger.debug("BaseKandyActivity:buildCustomDialog");
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithMessage("");
        dialog.getArguments().putInt("TIMEOUT", -1);
        dialog.setMessage(customDialog.getTitle());
        dialog.setCancelable(true);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                // Each button handler first calls dismiss on the matching DialogQueue.DialogButton
                // when one is present, then forwards the action to the custom dialog. Neutral does
                // nothing.
                DialogQueue.DialogButton button = customDialog.getPositiveButton();
                if (button != null) {
                    button.dismiss();
                }
                customDialog.onPositive();
            }

            @Override
            public void onNegative() {
                DialogQueue.DialogButton button = customDialog.getNegativeButton();
                if (button != null) {
                    button.dismiss();
                }
                customDialog.onNegative();
            }

            @Override
            public void onNeutral() {
            }
        });
        return dialog;
    }

    @NonNull
    protected ApplicationState applicationStateForConnection() {
        return ApplicationState.SESSION_CREATED;
    }

    /**
     * Non-cancelable, and the analytics event is sent before the dialog is shown. OK finishes the
     * activity, moves the task back and forces DISCONNECTED_FORCE, a state
     * onApplicationStateChanged returns on without showing anything.
     */
    protected void showDoubleLoginDlg() {
        isShowingDoubleLoginDialog = true;
        String title = getString(R.string.double_login_title);
        String message = getString(R.string.double_login_msg);
        String ok = getString(R.string.ok_label);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        GoogleAnalyticsManager reporter =
                KandyApplication.getInstance().getAnalyticsReporter();
        if (reporter != null) {
            reporter.sendEventByType(ReportCategory.USER_ACTIONS, CallEvent.CONFIRMED_DEACTIVATE, "", 0);
        }
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        moveTaskToBack(true);
                        KandyApplication.getInstance().forceStatus(ApplicationState.DISCONNECTED_FORCE);
                        isShowingDoubleLoginDialog = false;
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Non-cancelable notice; its only button calls disconnectApplication(false).
     */
    private void showDisconnectDlg() {
        String title = getString(R.string.general_disconnect_title);
        String message = getString(R.string.general_disconnect_msg);
        String ok = getString(R.string.ok_label);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        KandyApplication.getInstance().disconnectApplication(false);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }


    public void onExitClicked() {
        // finish only marks the activity to close, so the code below still runs and hangs up a
        // call that is in progress.
        setResult(EXIT_APPLICATION_RESULT_CODE);
        finish();
        CallManager manager = KandyApplication.getInstance().getCallManager();
        if (manager != null && manager.isInCall()) {
            manager.hangupActiveCall();
        }
    }

    protected void printRunningActivities() {
    }

    /**
     * OK sets both static flags before exiting, so every activity of this class resumed later
     * finishes itself instead of handling state.
     */
    protected void showWrongPasswordDlg() {
        String title = getString(R.string.wrong_password_title);
        String message = getString(R.string.wrong_password_msg);
        String ok = getString(R.string.ok_label);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);


        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        shouldExitApplication = true;
                        shouldLogout = true;
                        BaseHeaderActivity.this.onExitClicked();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void showCertificateErrorDialog(int titleResId, int messageResId) {
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(titleResId);
        dialog.setMessageResId(messageResId);
        dialog.setPositiveButtonText(R.string.ok_label);
        dialog.setShowCancel(false);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                exitApplicationProcessStarted();
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
            }
        });
        // Returns early when a fragment tagged "certificate_error_dialog" is present. Each resume
        // re-delivers the current state, so the same error would otherwise stack dialogs.
        if (getSupportFragmentManager().findFragmentByTag("certificate_error_dialog") != null) {
            return;
        }
        dialog.show(getSupportFragmentManager(), "certificate_error_dialog");
    }

    /**
     * Non-cancelable with no cancel button. OK opens the feature-config "url_updateApp" address
     * with ACTION_VIEW, or exits when that value is empty; the negative action also exits.
     */
    protected void showUpgradeRequieredDialog() {
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(R.string.forced_upgrade_title);
        dialog.setMessage(getString(R.string.forced_upgrade_msg, getString(R.string.app_name)));
        dialog.setPositiveButtonText(R.string.ok_label);
        dialog.setShowCancel(false);
        dialog.setCancelable(false);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                if (TextUtils.isEmpty(FeatureConfig.getString("url_updateApp"))) {
                    LogManager.logger.info("UpdateManager.showNotificationIfNeeded(...).new OnClickListener() {...}:onClick url update app is empty ");
                    exitApplicationProcessStarted();
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(FeatureConfig.getString("url_updateApp")));
                    startActivity(intent);
                }
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
                exitApplicationProcessStarted();
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    protected void showFailedToOpenDB() {
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithMessage(getString(R.string.failed_to_open_db));
        dialog.setShowCancel(false);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            // OK exits the whole application and then finishes this activity; the other actions do
            // nothing.
            @Override
            public void onPositive() {
                KandyApplication.getInstance().exitApplication();
                BaseHeaderActivity.this.finish();
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.show(getSupportFragmentManager(), "45435");
    }

    protected void showFailedToConnectToService() {
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithMessage(getString(R.string.server_not_connected_title));
        dialog.setMessage(getString(R.string.server_not_connected_message));
        dialog.setShowCancel(false);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
                exitApplicationProcessStarted();
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
            }
        });

        // When the state is already saved, show throws IllegalStateException and the task is moved
        // to the background instead.
        try {
            dialog.show(getSupportFragmentManager(), "dialog");
        } catch (IllegalStateException e) {
            LogManager.logger.info("BaseKandyActivity:showFailedToConnectToService failed to show dialog " + e);
            moveTaskToBack(true);
        }


    }

    /**
     * titleResource is used as the dialog's message resource; the title is always
     * gracefull_termination_dialog_title. OK, and the failure fallback too, move the task to the
     * background.
     */
    private void showGracefullTerminationDialog(@NonNull final FragmentManager fragmentManager, int titleResource) {

        BaseAlertDialogFragment gracefullTerminationDialog = BaseAlertDialogFragment.createWithTitle(R.string.gracefull_termination_dialog_title);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {

            @Override
            public void onPositive() {
                moveTaskToBack(true);

            }

            @Override
            public void onNeutral() {

            }

            @Override
            public void onNegative() {

            }
        });
        gracefullTerminationDialog.setShowCancel(false);
        gracefullTerminationDialog.setMessageResId(titleResource);
        try {
            gracefullTerminationDialog.show(fragmentManager, "dialog");
        } catch (IllegalStateException e) {
            LogManager.logger.info("BaseKandyActivity:showGracefullTerminationDialog failed to show dialog " + e);
            moveTaskToBack(true);
        }
    }

    @Override
    public void onApplicationStateChanged(@NonNull ApplicationState state) {

        LogManager.logger.verbose(getClass().getName() + " Application state : " + state.toString());

        // show certificate issue
        if (KandyApplication.getInstance().getApplicationState() == ApplicationState.CERTIFICATE_ERROR) {
            LogManager.logger.info("BaseHeaderActivity:onApplicationStateChanged:  ApplicationState.CERTIFICATE_ERROR");
            showCertificateErrorDialog(R.string.failed_certificate_error_title, R.string.failed_certificate_error_message);
            return;
        }
        if (KandyApplication.getInstance().getApplicationState() == ApplicationState.LOGIN_FAILED_WRONG_CREDENTIALS) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showWrongPasswordDlg();
                }
            });
            return;
        }
        if (KandyApplication.getInstance().getApplicationState() == ApplicationState.UPGRADE_REQUIRED) {
            showUpgradeRequieredDialog();
            return;
        }
        if (KandyApplication.getInstance().getApplicationState() == ApplicationState.DISCONNECTED_FORCE) {
            return;
        }
        // Checked only after the application-state cases, so a forced application state wins over
        // the connection manager state.
        if (KandyApplication.getInstance().getConnectionManager() != null && KandyApplication.getInstance().getConnectionManager().getState() == FringConnectionManager.StateCode.FORCED_DISCONNECT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showFailedToConnectToService();
                }
            });
            return;
        }

        if (!ifReconectOnConnectivityChange()) {
            LogManager.logger.info("BaseHeaderActivity:onApplicationStateChanged not reconnecting in this activity because of connectivity change");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: the state is DISCONNECTED and a subclass returns true from both hooks,
                // so reconnect runs on a new thread off the main thread. Any other combination
                // only checks for EXITING_NO_DB.
                if (onConnectivityChange() && KandyApplication.getInstance().getApplicationState() == ApplicationState.DISCONNECTED) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            KandyApplication.getInstance().reconnect();
                        }
                    }).start();
                } else {
                    if (KandyApplication.getInstance().getApplicationState() == ApplicationState.EXITING_NO_DB) {
                        showFailedToOpenDB();
                    }
                }

            }
        });
    }

    /**
     * Registers the Application with the event bus only when the bus reports itself enabled; it
     * runs on every resume.
     */
    private void checkForCrashes() {
        if (KandyApplication.getInstance().getEventBus().isEnabled()) {
            LogManager.logger.info("BaseHeaderActivity:checkForCrashes:  registered to AppCenter Crash Manager");
            KandyApplication.getInstance().getEventBus().register(getApplication());
        }
    }

    /**
     * Sends the exit analytics event, then sets only the exit flag and not shouldLogout, unlike
     * the wrong-password path, before running the normal exit steps.
     */
    protected void exitApplicationProcessStarted() {
        GoogleAnalyticsManager analyticsManager = KandyApplication.getInstance().getAnalyticsReporter();
        if (analyticsManager != null) {
            analyticsManager.sendEventByType(ReportCategory.USER_ACTIONS, CallEvent.CONFIRMED_EXIT, "", 0);
        }

        shouldExitApplication = true;
        onExitClicked();
    }

    /**
     * Every listener action is empty, so the dialog only informs. The message resource is
     * formatted with the application name.
     */
    public void showRegistrationErrorDialog(int title, int message) {
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithTitle(title);
        dialog.setMessage(getString(message, getString(R.string.app_name)));
        dialog.setPositiveButtonText(R.string.ok_label);
        dialog.setShowCancel(false);
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {
            @Override
            public void onPositive() {
            }

            @Override
            public void onNeutral() {
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }
}
