/*
 * Shows the favorites list through a FavoritesListAdapter and turns a tap into the action for the
 * item's call type: chat, chat timeline, email, an app call, a GSM call, or nothing. When the
 * "contacts_actionlessFavoritesEnabled" flag is on, taps use the base class's default item
 * behavior instead, and are ignored during multi-select. The context menu adds a
 * remove-from-favorites item for non-local contacts on top of the base items. The options menu is
 * inflated only outside new-chat mode.
 */
package com.talsatix.ui.frag;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.AdapterView;

import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.TimelineAdapter;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.EmailHelper;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.FavoritesListAdapter;
import com.tortanor.ui.BuddyListActivity;

import java.util.HashMap;

public class BuddyListFavoritesFragment extends BuddyListFragment {

    public BuddyListFavoritesFragment() { }

    public BuddyListFavoritesFragment(ContactListAdapter.DisplayMode freeChatService) {
        super(freeChatService);
    }

    @Override
    protected void populateContextMenu(@NonNull GsmContact contactObject, @NonNull HashMap<Integer, String> menuItems) {
        // Id 4 is added before super runs, and both write into the same HashMap, so an entry the
        // base class puts under id 4 would replace this one.
        if (!contactObject.isLocal()) {
            menuItems.put(4, getString(R.string.remove_from_favorites));
        }

        super.populateContextMenu(contactObject, menuItems);
    }

    @Override
    @NonNull
    protected ContactListAdapter createAdapter() {
        return new FavoritesListAdapter(getActivity(), getFragmentManager(), this);
    }

    @Override
    protected void onListItemClick(AdapterView<?> l, @NonNull View v, int position, long id) {
        // Taps that arrive while the list is reloading are dropped.
        if (isReloading()) {
            return;
        }

        GsmContact item = (GsmContact) contactListAdapter.getItem(position);

        if (FeatureConfig.getBoolean2("contacts_actionlessFavoritesEnabled")) {
            // The cast assumes the host activity is a BuddyListActivity; any other host would
            // throw ClassCastException here.
            MultiSelectManager<GsmContact> multiSelectManager = ((BuddyListActivity)getActivity()).getMultiSelectManager();
            if (multiSelectManager != null && multiSelectManager.isMultiSelecting()) {
                return;
            }
            super.onItemClickDefaultBehavior(v, position);
            return;
        }

        // The tapped item becomes the selected buddy before any action runs.
        setSelectedBuddy(item);

        GsmContact.CallType ct = item.getCallType();
        // The contact id is narrowed to int and looked up among ContactsManager's ids. For
        // FRING_CHAT, a found id opens a text chat and a missing one calls the buddy. For
        // FRING_VIDEO_CALL, a found id does nothing.
        boolean contains = ContactsManager.getAllContactIds().contains(((int) item.getContactId()));

        // Call types without a case here fall through the switch and do nothing.
        switch (ct) {
            case FRING_CHAT:
                if (contains) {
                    handleTextContact(item);
                } else {
                    callBuddy(item);
                }
                break;
            case TEXT_OUT:
                // A missing user id is loaded from the database before the chats-only timeline is
                // opened.
                if (item.getUserId() == null) {
                    item.buildFromDatabase(item.getContactId());
                }
                ContactsActionsHelper.startTimelineForUser(item.getUserId(), getActivity(), TimelineAdapter.TimelineFilter.CHATS_ONLY, item.getDisplayName());
                break;
            case EMAIL:
                // Details are reloaded from the database, then the first entry of getPhoneNumbers
                // is used as the email address.
                item.buildFromDatabase(item.getContactId());
                Intent intent = EmailHelper.createEmailIntent(new String[] {item.getPhoneNumbers().get(0)}, null, null);
                startActivity(intent);
                break;
            case FRING_OUT_CALL:
                // The account name goes to the number call together with the EfringOut service id.
                ContactsActionsHelper.callNumber(item, TServiceId.EfringOut, getActivity(), item.getAccountName(), getFragmentManager());
                break;
            case FRING_VOICE_CALL:
                callBuddy(item);
                break;
            case FRING_VIDEO_CALL:
                if (!contains) {
                    callBuddy(item);
                }
                break;
            case FRING_GROUP_CALL:
                // Group calls are not supported; the click is ignored.
                break;
            case GSM_VOICE_CALL:
                // Dials the account name through CallHelper's default call path.
                CallHelper.callNumberDefault(item.getAccountName(), getActivity());
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        // disable option menu items on new chat mode
        if (newChatMode) {
            return;
        }

        // setup menu options
        inflater.inflate(R.menu.buddylist_favorite_menu, menu);
    }

}
