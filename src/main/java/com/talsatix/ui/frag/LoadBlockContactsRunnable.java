/*
 * Reloads a BlockContactsFragment's block list when run; used as the completion callback after
 * deleting a contact.
 */
package com.talsatix.ui.frag;

final class LoadBlockContactsRunnable implements Runnable {
    final BlockContactsFragment fragment;

    LoadBlockContactsRunnable(BlockContactsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.loadBlockContacts();
    }
}
