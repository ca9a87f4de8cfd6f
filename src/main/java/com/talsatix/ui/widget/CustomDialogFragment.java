/*
 * Shows a list of labelled options in a full-screen dialog and reports the chosen option's id by
 * one of three routes: an activity result, onActivityResult on a target fragment, or a static
 * ItemClickListener. The factory methods pack the options map, disabled ids, header, dialog id and
 * route into the arguments. onCreateView unpacks them into an OptionsAdapter, whose row click
 * sends the result and then dismisses the dialog. The fragment is retained across configuration
 * changes, and the static listener is kept only while such a change is in progress.
 */
package com.talsatix.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatix.R;

import java.util.ArrayList;
import java.util.HashMap;

public class CustomDialogFragment extends DialogFragment {

	/**
	 * Read only in onCreateView, so it must be set through enableSingleLineHeader before the view
	 * is created.
	 */
	private boolean singleLineHeader = false;

	public interface ItemClickListener {
		/**
		 * @param buttonId id if selected option
		 * @param dialogId identifies which dialog must handle result
		 */
		void onOptionSelected(int buttonId, int dialogId);
	}

	@NonNull
	public static CustomDialogFragment createForTarget(Fragment target, HashMap<Integer, String> buttons, String headerText) {
		// 101 serves as both the dialog id and the target request code. The target's
		// onActivityResult therefore sees requestCode 101, with the chosen id under BUTTON_ID.
		CustomDialogFragment fragment = CustomDialogFragment.buildFragment(CallbackType.FRAGMENT, 101, buttons, headerText, null);
		fragment.setTargetFragment(target, 101);
		return fragment;
	}

	public enum CallbackType {
		ACTIVITY,
		FRAGMENT,
		LISNER
	}

	/**
	 * Static and shared, so the latest createForListener call replaces any earlier listener.
	 * onDetach of any instance clears it, except during a configuration change.
	 */
	@Nullable
	private static ItemClickListener itemListener = null;

	/**
	 * create {@code DialogFragment} for callback event on interface
	 *
	 * @param dialogId idetifier for {@code ItemClickListener#onOptionSelected}
	 */
	@NonNull
	public static CustomDialogFragment createForListener(HashMap<Integer, String> buttons, int dialogId,
	                                                     ItemClickListener listener, String header) {
		itemListener = listener;
		return CustomDialogFragment.buildFragment(CallbackType.LISNER, dialogId, buttons, header, null);
	}

	/**
	 * as {@link #createForListener(HashMap, int, ItemClickListener, String)}; buttons whose ids are in
	 * disabledButtons are shown disabled.
	 */
	@NonNull
	public static CustomDialogFragment createForListenerWithDisabled(HashMap<Integer, String> buttons, int dialogId,
	                                                                 ItemClickListener listener, String header, ArrayList<Integer> disabledButtons) {
		itemListener = listener;
		return CustomDialogFragment.buildFragment(CallbackType.LISNER, dialogId, buttons, header, disabledButtons);
	}

	@NonNull
	private static CustomDialogFragment buildFragment(@NonNull CallbackType callbackType, int dialogId,
	                                                  HashMap<Integer, String> buttons, String header, ArrayList<Integer> disabledButtons) {
		CustomDialogFragment fragment = new CustomDialogFragment();
		Bundle args = new Bundle();
		args.putInt("DIALOG_ID", dialogId);
		args.putInt("LIST_ITEM_LAYOUT_ID", R.layout.custom_dialog_raw);
		args.putSerializable("BUTTONS", buttons);
		// May be null, in which case the adapter enables every row.
		args.putSerializable("DISABLED_BUTTONS", disabledButtons);
		args.putString("HEADER_TEXT", header);
		// Stored by name because Bundle has no enum setter. onCreateView turns it back into the
		// enum with valueOf.
		args.putString("CALLBACK_TYPE", callbackType.toString());
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onDestroyView() {
		// For a retained fragment, clearing the dismiss message keeps the dialog from being
		// dismissed when its view is torn down during a configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		// The listener survives a configuration change, because the retained fragment will use it
		// again. It is dropped on a real detach, so it is not held after the dialog is gone.
		if (getActivity() == null || !getActivity().isChangingConfigurations())
			itemListener = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Keeps this instance, and with it singleLineHeader, across configuration changes. It
		// works together with the handling in onDestroyView and onDetach above.
		setRetainInstance(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		View v = inflater.inflate(R.layout.custom_option_dialog, container);
		TextView header = (TextView) v.findViewById(R.id.header);
		if (header != null) {
			if (singleLineHeader) {
				header.setSingleLine();
				header.setEllipsize(TextUtils.TruncateAt.END);
				// The header's layout params are cast to margin params, and the same margin is
				// applied on both sides of the single ellipsized line.
				ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) header.getLayoutParams();
				int margin = getResources().getDimensionPixelOffset(R.dimen.custom_dialog_start_margin);
				marginLayoutParams.setMargins(margin, 0, margin, 0);
			}
			header.setText(args.getString("HEADER_TEXT"));
		}
		ListView list = (ListView) v.findViewById(R.id.lstOptions);
		HashMap<Integer, String> buttons = (HashMap<Integer, String>) args.getSerializable("BUTTONS");
		if (buttons != null) {
			list.setAdapter(new OptionsAdapter(inflater, args.getInt("DIALOG_ID", -1), buttons
					, args.getInt("LIST_ITEM_LAYOUT_ID", -1), CallbackType.valueOf(args.getString("CALLBACK_TYPE"))
					, (ArrayList<Integer>) args.getSerializable("DISABLED_BUTTONS")));
		}
		// Removes the dialog's own title bar, since the header view takes its place, and stretches
		// the window to fill the screen.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	public final class OptionsAdapter extends BaseAdapter {
		HashMap<Integer, String> buttons;
		int layoutResId;
		int dialogId;
		CallbackType callbackType;
		private ArrayList<Integer> disabledButtons;
		private LayoutInflater inflater;

		public OptionsAdapter(LayoutInflater inflater, int dialogId, HashMap<Integer, String> buttons, int layout, CallbackType callbackType, ArrayList<Integer> disabledButtons) {
			this.inflater = inflater;
			this.buttons = buttons;
			layoutResId = layout;
			this.callbackType = callbackType;
			this.dialogId = dialogId;
			this.disabledButtons = disabledButtons;
		}

		@Override
		public int getCount() {
			return buttons.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions map to keys in HashMap iteration order, not in the order the caller
			// inserted them. getItemId and getView use the same order, so each row's label and id
			// stay matched. The key array is rebuilt on every call.
			int key = (Integer) buttons.keySet().toArray()[position];
			return buttons.get(key);
		}

		@Override
		public long getItemId(int position) {
			return (Integer) buttons.keySet().toArray()[position];
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list offers one, which is why the text, click handler
			// and enabled state are all set again below.
			View v = convertView == null ? inflater.inflate(layoutResId, null) : convertView;
			TextView body = (TextView) v.findViewById(R.id.textMain);
			body.setText((String) getItem(position));

			// Captured as final so the click handler reports this row's key. A recycled view gets
			// a new handler with its new key.
			final int buttonId = (Integer) buttons.keySet().toArray()[position];

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent respIntent = new Intent();
					respIntent.putExtra("BUTTON_ID", buttonId);

					// Exactly one route runs, chosen by the callback type from the arguments, and
					// the dialog is dismissed afterwards in every case.
					switch (callbackType) {
						case ACTIVITY:
							getActivity().setResult(Activity.RESULT_OK, respIntent);
							break;
						case FRAGMENT:
							getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, respIntent);
							break;
						case LISNER:
							itemListener.onOptionSelected(buttonId, dialogId);
							break;
						default:
							break;
					}

					dismiss();
				}
			});

			// Both branches set the state explicitly, because a recycled row may still carry the
			// previous row's disabled state.
			if (this.disabledButtons != null && this.disabledButtons.contains(buttonId)) {
				v.setEnabled(false);
				body.setEnabled(false);
			} else {
				v.setEnabled(true);
				body.setEnabled(true);
			}

			return v;
		}
	}


	/**
	 * Takes effect only if called before onCreateView, for example right after a factory method
	 * and before the dialog is shown.
	 */
	public final void enableSingleLineHeader() {
		singleLineHeader = true;
	}
}
