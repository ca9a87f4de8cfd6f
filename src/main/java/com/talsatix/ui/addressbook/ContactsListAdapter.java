/*
 * A ContactListAdapter variant whose rows always show the contact's user id name as the detail
 * line. Its data is the application's cached contact list, and it turns off header states and the
 * hint indicator.
 */
package com.talsatix.ui.addressbook;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.ui.frag.BuddyListFragment;

public final class ContactsListAdapter extends ContactListAdapter {

    public ContactsListAdapter(Activity activity, FragmentManager fragmentManager, BuddyListFragment buddyListFragment) {
        super(activity, fragmentManager, false, buddyListFragment);
    }

    @Override
    protected final void hideDetail(@NonNull TextView detail, @NonNull GsmContact contact) {
        detail.setVisibility(View.VISIBLE);
        detail.setText(contact.getUserId().getName());
    }

    @Nullable
    @Override
    protected final GsmContact[] queryContacts(String keyword, DisplayMode mode) {
        // the block list the app fetched (BlockContactsHelper.fetchBlockedContacts)
        java.util.List<GsmContact> blocked = KandyApplication.getInstance().getCachedContacts();
        // Ignores keyword and mode and returns every cached contact. A missing cache yields null
        // rather than an empty array, and a zero-length array lets toArray allocate the right
        // size.
        return blocked == null ? null : blocked.toArray(new GsmContact[0]);
    }

    @Override
    public final int getHeaderState(int position) {
        return 0;
    }

    @Override
    protected final boolean isHintIndicatorEnabled() {
        return false;
    }
}
