/*
 * Shows REMOTE_AB contacts through a ContactListLoader and, on each resume, asks
 * AddressBookUpdater to refresh that address book. When the update reports success, the adapter is
 * notified on the UI thread so the list redraws, and failures are only logged. Subclasses can swap
 * the adapter source and override refreshContactsAsync, as the personal address book fragment
 * does.
 */
package com.talsatix.ui.frag;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.ixroto.kandy.api.services.events.OperationCallback;
import com.talsatix.addressbook.AddressBookUpdater;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.ContactListLoader;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.tortanor.ui.KandyTitleActivity;

public class BuddyListRemoteAddressBookFragment extends BuddyListFragment 
{	
    public BuddyListRemoteAddressBookFragment(ContactListAdapter.DisplayMode displayMode)
    {
        super(displayMode);
    }
    
    public BuddyListRemoteAddressBookFragment()
    {
        super();
    }
    
    @Override
    protected ContactListAdapter createAdapter() 
    {
    	return new ContactListLoader(getActivity(), getFragmentManager(), this, ContactDTO.ContactSource.REMOTE_AB);
    }

    @Override
    protected final void updateTitleBar() 
    {
        KandyTitleActivity activity = (KandyTitleActivity) getActivity();
        MenuTopFragment mTitleFragment = activity.mTitleFragment;
        if (mTitleFragment != null)
        {
            mTitleFragment.refreshTitle();
        }
    }

    /**
     * Left empty, so long-pressing a row opens no context menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
    {
    }
	
    @Override
    public void onResume() 
    {
        super.onResume();

        // The update is asynchronous, so this returns before any new data arrives, and the success
        // callback redraws the list later.
        refreshContactsAsync();
    }
    
    @Override
    protected final void onListItemClick(AdapterView<?> l, View v, int position, long id)
    {
        // Declared final so that subclasses keep the base click handling unchanged.
        super.onListItemClick(l, v, position, id); 
    }
    
    protected void refreshContactsAsync()
	{
		// The two-argument a logs the response code and error text. The no-argument a drives the
		// list redraw.
		AddressBookUpdater.sendUpdateRequest(ContactDTO.ContactSource.REMOTE_AB, new OperationCallback() 
        {
            @Override
            public void a(final int responseCode, final String error) 
            {
                LogManager.logger.debug("sendRequestGetRemoteAddressBook():sendUpdateRequest():onRequestFailed error: " + error + " responseCode: " + responseCode);
            }

            @Override
            public void a() 
            {
                final Activity activity = getActivity();
                // The callback can arrive after the fragment has detached or while the activity is
                // closing. In that case getActivity returns null or isFinishing is true, and no UI
                // work is done.
                if(activity == null || activity.isFinishing()) 
                {
                	LogManager.logger.debug("sendRequestGetRemoteAddressBook():sendUpdateRequest():onRequestSucceded(): activity == null or activity is finishing");
                    return;
                }

                // Adapter notifications must be made on the UI thread, so the work is posted there
                // instead of running on the callback's thread.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	LogManager.logger.debug("BuddyListRemoteAddressBookFragment:: finish sendUpdateRequest mContactListAdapter = " + contactListAdapter);
                        // The adapter is checked again inside the Runnable because it runs later,
                        // when the field may be null.
                        if (contactListAdapter != null)
                        {
                        	contactListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
	}
}
