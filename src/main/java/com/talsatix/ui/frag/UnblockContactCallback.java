/*
 * Handles the answer to an unblock request started from BlockContactsFragment. It holds the
 * fragment, the progress dialog shown while the request runs, and the contact being unblocked. On
 * success it dismisses the dialog, shows a confirmation message and reloads the block list. On
 * failure it dismisses the dialog and offers a retry. A retry shows a new progress dialog and
 * sends the same request with a fresh instance of this class, so the user can retry as often as
 * they choose. Both paths do nothing once the activity is gone or finishing.
 */
package com.talsatix.ui.frag;

import android.app.ProgressDialog;

import com.ixroto.kandy.api.services.calls.UserAddress;
import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.widget.BaseAlertDialogFragment;

import java.util.List;

final class UnblockContactCallback implements BlockContactsHelper.UnblockCallback {
    final BlockContactsFragment fragment;
    final ProgressDialog dialog;
    final GsmContact contact;

    UnblockContactCallback(BlockContactsFragment fragment, ProgressDialog dialog, GsmContact contact) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.contact = contact;
    }

    @Override
    public void onUnblockSucceeded(final List<UserAddress> unblockedContacts, final List<UserAddress> notFoundContacts) {
        LogManager.logger.debug("BlockContactsFragment:onRequestSucceded: unblockContacts: " + unblockedContacts + " notFoundContacts: " + notFoundContacts);
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is checked for null before being dismissed.
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    DialogHelper.showMessageDialog(fragment.getContext(), null,
                            fragment.getString(R.string.contact_unblocked));
                }
            });
            // The reload is called outside the posted runnable because loadBlockContacts posts its
            // own UI changes.
            fragment.loadBlockContacts();
        }
    }

    @Override
    public void onUnblockFailed(final int responseCode, final String err) {
        LogManager.logger.error("BlockContactsFragment:onRequestFailed: responseCode: " + responseCode + " err: " + err);
        if (fragment.getActivity() != null && !fragment.getActivity().isFinishing()) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    // Cancel and the neutral action do nothing, so the list keeps showing the
                    // contact as blocked.
                    DialogHelper.postAlertDialogWithResponse(fragment.getActivity(), null,
                            fragment.getString(R.string.unblock_contact_failed_message),
                            R.string.try_again,
                            R.string.cancel_label,
                            true, new BaseAlertDialogFragment.DialogActionListener() {
                        @Override
                        public void onNeutral() {
                        }

                        @Override
                        public void onNegative() {
                        }

                        @Override
                        public void onPositive() {
                            LogManager.logger.debug("BlockContactsFragment:handleUnblockContact: contact: " + contact);
                            // The new progress dialog belongs to the fresh callback, which
                            // dismisses it when this retry is answered.
                            final ProgressDialog progressDialog = DialogHelper.showProgressDialog(fragment.getActivity(), null, null);
                            BlockContactsHelper.unblockContact(contact, new UnblockContactCallback(fragment, progressDialog, contact));
                        }
                    });
                }
            });
        }
    }
}
