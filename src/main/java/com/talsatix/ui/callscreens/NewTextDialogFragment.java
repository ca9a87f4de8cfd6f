/*
 * A dialog shown during a call that offers two actions: open a chat with the current buddy, or
 * open TimeLineActivity to pick a contact. The buddy comes from the constructor or, after
 * recreation, from the "USER_ID" string that onSaveInstanceState stored, resolved through
 * ContactFactory. The chat row is hidden when there is no buddy, or when the buddy is not on the
 * EOF service and SMS text is disabled by its feature flag.
 */
package com.talsatix.ui.callscreens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.comm.answer.CallException;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;
import com.tortanor.ui.TimeLineActivity;

public class NewTextDialogFragment extends DialogFragment {
	private TextView chatView;
	private TextView selectContactView;
	private GsmContact buddy;

	/**
	 * Used when the dialog is recreated; buddy then stays null, so onCreateView falls back to the
	 * saved bundle.
	 */
	@SuppressWarnings("unused")
	public NewTextDialogFragment(){}	
	
	public NewTextDialogFragment(GsmContact buddy){
		this.buddy = buddy;		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.active_call_new_text_frag, container);	
		if(buddy == null)
		{
			String userIDstr = savedInstanceState.getString("USER_ID");
			if(userIDstr != null)
			{
				try
				{
					LogManager.logger.debug("NewTextDialogFragment:onCreateView getting user from bundle");
					// If resolveContact throws, buddy stays null and the chat row is hidden below.
					buddy = ContactFactory.resolveContact(new UserId(userIDstr), null);
					buddy.buildFromUserId(buddy.getUserId());
				} catch (CallException e)
				{
					LogManager.logger.warn("NewTextDialogFragmentDialogFragment:onCreateView failed to get user id from bundle" + e);
					
				}
			}
		}
		chatView = (TextView)root.findViewById(R.id.open_active_user_chat);
		boolean isEofContact = buddy != null && buddy.getUserId().getServiceId() == TServiceId.EOFServiceId;
		boolean smsTextEnabled = FeatureConfig.getBoolean2("featureEnable_SMSText");
		// For example, a buddy on another service with featureEnable_SMSText off gives false and
		// hides the chat row.
		boolean contactSupportsMessages = isEofContact || smsTextEnabled;
		if(buddy == null || contactSupportsMessages == false)
		{
			chatView.setVisibility(View.GONE);
    	}		
		else
		{		
			// The label is the active_call_text string, a space, then the buddy's display name.
			chatView.setText(getResources().getString(R.string.active_call_text) + " " + buddy.getDisplayName());
    	}
		
		selectContactView = (TextView)root.findViewById(R.id.open_select_contact);
		getDialog().setTitle(R.string.active_call_new_text_dialog_title);
		
		// This listener only fires while the row is visible, which requires a non-null buddy.
		chatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
        		Intent chat = new Intent(getActivity(), TimeLineActivity.class);
        		chat.putExtra("buddyUserId", buddy.getUserId().toString());
				chat.putExtra("ChatStartedFromCall", true);
				// CommHandler gets the buddy's user id before the chat activity starts; the intent
				// carries the same id as a string plus a flag marking that the chat began from a
				// call.
				CommHandler.getInstance().setUserId(buddy.getUserId());
            	NewTextDialogFragment.this.dismiss();
        		startActivity(chat);        		

            }
        });
		
		selectContactView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// No extras are set, so TimeLineActivity opens without a chosen buddy.
				Intent contactList = new Intent(getActivity(), TimeLineActivity.class);
				LogManager.logger.debug("mSelectContact.setOnClickListener");
				NewTextDialogFragment.this.dismiss();
				startActivity(contactList);				
            }
		});
		return root;
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		// The id is saved only when both buddy and its user id exist; otherwise a recreated dialog
		// has no buddy and hides the chat row.
		if(buddy != null && buddy.getUserId() != null)
		{
			savedInstanceState.putString("USER_ID", buddy.getUserId().toString());
		}
		super.onSaveInstanceState(savedInstanceState);
	}
	
}
