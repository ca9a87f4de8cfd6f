/*
 * Dialog click handler that opens the application's update URL with the context given at
 * construction, whichever button was pressed.
 */
package com.talsatix;

import android.content.Context;
import android.content.DialogInterface;

final class ContextClickListener implements DialogInterface.OnClickListener {

    private final Context context;

    ContextClickListener(final Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        KandyApplication.openUpdateUrl(context);
    }

}
