/*
 * Shows a contact's details as a sectioned list of dividers, phone numbers and email addresses,
 * with a message button on each phone row that starts a chat. onCreateView only inflates the
 * layout, and initView binds a ContactInfoAdapter to the phone list view. The adapter reuses row
 * views by checking the row type stored in each holder, fills them from its items, and hides a
 * row's divider where a section or the list ends. startChat opens the contact's timeline by user
 * id when the contact is online, and otherwise a chats-only timeline for the tapped number.
 */
package com.talsatix.ui.frag;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.TimelineAdapter;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.helpers.CallHelper;
import com.talsatix.log.LogManager;
import com.tortanor.ui.TimeLineActivity;

public class ContactInfoFragmentNew extends ContactInfoFragment
{
	public ContactInfoFragmentNew(GsmContact contact)
	{
		super(contact);
	}
	
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LogManager.logger.info("ContactInfoFragment:onCreateView");
        rootView = inflater.inflate(R.layout.contact_info_frag_new, container, false);
		// initView isn't called here, so listView and adapter stay unset until it runs.
		return rootView;
	}

	@Override
	protected final void initView()
	{
		listView = (ListView) rootView.findViewById(R.id.listPhones);
		listView.setOnCreateContextMenuListener(this);
        adapter = new ContactInfoAdapter();
        listView.setAdapter(adapter);
	}

	protected final class ContactInfoAdapter extends ContactListAdapter
	{
		boolean active = true;
		
		protected ContactInfoAdapter()
        {
            super();
        }
		
		@Override
        public final View getView(int position, View convertView, ViewGroup parent)
		{
			// items holds the rows in display order. A null entry gets no binding and returns
			// convertView unchanged, which may itself be null.
			final ListItem item = items.get(position);
			if (item != null)
			{
				switch (item.sectionType)
				{
					case SectionType.SECTION_DIVIDER: 
					{
						// A recycled view is reused only if its holder's rowType matches this
						// row's section. Otherwise a new row is inflated, because each section
						// uses its own layout and holder fields.
						if ((convertView == null) || (((ViewHolder) convertView.getTag()).rowType != SectionType.SECTION_DIVIDER))
	                    {
	                        // Divider rows only record their row type in the holder, with no value
	                        // or divider view.
	                        convertView = inflater.inflate(R.layout.contact_info_new_divider_list_row, null);
	
	                        ViewHolder holder = new ViewHolder();
	                        holder.rowType = SectionType.SECTION_DIVIDER;
	
	                        convertView.setTag(holder);
	                    }
						break;
					}
					case SectionType.SECTION_PHONE: 
					{
						if ((convertView == null) || (((ViewHolder) convertView.getTag()).rowType != SectionType.SECTION_PHONE)) 
	                    {
	                        convertView = inflater.inflate(R.layout.contact_info_new_phone_list_row, null);
	
	                        PhoneViewHolder holder = new PhoneViewHolder();
	                        holder.valueView = (TextView) convertView.findViewById(R.id.contact_info_new_txt_list_phone);
	                        holder.providerView = (TextView) convertView.findViewById(R.id.contact_info_new_txt_list_provider);
	                        holder.typeView = (TextView) convertView.findViewById(R.id.contact_info_new_txt_list_type);
	                        holder.messageButton = (ImageView) convertView.findViewById(R.id.contact_info_new_btn_message);
	                        holder.dividerView = convertView.findViewById(R.id.contact_info_new_txt_list_divider);
	                        holder.rowType = SectionType.SECTION_PHONE;
	                        
	                        holder.providerView.setText("TODO");
	
	                        convertView.setTag(holder);
	                    }
	                    PhoneViewHolder holder = (PhoneViewHolder) convertView.getTag();
	                    // The listener is replaced on every bind, recycled views included, so the
	                    // button always starts a chat for the number the row shows now.
	                    holder.messageButton.setOnClickListener(new View.OnClickListener() 
						{
							@Override
							public void onClick(View v)
							{
								startChat(item.label);
							}
						});
	                    holder.valueView.setText(item.label);
	                    holder.typeView.setText(item.subtitle);
	                    // Visibility is reset to VISIBLE on each bind because a recycled view may
	                    // have had its divider hidden by the end-of-section check below.
	                    holder.dividerView.setVisibility(View.VISIBLE);
						break;
					}
					case SectionType.SECTION_EMAIL: 
					{
						if ((convertView == null) || (((ViewHolder) convertView.getTag()).rowType != SectionType.SECTION_EMAIL)) 
	                    {
	                        convertView = inflater.inflate(R.layout.contact_info_new_email_list_row, null);
	                        ViewHolder holder = new ViewHolder();
	                        holder.valueView = (TextView) convertView.findViewById(R.id.contact_info_new_txt_list_email);
	                        holder.dividerView = convertView.findViewById(R.id.contact_info_new_txt_list_divider);
	                        holder.rowType = SectionType.SECTION_EMAIL;
	                        convertView.setTag(holder);
	                    }
	                    ViewHolder holder = (ViewHolder) convertView.getTag();
	                    holder.valueView.setText(item.label);
	                    holder.dividerView.setVisibility(View.VISIBLE);
						break;
					}
					default:
						break;
				}
				
				boolean lastRow = false;
				boolean sectionEnd = false;
				
				// For example, with items [divider, phone, phone, email], the phone at position 2
				// ends its section because position 3 is an email, and the email at position 3 is
				// the last row.
				if (position != (items.size() - 1))
				{
					ListItem nextItem = items.get(position + 1);
					 
					if (item.sectionType != nextItem.sectionType)
					{
						sectionEnd = true;
					}
				}
				else
				{
					lastRow = true;
				}

				// Hide the divider on the last row and where the next row starts another section
				if (item.sectionType != SectionType.SECTION_DIVIDER && (lastRow || sectionEnd))
				{
					ViewHolder holder = (ViewHolder) convertView.getTag();
					holder.dividerView.setVisibility(View.GONE);
				}
			}
			return convertView;
		}
		
		@SuppressWarnings("synthetic-access")
        private class ViewHolder
		{
            TextView valueView;
            TextView typeView;
            View dividerView;
            int rowType;
        }

        @SuppressWarnings("synthetic-access")
        private final class PhoneViewHolder extends ViewHolder
        {
            TextView providerView;
            
            ImageView messageButton;
        }
	}
	
	public final void startChat(@NonNull final String item)
	{
		// An offline contact gets a chats-only timeline for the tapped number in international
		// form, labelled with the contact's name.
		if (!contact.isOnline())
		{
			ContactsActionsHelper.startTimelineForNumber(CallHelper.getInternationalNumber(item.toString()), getActivity(), TimelineAdapter.TimelineFilter.CHATS_ONLY, contact.getName());
			return;
		}
		
        // An online contact's chat opens by user id, and CommHandler gets the same id before the
        // activity starts.
        Intent intent = new Intent(getActivity(), TimeLineActivity.class);
        intent.putExtra("buddyUserId", contact.getUserId().toString());
        CommHandler.getInstance().setUserId(contact.getUserId());
        startActivity(intent);
	}
}
