/*
 * Positive-button listener for the deactivate dialog. It reports a CONFIRMED_DEACTIVATE analytics
 * event when a reporter exists, then asks the connection manager to deactivate the user.
 */
package com.talsatix.helpers;

import android.content.DialogInterface;

import com.talsatix.KandyApplication;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;

final class DeactivateConfirmListener implements DialogInterface.OnClickListener
{
    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        final GoogleAnalyticsManager analyticsManager = KandyApplication.getInstance().getAnalyticsReporter();
        if (analyticsManager != null)
        {
            analyticsManager.sendEventByType(ReportCategory.USER_ACTIONS, CallEvent.CONFIRMED_DEACTIVATE, "", 0);
        }

        // Runs even when the analytics reporter is null, so a missing reporter never stops
        // deactivation.
        KandyApplication.getInstance().getConnectionManager().deactivateUser(null, false, false);
    }
}
