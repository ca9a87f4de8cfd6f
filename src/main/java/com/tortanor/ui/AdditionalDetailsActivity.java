/*
 * Screen listing the user's account and device details in a single-type list. On each resume it
 * shows a wait dialog and requests the full profile. When the profile loads, updateList builds the
 * rows from it, with stored preferences and the device model as fallbacks. When the request fails,
 * a message dialog shows the error text. Both callbacks do nothing once the activity is finishing.
 */
package com.tortanor.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.contacts.AlienContactDevice;
import com.talsatix.contacts.ContactInfo;
import com.talsatix.contacts.profile.FullProfileCallback;
import com.talsatix.contacts.profile.ProfileApi;
import com.talsatix.contacts.profile.ProfileCallback;
import com.talsatix.dto.ContactDTO;
import com.talsatix.log.LogManager;
import com.talsatix.ui.list.ItemAdapter;
import com.talsatix.ui.list.ListItem;
import com.talsatix.ui.list.ViewType;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.ui.widget.WaitDialogFragment;

import java.util.LinkedList;
import java.util.List;

public class AdditionalDetailsActivity extends MenuActivity {

	/**
	 * A single group, so every row shares one view type; uniqueId is the ordinal, which makes
	 * GENERAL 0.
	 */
	public enum DetailGroup implements ViewType {
		GENERAL;

		@Override
		public final int uniqueId() {
			return ordinal();
		}
	}

	@Nullable
	private ListView mList;
	@Nullable
	private DialogFragment mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (isApplicationReady)
		{
			setContentView(R.layout.activity_additional_details);
			init();
		}
		else
		{
			onApplicationNotReady();
		}
	}

	@Override
	protected void setActionBar() {
		super.setActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		final SharedPreferences pref = KandyApplication.getInstance().getStartPreferences();
		// The wait dialog is shown on every resume and dismissed when the profile loads or fails to load.
		showWaitDialog();

		ProfileApi.getFullProfile(new FullProfileCallback(new ProfileCallback() {
			@Override
			public final void onError(int errorCode, String errorMessage) {
				// Skipped when the activity is finishing, so no dialog is shown on a screen that
				// is going away.
				if (!isFinishing()) {
					dismissWaitDialog();
					MessageDialogFragment dialog = new MessageDialogFragment(errorMessage);
					dialog.show(getSupportFragmentManager(), "dialogGetMyFullProfileFailed");
				}
			}

			@Override
			public final void onProfileLoaded(ContactInfo contactInfo) {
				if (!isFinishing()) {
					// The rows are filled before the wait dialog is dismissed.
					updateList(pref, contactInfo);
					dismissWaitDialog();
				}
			}
		}));
	}
	
	/**
	 * A null profile leaves the list as it was, though the caller still dismisses the wait dialog.
	 * Rows fall back to preference values when the profile lacks them. With no user type, the user
	 * id comes from USER_ID and the account name is null. With no device entry for the stored
	 * device_id, the stored id and Build.MODEL are shown.
	 */
	protected void updateList(@NonNull SharedPreferences pref, @Nullable ContactInfo contactInfo){
		if(contactInfo != null) {
			String deviceId = pref.getString("device_id", null);
			AlienContactDevice alienContactDevice = contactInfo.findEntry(deviceId);

			ContactDTO userInfo = contactInfo.getUserType();
			
			List<ListItem> list = new LinkedList<ListItem>();
			list.add(new DetailItem(getString(R.string.additional_details_account_name), userInfo == null ? null : userInfo.displayName));
			list.add(new DetailItem(getString(R.string.additional_details_user_id), userInfo == null ? pref.getString("USER_ID", null) : userInfo.normalizedName));
			list.add(new DetailItem(getString(R.string.additional_details_device_id), alienContactDevice != null ? alienContactDevice.getContactId() : deviceId));
			list.add(new DetailItem(getString(R.string.additional_details_device_name), alienContactDevice == null ? Build.MODEL : alienContactDevice.getDeviceName()));
			list.add(new DetailItem(getString(R.string.additional_details_number_of_linked_devices), contactInfo.getKey()));
			list.add(new DetailItem(getString(R.string.additional_details_max_concurrent_calls), contactInfo.getNickname()));
			// isActive becomes the localized yes or no label.
			list.add(new DetailItem(getString(R.string.additional_details_out_calls), getString(contactInfo.isActive() ? R.string.yes_label : R.string.no_label)));

			// The view type count is DetailGroup.values().length, which is 1, matching the single
			// type every DetailItem reports.
			mList.setAdapter(new ItemAdapter(KandyApplication.getInstance().getAppContext(), list, DetailGroup.values().length));
		}
	}
	
	private void init() {
		mList = (ListView) findViewById(R.id.additional_details_list);
	}
	
	/**
	 * A new fragment is created on each call. If show throws IllegalStateException, mProgress is
	 * set to null so the later dismiss does nothing.
	 */
	private void showWaitDialog() {
		mProgress = new WaitDialogFragment();
		try {
			mProgress.show(getSupportFragmentManager(), "dialogProgressLogin");
		} catch (IllegalStateException e) {
			mProgress = null;
			LogManager.logger.debug("LoginActivity:showWaitDialog IllegalStateException"+e);
		}
	}

	private void dismissWaitDialog() {
		if (mProgress != null) {
			mProgress.dismiss();
		}
	}

	/**
	 * List row holding a fixed title and subtitle; every instance uses the GENERAL group and the
	 * same item layout.
	 */
	private static final class DetailItem implements ListItem {
		private final String title;
		private final String subtitle;
		@NonNull
		private final DetailGroup group;
		
		public DetailItem(String title, String subtitle) {
			this.title = title;
			this.subtitle = subtitle;
			this.group = DetailGroup.GENERAL;
		}

		@Override
		public final void bindView(@NonNull View v) {
			TextView titleView = (TextView) v.findViewById(R.id.additional_details_item_main_text);
			titleView.setText(title);
			
			TextView subtitleView = (TextView) v.findViewById(R.id.additional_details_item_sub_text);
			subtitleView.setText(subtitle);
		}

		@Override
		@NonNull
		public final ViewType getViewType() {
			return group;
		}

		@Override
		public final int getLayoutId() {
			return R.layout.additional_details_item_layout;
		}
	}
	@Nullable
	@Override
	protected NavigationMenuFragment.MenuSection getSectionName() {
		// Returns no menu section for this screen.
		return null;
	}

	public static final class MessageDialogFragment extends DialogFragment {

		/**
		 * A public no-argument constructor lets the framework recreate the fragment from saved
		 * state.
		 */
		public MessageDialogFragment() {
		}

		MessageDialogFragment(String message) {
			// Kept in the arguments, so a fragment recreated from saved state still has it.
			Bundle args = new Bundle();
			args.putString("message", message);
			setArguments(args);
		}

		@NonNull
		@Override
		public final Dialog onCreateDialog(Bundle args) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			dialog.setMessage(getArguments().getString("message"));
			// The Close button has no listener, so pressing it just dismisses the dialog.
			dialog.setNegativeButton(R.string.close, null);
			return dialog.create();
		}
	}
}
