/*
 * Lists contacts from the MVAS source through a ContactListLoader adapter and turns a tap on a row
 * into an outgoing call. The empty context-menu override adds no long-press entries.
 * updateTitleBar refreshes the host's title fragment, and onResume only logs before delegating to
 * the base class.
 */
package com.talsatix.ui.frag;

import android.support.annotation.NonNull;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.talsatix.GsmContact;
import com.talsatix.PhoneContactDetail;
import com.talsatix.TServiceId;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.ContactListLoader;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.tortanor.ui.KandyTitleActivity;

public class BuddyListMvasFragment extends BuddyListFragment 
{	
	public BuddyListMvasFragment(ContactListAdapter.DisplayMode displayMode)
	{
        super(displayMode);
    }
	
	public BuddyListMvasFragment()
	{
        super();
    }
	
    @Override
    @NonNull
    protected final ContactListAdapter createAdapter()
    {
        return new ContactListLoader(getActivity(), getFragmentManager(), this, ContactDTO.ContactSource.MVAS_CONTACT);
    }

    /**
     * Left empty, so no context menu entries are added for these rows.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) 
    {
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
    
	@Override
	public void onResume() 
    {
		LogManager.logger.info("MvasAdapter:onResume " + contactsView);
		super.onResume();
	}
	
	@Override
    protected final void onListItemClick(AdapterView<?> l, View v, int position, long id)
    {
		// The adapter item is cast to GsmContact and reloaded from the database by its contact id,
		// so its phone entries are read fresh before one is dialled.
		GsmContact contact = (GsmContact) contactListAdapter.getItem(position);
		contact.buildFromDatabase(contact.getContactId());
		// The call uses only the first phone entry, which assumes the reloaded contact has at
		// least one.
		PhoneContactDetail phone = contact.getPhoneEntries().get(0);
		
		// The number goes to callNumberChecked with the EfringOut service id, together with the
		// activity and fragment manager it needs.
		ContactsActionsHelper.callNumberChecked(contact, TServiceId.EfringOut, getActivity(), phone.number, getFragmentManager());
    }
}
