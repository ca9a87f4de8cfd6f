/*
 * Turns a dialog cancel into a dismiss on the PermissionDialogCallback, passing whether the "don't
 * ask again" checkbox is ticked.
 */
package com.talsatix.util;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class PermissionCancelListener implements DialogInterface.OnCancelListener {

	final CheckBox checkBox;
	final PermissionUtils.PermissionDialogCallback callback;

	PermissionCancelListener(PermissionUtils.PermissionDialogCallback callback, CheckBox checkBox) {
		this.callback = callback;
		this.checkBox = checkBox;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A null callback makes the cancel do nothing; with a callback, the checkbox must be
		// non-null.
		if (callback != null) {
			callback.onDismiss(checkBox.isChecked());
		}
	}
}
