/*
 * Shows the blocked GSM contacts in the inherited list and lets the user delete or unblock one.
 * Each resume calls loadBlockContacts. That method switches the view to loading and asks
 * BlockContactsHelper for the block list, then on the UI thread fills the adapter and shows the
 * list, empty or error state. Tapping a contact opens a list dialog whose option ids come from
 * ContactAction. Delete and unblock each get a callback that calls loadBlockContacts again when
 * done, so the list refreshes after every change.
 */
package com.talsatix.ui.frag;

import android.app.ProgressDialog;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.AlienContact;
import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.CustomDialogFragment;

import java.util.HashMap;
import java.util.List;

public class BlockContactsFragment extends GSMContactsFragment {

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up blocks and unblocks made on other screens.
        loadBlockContacts();
    }

    /**
     * UI changes are posted with runOnUiThread, so this can be called from helper callbacks and
     * runnables as well as from onResume.
     */
    public final void loadBlockContacts() {
        LogManager.logger.debug("GSMContactsFragment:loadBlockContacts: " + " ");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLoadingState();
            }
        });

        BlockContactsHelper.fetchBlockedContacts(new BlockContactsHelper.BlockListCallback() {
            public void onBlockListLoaded(@NonNull final List<GsmContact> contacts) {
                LogManager.logger.debug("BlockContactsFragment:onRequestSucceded: contacts: " + contacts);
                // The answer can arrive after the fragment is detached or its activity is
                // finishing; the result is then dropped without touching the UI.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The adapter gets the new items before the state is chosen, so an
                            // empty answer also clears rows left from an earlier load.
                            adapter.setItems(contacts);
                            if (contacts.isEmpty()) {
                                showEmptyState();
                            } else {
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        showListState();
                                    }
                                });
                            }
                        }
                    });
                }
            }

            @Override
            public void onBlockListFailed(final int responseCode, final String err) {
                LogManager.logger.debug("BlockContactsFragment:onRequestFailed: responseCode: " + responseCode + " err: " + err);
                // On failure the view switches to the error state and a dialog offers a retry. Try
                // again runs the whole load again, starting from the loading state. Cancel
                // switches to the empty state, and the neutral action does nothing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorState();
                        }
                    });

                    DialogHelper.postAlertDialogWithResponse(getActivity(), null,
                            getString(R.string.get_block_list_failed_message),
                            R.string.try_again,
                            R.string.cancel_label,
                            true, new BaseAlertDialogFragment.DialogActionListener() {
                        @Override
                        public void onNeutral() {
                        }

                        @Override
                        public void onNegative() {
                            showEmptyState();
                        }

                        @Override
                        public void onPositive() {
                            loadBlockContacts();
                        }
                    });
                }
            }
        });
    }

    @Override
    public final void onItemClick(@Nullable final GsmContact contact) {
        LogManager.logger.debug("BlockContactsFragment:onGSMContactClick: contact: " + contact);
        if (contact == null) {
            LogManager.logger.error("BlockContactsFragment:onGSMContactClick: contact: " + contact);
            return;
        }
        HashMap<Integer,String> contextItems = new HashMap<Integer,String>();
        if (!(contact instanceof AlienContact) && (contact.getContactId() >= 0)) {
            contextItems.put(ContactAction.Delete.toInt(),getActivity().getString(R.string.delete_contact));
        }
        contextItems.put(ContactAction.Unblock.toInt(),getActivity().getString(R.string.unblock_contact_action));
        // The listener reads only optionId and ignores the request code passed here.
        CustomDialogFragment listModal = CustomDialogFragment.createForListener(contextItems, 2015, new CustomDialogFragment.ItemClickListener() {

            @Override
            public void onOptionSelected(int optionId, int requestCode) {
                // An id with no matching action maps to Unknown, which falls to default and does
                // nothing.
                ContactAction action = ContactAction.fromInt(optionId);
                switch (action) {
                    case Delete:
                        // The runnable reloads this fragment's block list once the delete
                        // finishes.
                        ContactsActionsHelper.deleteContactForActivity(contact,
                                getActivity(),
                                getFragmentManager(),
                                new LoadBlockContactsRunnable(BlockContactsFragment.this));
                        break;
                    case Unblock:
                        LogManager.logger.debug("BlockContactsFragment:handleUnblockContact: contact: " + contact);
                        // The progress dialog goes to UnblockContactCallback, which dismisses it
                        // whether the unblock succeeds or fails.
                        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(getActivity(), null, null);
                        BlockContactsHelper.unblockContact(contact, new UnblockContactCallback(BlockContactsFragment.this, progressDialog, contact));
                        break;
                    default:
                        break;
                }
            }
        }, contact.getDisplayName());
        listModal.enableSingleLineHeader();
        listModal.show(getFragmentManager(), null);
    }

    @Override
    protected final int getEmptyMessageRes() {
        return R.string.empty_block_contact_list;
    }

    /**
     * The int values double as the option ids in the dialog map, so they must stay unique. fromInt
     * returns the first match.
     */
    public enum ContactAction {
        Unknown(0),
        Delete(1),
        Unblock(2);

        private final int mValue;

        ContactAction(int value) {
            mValue = value;
        }

        public int toInt() {
            return mValue;
        }

        @NonNull
        public static ContactAction fromInt(int value) {
            // Linear scan over values(). For example, 2 gives Unblock and 7 finds no match, so it
            // stays Unknown.
            ContactAction action = Unknown;
            for (ContactAction v : values()) {
                if (v.mValue == value) {
                    action = v;
                    break;
                }
            }
            return action;
        }
    }
}
