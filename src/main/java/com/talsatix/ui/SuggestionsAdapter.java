/*
 * Binds a list of contacts into suggestion rows that show each contact's name and avatar, and
 * passes a tap on a row to the click listener along with that row's contact.
 */
package com.talsatix.ui;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talsatix.GsmContact;
import com.talsatix.R;

import java.util.List;

/**
 * Adapter class providing contact suggestions.
 */
public final class SuggestionsAdapter extends RecyclerView.Adapter
{

	/**
	 * The list passed to the constructor is held directly, so setItems refills the caller's list
	 * in place.
	 */
	private List<GsmContact> items;
	SuggestionClickListener listener;

	public interface SuggestionClickListener {
		void onItemClick(GsmContact contact);
	}


	public SuggestionsAdapter(List<GsmContact> items, SuggestionClickListener listener)
	{
		this.items = items;
		this.listener = listener;
	}

	@Override
	@NonNull
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i)
	{
		LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
		View view = inflater.inflate(R.layout.dialer_suggestions_list, viewGroup, false);
		return new SuggestionViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
	{
		SuggestionViewHolder vh = (SuggestionViewHolder) holder;
		final GsmContact contact = items.get(position);

		String name = contact.getName();
		vh.nickname.setText(name);
		vh.avatar.updateAvatarView(true, contact, false);
		// The detail line is hidden on every bind, so a recycled row never shows it.
		vh.detail.setVisibility(View.GONE);

		// A new listener is set on each bind so it captures the contact for this position; when
		// the listener is null, taps do nothing.
		vh.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if (listener != null) {
					listener.onItemClick(contact);
				}
			}
		});


	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	/**
	 * Clears and refills the held list, then redraws every row.
	 */
	public void setItems(@NonNull List<GsmContact> buddies)
	{
		items.clear();
		items.addAll(buddies);
		notifyDataSetChanged();
	}

	public final class SuggestionViewHolder extends RecyclerView.ViewHolder
	{
		public AvatarView avatar;
		public TextView nickname;
		public TextView detail;

		public SuggestionViewHolder(@NonNull View itemView)
		{
			super(itemView);
			avatar = (AvatarView) itemView.findViewById(R.id.buddyAvatar);
			nickname = (TextView) itemView.findViewById(R.id.txtBuddyNickname);
			detail = (TextView) itemView.findViewById(R.id.txtBuddyDetail);
		}
	}
}
