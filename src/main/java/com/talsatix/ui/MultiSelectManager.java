/*
 * Holds the multi-selection state for a list: the selected items, whether selection is active, and
 * a spinner adapter whose header shows the selected count and whose menu offers select-all and
 * select-none. Selection works only when both the action-bar and multiselection feature flags are
 * on. A caller starts it with startMultiSelection and then toggles items; removing the last item,
 * choosing none or calling clearSelection ends it through cancelMultiSelection. Each change is
 * reported through the list callback, and the start and the finish are reported to the outer
 * callback.
 */
package com.talsatix.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public final class MultiSelectManager<T> implements AdapterView.OnItemSelectedListener {
	private final List<T> selectedItems = new ArrayList<>();
	private final Callback<T> callback;
	private final Context context;
	private final boolean actionBarEnabled;
	@NonNull
	private final SelectionSpinnerAdapter spinnerAdapter;
	@Nullable
	private SelectionMode selectedMode;
	private boolean multiSelecting;

	public MultiSelectManager(Context context, Callback<T> callback)
	{
		this.context = context;
		this.callback = callback;
		// Both flags are read once here, so flag changes after construction do not affect this
		// manager.
		actionBarEnabled = FeatureConfig.getBoolean2("use_action_bar") &&
				FeatureConfig.getBoolean2("enabled_multiselection");
		spinnerAdapter = new SelectionSpinnerAdapter(this.context);
	}

	public boolean isActionBarEnabled()
	{
		return actionBarEnabled;
	}

	public boolean isConversationMultiSelectEnabled()
	{
		return actionBarEnabled && FeatureConfig
				.getBoolean2("enabled_multiselection_for_conversation");
	}

	public boolean isMultiSelecting()
	{
		return actionBarEnabled && multiSelecting;
	}

	public void setTitleRes(int titleRes)
	{
		spinnerAdapter.titleRes = titleRes;
	}

	/**
	 * initialMode is only compared with 0, which aborts. Any other value starts a fresh, empty
	 * selection that then holds selectedData if one is given.
	 */
	public void startMultiSelection(int initialMode, @Nullable T selectedData)
	{
		LogManager.logger.debug("MultiSelectSpinnerAdapter:startMultiSelection");
		if (initialMode == 0) {
			LogManager.logger.debug("MultiSelectSpinnerAdapter:startMultiSelection " +
					"invalid initial data");
			return;
		}
		selectedItems.clear();
		spinnerAdapter.setSelectedCount(0);
		multiSelecting = true;
		if (selectedData != null) {
			toggleItem(selectedData);
		}
		callback.getListCallback().onSelectionChanged();
		callback.onMultiSelectStarted(spinnerAdapter);
	}

	/**
	 * Does not clear selectedItems, so the list keeps its contents until the next start or clear.
	 */
	public void cancelMultiSelection()
	{
		LogManager.logger.debug("MultiSelectSpinnerAdapter:cancelMultiSelection");
		multiSelecting = false;
		callback.getListCallback().onSelectionChanged();
		callback.onMultiSelectFinished();
	}

	public void toggleItem(T item)
	{
		if (!isMultiSelecting()) {
			LogManager.logger.warn("MultiSelectManager:onItemClicked not enabled multiselection");
			return;
		}

		// Items are matched with equals, and an item is added only when absent, so the list never
		// holds duplicates.
		if (selectedItems.contains(item)) {
			selectedItems.remove(item);
			// Deselecting the last item ends multi-selection, and the count is still set to 0
			// after that.
			if (selectedItems.size() == 0) {
				cancelMultiSelection();
			}
		} else {
			selectedItems.add(item);
		}
		spinnerAdapter.setSelectedCount(selectedItems.size());
	}

	/**
	 * Drops every selected item and ends multi-selection, e.g. once the selected items were
	 * deleted.
	 */
	public void clearSelection()
	{
		selectedItems.clear();
		spinnerAdapter.setSelectedCount(0);
		if (multiSelecting) {
			cancelMultiSelection();
		}
	}

	public boolean isSelected(T item)
	{
		return selectedItems.contains(item);
	}


	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
	{
		// COUNT, the header entry, matches no case in the switch and changes nothing.
		selectedMode = (SelectionMode) spinnerAdapter.getItem(i);
		if (selectedMode != null) {
			switch (selectedMode) {
				case ALL:
					// A null result from getAll leaves the selection unchanged.
					if (callback.getListCallback().getAll() != null) {
						selectedItems.clear();
						selectedItems.addAll(callback.getListCallback().getAll());
						spinnerAdapter.setSelectedCount(selectedItems.size());
						callback.getListCallback().onSelectionChanged();
					}
					break;
				case NONE:
					selectedItems.clear();
					spinnerAdapter.setSelectedCount(selectedItems.size());
					callback.getListCallback().onSelectionChanged();
					cancelMultiSelection();
					break;
			}
		}
		// Moves the spinner back to the count entry. A spinner reports a selection only when it
		// changes, so this lets All or None be picked again.
		callback.setSelectedNavigationItem(0);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView)
	{

	}

	@NonNull
	public List<T> getSelectedItems()
	{
		return selectedItems;
	}

	@Nullable
	public SelectionMode getSelectedMode()
	{
		return selectedMode;
	}

	public enum SelectionMode {
		COUNT(R.string.multi_select_count),
		ALL(R.string.multi_select_all),
		NONE(R.string.multi_select_none);

		private int mTitleRes;

		SelectionMode(int title)
		{
			mTitleRes = title;
		}
	}

	/**
	 * Spinner over the three modes: the closed spinner always shows the count header, and the menu
	 * shows an empty item in place of the COUNT row.
	 */
	public static final class SelectionSpinnerAdapter extends BaseAdapter {

		private final Context context;
		private SelectionMode[] modes = SelectionMode.values();
		private int selectedCount;
		private int titleRes = R.string.multi_select_count;

		public SelectionSpinnerAdapter(Context context)
		{
			this.context = context;

		}

		public void setSelectedCount(int selectedCount)
		{
			this.selectedCount = selectedCount;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return SelectionMode.values().length;
		}

		@Override
		@Nullable
		public Object getItem(int i)
		{
			return i < modes.length ? modes[i] : null;
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		@Nullable
		public View getView(int i, @Nullable View view, ViewGroup viewGroup)
		{
			// A recycled view is reused only when it is tagged COUNT, because the menu's other
			// rows use a different layout.
			if (view == null ||
					((SelectionMode) view.getTag() != SelectionMode.COUNT)) {
				view = LayoutInflater.from(context)
						.inflate(R.layout.spinner_header_item, viewGroup, false);
			}

			SelectionMode mode = SelectionMode.COUNT;
			view.setTag(mode);

			TextView tv = (TextView) view;
			// titleRes is a format string filled with the count, so a count of 3 is passed as its
			// argument.
			tv.setText(context.getString(titleRes, selectedCount));
			tv.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

			return view;
		}

		@Override
		public View getDropDownView(int i, View view, ViewGroup viewGroup)
		{
			// Position 0 is COUNT and is inflated fresh with the empty-item layout instead of a
			// label. Other rows reuse a recycled view unless it is tagged COUNT.
			if (i == 0) {
				view = LayoutInflater.from(context).inflate(R.layout.spinner_menu_empty_item, null);
			} else if (view == null ||
					(((SelectionMode) view.getTag()) == SelectionMode.COUNT)) {
				view = LayoutInflater.from(context)
						.inflate(R.layout.spinner_menu_item, viewGroup, false);
			}

			SelectionMode mode = modes[i];
			view.setTag(mode);

			if (i != 0) {
				TextView tv = (TextView) view;
				tv.setText(mode.mTitleRes);
				tv.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
			}
			return view;
		}
	}

	public interface Callback<T> {
		void onMultiSelectStarted(SelectionSpinnerAdapter adapter);

		void onMultiSelectFinished();

		void setSelectedNavigationItem(int positionMulti);

		ListCallback<T> getListCallback();
	}

	public interface ListCallback<T> {
		void onSelectionChanged();

		@Nullable
		List<T> getAll();

	}

}
