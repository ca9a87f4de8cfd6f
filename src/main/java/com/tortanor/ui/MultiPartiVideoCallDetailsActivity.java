/*
 * Shows the participants of the current multi-party conference in a list and lets the user act on
 * them, singly or all at once. onCreate sets up the list and starts refreshParticipantList, which
 * fetches room details through MultiPartyConferenceManager. On the UI thread, that refresh
 * replaces the adapter contents, updates the header count and invalidates the options menu. The
 * menu, the invite count and the per-participant popup all read the adapter's items, so every
 * choice rests on the last fetched list. Bulk actions refetch when they succeed, and each
 * ConferenceListener event method here refetches without a dialog, except onInviteRecieved, which
 * does nothing, and onConferenceRoomRemoved, which closes the screen.
 */
package com.tortanor.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroto.kandy.api.KandySdk;
import com.ixroto.kandy.api.services.conference.ConferenceListener;
import com.ixroto.kandy.api.services.conference.ParticipantRemoved;
import com.ixroto.kandy.api.services.conference.ParticipantUnheld;
import com.ixroto.kandy.api.services.conference.ParticipantUnmuted;
import com.ixroto.kandy.api.services.conference.ParticipantVideoDisabled;
import com.ixroto.kandy.api.services.conference.ParticipantVideoEnabled;
import com.ixroto.kandy.api.services.conference.RoomRemoved;
import com.ixroto.kandy.api.services.conference.ParticipantActionsCallback;
import com.ixroto.kandy.api.services.conference.ParticipantAction;
import com.ixroto.kandy.api.services.conference.ConferenceInvite;
import com.ixroto.kandy.api.services.conference.ParticipantActionInfo;
import com.ixroto.kandy.api.services.conference.FailedParticipantActionInfo;
import com.ixroto.kandy.api.services.conference.ParticipantHeld;
import com.ixroto.kandy.api.services.conference.ParticipantJoined;
import com.ixroto.kandy.api.services.conference.ParticipantLeft;
import com.ixroto.kandy.api.services.conference.ParticipantMuted;
import com.ixroto.kandy.api.services.conference.ParticipantNameChanged;
import com.talsatix.R;
import com.talsatix.conference.CallListener;
import com.talsatix.conference.CallWrapper;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager;
import com.tortanor.ui.multiparty.ParticipantAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Two progress-dialog paths run side by side: the tracked mProgressDialog for single-participant
 * actions, and a dialog created by the caller and passed through the bulk actions and the initial
 * load.
 */
public class MultiPartiVideoCallDetailsActivity extends KandyTitleActivity implements
        ConferenceListener {

    /**
     * Size of the array built by getPopupActions; getPopupActions fills one slot, the one at
     * MUTE_ACTION.
     */
    private static final int NUM_POPUP_ACTIONS = 1;
    /**
     * Action codes double as popup item positions, because the dialog's item listener forwards the
     * tapped position straight to performAction.
     */
    private static final int MUTE_ACTION = 0;
    private static final int HOLD_ACTION = 1;
    private static final int VIDEO_ACTION = 2;
    /**
     * Lies outside the range of item positions, so the neutral remove button's code cannot collide
     * with a tapped list item.
     */
    private static final int REMOVE_ACTION = 100;

    /**
     * The only dialog tracked across calls; showProgressDialog replaces it, while
     * hideProgressDialog dismisses it without clearing it, so it can stay non-null after being
     * hidden.
     */
    @Nullable
    private ProgressDialog mProgressDialog;

    @Nullable
    ListView mListView;
    @Nullable
    TextView mParticipantsHeaderTextView;
    /**
     * Holds the last fetched participants; the menu, invites, bulk actions and the admin check all
     * read getItems here instead of fetching again.
     */
    ParticipantAdapter mAdapter;

    /**
     * Rebuilt by createDialog on every tap, so each popup reflects that participant's state at tap
     * time.
     */
    private AlertDialog.Builder dialogBuilder;
    private String[] mDialogActions;

    /**
     * Shared by every single-participant request from performAction; both overrides hide the
     * tracked progress dialog.
     */
    @NonNull
    private ParticipantActionsCallback mUpdateListener = new ParticipantActionsCallback() {


        // The overload taking succeeded and failed lists only hides the dialog and logs; it does
        // not refetch, which is left to the listener methods further down.
        @Override
        public void a(List<ParticipantActionInfo> succeeded,
                List<FailedParticipantActionInfo> failed) {
            hideProgressDialog();
            LogManager.logger.debug(
                    "MultiPartiVideoCallDetailsActivity.muteParticipant(...).new KandyMultiPartyConferenceUpdateParticipantActionsListener() {...}:onRequestSuceeded: ");
        }


        // The overload taking a response code and message logs both, hides the dialog and shows a
        // long toast saying the action failed.
        @Override
        public void a(int responseCode, String err) {
            LogManager.logger.warn(
                    "MultiPartiVideoCallDetailsActivity.muteParticipant(...).new KandyMultiPartyConferenceUpdateParticipantActionsListener() {...}:onRequestFailed: "
                            + err + " code: " + responseCode);
            hideProgressDialog();
            Toast.makeText(MultiPartiVideoCallDetailsActivity.this,
                    MultiPartiVideoCallDetailsActivity.this
                            .getString(R.string.mpv_conference_info_admin_popup_action_failed),
                    Toast.LENGTH_LONG).show();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must exist before the refresh starts, because its result writes into mAdapter and
        // the header view.
        setContentView(R.layout.multi_parti_video_details_activity);
        findViews();
        setUpActionBar();
        KandySdk.getServices().getConference().a(this);
        // The first load shows a progress dialog that stays up until the fetch answers.
        refreshParticipantListWithDialog();
    }

    @Override
    protected void onDestroy() {
        // Paired with the a(this) call in onCreate, and made before super.onDestroy while the
        // activity is still intact.
        KandySdk.getServices().getConference().b(this);
        super.onDestroy();
    }

    private void findViews() {
        mListView = (ListView) findViewById(R.id.mpv_details_participants_list_view);
        // The adapter starts empty; the list fills only after the first fetch returns.
        mAdapter = new ParticipantAdapter(this, new ArrayList<CallWrapper>());
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                CallWrapper participant = mAdapter.getItem(pos);
                LogManager.logger
                        .debug("MultiPartiVideoCallDetailsActivity.findViews().new OnItemClickListener() {...}:onItemClick: participant: "
                                + participant.getLabel());
                // A tap opens the popup only when isEnableAdminPopup allows it; otherwise the tap
                // is ignored after logging.
                if (!isEnableAdminPopup(participant)) {
                    return; // only "admin" can modify other participants
                }
                createDialog(participant);
            }
        });
        mParticipantsHeaderTextView =
                (TextView) findViewById(R.id.mpv_details_participants_number);
        // The header stays hidden until setParticipantCountText runs with a fetched count.
        mParticipantsHeaderTextView.setVisibility(View.GONE);
    }


    private void refreshParticipantListWithDialog() {
        ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, null, null);
        refreshParticipantList(progressDialog);
    }

    private void refreshParticipantList(@Nullable final ProgressDialog progressDialog) {
        // Without room details there is nothing to fetch, so the activity finishes at once and no
        // request is sent.
        if (MultiPartyConferenceManager.getInstance().getRoomDetails() == null) {
            LogManager.logger
                    .error("MultiPartiVideoCallDetailsActivity:refreshParticipantList:  room = null");
            this.finish();
            return;
        }
        MultiPartyConferenceManager.getInstance()
                .fetchRoomDetails(new CallListener() {

                    @Override
                    public void onCallsChanged(@NonNull final List<CallWrapper> participants) {
                        LogManager.logger
                                .debug(
                                        "MultiPartiVideoCallDetailsActivity.refreshParticipantList().new FringMultiPartyConferenceRoomDetailsListener() {...}:onRequestSuceeded:  fringMPVParticipants = "
                                                + participants);
                        // Adapter, header and menu updates are posted to the UI thread, whichever
                        // thread delivers the result.
                        MultiPartiVideoCallDetailsActivity.this.runOnUiThread(new Runnable() {


                            public void run() {
                                // A null dialog means an event-driven refresh, which has no dialog
                                // to close.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                MultiPartiVideoCallDetailsActivity.this
                                        .setParticipantCountText(participants.size());
                                // Clearing before addAll replaces the list wholesale, so removed
                                // participants drop out and entries from an earlier fetch do not
                                // pile up.
                                mAdapter.clear();
                                mAdapter.addAll(participants);
                                // Makes Android rerun onPrepareOptionsMenu, so menu visibility
                                // follows the new participant count.
                                invalidateOptionsMenu();
                            }
                        });
                    }

                    @Override
                    public void onError(final int responseCode, final String err) {
                        LogManager.logger
                                .error("MultiPartiVideoCallDetailsActivity.refreshParticipantList().new FringMultiPartyConferenceRoomDetailsListener() {...}:onRequestFailed:  responseCode = "
                                        + responseCode + " err = " + err);
                        // On error the list keeps its previous contents; only a dialog supplied by
                        // the caller is dismissed, on the UI thread.
                        if (progressDialog != null) {
                            MultiPartiVideoCallDetailsActivity.this.runOnUiThread(new Runnable() {


                                public void run() {
                                    progressDialog.dismiss();
                                }
                            });
                        }
                    }

                });
    }


    private void setParticipantCountText(int size) {
        if (mParticipantsHeaderTextView != null) {
            mParticipantsHeaderTextView.setVisibility(View.VISIBLE);
            // The configured maximum plus one is shown as the limit; for example, a setting of 5
            // with 3 participants builds the header from 3 and 6.
            int max = FeatureConfig.getInt("multi_party_video_max_participants") + 1;
            // getString already substitutes size and max into the resource; the outer
            // String.format then runs on that result.
            String title = String.format(getString(R.string.mpv_details_participants_title,
                    size, max));

            mParticipantsHeaderTextView.setText(title);
        }
    }

    private void setUpActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Home-as-up shows the back arrow, whose android.R.id.home click is handled in
        // onOptionsItemSelected by finishing.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each handled item returns true to consume the click; anything else falls through to the
        // superclass.
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == R.id.mute_all) {
            muteAllParticipants();
            return true;
        } else if (itemId == R.id.unmute_all) {
            unmuteAllParticipants();
            return true;
        } else if (itemId == R.id.remove_all) {
            removeAllParticipants();
            return true;
        } else if (itemId == R.id.invite_participant_to_mpv_call) {
            inviteParticipant();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        List<CallWrapper> partisipant = mAdapter.getItems();
        // The menu is inflated only when isSelfMuted returns true for the current list; returning
        // false tells Android not to display the menu.
        if (MultiPartyConferenceManager.getInstance().isSelfMuted(partisipant)) {
            inflater.inflate(R.menu.mpv_detailes_menu, menu);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        // Clearing and re-inflating resets every item to the resource defaults before the
        // visibility rules below run, so no state carries over from the last pass.
        menu.clear();
        getMenuInflater().inflate(R.menu.mpv_detailes_menu, menu);
        MenuItem muteMenuItem = menu.findItem(R.id.mute_all);
        MenuItem unmuteMenuItem = menu.findItem(R.id.unmute_all);
        MenuItem removeMenuItem = menu.findItem(R.id.remove_all);
        MenuItem inviteMenuItem = menu.findItem(R.id.invite_participant_to_mpv_call);
        List<CallWrapper> participants = mAdapter.getItems();
        // The bulk-action group shows only with two or more participants.
        if (participants.size() > 1) {
            menu.setGroupVisible(R.id.action_on_participants, true);
            // Mute all and unmute all are never shown together: when allOthersIncoming is true
            // only unmute shows, otherwise only mute.
            boolean allOthersIncoming = MultiPartyConferenceManager.getInstance()
                    .allOthersIncoming(mAdapter.getItems());
            muteMenuItem.setVisible(!allOthersIncoming);
            unmuteMenuItem.setVisible(allOthersIncoming);
        } else {
            menu.setGroupVisible(R.id.action_on_participants, false);
        }

        // Same limit as the header; with a setting of 5, max is 6, so invite stays enabled up to 6
        // participants and is disabled at 7.
        int max = FeatureConfig.getInt("multi_party_video_max_participants") + 1;
        if (participants.size() > max) {
            inviteMenuItem.setEnabled(false);
        } else {
            inviteMenuItem.setEnabled(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }


    private void inviteParticipant() {
        List<CallWrapper> participants = mAdapter.getItems();
        // The count handed on is the list size minus one, kept at zero for an empty list; for
        // example, 4 participants pass 3.
        int muteOnes = participants.size();
        if (participants.size() > 0) {
            muteOnes = participants.size() - 1;
        }
        MultiPartyConferenceManager.getInstance().openInviteToMPVCall(muteOnes, this);
    }


    private void unmuteAllParticipants() {
        // Each bulk helper creates its own dialog and passes it along; the later refresh or the
        // failure path dismisses it.
        ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, null, null);
        performControlActionOnAllParticipants(ParticipantAction.UNMUTE, progressDialog);
    }

    private void muteAllParticipants() {
        ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, null, null);
        performControlActionOnAllParticipants(ParticipantAction.MUTE, progressDialog);
    }

    private void removeAllParticipants() {
        ProgressDialog progressDialog = DialogHelper.showProgressDialog(this, null, null);
        performControlActionOnAllParticipants(ParticipantAction.REMOVE, progressDialog);
    }

    private void performControlActionOnAllParticipants(ParticipantAction action,
            @NonNull final ProgressDialog progressDialog) {
        // Acts on the adapter's items as last fetched.
        List<CallWrapper> participants = mAdapter.getItems();
        MultiPartyConferenceManager.getInstance()
                .performControlActionOnAllParticipants(action, participants,
                        new ParticipantActionsCallback() {


                            @Override
                            public void a(final List<ParticipantActionInfo> succeeded,
                                    final List<FailedParticipantActionInfo> failed) {
                                LogManager.logger
                                        .debug(
                                                "MultiPartiVideoCallDetailsActivity.performActionOnAllParticipant(...).new KandyMultiPartyConferenceUpdateParticipantActionsListener() {...}:onRequestSuceeded:  Suceeded = "
                                                        + succeeded + " Failed = " + failed);
                                // On success the same dialog stays up and goes to
                                // refreshParticipantList, which dismisses it once the updated list
                                // arrives or the fetch fails.
                                MultiPartiVideoCallDetailsActivity.this.runOnUiThread(new Runnable() {


                                    public void run() {
                                        if (progressDialog != null) {
                                            refreshParticipantList(progressDialog);
                                        }
                                    }
                                });
                            }


                            @Override
                            public void a(final int responseCode, final String err) {
                                LogManager.logger
                                        .debug("MultiPartiVideoCallDetailsActivity.performActionOnAllParticipant(...).new KandyMultiPartyConferenceUpdateParticipantActionsListener() {...}:onRequestFailed:  responseCode = "
                                                + responseCode + " err = " + err);
                                // On failure the dialog is dismissed on the UI thread and the list
                                // is not refetched.
                                MultiPartiVideoCallDetailsActivity.this.runOnUiThread(new Runnable() {


                                    public void run() {
                                        progressDialog.dismiss();
                                    }
                                });
                            }
                        });
    }


    /**
     * Mute, unmute, hold, unhold and removal events also hide the tracked dialog opened by
     * performAction; join, leave, rename and video events only refetch.
     */
    @Override
    public void onParticipantMute(ParticipantMuted event) {
        LogManager.logger.debug("MultiPartiVideoCallDetailsActivity:onParticipantMute: " + event);
        hideProgressDialog();
        // Passing null refreshes silently, with no dialog to show or dismiss.
        refreshParticipantList(null);
    }

    @Override
    public void onParticipantUnMute(ParticipantUnmuted event) {
        LogManager.logger.debug("MultiPartiVideoCallDetailsActivity:onParticipantUnMute: " + event);
        hideProgressDialog();
        refreshParticipantList(null);
    }

    @Override
    public void onParticipantJoinedRoom(ParticipantJoined event) {
        LogManager.logger
                .debug("MultiPartiVideoCallDetailsActivity:onParticipantJoinedRoom: " + event);
        refreshParticipantList(null);
    }

    @Override
    public void onParticipantLeftRoom(ParticipantLeft event) {
        LogManager.logger.debug("MultiPartiVideoCallDetailsActivity:onParticipantLeftRoom: " + event);
        refreshParticipantList(null);
    }

    @Override
    public void onInviteRecieved(ConferenceInvite event) {
    }

    @Override
    public void onParticipantNameChanged(ParticipantNameChanged event) {
        LogManager.logger.debug("MultiPartiVideoCallDetailsActivity:onParticipantNameChanged: " + event);
        refreshParticipantList(null);
    }

    @Override
    public void onParticipantVideoEnabled(ParticipantVideoEnabled event) {
        LogManager.logger
                .debug("MultiPartiVideoCallDetailsActivity:onParticipantVideoEnabled: " + event);
        refreshParticipantList(null);
    }

    @Override
    public void onParticipantVideoDisabled(ParticipantVideoDisabled event) {
        LogManager.logger
                .debug("MultiPartiVideoCallDetailsActivity:onParticipantVideoDisabled: " + event);
        refreshParticipantList(null);
    }

    @Override
    public void onParticipantHold(ParticipantHeld event) {
        LogManager.logger.debug("MultiPartiVideoCallDetailsActivity:onParticipantHold: " + event);
        hideProgressDialog();
        refreshParticipantList(null);
    }

    @Override
    public void onParticipantUnHold(ParticipantUnheld event) {
        LogManager.logger.debug("MultiPartiVideoCallDetailsActivity:onParticipantUnHold: " + event);
        hideProgressDialog();
        refreshParticipantList(null);
    }

    @Override
    public void onParticipantRemoved(ParticipantRemoved event) {
        LogManager.logger.debug("MultiPartiVideoCallDetailsActivity:onParticipantRemoved: " + event);
        hideProgressDialog();
        refreshParticipantList(null);
    }

    @Override
    public void onConferenceRoomRemoved(RoomRemoved event) {
        // Leaves the screen, because there is no room left to show.
        this.finish();
    }

    /**
     * Method is responsible for check if popup can be enabled.
     * @param participant - selected participant
     * @return boolean value
     */
    private boolean isEnableAdminPopup(@NonNull CallWrapper participant) {
        // Returns true only when isSelfMuted holds for the current list and the tapped
        // participant's isHandled is false.
        List<CallWrapper> participants = mAdapter.getItems();
        boolean isIamAdmin = MultiPartyConferenceManager.getInstance().isSelfMuted(participants);
        LogManager.logger
                .debug("MultiPartiVideoCallDetailsActivity:createDialog: isIamAmdin: " + isIamAdmin
                        + " partisipant.isAdmin(): " + participant.isHandled());
        return isIamAdmin && !participant.isHandled();
    }

    private void showProgressDialog(String message) {
        // Any earlier dialog is dismissed first, so at most one tracked dialog is showing.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
        mProgressDialog = DialogHelper.showProgressDialog(this, null, message);
    }

    private void hideProgressDialog() {
        // The isShowing check makes repeated calls harmless, for example when both mUpdateListener
        // and an event hide the same dialog.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void performAction(@NonNull CallWrapper participant, int action) {
        LogManager.logger.debug("MultiPartiVideoCallDetailsActivity:performAction: " + action);
        // If action matches no case, NONE and an empty message go on to the manager and the
        // dialog.
        ParticipantAction partisipantAction = ParticipantAction.NONE;
        String progressText = "";
        switch (action) {
            case MUTE_ACTION:
                // The same toggle as getPopupActions: isIncoming false sends MUTE, true sends
                // UNMUTE.
                if (!participant.isIncoming()) {
                    partisipantAction = ParticipantAction.MUTE;
                    progressText = getString(
                            R.string.mpv_conference_info_progress_dialog_mute_participant_action);
                } else {
                    partisipantAction = ParticipantAction.UNMUTE;
                    progressText = getString(
                            R.string.mpv_conference_info_progress_dialog_unmute_participant_action);
                }
                break;
            case HOLD_ACTION:
                // isIdle false sends HOLD, true sends UNHOLD.
                if (!participant.isIdle()) {
                    partisipantAction = ParticipantAction.HOLD;
                    progressText = getString(
                            R.string.mpv_conference_info_progress_dialog_hold_participant_action);
                } else {
                    partisipantAction = ParticipantAction.UNHOLD;
                    progressText = getString(
                            R.string.mpv_conference_info_progress_dialog_unhold_participant_action);
                }
                break;
            case VIDEO_ACTION:
                // hasIncomingRemote false sends DISABLE_VIDEO, true sends ENABLE_VIDEO.
                if (!participant.hasIncomingRemote()) {
                    partisipantAction = ParticipantAction.DISABLE_VIDEO;
                    progressText = getString(
                            R.string.mpv_conference_info_progress_dialog_disable_video_participant_action);
                } else {
                    partisipantAction = ParticipantAction.ENABLE_VIDEO;
                    progressText = getString(
                            R.string.mpv_conference_info_progress_dialog_enable_video_participant_action);
                }
                break;
            case REMOVE_ACTION:
                partisipantAction = ParticipantAction.REMOVE;
                progressText = getString(
                        R.string.mpv_conference_info_progress_dialog_remove_participant_action);

                break;
        }
        // The chosen resource text is a template that receives the participant label.
        String progressMessage = String.format(progressText, participant.getLabel());

        // The request goes out before the dialog is shown; mUpdateListener or a later event hides
        // the dialog.
        MultiPartyConferenceManager.getInstance()
                .performControlActionOnParticipant(partisipantAction,
                        participant.getCall().b(),
                        mUpdateListener);
        showProgressDialog(progressMessage);
    }

    @NonNull
    private String[] getPopupActions(@NonNull CallWrapper participant) {
        String[] actions = new String[NUM_POPUP_ACTIONS];
        // The label follows the same isIncoming test that performAction uses to pick MUTE or
        // UNMUTE, so the text matches the action sent.
        if (participant.isIncoming()) {
            actions[MUTE_ACTION] = getString(
                    R.string.mpv_conference_info_admin_popup_unmute_participant_action);
        } else {
            actions[MUTE_ACTION] = getString(
                    R.string.mpv_conference_info_admin_popup_mute_participant_action);
        }
        return actions;
    }

    private void createDialog(@NonNull final CallWrapper participant) {

        // Actions and builder are rebuilt from this participant's current flags each time.
        mDialogActions = getPopupActions(participant);
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(participant.getLabel());
        // The tapped position is passed through as the action code, which is why the popup array
        // indices match the action constants.
        dialogBuilder.setItems(mDialogActions, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int action) {
                performAction(participant, action);
            }
        });

        // Remove lives on its own button instead of in the item list and sends REMOVE_ACTION
        // directly.
        dialogBuilder.setNeutralButton(
                getString(R.string.mpv_conference_info_admin_popup_remove_participant),
                new DialogInterface.OnClickListener() {

                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        LogManager.logger
                                .debug("MultiPartiVideoCallDetailsActivity.createDialog().new OnClickListener() {...}:onClick: Remove Participant");
                        performAction(participant, REMOVE_ACTION);
                        // Dismissed after the request and the progress dialog are started, so the
                        // progress dialog replaces the popup.
                        dialog.dismiss();
                    }
                });
        dialogBuilder.setNegativeButton(R.string.cancel_label,
                new DialogInterface.OnClickListener() {

                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        LogManager.logger
                                .debug("MultiPartiVideoCallDetailsActivity.createDialog().new OnClickListener() {...}:onClick: Cancel");
                        dialog.dismiss();
                    }
                });

        // A new dialog is created and shown on every allowed tap.
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }
}
