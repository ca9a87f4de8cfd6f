package com.talsatix.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.tortanor.ui.BaseKandyActivity;

import java.util.List;

/**
 * Common code for displaying dialogs
 */
public final class DialogHelper {

    /**
     * Display a simple alert message.
     */
    public static void showMessageDialog(final Context context, final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok_label, new AlertDialog.OnClickListener() {
            public void onClick(@NonNull DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Display message dialog using UI thread.
     */
    public static void postMessageDialog(final String title, final String message) {
        // Posting to the main looper lets this be called from any thread. The dialog is built on
        // the application context.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showMessageDialog(KandyApplication.getInstance().getAppContext(), title, message);
                } catch (WindowManager.BadTokenException e) {
                    // An application context has no window token, so show the message as a toast.
                    Toast.makeText(KandyApplication.getInstance().getAppContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public static void postToast(final String message) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(KandyApplication.getInstance().getAppContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Display no network dialog if the local active screen is {@link BaseKandyActivity}.
     */
    public static boolean showNoNetworkDialogIfNeeded(@Nullable final Activity activity) {
        // False for a null activity or one that is not a BaseKandyActivity. Otherwise the
        // activity's own check decides.
        return activity != null && activity instanceof BaseKandyActivity && ((BaseKandyActivity) activity).showNoNetworkDialogIfNeeded();
    }

    /**
     * Common dialogs used to show progress
     */
    @Nullable
    public static ProgressDialog showProgressDialog(@Nullable final Activity activity, final String title, final String message) {
        // Null when activity is null, so callers must check before dismissing.
        ProgressDialog progressDialog = null;
        if (activity != null) {
            progressDialog = new ProgressDialog(activity, R.style.DialogBaseTheme);

            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setTitle(title);
            progressDialog.setMessage(message);
            // The dialog is not cancelable, so only the caller's dismiss closes it.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        return progressDialog;
    }

    /**
     * Post a dialog with positive and negative buttons and receive ok/cancel response.
     *
     * @param showCancel         If true the negative button is a cancel button, other wise an ok button.
     * @param listener           Listener to receive response. Use {@link com.talsatix.ui.widget.BaseAlertDialogFragment.DialogActionListener#onPositive()} to handle ok click.
     */
    public static void postAlertDialogWithResponse(@NonNull final Activity activity, final String title, final String message,
                                                   final int positiveButtonText, final int negativeButtonText, final boolean showCancel,
                                                   final BaseAlertDialogFragment.DialogActionListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showAlertDialogWithUserResponse(activity, title, message, positiveButtonText, negativeButtonText, showCancel, listener);
            }
        });
    }

    /**
     * Will show a dialog msg to the user and receive his response.
     *
     * @param activity           Calling context
     * @param msg                Message
     * @param positiveButtonText Positive button res
     * @param negativeButtonText Negative button res.
     * @param showCancel         True is the negative button should be a cancel button.
     * @param listener           Callback for receiving the result.
     */
    public static void showAlertDialogWithUserResponse(@NonNull final Activity activity, final String title, final String msg, final int positiveButtonText, final int negativeButtonText, final boolean showCancel, @Nullable final BaseAlertDialogFragment.DialogActionListener listener) {
        // The empty message is only a placeholder and is replaced a few lines below.
        BaseAlertDialogFragment dialog = BaseAlertDialogFragment.createWithMessage("");
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setPositiveButtonText(positiveButtonText);
        dialog.setNegativeButtonText(negativeButtonText);
        dialog.setShowCancel(showCancel);
        // The listener is set through the class, not this dialog instance. The wrapper lets a null
        // listener ignore all three buttons.
        BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogActionListener() {

            @Override
            public void onPositive() {
                if (listener != null) {
                    listener.onPositive();
                }
            }

            @Override
            public void onNeutral() {
                if (listener != null) {
                    listener.onNeutral();
                }
            }

            @Override
            public void onNegative() {
                if (listener != null) {
                    listener.onNegative();
                }
            }
        });

        try {
            // activity must be a FragmentActivity, because a failed cast throws ClassCastException
            // and is not caught here.
            FragmentActivity fragmentActivity = (FragmentActivity) activity;
            FragmentManager fragmentManager = fragmentActivity.getSupportFragmentManager();
            if (activity != null && !activity.isFinishing()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(dialog, null);
                // commitAllowingStateLoss keeps the add from throwing after the state is saved,
                // but the dialog may then be lost when the activity is restored.
                transaction.commitAllowingStateLoss();
            }
        } catch (IllegalStateException e) {
            LogManager.logger.logInfo("DialogHelper:showAlertDialogWithUserResponse:  IllegalStateException: " + e.getLocalizedMessage());
        }
    }

    /**
     * Generic helper method for creating list dialogs with items and listeners.
     *
     * @param items     - the list items to be shown in the dialog
     * @param listeners - the listeners for each list item
     */
    public static void showListDialog(@NonNull final Activity activity, final String title, @NonNull final List<String> items, @NonNull final List<DialogInterface.OnClickListener> listeners) {
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, android.R.id.text1, items);

        int uiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is not cancelable, so it closes only through the Cancel button or an item.
        builder.setCancelable(false);
        builder.setTitle(title);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(@NonNull final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });

        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int which) {
                // Items and listeners are matched by position, so listeners needs at least as many
                // entries as items.
                listeners.get(which).onClick(dialog, which);
            }

        });

        AlertDialog dialog = builder.create();
        // keep the activity's system UI visibility while the dialog is shown
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        dialog.show();

        // This runs after show(), because the dialog's decor view exists only then. Clearing the
        // flag afterwards lets the list take focus and input again.
        dialog.getWindow().getDecorView().setSystemUiVisibility(uiVisibility);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
}
