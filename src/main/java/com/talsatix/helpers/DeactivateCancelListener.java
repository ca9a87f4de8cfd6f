/*
 * Negative-button listener for the deactivate dialog; it only cancels the dialog it was built
 * with.
 */
package com.talsatix.helpers;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class DeactivateCancelListener implements DialogInterface.OnClickListener
{
    final AlertDialog dialog;

    DeactivateCancelListener(final AlertDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(final DialogInterface mDialog, final int which)
    {
        // Cancels the stored alert rather than mDialog.
        dialog.cancel();
    }
}
