/*
 * Lists blocked users through a ContactsListAdapter, with one context action to unblock and an add
 * button to block someone new. On resume the list is reloaded at once, then the block list is
 * fetched from BlockContactsHelper and the list is reloaded again on the UI thread. A failed fetch
 * is only logged. Unblocking from the context menu and blocking through the contact picker both
 * end in that same fetch-and-reload path on success. The picker is started with request code 100,
 * and onActivityResult reads its result as a user id string under "buddyUserId".
 */
package com.talsatix.ui.frag;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.MenuItem;

import com.ixroto.kandy.api.services.calls.UserAddress;
import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.comm.answer.CallException;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.ContactsListAdapter;
import com.tortanor.ui.SelectContactActivity;

import java.util.HashMap;
import java.util.List;

/**
 * Lists blocked users and fetches and reloads them on every resume.
 */
public class BuddyListBlockedUsersFragment extends BuddyListFragment {

    /**
     * Passes the display mode to BuddyListFragment. The no-argument constructor below is what the
     * framework uses when it recreates the fragment.
     */
    public BuddyListBlockedUsersFragment(ContactListAdapter.DisplayMode displayMode) {
        super(displayMode);
    }

    public BuddyListBlockedUsersFragment() {
    }

    @Override
    @NonNull
    protected ContactListAdapter createAdapter() {
        return new ContactsListAdapter(getActivity(), getFragmentManager(), this);
    }

    @Override
    public void onResume() {
        LogManager.logger.info("BlockedUsersAdapter:onResume " + contactsView);
        super.onResume();
        // The immediate reload shows what is already known. The fetch that follows triggers a
        // second reload once the block list arrives.
        reloadContacts(contactsView);
        loadBlockedContacts();
    }

    /** Fetches the block list, then reloads the list from it. */
    private void loadBlockedContacts() {
        BlockContactsHelper.fetchBlockedContacts(new BlockContactsHelper.BlockListCallback() {
            @Override
            public void onBlockListLoaded(List<GsmContact> blockContacts) {
                // The fetched list is not read here. The reload goes through the base class with
                // the current filter and view, on the UI thread because this callback may not run
                // there.
                reloadContactsOnUiThread(filter, contactsView);
            }

            @Override
            public void onBlockListFailed(int reason, String errorMsg) {
                LogManager.logger.error("BlockedUsersAdapter:onResume: block list failed " + reason + " " + errorMsg);
            }
        });
    }

    @Override
    protected void populateContextMenu(GsmContact contactObject, @NonNull HashMap<Integer, String> menuItems) {
        // Id 12 must match the case in onContextItemSelected. super is not called, so this is the
        // only item every contact gets.
        menuItems.put(12, getString(R.string.unblock_user));
    }

    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        LogManager.logger.info("BuddyListFragment:onContextItemSelected" + contactsView);
        // Any other id returns false, which lets Android pass the item on to other handlers.
        switch (item.getItemId()) {
            case 12 :
                // Unblocks the pressed contact; its answer reloads the block list and the list.
                BlockContactsHelper.unblockContact((GsmContact) selectedBuddy, new BlockContactsHelper.UnblockCallback() {
                    @Override
                    public void onUnblockSucceeded(List<UserAddress> unblockedContacts, List<UserAddress> notFoundContacts) {
                        loadBlockedContacts();
                    }

                    @Override
                    public void onUnblockFailed(int reason, String errorMsg) {
                        // A failed unblock is only logged and the list stays as it was.
                        LogManager.logger.error("BuddyListBlockedUsersFragment: unblock failed " + reason + " " + errorMsg);
                    }
                });
                return true;
        }
        return false;
    }

    @Override
    public void onAddButtonClicked() {
        // The extras open the picker in block-contact mode over all contacts. Request code 100
        // pairs this launch with the check in onActivityResult.
        Intent intent = new Intent(getActivity(), SelectContactActivity.class);
        intent.putExtra("selectContactType", SelectContactActivity.SelectContactType.BLOCK_CONTACT.toString());
        intent.putExtra("CONTACTS_VIEW", ContactListAdapter.DisplayMode.ALL_CONTACTS.toString());
        intent.putExtra("NewChatSelectContact", true);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the picker's result with RESULT_OK is handled; a cancelled pick changes nothing.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Building the UserId or resolving the contact can throw CallException. The
                    // catch below then logs the failure and nothing is blocked.
                    UserId selectedContact = new UserId(data.getExtras().getString("buddyUserId"));
                    // onConfirm reloads the block list and the list, while onCancel only logs.
                    BlockContactsHelper.blockContact(ContactFactory.resolveContact(selectedContact, null), new BlockContactsHelper.ConfirmationListener() {
                        @Override
                        public void onConfirm() {
                            loadBlockedContacts();
                        }

                        @Override
                        public void onCancel() {
                            LogManager.logger.debug("BuddyListBlockedUsersFragment: blocking " + selectedContact + " failed");
                        }
                    });
                } catch (CallException e) {
                    LogManager.logger.debug("BuddyListBlockedUsersFragment:onActivityResult failed to parse user id");
                }
            }
        }
    }
}
