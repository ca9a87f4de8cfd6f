/*
 * Builds the editable contact info screen. onCreateView inflates the edit layout and calls
 * initView, which shows the contact's primary email, wires a test button and attaches a new
 * ContactListAdapter to the phone list. The test button inserts a sample contact into the system
 * contacts provider as one batch of ContentProviderOperations, then notifies the adapter.
 */
package com.talsatix.ui.frag;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.log.LogManager;
import com.talsatix.util.PermissionUtils;

import java.util.ArrayList;

public class ContactInfoEditFragment extends ContactInfoFragment
{
    public ContactInfoEditFragment(GsmContact contact) 
    {
        super(contact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        LogManager.logger.info("ContactInfoFragment:onCreateView");
        // rootView is stored in the inherited field before initView runs, because initView looks
        // up every child view through it.
        rootView = inflater.inflate(R.layout.contact_info_edit_frag, container, false);
        initView();
        return rootView;
    }

    @Override
    protected final void initView() 
    {
        TextView userMail = (TextView) rootView.findViewById(R.id.userMail);
        userMail.setText(contact.getPrimaryEmail());
        
        // Test button: inserts a sample contact with one phone number
        ((Button) rootView.findViewById(R.id.testBtn)).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				final ContactInfoEditFragment self = ContactInfoEditFragment.this;
				// Writing to the contacts provider needs WRITE_CONTACTS. Without it, the click
				// only logs an error and inserts nothing.
				if (!PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS))
				{
					LogManager.logger.error("ContactInfoEditFragment:createNewContact no WRITE_CONTACTS permission");
					return;
				}
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

	            // createNewContact returns the raw contact id that the name and phone rows attach
	            // to. A null id means no raw contact was made, so no rows are built.
	            String newid = GsmContact.createNewContact();
				if (newid != null)
				{
					// The name and phone rows go into one batch, so applyBatch applies them
					// together under the contacts authority.
					ops.add(GsmContact.buildNameInsertOp(newid, StructuredName.DISPLAY_NAME, "AAAAAAtest"));

		            ops.add(GsmContact.buildDataInsertOp(newid, Phone.CONTENT_ITEM_TYPE, 
		                    Phone.TYPE, Phone.NUMBER, "0987654321"));
					
					try 
					{
						// applyBatch throws RemoteException if the provider call fails across
						// processes, or OperationApplicationException if an operation can't be
						// applied. Both are logged, and the adapter is then not notified.
						KandyApplication.getInstance().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
						self.adapter.notifyDataSetChanged();
					} 
					catch (RemoteException e) 
					{ 
						LogManager.logger.warn("ContactInfoEditFragment -> createNewContact: Faild to run insert batch. RemoteException: " + e);
						e.printStackTrace();
					} 
					catch (OperationApplicationException e) 
					{
						LogManager.logger.warn("ContactInfoEditFragment -> createNewContact: Faild to run insert batch. OperationApplicationException: " + e);
					}
				}
				else
				{
					LogManager.logger.warn("ContactInfoEditFragment -> createNewContact: RawContactId is null");
				}
				
			}
		});
        
        // The list registers this fragment for context menus on its rows before the adapter is
        // set.
        listView = (ListView) rootView.findViewById(R.id.listPhones);
        listView.setOnCreateContextMenuListener(this);
        adapter = new ContactListAdapter();
        listView.setAdapter(adapter);
    }
}
