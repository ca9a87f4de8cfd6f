package com.tortanor.analytics;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talsatix.KandyApplication;
import com.talsatix.analytics.GoogleAnalyticsManager;

public class AnalyticsReceiver extends BroadcastReceiver {
	/**
	 * Built on first use, once the settings manager is set on KandyApplication (TortanorApplication
	 * does this): the host may create this receiver before the application's onCreate.
	 */
	private static String updateAction;

	private static String updateAction() {
		if (updateAction == null) {
			updateAction = KandyApplication.getInstance().getSettingsManagerInstance().getApplicationPackageName() + ".analytics.RegistrationKeeper.UPDATE";
		}
		return updateAction;
	}
	
	/**
	 * Create a {@link PendingIntent} with {@link #updateAction} which is received by this class 
	 */
	public static PendingIntent createUpdatePendingIntent() {
		Context context = KandyApplication.getInstance().getAppContext();
		// Returns null until the application context is registered, so callers must handle a null
		// PendingIntent.
		if (context == null) {
			return null;
		}
		Intent intent = new Intent(updateAction());
		intent.setClass(context, AnalyticsReceiver.class);
		// Request code 0 and no flags: repeated calls with this same action match one another and
		// give back the same PendingIntent.
		return PendingIntent.getBroadcast(context, 0, intent , 0);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		GoogleAnalyticsManager tracker = KandyApplication.getInstance().getAnalyticsReporter();
		// There may be no reporter, in which case the broadcast is ignored.
		if (tracker != null) {
			tracker.restartTracker();
		}
	}
}
