/*
 * Shows the blocked contacts in BlockContactsFragment and lets the user block another one. The
 * title bar's right button, or the options menu item that stands for it, opens
 * SelectContactActivity in block mode. The picked user id comes back in onActivityResult. It is
 * parsed, resolved to a contact and passed to BlockContactsHelper.blockContact. The fragment
 * reloads its list only when that call confirms.
 */
package com.talsatix.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.talsatix.ContactFactory;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.comm.answer.CallException;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.frag.BlockContactsFragment;
import com.talsatix.ui.topbar.ButtonClickListener;
import com.tortanor.ui.KandyTitleActivity;
import com.tortanor.ui.SelectContactActivity;

/**
 * The block list: the blocked contacts (BlockContactsFragment), with unblock in each row's menu
 * and a top bar button that picks a contact to block.
 */
public class BlockContactsActivity extends KandyTitleActivity implements ButtonClickListener {

    /** Request code of the contact picker opened by the add button. */
    private static final int PICK_CONTACT_TO_BLOCK = 100;

    private BlockContactsFragment mBlockContactsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any layout is set, so mBlockContactsFragment stays null for this
        // instance.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
        setContentView(R.layout.block_contacts_activity);
        // After a configuration change the fragment manager has already restored the fragment. It
        // is looked up first, because adding a new one every time would put two lists in the same
        // container.
        mBlockContactsFragment = (BlockContactsFragment) getSupportFragmentManager().findFragmentById(R.id.block_contacts_list);
        if (mBlockContactsFragment == null) {
            mBlockContactsFragment = new BlockContactsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.block_contacts_list, mBlockContactsFragment).commit();
        }
        setTitle(R.string.more_settings_show_block_contact_list);
        // The title bar is set up only when it exists. refresh applies the icon, text and listener
        // set just before it.
        if (mTitleFragment != null) {
            mTitleFragment.setRightIcon(R.drawable.ic_stat_notify_add);
            mTitleFragment.setRightText(R.string.block_contact);
            mTitleFragment.setButtonClickListener(this);
            mTitleFragment.refresh();
        }
    }

    @Override
    public void onButtonClicked(int clickedButtonView) {
        // Only the top right button reacts; the result comes back to onActivityResult under
        // PICK_CONTACT_TO_BLOCK.
        if (clickedButtonView == R.id.menu_top_right_button) {
            Intent intent = new Intent(this, SelectContactActivity.class);
            intent.putExtra("selectContactType", SelectContactActivity.SelectContactType.BLOCK_CONTACT.toString());
            intent.putExtra("CONTACTS_VIEW", ContactListAdapter.DisplayMode.ALL_CONTACTS.toString());
            intent.putExtra("NewChatSelectContact", true);
            startActivityForResult(intent, PICK_CONTACT_TO_BLOCK);
        }
    }

    /** With the action bar on (use_action_bar), its item stands for the hidden title bar's add button. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        addRightButtonAction(menu, R.string.block_contact);
        return super.onCreateOptionsMenu(menu);
    }

    /** The picked contact is blocked; the list reloads once the server has it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled picker and a result without an intent are all ignored.
        if (requestCode != PICK_CONTACT_TO_BLOCK || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        final UserId picked;
        try {
            // If the returned string cannot be parsed, the UserId constructor throws
            // CallException; nothing is blocked and only a debug line is logged.
            picked = new UserId(data.getStringExtra("buddyUserId"));
        } catch (CallException e) {
            LogManager.logger.debug("BlockContactsActivity:onActivityResult failed to parse user id");
            return;
        }
        BlockContactsHelper.blockContact(ContactFactory.resolveContact(picked, null), new BlockContactsHelper.ConfirmationListener() {
            @Override
            public void onConfirm() {
                // The confirmation can arrive after the activity has started finishing; in that
                // case the reload is skipped.
                if (!isFinishing()) {
                    mBlockContactsFragment.loadBlockContacts();
                }
            }

            @Override
            public void onCancel() {
                // On cancel the choice is only logged, and the list keeps its current rows.
                LogManager.logger.debug("BlockContactsActivity: blocking " + picked + " failed");
            }
        });
    }
}
