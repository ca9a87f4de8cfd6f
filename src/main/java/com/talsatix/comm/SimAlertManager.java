package com.talsatix.comm;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.talsatix.ForegroundListener;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.tortanor.ui.BaseKandyActivity;

public final class SimAlertManager implements ForegroundListener.ForegroundCallback {
	@Nullable
	private static SimAlertManager instance;

	@Nullable
	private BaseAlertDialogFragment simAlertDialog;

	private SimAlertManager() {
	}

	@Nullable
	public static SimAlertManager getInstance() {
		if (instance == null) {
			return instance = new SimAlertManager();
		}
		return instance;
	}

	private void dismissDialog() {
		if (simAlertDialog != null) {
			simAlertDialog.dismissAllowingStateLoss();
		}
		simAlertDialog = null;
	}

	public final void showSimAlert() {
		if (KandyApplication.getInstance().getRecentActivity() != null) {
			BaseKandyActivity activity = (BaseKandyActivity) KandyApplication.getInstance().getRecentActivity();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			dismissDialog(); // Just in case an old one is still around

			// Are we still needing to show the alert?
			if (KandyApplication.getInstance().getStartPreferences().getBoolean("sim_alert_dialog", false)) {
				// Prepare a new dialog
				SimAlertListener listener = new SimAlertListener(this);
				simAlertDialog = BaseAlertDialogFragment.createWithTitle(R.string.new_sim_detected_title);
				simAlertDialog.setMessage(activity.getString(R.string.new_sim_detected_message));
				simAlertDialog.setPositiveButtonText(R.string.new_sim_detected_not_now);
				simAlertDialog.setNegativeButtonText(R.string.new_sim_detected_register_new_sim);
				BaseAlertDialogFragment.setListener(listener);
				simAlertDialog.setCancelable(false);

				activity.getSupportFragmentManager()
					.beginTransaction()
					.add(simAlertDialog, "sim_alert_dialog")
					.commitAllowingStateLoss();
			}
		}
	}

	public final void clearSimAlert() {
		// Clear the flag for the current sim alert being necessary
		SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
		editor.putBoolean("sim_alert_dialog", false);
		editor.apply();

		// Close off any open dialog
		dismissDialog();

		instance = null;
	}

	/**
	 * Use this if we are marking that we are aware of an updated sim, but
	 * we are taking no further action.
	 */
	public static void markSimAlertShown() {
		SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
		editor.putBoolean("sim_alert_dialog_shown", true);
		editor.apply();
	}

	@Override
	public final void onForeground() {
		showSimAlert();
	}

	@Override
	public final void onBackground() {
		dismissDialog();
	}
}
