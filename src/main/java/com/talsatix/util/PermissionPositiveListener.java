/*
 * Turns a positive-button click into onConfirm on the PermissionDialogCallback.
 */
package com.talsatix.util;

import android.content.DialogInterface;

final class PermissionPositiveListener implements DialogInterface.OnClickListener {

	final PermissionUtils.PermissionDialogCallback callback;

	PermissionPositiveListener(PermissionUtils.PermissionDialogCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A null callback makes the click do nothing.
		if (callback != null) {
			callback.onConfirm();
		}
	}
}
