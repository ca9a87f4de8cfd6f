/*
 * An abstract activity that builds a settings screen as one ListView of SettingsEntry rows, with
 * the content supplied by a subclass. onCreate stops early when the application is not ready;
 * otherwise it fetches the analytics reporter, sets the layout and calls initList. initList has
 * the subclass fill mAlSettings, wraps that list in an anonymous BaseAdapter and attaches it to
 * the list. The adapter's getView picks a display* builder from each entry's type, and row clicks
 * go to the subclass through handleOnItemSelected or onCheckBoxClicked. Smaller helpers toggle
 * boolean preferences, report clicks to analytics, place support and test calls, and play a
 * one-shot expand animation per row.
 */
package com.tortanor.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatix.ContactFactory;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.SettingsEntry;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.util.ActionBarNavigationUtil;

import java.util.ArrayList;

/**
 * Base class for settings views (UI)
 */
abstract public class BaseSettingsActivity extends MenuActivity {

	/**
	 * Each constant names a row, so click handlers and animation flags can refer to a row without
	 * knowing its list position.
	 */
	public enum SettingItem {
		/**
		 * Fallback value that fromString returns for any name it cannot map.
		 */
		UNKNOWN,
		
		// settings - main
		MORE_MY_ACCOUNT,
		MORE_MY_ACCOUNT_BALANCE,
		MORE_MY_ACCOUNT_ONE_MONTH_SUB,
		MORE_MY_ACCOUNT_SUB_MORE_INFO,
		MORE_MY_ACCOUNT_MY_ACCOUNT,
		MORE_MY_ACCOUNT_FRING_IN,
		MORE_MY_ACCOUNT_FRING_IN_ITEM,
		
		// my account - personal settings
		MORE_SETTINGS,
		MORE_SETTINGS_SIP,
		MORE_SETTINGS_MERGE_ACCOUNTS,
		MORE_SETTINGS_SHOW_TXT_PREV,
		MORE_SETTINGS_SHOW_OLD_BUDDIES,
		MORE_SETTINGS_HIDE_ONLINE_STATUS,
		MORE_SETTINGS_HIDE_DUP_CONTACTS,
		MORE_SETTINGS_WIFI_ONLY_SELECT,
		MORE_SETTINGS_DEACTIVATE,
		MORE_SETTINGS_LOCATION_DEBUG,
		MORE_SETTINGS_LANGUAGE,
		MORE_SETTINGS_NOTIFICATION,
		MORE_SETTINGS_NOTIFICATION_CONVERSATION_TONES,
		MORE_SETTINGS_NOTIFICATION_CONVERSATION_RINGTONE,
		MORE_SETTINGS_NOTIFICATION_MESSAGE_VIBRATE, 
		MORE_SETTINGS_SHOW_BLOCK_CONTACTS,
		MORE_SETTINGS_IMPRINT,
		

		// my account - info
		MORE_INFO,
		MORE_INFO_ABOUT,
		MORE_INFO_ABOUT_URL,
		MORE_INFO_HELP,
		MORE_INFO_PRIVACY,
		USER_LIVE_SUPPORT,
		MORE_INFO_SUPPORT,
		MORE_INFO_SUPPORT_BY_EMAIL,
		MORE_INFO_SUPPORT_BY_CALL,
		MORE_ADDONS,
		MORE_INFO_EXIT,
		MORE_INFO_ADDITIONAL_DETAILS,
		MORE_INFO_VERSION,
		MORE_INFO_STATUS,
		MORE_INFO_REQUEST,
		MORE_INFO_RATE_US,
		MORE_INFO_TERMS_AND_CONDITIONS,
		MORE_INFO_WEB,
		MORE_INFO_TRANSACTION_LAW,
		MORE_INFO_AGREEMENT,
		MORE_INFO_CONSUMER_PROTECTION_RULES,
		MORE_INFO_RECOMMENDED_APPS,
		MORE_INFO_CORPORATE_SIGN,

		
		// my account - info - add ons
		MORE_ADDONDS_ENABLE_LOGS,
		MORE_ADDONS_SEND_LOG,
		MORE_ADDONS_CLEAR_LOG,
		MORE_ADDONS_ADMIN_SETTINGS,
		MORE_ADDONS_GET_KANDY_CONFIGURATION,
		MORE_ADDONS_SET_SCREEN_RESOLUTION,

		REPLAY_TUTORIAL,


		MORE_SETTINGS_SYNC_AB,
		MORE_SETTINGS_VOICEMAIL_GREETING,
		MORE_SETTINGS_START_TAPJOY_ADD,
		MORE_SETTINGS_GET_TAPJOY_POINTS,
		MORE_SETTINGS_DIAGNOSTICS,
		MORE_SETTINGS_TEST_CALL,
		MORE_SETTINGS_TEST_MESSAGE,
		MORE_SETTINGS_NETWORK_DIAGNOSTICS,
		MORE_SETTINGS_BLOCK_CALLER_ID,
		MORE_SETTINGS_HIDDEN_CONTACTS_SELECT,
		MORE_SETTINGS_LAST_SEEN_SELECT,
		MORE_SETTINGS_CUSTOM_ACCOUNT,
		MORE_SETTINGS_MESSAGE,
		MORE_SETTINGS_BACKGROUND,
		MORE_SETTINGS_CONFIGURATION,
		MORE_SETTINGS_USE_INTERNAL_CONFIGURATION,
		MORE_SETTINGS_BLOCK_HOME_CALLS,
		MORE_SETTINGS_CHANGE_ORIGINATOR_NUMBER,
		MORE_INFO_HEADER,
		MORE_ADDONS_SWITCH_WEB_RTC_LOGS_STATE,
		MORE_ADDONDS_ENABLE_LOCATION_REPORT,
        MORE_SETTINGS_PRIVACY,
        MORE_SETTINGS_PRIVACY_READ_RECEIPTS,

		// subtitles
		MORE_MEDIA_DOWNLOAD_SUB_TITLE,
		MORE_BACKGROUND_SUB_TITLE,
		MORE_INFO_SUB_TITLE,
		MORE_HELP_SUB_TITLE,
				
		/* ***************************************
		 * Settings Bar
		 * ***************************************
		 */
		SETTINGS_CONFIG,
		VIDEO_SETTINGS,

		SPEACKER_SETTINGS,


		MUTE_SETTINGS,

		ALLOW_UNMUTE_SETTINGS;

		/**
		 * A null or empty name returns UNKNOWN without calling valueOf. Any other name must match
		 * a constant exactly, case included. For example, "MORE_SETTINGS" maps to MORE_SETTINGS,
		 * while "more_settings" makes valueOf throw IllegalArgumentException, which is logged, and
		 * UNKNOWN is returned.
		 */
		public static SettingItem fromString(String settingItemName) {
			SettingItem ret = UNKNOWN;
			
			try {
				if (!TextUtils.isEmpty(settingItemName)) {
					ret = SettingItem.valueOf(settingItemName);
				}
			}
			catch (java.lang.IllegalArgumentException e) {
				LogManager.d("MainSettingsActivity...SettingItem:fromString no setting items get item with name " + settingItemName);
			}
			
			return ret;
		}
	}

	/**
	 * Stays null until setupSettingsListAdapter runs, so refreshList must only be called after
	 * initList has built the list.
	 */
	@Nullable
	protected BaseAdapter settingsListAdapter = null;
	/**
	 * The adapter reads this field on every call, so any change to its contents must be followed
	 * by notifyDataSetChanged to keep the ListView's count in step.
	 */
	protected ArrayList<SettingsEntry> mAlSettings;
	/**
	 * Stays null when onCreate returns early, which is why reportClickOnItem checks it first.
	 */
	@Nullable protected GoogleAnalyticsManager mGAnalytics = null;
	
	/**
	 * Rows whose next built view plays the expand animation once. setAnimationNeeded adds only
	 * absent values, so a row appears at most once.
	 */
	@NonNull
	private ArrayList<SettingItem> mAnimationNeedArray = new ArrayList<> ();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// isApplicationReady is inherited. When it is false, no layout, analytics or list is set
		// up for this instance.
		if (!isApplicationReady) {
			onApplicationNotReady();
			return;
		}

		mGAnalytics = KandyApplication.getInstance().getAnalyticsReporter();

		buildUI();
	}

	/**
	 * setContentView must come first, because every later findViewById, here and in initListView,
	 * depends on it. The drawer setup is skipped when the layout has no nav_view.
	 */
	private void buildUI() {
		setContentView(R.layout.settings);
		NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
		if (navigationView != null) {
			setupDrawerContent(navigationView);
		}
		onConnectivityChange();

		initList();
	}

	/**
	 * Builds a fresh entry list, has the subclass fill it, then creates a new adapter and binds
	 * it. Because onNewIntent also calls this, each new intent rebuilds every row from scratch.
	 */
	private void initList() {
		mAlSettings = new ArrayList<> ();
		initSettingsList(mAlSettings);
		setupSettingsListAdapter();
		initListView();
	}
	
    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {    	
    	// Unless settings live in the action bar, the superclass menu is used unchanged.
    	if (!FeatureConfig.isSettingsInActionBar()) {
    		return super.onCreateOptionsMenu(menu);
    	}
    	MenuInflater inflater = getMenuInflater();
		// With navigation buttons enabled, the navigation menu is added and its settings entry
		// gets the pressed icon to mark the current screen.
		if (FeatureConfig.getBoolean2("featureEnable_actionBar_navigation_buttons")) {
			inflater.inflate(R.menu.navigation_menu, menu);
            updateToolbarMenu(menu, R.id.setting_navigation, R.drawable.settings_icon_pressed);
		}
    	return super.onCreateOptionsMenu(menu); 
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    	// Returns false without consulting the superclass when settings are not in the action bar.
    	if (!FeatureConfig.isSettingsInActionBar()) {
    		return false;
    	}
    	boolean retVal = false;
		if (FeatureConfig.getBoolean2("featureEnable_actionBar_navigation_buttons")) {
			retVal = ActionBarNavigationUtil.handleNavigation(item.getItemId(), this);
		}
    	// The superclass runs only when the navigation util did not handle the item.
    	return  retVal || super.onOptionsItemSelected(item);
    }

	protected void refreshList() {
		// Removing the list from itself empties it in place, so the adapter keeps pointing at the
		// same list object.
		mAlSettings.removeAll(mAlSettings);
		
		initSettingsList(mAlSettings);
		
		settingsListAdapter.notifyDataSetChanged();
	}

	/**
	 * Subtitle rows use their own layout, and createNewSettingsItemView skips the separator step
	 * for them.
	 */
	protected View displaySubTitle(@NonNull LayoutInflater inflater, @NonNull SettingsEntry item) {
		View convertView = inflater.inflate(R.layout.settings_item_subheader, null);
		TextView text_view = (TextView) convertView.findViewById(R.id.settings_item_subheader_text);
		text_view.setText(item.getTitle());
		return convertView;
	}

	/**
	 * Disabled rows are dimmed through a foreground overlay drawable rather than by changing child
	 * views.
	 */
	protected void setEnabledState(@NonNull SettingsEntry item, @NonNull FrameLayout rootLayout) {
		if (item.isEnabled()) {
			// if enable - we need remove dim
			rootLayout.setForeground(null);
		}
		else { 
			// if disable - we need add dim
			Drawable drawable = getResources().getDrawable(R.drawable.custom_account_overlay);
		    rootLayout.setForeground(drawable);
		}
	}
	
	/**
	 * The check box is tagged with its entry so that onCheckBoxClicked can find which setting it
	 * belongs to. Touches on the box are consumed and forwarded to the line, so the box never
	 * toggles itself; any change of checked state is left to onCheckBoxClicked.
	 */
	protected View displayCheckBox(@NonNull LayoutInflater inflater, @NonNull SettingsEntry item) {
		View convertView = inflater.inflate(R.layout.settings_item, null);
		FrameLayout rootLayout = (FrameLayout) convertView.findViewById(R.id.sttings_item_root_layout);
		final RelativeLayout more_line_layout = (RelativeLayout) convertView.findViewById(R.id.rel_more_line_layout);
		
		// title
		TextView text_view_title = (TextView) convertView.findViewById(R.id.tvSettingTitle);
		text_view_title.setTypeface(KandyApplication.getInstance().getFont(R.string.font_settings_item_list));
		// description
		TextView desc_view = (TextView) convertView.findViewById(R.id.tvSettingDesc);
		desc_view.setTypeface(KandyApplication.getInstance().getFont(R.string.font_settings_item_list));
		
		final CompoundButton checkBox = (CompoundButton) convertView.findViewById(R.id.ivSettingsCheckBox);
		checkBox.setTag(item);
		checkBox.setChecked(item.isChecked());
		checkBox.setVisibility(View.VISIBLE);
		// touches on the check box are forwarded to the whole line
		checkBox.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Forwarding the event lets the line show its pressed state and fire its click.
				// Returning true keeps the button from handling the touch itself.
				more_line_layout.onTouchEvent(event);
				return true;
			}
		});

		more_line_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCheckBoxClicked(checkBox);
			}
		});
		
		text_view_title.setText(item.getTitle());

		// Calls length() on the description, so the entry must return a non-null string. An empty
		// description keeps the description view in its layout state.
		if (item.getDescription().length() != 0) {
			desc_view.setText(item.getDescription());
			desc_view.setVisibility(View.VISIBLE);
		}
		
		// A disabled line also stops delivering clicks, in addition to the dim overlay set next.
		more_line_layout.setEnabled(item.isEnabled());
		
		setEnabledState(item, rootLayout);
		
		animateExpandItem(more_line_layout.getContext(), convertView, item.getSettingItem());
		
		return convertView;
	}

	/**
	 * Plays the expand animation only when the row is flagged, then clears the flag. A later
	 * rebuild of the same row's view is therefore not animated.
	 */
	protected void animateExpandItem(Context context, @NonNull View convertView, SettingItem type) {
		if (mAnimationNeedArray.contains(type)) {
			convertView.startAnimation(AnimationUtils.loadAnimation(context, R.anim.expand_item));
			mAnimationNeedArray.remove(type);
		}
	}
	
	/**
	 * With false, the row is removed and the result says whether it was pending. With true, the
	 * row is added if absent and the result is always true. For example, calling (MORE_SETTINGS,
	 * true) twice leaves one entry; a following (MORE_SETTINGS, false) returns true, and a second
	 * one returns false.
	 */
	public boolean setAnimationNeeded(SettingItem type, boolean needAnimate) {
		if (!needAnimate) {
			return mAnimationNeedArray.remove(type);
		}
		else {
			if (!mAnimationNeedArray.contains(type)) {
				mAnimationNeedArray.add(type);
			}
			return true;
		}
	}

	/**
	 * Shows only a green title and the expand arrow; the entry's description is not shown.
	 */
	protected View displayGreenTitleExpandable(@NonNull LayoutInflater inflater, @NonNull SettingsEntry item) {
		View convertView = inflater.inflate(R.layout.settings_item, null);
		
		// title
		TextView text_view_title = (TextView) convertView.findViewById(R.id.tvSettingTitle);
		text_view_title.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
		
		// Expand arrow
		ImageView ivExpand = (ImageView) convertView.findViewById(R.id.ivExpand);
		ivExpand.setVisibility(View.VISIBLE);
		
		text_view_title.setText(item.getTitle());
		
		text_view_title.setTextColor(getResources().getColor(R.color.general_green));
		
		return convertView;
	}

	protected View displayExpandable(@NonNull LayoutInflater inflater, @NonNull SettingsEntry item) {
		View convertView = inflater.inflate(R.layout.settings_item, null);
		// title
		TextView text_view_title = (TextView) convertView.findViewById(R.id.tvSettingTitle);
		text_view_title.setTypeface(KandyApplication.getInstance().getFont(R.string.font_settings_item_list));
		// description
		TextView desc_view = (TextView) convertView.findViewById(R.id.tvSettingDesc);
		desc_view.setTypeface(KandyApplication.getInstance().getFont(R.string.font_settings_item_list));
		
		// Expand arrow
		ImageView ivExpand = (ImageView) convertView.findViewById(R.id.ivExpand);
		ivExpand.setVisibility(View.VISIBLE);
		
		text_view_title.setText(item.getTitle());

		if (item.getDescription().length() != 0) {
			desc_view.setText(item.getDescription());
			desc_view.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
    /**
     * The days line is the description followed by the days-left string resource. For example, a
     * description of "12" shows "12" with that suffix appended directly.
     */
    private View displayFringinItem(@NonNull LayoutInflater inflater, @NonNull SettingsEntry item) {
		View convertView = inflater.inflate(R.layout.fringin_item, null);
		// title
		TextView tvFringInNumber = (TextView) convertView.findViewById(R.id.tvFringInNumber);
		tvFringInNumber.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
		
		//days title
		TextView tvSubscriptionDaysLeft = (TextView) convertView.findViewById(R.id.tvSubscriptionDaysLeft);
		tvSubscriptionDaysLeft.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
		
		tvFringInNumber.setText(item.getTitle());

		tvSubscriptionDaysLeft.setText(item.getDescription() + getString(R.string.more_fring_in_days_left));
		tvSubscriptionDaysLeft.setVisibility(View.VISIBLE);
		return convertView;
	}
	
	/**
	 * Shows the title and description side by side as a key and a value, both in the light font.
	 */
	protected View displayKeyValueItem(@NonNull LayoutInflater inflater, @NonNull SettingsEntry item) {
		View convertView = inflater.inflate(R.layout.settings_item_key_value, null);
		
		TextView textViewTitle = (TextView) convertView.findViewById(R.id.settings_item_key_text_view);
		textViewTitle.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
		textViewTitle.setText(item.getTitle());
		
		TextView textViewDescription = (TextView) convertView.findViewById(R.id.settings_item_value_text_view);
		textViewDescription.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
		textViewDescription.setText(item.getDescription());
		
		return convertView;
	}

	/**
	 * Scrolling cache, fading edges and the list divider are all turned off; any separator lines
	 * come from each row's own layout.
	 */
	protected void initListView() {
		ListView list_view = (ListView) findViewById(R.id.lvSettings);
		list_view.setScrollingCacheEnabled(false);
		list_view.setFadingEdgeLength(0);
		list_view.setVerticalFadingEdgeEnabled(false);
		list_view.setHorizontalFadingEdgeEnabled(false);
		list_view.setDivider(null);
		
		list_view.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View view, int keyCode, @NonNull KeyEvent event) {
				// On a D-pad centre key release, the selected entry goes to handleOnItemSelected
				// just as a tap would. The view's pressed state is then cleared.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
					ListView lv = (ListView) view;
					SettingsEntry item = (SettingsEntry) lv.getSelectedItem();
					if (item != null) {
						View v = lv.getSelectedView();
						handleOnItemSelected(lv.getSelectedView(), item.getSettingItem());
						v.setPressed(false); 
						return true;
					}
				}
				return false;
			}
		});
		
		list_view.setAdapter(settingsListAdapter);
	}

	/**
	 * Item ids are simply positions. The convertView passed in is handed on, but each builder
	 * inflates a new view.
	 */
	protected void setupSettingsListAdapter() {
		settingsListAdapter = new BaseAdapter() {

			@Override
			public int getCount() {
				return mAlSettings.size();
			}

			@Override
			public Object getItem(int position) {
				return mAlSettings.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Nullable
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				SettingsEntry item = mAlSettings.get(position);

				// the last item of the list or of a section is marked
				if (position == mAlSettings.size() - 1) {
					item.setLastInSection();
				}
				else if (mAlSettings.get(position + 1).isSectionHeader()) {
					item.setLastInSection();
				}
				
				return createNewSettingsItemView(mAlSettings.get(position), convertView);
			}
		};
	}

	@Nullable
	private View createNewSettingsItemView(@NonNull SettingsEntry item, View convertView) {
		View v = null;
		
		LogManager.info("BaseSettingsActivity:createNewSettingsItemView - " + item.getTitle());
		boolean isSubtitle = false;
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		switch (item.getType()) {
			case SUBTITLE:
				v = displaySubTitle(li, item);
				isSubtitle = true;
				break;

			case ITEM:
				v = displayItem(li, item);
				break;
				
			case EXPANDABLE:
				v = displayExpandable(li, item);
				break;
				
			case GREEN_TITLE_EXPANDABLE:
				v = displayGreenTitleExpandable(li, item);
				break;

			case CHECK_BOX:
				v = displayCheckBox(li, item);
				break;

			case FRINGIN_ITEM:
				v = displayFringinItem(li, item);
				break;

			case KEY_VALUE:
				v = displayKeyValueItem(li, item);
				break;

			case EDIT_TEXT:
				return displayEditTextItem(li, item);
		}
		
		if (!isSubtitle) {
			if (!item.hasSeparator()) {
				View line_divider = v.findViewById(R.id.more_seperator);
				line_divider.setVisibility(View.GONE);
			}
		}

		v.setTag(item);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(@NonNull View convertView) {
				// The entry is read back from the tag set just above rather than captured, so the
				// listener always reports the row it is attached to.
				SettingsEntry item = (SettingsEntry) convertView.getTag();
				handleOnItemSelected(convertView, item.getSettingItem());
			}
		});
		return v;
	}
	
	/**
	 * The separator and description are always hidden. The entry's description, when present,
	 * becomes the input hint instead of visible text.
	 */
	protected View displayEditTextItem(@NonNull LayoutInflater inflater, @NonNull SettingsEntry item) {
		View convertView = inflater.inflate(R.layout.settings_item, null);
		// The result of this lookup is not used.
		convertView.findViewById(R.id.sttings_item_root_layout);

		// title
		TextView text_view_title = (TextView) convertView.findViewById(R.id.tvSettingTitle);
		text_view_title.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
		// description
		TextView desc_view = (TextView) convertView.findViewById(R.id.tvSettingDesc);
		
        View line_divider=convertView.findViewById(R.id.more_seperator);
        line_divider.setVisibility(View.GONE);
        
        desc_view.setVisibility(View.GONE);
        EditText carrierEdittext = (EditText) convertView.findViewById(R.id.tvSettingTextInput);
        carrierEdittext.setVisibility(View.VISIBLE);
        carrierEdittext.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_light));
		convertView.setTag(item);
		
		text_view_title.setText(item.getTitle());

		// TextUtils.isEmpty also accepts null, so a missing description simply leaves the hint
		// unset.
		if (!TextUtils.isEmpty(item.getDescription())) {
			carrierEdittext.setHint(item.getDescription());
        }
	
		return convertView;
	}
	
	/**
	 * Toggles with a default of true, so a key that has never been stored becomes false on the
	 * first call.
	 */
	protected void savePreference(String id) {
		savePreference(id, true);
	}

	// toggles the stored boolean value of the given key
	protected void savePreference(String id, boolean defaultState) {
		// Example: with the key absent and defaultState false, the read gives false and true is
		// stored; the next call reads true and stores false. commit writes synchronously on the
		// calling thread.
		SharedPreferences setting = KandyApplication.getInstance().getPrefsPreferences();

		boolean state = !setting.getBoolean(id, defaultState);

		SharedPreferences.Editor editor = setting.edit();
		editor.putBoolean(id, state);
		editor.commit();
	}

	/**
	 * Sends the entry title as the event label with a value of 0, and does nothing when the
	 * analytics reporter was never obtained.
	 */
	protected void reportClickOnItem(@NonNull SettingsEntry item) {
		if (mGAnalytics != null) {
			mGAnalytics.sendEventByType(ReportCategory.SETTINGS, CallEvent.SETTINGS_CLICK, item.getTitle(), 0);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent runs before initList so that getIntent returns the new intent while the rows
		// are rebuilt.
		setIntent(intent);
		initList();
	}
	
	/**
	 * Resolves a contact from a UserId built from the given name under EOFEchoServiceId, then
	 * passes it, the number and the fragment manager to ContactsActionsHelper.callNumber.
	 */
	protected void handleSystemCall(String contactDisplayName, String contactPhoneNumber) {
		ContactsActionsHelper.callNumber(ContactFactory.resolveContact(new UserId(contactDisplayName, TServiceId.EOFEchoServiceId), null), TServiceId.EOFEchoServiceId, this, contactPhoneNumber, getSupportFragmentManager());
	}

	/**
	 * Places the call through handleSystemCall with the customer-service user name resource and
	 * the number "000".
	 */
	protected void handleCallSupport() {
		
		String customerSupportUserName = getString(R.string.customer_service_user_name);
		handleSystemCall(customerSupportUserName, "000");
	}

	/**
	 * Same path as handleCallSupport, but uses the echo-call user id resource as the name.
	 */
	protected void handleTestCall() {
		
		String  echoCallUserId = getString(R.string.echo_call_user_id);		
		handleSystemCall(echoCallUserId, "000");
	}

	/**
	 * Builds the view for ITEM entries; it is the only builder the base class leaves to
	 * subclasses.
	 */
	protected abstract View displayItem(LayoutInflater li, SettingsEntry item);
	/**
	 * Receives clicks from every non-edit-text row and D-pad centre presses; the SettingItem comes
	 * from the row's entry.
	 */
	protected abstract void handleOnItemSelected(View v, SettingItem item);
	/**
	 * Receives an empty list and must append the rows. It is called from both initList and
	 * refreshList, so it has to build the full set each time.
	 */
	protected abstract void initSettingsList(ArrayList<SettingsEntry> alSettings);
	/**
	 * Called when a check box line is clicked. The check box's tag holds its SettingsEntry.
	 */
	protected abstract void onCheckBoxClicked(CompoundButton checkBoxView);
}
