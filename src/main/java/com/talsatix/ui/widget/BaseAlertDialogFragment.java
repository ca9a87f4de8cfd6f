/*
 * Builds a configurable AlertDialog from values stored in the fragment's arguments Bundle and
 * reports the user's choice to one static DialogActionListener. The factory methods and setters
 * write keys into the Bundle that the constructor creates, and onCreateDialog reads them back,
 * falls back to defaults and adds a click handler for each button it shows. Each button handler
 * and onCancel call the listener and then null it. The button handlers, onCancel, the dismiss
 * listener, onDestroy and the optional timeout all stop the timer through cancelTimer. Setters
 * must run before onCreateDialog, because the arguments are read only there.
 */
package com.talsatix.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.talsatix.R;
import com.talsatix.log.LogManager;

import java.util.Timer;
import java.util.TimerTask;

public class BaseAlertDialogFragment extends DialogFragment {

	/**
	 * Shared by every instance, so setListener replaces whatever was registered before. Clearing
	 * it in one dialog clears it for all of them.
	 */
	@Nullable
	private static DialogActionListener listener;

	/**
	 * this is called after the user interacts with the <code>DialogFragment</code>
	 */
	public interface DialogActionListener {

		/**
		 * user clicked button Positive
		 */
		void onPositive();

		/**
		 * user clicked button Neutral
		 */
		void onNeutral();

		/**
		 * user clicked button Negative/Cancel, cancelled the dialog or it timed out
		 */
		void onNegative();
	}

	/**
	 * Hears only that the dialog closed, with the DialogInterface code of the button (negative
	 * also for a cancel or timeout).
	 */
	public interface DialogClosedListener extends DialogActionListener {

		/**
		 * Implementers override only this method, because the three defaults below map each action
		 * to its DialogInterface constant.
		 */
		void onDialogClosed(int resultCode);

		@Override
		default void onPositive() {
			onDialogClosed(DialogInterface.BUTTON_POSITIVE);
		}

		@Override
		default void onNeutral() {
			onDialogClosed(DialogInterface.BUTTON_NEUTRAL);
		}

		@Override
		default void onNegative() {
			onDialogClosed(DialogInterface.BUTTON_NEGATIVE);
		}
	}

	/**
	 * create {@code BaseAlertDialogFragment} with only title
	 */
	@NonNull
	public static BaseAlertDialogFragment createWithTitle(int title) {

		BaseAlertDialogFragment baseAlertDialogFragment = new BaseAlertDialogFragment();

		// Never null here, because the constructor installs an empty Bundle, so keys can be added
		// before the fragment is shown.
		Bundle args = baseAlertDialogFragment.getArguments();
		args.putInt("title", title);

		return baseAlertDialogFragment;
	}

	/**
	 * create {@code BaseAlertDialogFragment} with only Message
	 */
	@NonNull
	public static BaseAlertDialogFragment createWithMessage(String message) {

		// Passing ITEM_NONE as the title makes onCreateDialog skip the resource title. The dialog
		// then shows the message with OK, plus Cancel, since showCancel defaults to true.
		BaseAlertDialogFragment baseAlertDialogFragment = BaseAlertDialogFragment.createWithTitle(BaseAlertDialogFragment.ITEM_NONE);

		baseAlertDialogFragment.setMessage(message);

		return baseAlertDialogFragment;
	}

	public BaseAlertDialogFragment() {
		super();

		// Every setter writes into this Bundle, so it must exist before any of them is called. The
		// fragment framework keeps the arguments when it recreates the fragment.
		setArguments(new Bundle());
	}

	/**
	 * Sentinel meaning "not set": a title, message, neutral or negative resource id, or a timeout
	 * equal to this value is ignored.
	 */
	static public final int ITEM_NONE = -1;


	public final void setMessage(String message) {
		Bundle args = getArguments();
		// Read in onCreateDialog after the resource message, so a non-null string here replaces
		// the text from setMessageResId.
		args.putString("MESSAGE_TEXT_STIRNG", message);
	}

	public final void setTitle(String title){
		// A non-empty string here overrides any resource title given to createWithTitle.
		getArguments().putString("title_string",title);
	}
	public final void setMessageResId(int resId) {
		Bundle args = getArguments();
		args.putInt("MESSAGE_TEXT_RESOURCE_ID", resId);
	}
	public final void setNeutralButtonText(int resId){
		Bundle args = getArguments();
		args.putInt("NEUTRAL_BUTTON_TEXT", resId);
	}
	public final void setPositiveButtonText(int resId){
		Bundle args = getArguments();
		args.putInt("POSI_STRING_BUTTON_TEXT", resId);
	}
	public final void setNegativeButtonText(int resId){
		Bundle args = getArguments();
		args.putInt("NEGATIVE_BUTTON_TEXT", resId);
	}


	public static void setListener(DialogActionListener listener_) {
			listener = listener_;
	}

	/**
	 * if false and no negative button text is set, the negative button is not shown
	 */
	public final void setShowCancel(boolean showCancel) {
		Bundle args = getArguments();
		args.putBoolean("IS_SHOW_CANCEL", showCancel);
	}



	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		// Defaults used when a key is absent: no title, message, neutral or negative text, OK as
		// the positive label, and the cancel button shown.
		int title = ITEM_NONE;
		int messageResId = ITEM_NONE;
		int neutralButton = ITEM_NONE;
		int negativeButton = ITEM_NONE;
		int posStrButton = R.string.ok_label;
		boolean showCancelButton = true;
		String message = null;

		if (args != null) {
			if (args.containsKey("title")) {
				title = args.getInt("title");
			}
			if (args.containsKey("NEUTRAL_BUTTON_TEXT")) {
				neutralButton = args.getInt("NEUTRAL_BUTTON_TEXT");
			}
			if (args.containsKey("IS_SHOW_CANCEL")) {
				showCancelButton = args.getBoolean("IS_SHOW_CANCEL");
			}
			if (args.containsKey("NEGATIVE_BUTTON_TEXT")) {
				negativeButton = args.getInt("NEGATIVE_BUTTON_TEXT");
			}
			if (args.containsKey("POSI_STRING_BUTTON_TEXT")) {
				posStrButton = args.getInt("POSI_STRING_BUTTON_TEXT");
			}
			if (args.containsKey("MESSAGE_TEXT_RESOURCE_ID")) {
				messageResId = args.getInt("MESSAGE_TEXT_RESOURCE_ID");
			}
			if (args.containsKey("MESSAGE_TEXT_STIRNG")) {
				message = args.getString("MESSAGE_TEXT_STIRNG");
			}

			if (args.containsKey("TIMEOUT")) {
				// Seconds are turned into milliseconds for the Timer, so a value of 5 fires after
				// 5000 ms. A value of ITEM_NONE means no timeout.
				final int seconds = args.getInt("TIMEOUT");
				if(seconds != ITEM_NONE) {
					// Created on the thread running onCreateDialog, so the timeout work is posted
					// back to this thread rather than run on the Timer's own background thread.
					final Handler handler = new Handler();
					// t remembers this timer, so the posted runnable can tell whether cancelTimer
					// has cleared the field, or something has replaced it, since scheduling.
					final Timer t = timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Runs on the thread that created the dialog, unless the timer
									// was cancelled meanwhile. dismiss() can throw
									// IllegalStateException once state is saved, so it is logged and
									// the timeout still reports onNegative.
									if (timer != t) {
										return;
									}
									cancelTimer();
									try{
										dismiss();
									}catch (IllegalStateException e){
										LogManager.logger.log("BaseAlertDialogFragment.onCreateDialog(...).new TimerTask() {...}:run not dissmising because of illigal state");
									}
									if(listener != null) {
										listener.onNegative();
									}
								}
							});
						}
					}, seconds * 1000);
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setPositiveButton(posStrButton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.onPositive();
							listener = null;
						}
						cancelTimer();
					}
				});

		if (title != ITEM_NONE) {
			builder.setTitle(title);
		}
		// Applied after the resource title, so a non-empty string wins when both are set.
		final String titleString = getArguments().getString("title_string");
		if(!TextUtils.isEmpty(titleString)){
			builder.setTitle(titleString);
		}

		// The negative button appears when cancel is allowed or custom negative text was given.
		// For example, setShowCancel(false) with setNegativeButtonText(x) still shows a button
		// labelled x.
		if (showCancelButton || negativeButton != ITEM_NONE) {
			if (negativeButton == ITEM_NONE) {
				negativeButton = R.string.cancel_label;
			}

			builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onNegative();
						listener = null;
					}
					cancelTimer();
				}
			});
		}

		if (messageResId != ITEM_NONE) {
			builder.setMessage(messageResId);
		}

		// Checked after messageResId, so the string replaces the resource message when both exist.
		if (message != null) {
			builder.setMessage(message);
		}

		if (neutralButton != ITEM_NONE) {
			builder.setNeutralButton(neutralButton, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						listener.onNeutral();
						listener = null;
					}
					cancelTimer();
				}
			});
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {// AlertDialog.Builder.setOnDismissListener needs API 17
			// Stops the timeout and drops the listener however the dialog closes, including after
			// a button click has already reported.
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					cancelTimer();
					listener = null;
				}
			});
		}
		return builder.create();
	}

	@Override
	public void onDestroy() {
		// Cancels a pending timeout, so its task does not fire for a destroyed fragment.
		cancelTimer();
		super.onDestroy();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Reached when the dialog is cancelled rather than closed by a button. It is reported as
		// negative, the same as a timeout.
		super.onCancel(dialog);
		cancelTimer();
		if(listener != null){
			listener.onNegative();
			listener = null;
		}
	}

	@Nullable
	Timer timer = null;
	/**
	 * The null check and reset let every exit path call this without knowing whether another
	 * already did. Nulling the field also makes an already-posted timeout runnable return early.
	 */
	private void cancelTimer(){
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
