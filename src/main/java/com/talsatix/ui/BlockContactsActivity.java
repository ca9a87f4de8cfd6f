package com.talsatix.ui;

import android.os.Bundle;

import com.talsatix.R;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.frag.BuddyListBlockedUsersFragment;
import com.talsatix.ui.topbar.ButtonClickListener;
import com.tortanor.ui.KandyTitleActivity;

/**
 * The block list: the blocked contacts, with unblock in each row's menu and a top bar button
 * that picks a contact to block.
 */
public class BlockContactsActivity extends KandyTitleActivity implements ButtonClickListener {

    private BuddyListBlockedUsersFragment mBlockedUsersFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
        setContentView(R.layout.block_contacts_activity);
        mBlockedUsersFragment = (BuddyListBlockedUsersFragment) getSupportFragmentManager().findFragmentById(R.id.block_contacts_list);
        if (mBlockedUsersFragment == null) {
            mBlockedUsersFragment = new BuddyListBlockedUsersFragment(ContactListAdapter.DisplayMode.ALL_CONTACTS);
            getSupportFragmentManager().beginTransaction().add(R.id.block_contacts_list, mBlockedUsersFragment).commit();
        }
        setTitle(R.string.more_settings_show_block_contact_list);
        if (mTitleFragment != null) {
            mTitleFragment.setRightIcon(R.drawable.ic_stat_notify_add);
            mTitleFragment.setButtonClickListener(this);
            mTitleFragment.refresh();
        }
    }

    @Override
    public void onButtonClicked(int clickedButtonView) {
        if (clickedButtonView == R.id.menu_top_right_button) {
            mBlockedUsersFragment.onAddButtonClicked();
        }
    }
}
