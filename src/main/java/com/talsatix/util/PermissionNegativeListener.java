/*
 * Turns a negative-button click into a dismiss on the PermissionDialogCallback, passing the
 * checkbox state.
 */
package com.talsatix.util;

import android.content.DialogInterface;
import android.widget.CheckBox;

final class PermissionNegativeListener implements DialogInterface.OnClickListener {

	final CheckBox checkBox;
	final PermissionUtils.PermissionDialogCallback callback;

	PermissionNegativeListener(PermissionUtils.PermissionDialogCallback callback, CheckBox checkBox) {
		this.callback = callback;
		this.checkBox = checkBox;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A null callback ignores the click; otherwise checkBox must be non-null.
		if (callback != null) {
			callback.onDismiss(checkBox.isChecked());
		}
	}
}
