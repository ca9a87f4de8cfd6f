/*
 * Builds and sends collaboration invitations from the collaboration settings in the current
 * registration data. It can send them as an email body or open the access link in a browser.
 * sendEmail and openLink both check hasCollaborationData first, and when data is incomplete they
 * show an alert on the most recent activity instead.
 */
package com.talsatix.collaboration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.RegistrationData;
import com.talsatix.RegistrationState;
import com.talsatix.helpers.EmailHelper;
import com.talsatix.launch.CollaborationData;
import com.talsatix.log.LogManager;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.tortanor.ui.BaseHeaderActivity;

public final class CollaborationInviter {

    CollaborationData collaborationData = new CollaborationData();

    @NonNull
    String emailSubject = "";

    @NonNull
    String emailText = "";

    /**
     * The subject and text come from string resources once, at construction. collaborationData
     * stays an empty CollaborationData unless a wake lock holder with registration data exists.
     */
    public CollaborationInviter(){
        this.emailSubject = KandyApplication.getInstance().getAppContext().getString(R.string.invite_collaboration_email_subject);
        this.emailText = KandyApplication.getInstance().getAppContext().getString(R.string.invite_collaboration_email_text);
        RegistrationData registrationData = null;
        RegistrationState wakeLockHolder = KandyApplication.getInstance().getWakeLockHolder();
        if (wakeLockHolder != null) {
            registrationData = wakeLockHolder.getRegistrationData();
        }
        if (registrationData != null) {
            // getSettings may replace the default object. hasCollaborationData tolerates a null
            // result here.
            collaborationData = registrationData.getSettings();
        }
    }

    public final void sendEmail(@NonNull Activity activity) {

        if (!hasCollaborationData())
        {
            showNoCollaborationDataDialog();
            return;
        }

        final String emailBody = buildEmailBody();
        final String[] emailAddress = new String[0];
        // Newlines become <br> before Html.fromHtml so line breaks survive parsing. The result is
        // plain text, with no recipients.
        Intent emailIntent = EmailHelper.createEmailIntent(emailAddress, emailSubject, Html.fromHtml(emailBody.replaceAll("\\n", "<br>")).toString());
        // The intent starts only if some installed app can handle it. Otherwise nothing happens
        // and no message is shown.
        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(emailIntent);
        }
    }

    public final String buildEmailBody() {
        String collaborationAccess = collaborationData.getCollaborationAccess();
        // PSTN access entries joined as "a, b or c"
        StringBuilder pstnAccessList = new StringBuilder();
        if (collaborationData.getPstnAccess() != null) {
            String[] pstnAccess = collaborationData.getPstnAccess();
            for (int i = 0; i < pstnAccess.length; i++) {
                pstnAccessList.append(pstnAccess[i]);
                // With entries a, b and c: i=0 appends ", ", i=1 appends " or ", and i=2 appends
                // nothing. Two entries give "a or b", and a single entry stands alone.
                if (i < pstnAccess.length - 2) {
                    pstnAccessList.append(", ");
                } else if (i < pstnAccess.length - 1) {
                    pstnAccessList.append(" or ");
                }
            }
        }
        // emailText is the format string. Its placeholders receive, in order, the access link, the
        // joined PSTN list and the passcode.
        String emailBody = String.format(emailText
                , collaborationAccess
                , pstnAccessList.toString()
                , collaborationData.getCollaborationPasscode());


        return emailBody;
    }

    public final String getCollaborationPasscode() {
        return collaborationData.getCollaborationPasscode();
    }

    public final String getFirstEmail() {
        String firstEmail = "";
        // Returns the first PSTN access entry, or "" when there is none or it is null or empty.
        if (collaborationData.getPstnAccess() != null && collaborationData.getPstnAccess().length > 0 && collaborationData.getPstnAccess()[0] != null && !collaborationData.getPstnAccess()[0].isEmpty()){
            firstEmail = collaborationData.getPstnAccess()[0];
        }
        return firstEmail;
    }

    public final void openLink(@NonNull Context mContext) {
        if (!hasCollaborationData())
        {
            showNoCollaborationDataDialog();
            return;
        }

        // Opens the collaboration access string as a URI for whichever app handles ACTION_VIEW for
        // it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(collaborationData.getCollaborationAccess()));
        if (browserIntent.resolveActivity(mContext.getPackageManager()) != null) {
            mContext.startActivity(browserIntent);
        }
    }

    private boolean hasCollaborationData()
    {
        // Data counts as present only when the PSTN list has at least one entry and the access
        // link, passcode and SIP URI are all non-empty.
        if (collaborationData == null || collaborationData.getPstnAccess() == null || collaborationData.getPstnAccess().length <= 0 || TextUtils.isEmpty(collaborationData.getCollaborationAccess()) || TextUtils.isEmpty(collaborationData.getCollaborationPasscode()) || TextUtils.isEmpty(collaborationData.getSipUri()))
        {
            return false;
        }
        return true;
    }

    private static void showNoCollaborationDataDialog(){

        // The dialog is created with an empty message, and its title and text are filled in only
        // when a recent activity exists. Without one, nothing is shown. Any exception during
        // showing is logged, not rethrown.
        BaseAlertDialogFragment dialogFragment = BaseAlertDialogFragment.createWithMessage("");
        dialogFragment.setShowCancel(false);
        try {
            BaseHeaderActivity activity = KandyApplication.getInstance().getRecentActivity();
            if (activity != null) {
                dialogFragment.setTitle(activity.getString(R.string.no_collaboration_data_title));
                dialogFragment.setMessage(activity.getString(R.string.no_collaboration_data_text));
                dialogFragment.show(activity.getSupportFragmentManager(), "noCollaborationDataDialog");
            }
        }catch (Exception e)
        {
            LogManager.logger.error("FringConnectionManager:showNoCollaborationDataDialog:  "+ e.getLocalizedMessage());
        }
    }

}
