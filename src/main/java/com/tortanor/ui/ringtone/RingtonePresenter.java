/*
 * Runs the ringtone-picker flow for a RingtonePlayer's settings. launchPicker builds the system
 * picker intent, preloaded with the current and default ringtone, and starts it through an
 * attached ResultStarter. onRingtonePicked then stores the chosen URI. setStarter must be called
 * before launchPicker, and clearStarter detaches the starter.
 */
package com.tortanor.ui.ringtone;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.RingtonePlayer;
import com.talsatix.log.LogManager;

public final class RingtonePresenter {

	private ActivityHooks.ResultStarter starter;
	private RingtonePlayer settings;

	public RingtonePresenter(RingtonePlayer settings) {
		this.settings = settings;
	}

	public final void launchPicker() {
		final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, KandyApplication.getInstance().getAppContext().getString(R.string.more_settings_conversation_ringtone_picker_title));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, settings.getRingtoneUri());
		// The Default entry appears only when the current ringtone differs from the default, and
		// Silent is never offered.
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, !settings.getRingtoneUri().equals(settings.getDefaultUri()));
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
		intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, settings.getDefaultUri());
		// Whatever handles the result must match request code 4.
		starter.startActivityForResult(intent, 4);
	}

	public final void onRingtonePicked(Uri uri) {
		LogManager.logger.debug("NotificationsSettingsPresenter:onRingtonePicked: uri:" + uri);
		// A null URI leaves the stored ringtone unchanged.
		if (uri == null) {
			LogManager.logger.warn("NotificationsSettingsPresenter:onRingtonePicked: no ringtone picked");
			return;
		}
		settings.setRingtoneUri(uri);
	}

	public final void setStarter(ActivityHooks.ResultStarter starter) {
		this.starter = starter;
	}

	public final void clearStarter() {
		starter = null;
	}
}
