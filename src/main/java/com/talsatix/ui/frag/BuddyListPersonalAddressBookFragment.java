/*
 * Reuses the remote address book fragment's list handling but feeds it PERSONAL_AB contacts from a
 * ContactListLoader. It overrides refreshContactsAsync with a no-op, so the inherited onResume
 * sends no remote update request for this list.
 */
package com.talsatix.ui.frag;

import android.support.annotation.NonNull;

import com.talsatix.dto.ContactDTO;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.ContactListLoader;

public class BuddyListPersonalAddressBookFragment extends BuddyListRemoteAddressBookFragment 
{
	public BuddyListPersonalAddressBookFragment(ContactListAdapter.DisplayMode displayMode)
	{
        super(displayMode);
    }
	
	public BuddyListPersonalAddressBookFragment()
	{
        super();
    }
	
    @Override
    @NonNull
    protected final ContactListAdapter createAdapter()
    {
        return new ContactListLoader(getActivity(), getFragmentManager(), this, ContactDTO.ContactSource.PERSONAL_AB);
    }

    @Override
    protected final void refreshContactsAsync() 
    {
        // Skips the remote address book update
    }
}
