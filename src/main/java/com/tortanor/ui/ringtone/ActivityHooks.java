/*
 * Callback through which a presenter starts an activity for a result.
 */
package com.tortanor.ui.ringtone;

import android.content.Intent;

public interface ActivityHooks {
	interface ResultStarter {
		void startActivityForResult(Intent intent, int requestCode);
	}
}
