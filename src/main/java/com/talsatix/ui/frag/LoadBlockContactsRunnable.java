package com.talsatix.ui.frag;

import com.talsatix.contacts.ContactsUpdateCallback;

/**
 * Reloads the blocked contacts list when contacts change.
 */
final class LoadBlockContactsRunnable extends ContactsUpdateCallback {
    final BlockContactsFragment fragment;

    LoadBlockContactsRunnable(BlockContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onContactsUpdated() {
        fragment.loadBlockContacts();
    }
}
