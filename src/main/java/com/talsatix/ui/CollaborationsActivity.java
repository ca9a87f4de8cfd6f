/*
 * Shows collaboration details, a first email and an access code taken from a CollaborationInviter,
 * plus three actions that hand off to that same inviter to open a link, send an email, or copy the
 * email body to the clipboard. The inviter is created once in onCreate and shared by every click
 * handler, so the handlers rely on onCreate having run first. Copying shows a confirmation dialog,
 * and the action bar's up arrow acts like the back button.
 */
package com.talsatix.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.collaboration.CollaborationInviter;
import com.tortanor.ui.BaseKandyActivity;

/**
 * The Collaborations view and interaction controller.
 *
 */
public class CollaborationsActivity extends BaseKandyActivity {

    /**
     * Used as the log tag when showing the copy dialog fails.
     */
    public static String TAG = "CollaborationsActivity";

    private TextView accessCodeText;
    private TextView numberDetailText;
    private Button startCollaborationButton;

    private RelativeLayout collaborationInvitationLayout;
    private RelativeLayout collaborationCopyDetailLayout;

    /**
     * Package-private; assigned in onCreate and read by each click listener.
     */
    CollaborationInviter collaborationManager;

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_collaborations);

        // The up arrow enabled here is handled in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.collaboration_title);


        // Both sections include the same header layout, so each title is looked up inside its own
        // section; an activity-wide findViewById would find only the first match.
        View audioOnlySection = findViewById(R.id.audio_only_section);
        View shareDetailsSection = findViewById(R.id.share_details_section);

        TextView audioOnlyTitle = (TextView) audioOnlySection.findViewById(R.id.contact_info_phone_list_header_title);
        audioOnlyTitle.setText(getString(R.string.collaboration_audio_only_section));
        audioOnlyTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

        TextView shareDetailsTitle = (TextView) shareDetailsSection.findViewById(R.id.contact_info_phone_list_header_title);
        shareDetailsTitle.setText(getString(R.string.collaboration_share_details_section));
        shareDetailsTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

        numberDetailText = (TextView)findViewById(R.id.collaboration_number_to_detail);
        numberDetailText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));

        accessCodeText = (TextView)findViewById(R.id.collaboration_access_code);
        accessCodeText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));

        collaborationManager = new CollaborationInviter();

        // Each format string takes one argument: the inviter's first email and its passcode
        // respectively.
        numberDetailText.setText(getString(R.string.collaboration_number_to_detail, collaborationManager.getFirstEmail()));
        accessCodeText.setText(getString(R.string.collaboration_access_code, collaborationManager.getCollaborationPasscode()));

        startCollaborationButton = (Button) findViewById(R.id.btn_start_collaboration);
        startCollaborationButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                collaborationManager.openLink(CollaborationsActivity.this);
            }
        });

        collaborationInvitationLayout = (RelativeLayout) findViewById(R.id.rltv_collaboration_invitation);
        collaborationInvitationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                collaborationManager.sendEmail(CollaborationsActivity.this);
            }
        });

        collaborationCopyDetailLayout = (RelativeLayout)findViewById(R.id.rltv_collaboration_copy_detail);
        collaborationCopyDetailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setClipboard();
            }
        });

    }

    private void setClipboard()
    {
        ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        // The clipboard receives the whole email body, not just the code on screen; the "label"
        // string is the clip's description, not its content.
        ClipData clip = ClipData.newPlainText("label", collaborationManager.buildEmailBody());
        // With no clipboard service nothing is copied and no alert is shown.
        if(clipboard != null) {
            clipboard.setPrimaryClip(clip);
            showCopiedAlert();
        }
    }

    private void showCopiedAlert(){

        String title = getApplicationContext().getString(R.string.collaboration_clipboard_alert_title);
        String message = getApplicationContext().getString(R.string.collaboration_clipboard_alert_message);

        final android.app.AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(getApplicationContext().getString(R.string.ok_label), null);
        // Showing the dialog can throw a RuntimeException, for example when the activity window is
        // no longer valid; it is logged and the alert is skipped.
        try {
            ab.show();
        }catch (RuntimeException ex){
            Log.d(TAG, ex.getLocalizedMessage());
        }
    }

    /**
     * Returns true for every item, so any selection is reported as handled, while only home
     * triggers back navigation.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return true;
    }
}
