package com.talsatix.ui.addressbook;

import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import com.talsatix.log.LogManager;

/**
 * When list item is clicked,
 * push the event to the nickname text-view.
 */
final class ItemTouchForwarder implements View.OnTouchListener {

	final ContactListAdapter adapter;
	final ContactListAdapter.ViewHolder holder;

	ItemTouchForwarder(ContactListAdapter adapter, ContactListAdapter.ViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final boolean onTouch(View v, @NonNull MotionEvent event) {
		LogManager.logger.verbose("touch evetn is " + event.getAction());
		// The nickname gets every raw event, so its pressed state tracks the row's. Returning
		// false lets the row handle the event too.
		holder.nickname.onTouchEvent(event);
		return false; // the event is not consumed
	}
}
