/*
 * Handles the buttons of the new-SIM alert dialog. Both buttons clear the pending-alert flag,
 * dismiss the dialog and record the alert as shown. The positive button then updates carrier
 * features, and the negative button deactivates the user.
 */
package com.talsatix.comm;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;

final class SimAlertListener implements BaseAlertDialogFragment.DialogActionListener {
	final SimAlertManager manager;

	SimAlertListener(SimAlertManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onPositive() {
		manager.clearSimAlert();
		SimAlertManager.markSimAlertShown();
		KandyApplication.getInstance().getConnectionManager();
		FringConnectionManager.updateFeaturesForCarrier(false);
		LogManager.logger.info("SimAlert: onClick: Not now");
	}

	@Override
	public final void onNegative() {
		manager.clearSimAlert();
		SimAlertManager.markSimAlertShown();
		KandyApplication.getInstance().getConnectionManager().deactivateUser(null, false, false);
		LogManager.logger.info("SimAlert: onClick: Register new sim");
	}

	@Override
	public final void onNeutral() {
	}
}
