/*
 * List fragment that passes a search box's text to the overridable filterByText hook. On activity
 * creation it finds the box among the activity's views and attaches a TextWatcher that forwards
 * the full text after every edit. onDestroyView detaches the watcher. Subclasses keep the applied
 * query in searchQuery.
 */
package com.talsatix.ui.eventlog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.talsatix.R;
import com.talsatix.log.LogManager;

public class BaseEventLogFragment extends ListFragment {

	/**
	 * Found through the activity rather than this fragment's own view, so the activity layout must
	 * supply R.id.text_search_box.
	 */
	@Nullable protected EditText searchBox = null;
	protected String searchQuery = "";
	/**
	 * Held so that removal in onDestroyView targets the same listener object that was registered.
	 */
	@Nullable private TextWatcher searchWatcher = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        LogManager.logger.info("CallLogFragment:onActivityCreated");
		super.onActivityCreated(savedInstanceState);

		searchBox = (EditText) getActivity().findViewById(R.id.text_search_box);
		searchWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// do nothing
			}

			@Override
			public void afterTextChanged(@NonNull Editable s) {
				// The Editable holds the whole text, so subclasses receive the full query and not
				// just the edited part.
				filterByText(s.toString());
			}
		};
		searchBox.addTextChangedListener(searchWatcher);
	}

	@Override
	public void onDestroyView() {
		// Guards against teardown before onActivityCreated set these fields.
		if (searchBox != null && searchWatcher != null) {
			searchBox.removeTextChangedListener(searchWatcher);
		}
		searchWatcher = null;
		super.onDestroyView();
	}

	/**
	 * No-op hook: nothing is filtered unless a subclass overrides it.
	 */
	protected void filterByText(String filterStr) {
		// override with some logic to filter in the list.
	}
}
