/*
 * Shows recent chat contacts in the buddy list. createAdapter gives the base BuddyListFragment a
 * RecentChatContacts adapter, and handleTextContact opens the TimeLineActivity chat screen for a
 * contact's user id. Each onResume reloads the contact view after the base class has resumed, and
 * updateTitleBar asks the hosting activity's title fragment to refresh.
 */
package com.talsatix.ui.frag;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.talsatix.GsmContact;
import com.talsatix.UserId;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.RecentChatContacts;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.tortanor.ui.KandyTitleActivity;
import com.tortanor.ui.TimeLineActivity;

public class BuddyListMostRecentFragment extends BuddyListFragment
{
	public BuddyListMostRecentFragment(ContactListAdapter.DisplayMode displayMode)
	{
        super(displayMode);
    }
	
    public BuddyListMostRecentFragment()
    {
        super();
    }
	
    @Override
    public final void handleTextContact(@NonNull GsmContact contact)
    {
        UserId userId = contact.getUserId();
        // A contact without a user id can't be addressed in a chat, so the request is logged and
        // dropped without opening any screen.
        if (userId == null) 
        {
            LogManager.logger.warn("BuddyListFragment:handleTextContact got contact with no user id");
            return;
        }

        Intent intent = new Intent(getActivity(), TimeLineActivity.class);
        intent.putExtra("buddyUserId", userId.toString());
        // The CommHandler singleton gets the buddy's id before the activity starts, alongside the
        // "buddyUserId" extra that carries the same id as a string.
        CommHandler.getInstance().setUserId(userId);
        startActivity(intent);
    }

    @Override
    protected final void updateTitleBar() 
    {
        // The cast assumes the host is a KandyTitleActivity, and any other host throws
        // ClassCastException. The title fragment field may be null, and then the refresh is
        // skipped.
        KandyTitleActivity activity = (KandyTitleActivity) getActivity();
        MenuTopFragment mTitleFragment = activity.mTitleFragment;
        if (mTitleFragment != null) 
        {
            mTitleFragment.refreshTitle();
        }
    }
    
    @Override
    @NonNull
    protected final ContactListAdapter createAdapter() 
    {
        return new RecentChatContacts(getActivity(), getFragmentManager(), this);
    }
    
    @Override
    public void onResume() 
    {
    	LogManager.logger.info("BuddyListMostRecentFragment:onResume " + contactsView);
        super.onResume();
        
        // The reload runs after super.onResume so the base fragment is resumed first, and the list
        // is rebuilt each time the fragment returns to the foreground.
        reloadContacts(contactsView);
    }
}
