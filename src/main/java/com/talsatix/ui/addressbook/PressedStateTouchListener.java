/*
 * Touch listener on a row's status icon that colors the row's image container while the finger is
 * down. ACTION_DOWN applies the pressed color from the host activity's resources; any other
 * action, including a move, clears it to transparent. Returning false leaves the event to the
 * icon's own click handling.
 */
package com.talsatix.ui.addressbook;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;

import com.talsatix.R;

/**
 * Sets the pressed state to the view holder.
 */
final class PressedStateTouchListener implements View.OnTouchListener {

	final ContactListAdapter adapter;
	final ContactListAdapter.ViewHolder holder;

	PressedStateTouchListener(ContactListAdapter adapter, ContactListAdapter.ViewHolder holder) {
		this.adapter = adapter;
		this.holder = holder;
	}

	@Override
	public final boolean onTouch(View v, @NonNull MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			holder.imageContainer.setBackgroundColor(adapter.activity.getResources().getColor(R.color.buddy_list_buddy_item_pressed_state_color));
		} else {
			holder.imageContainer.setBackgroundColor(Color.TRANSPARENT);
		}
		return false;
	}
}
