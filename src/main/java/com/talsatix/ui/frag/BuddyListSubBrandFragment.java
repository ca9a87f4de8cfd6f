/*
 * A buddy list fragment whose adapter loads REMOTE_AB contacts, as the remote address book
 * fragment does. It overrides neither updateTitleBar nor the context menu and sends no update
 * request on resume, and onResume only delegates to the base class.
 */
package com.talsatix.ui.frag;

import android.support.annotation.NonNull;

import com.talsatix.dto.ContactDTO;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.ContactListLoader;

public class BuddyListSubBrandFragment extends BuddyListFragment
{
    public BuddyListSubBrandFragment()
    {
        super();
    }

    public BuddyListSubBrandFragment(ContactListAdapter.DisplayMode displayMode)
    {
        super(displayMode);
    }

    @Override
    @NonNull
    protected final ContactListAdapter createAdapter()
    {
        return new ContactListLoader(getActivity(), getFragmentManager(), this, ContactDTO.ContactSource.REMOTE_AB);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
}
