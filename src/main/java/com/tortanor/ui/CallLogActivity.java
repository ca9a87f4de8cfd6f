/*
 * Shows the call log around a CallLogFragment, with a spinner of four call filters, a multi-select
 * mode and a floating action button whose icons and actions follow feature flags. Spinner choices
 * call the fragment's show methods and record the filter position. In multi-select mode,
 * MultiSelectManager takes over the spinner adapter and listener, the options menu becomes the
 * selection menu, and its delete item passes the selection to the fragment. Entering and leaving
 * multi-select both invalidate the menu so onCreateOptionsMenu rebuilds it. The connectivity
 * indicator runs between onStart and onStop.
 */
package com.tortanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.conference.MultiPartyConferenceManager;
import com.talsatix.event.BaseEvent;
import com.talsatix.ui.FloatingActionButton;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.eventlog.CallLogFragment;
import com.talsatix.ui.eventlog.EventLogAdapter;
import com.talsatix.ui.menu.SpinnerActivity;
import com.talsatix.ui.topbar.ButtonClickListener;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.util.ActionBarNavigationUtil;

import java.util.ArrayList;
import java.util.List;

public class CallLogActivity extends SpinnerActivity implements FloatingActionButton.FabActionHandler, EventLogAdapter.SelectionCallbacks, MultiSelectManager.Callback<BaseEvent>, ButtonClickListener {

    @Nullable
    private FloatingActionButton mFloatingActionButton;
    /**
     * Looked up in onCreate; callLogFragment() repeats the lookup while this is still null.
     */
    private CallLogFragment mCallLogFragment;
    /**
     * Position of the active filter, from 0 to 3 in CallFilter order, reported by
     * getCurrentNavigationPosition.
     */
    private int mCurrentFilterIndex;
    private MultiSelectManager<BaseEvent> mMultiSelectManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // When the application is not ready, no layout is set and none of the fields below are
        // initialised, so mMultiSelectManager also stays null.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }

        setContentView(R.layout.act_event_log);

        mCallLogFragment = (CallLogFragment) getSupportFragmentManager()
                .findFragmentById(R.id.frag_call_log_id);
        mMultiSelectManager = new MultiSelectManager<>(this, this);
        mCurrentFilterIndex = 0;

        // The button is looked up only when the dialpad-shortcut flag is on. Otherwise
        // mFloatingActionButton stays null, which is why the other methods check it.
        if (FeatureConfig
                .getBoolean("featureEnable_call_log_dialpad_shortcut")) {
            mFloatingActionButton = (FloatingActionButton) findViewById(R.id.call_log_fab);
            mFloatingActionButton.setup(this);
        }
        // The inherited connectivity views are bound only when a connection manager exists and
        // both the indicator flag and the action-bar flag are set.
        if (KandyApplication.getInstance().getConnectionManager() != null
                && FeatureConfig.getBoolean("featureShow_connectivityIndicator")
                && FeatureConfig.getBoolean("use_action_bar")) {
            mConnectivityPanel = (RelativeLayout) findViewById(R.id.ToolBarConnectivityPanel);
            mConncetivityIndicatorText = (TextView) findViewById(R.id.ToolBarConnectivityText);
            mConnectivityIndicatorProgressBar = findViewById(R.id.ToolBarConnectivity_progress_bar);
        }

    }


    @Override
    protected void onResume() {
        // Runs before super.onResume(), and only when the button was created.
        if (mFloatingActionButton != null) {
            mFloatingActionButton.toggle();
        }

        super.onResume();
    }

    /**
     * Spinner filters. The declaration order must match the indices 0 to 3 set in onItemSelected,
     * because initSpinnerAdapterItems adds them in values() order.
     */
    private enum CallFilter {
        ALL(R.string.call_log_spinner_filters_all),
        MISSED(R.string.call_log_spinner_filters_missed),
        OUT(R.string.call_log_spinner_filters_out),
        IN(R.string.call_log_spinner_filters_in);

        int stringId;

        CallFilter(final int stringId) {
            this.stringId = stringId;
        }

        @NonNull
        @Override
        public String toString() {
            // The label is fetched from the string resource through the application instance on
            // each call.
            return KandyApplication.getInstance().getStringResource(stringId);
        }
    }

    @Override
    protected boolean isShowSpinner() {
        return FeatureConfig.getBoolean("featureEnable_actionBar_calls_spinner_filter");
    }

    @Override
    public void handleFirstDrawerMovement() {
        // callLogFragment() performs the lookup if needed; the field is then used directly because
        // that call has just assigned it.
        if (callLogFragment() != null) mCallLogFragment.ensureList();
    }

    private CallLogFragment callLogFragment() {
        if (null == mCallLogFragment) {
            mCallLogFragment = (CallLogFragment) getSupportFragmentManager().findFragmentById(R.id.frag_call_log_id);
        }

        return mCallLogFragment;
    }

    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        // Keeps the CALLS section selected in the navigation menu whenever the content view
        // changes.
        navigationMenuFragment.selectSection(NavigationMenuFragment.MenuSection.CALLS);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull final Menu menu) {
        // Multi-select shows only the selection menu. Otherwise, with the flag on, the navigation
        // menu appears with the calls icon marked as current. With the flag off, false is returned
        // and no options menu appears.
        if (mMultiSelectManager.isMultiSelecting()) {
            getMenuInflater().inflate(R.menu.multi_select_menu, menu);
            return true;
        } else if (FeatureConfig.getBoolean("featureEnable_actionBar_navigation_buttons")) {
            getMenuInflater().inflate(R.menu.navigation_menu, menu);
            updateToolbarMenu(menu, R.id.call_log_navigation, R.drawable.call_icon_pressed);
            return super.onCreateOptionsMenu(menu);
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final List<BaseEvent> selectedEvents = mMultiSelectManager.getSelectedItems();
        boolean result = false;
        final int itemId = item.getItemId();
        MultiSelectManager.SelectionMode selectedMode = mMultiSelectManager.getSelectedMode();

        // Delete consumes the click even when nothing is selected. With a selection, the fragment
        // deletes the events for the current selection mode, and the callback then leaves
        // multi-select.
        if (R.id.action_delete == itemId) {
            if (!selectedEvents.isEmpty()) {
                callLogFragment().deleteEvents(selectedEvents, selectedMode, new Runnable() {
                    @Override
                    public void run() {
                        mMultiSelectManager.cancelMultiSelection();
                    }
                });
            }
            result = true;
        } else if (FeatureConfig.getBoolean("featureEnable_actionBar_navigation_buttons")) {
            result = ActionBarNavigationUtil.handleNavigation(item.getItemId(), this);
        }

        // The base class gets the item when neither branch handled it.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    protected void setTopMenu() {
        super.setTopMenu();
        // Registers this activity for title-bar button clicks, which onButtonClicked leaves empty.
        mTitleFragment.setButtonClickListener(this);
        mTitleFragment.setTitle(getString(R.string.call_log_title));
        mTitleFragment.refresh();


    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The search key is consumed and forwarded as a click on the search icon id.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            onButtonClicked(R.id.searchIcon);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }


    @Override
    @NonNull
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return NavigationMenuFragment.MenuSection.CALLS;
    }


    @Override
    public void onBackPressed() {
        // Back first leaves multi-select. Otherwise it reaches the base handling only when the
        // fragment's search is not expanded; while search is expanded it does nothing here.
        if (mMultiSelectManager.isMultiSelecting()) {
            mMultiSelectManager.cancelMultiSelection();
        } else {
            if (!mCallLogFragment.isSearchExpanded()) {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void initSpinnerAdapterItems() {
        // One entry is built per filter, so each entry's position equals its enum ordinal;
        // onItemSelected casts the adapter item back to CallFilter.
        mSpinnerAdapterList = new ArrayList<>();
        for (CallFilter f : CallFilter.values()) {
            mSpinnerAdapterList.add(new SpinnerEntry(f, f.toString()));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Example: position 1 gives MISSED, which shows missed calls and stores index 1. Nothing
        // happens if the fragment is missing or the item is null.
        CallFilter callFilter = (CallFilter) mSpinnerAdapter.getItem(position);
        if (mCallLogFragment != null && callFilter != null) {
            switch (callFilter) {
                case ALL:
                    mCallLogFragment.showAllCalls();
                    mCurrentFilterIndex = 0;
                    break;
                case MISSED:
                    mCallLogFragment.showMissedCalls();
                    mCurrentFilterIndex = 1;
                    break;
                case OUT:
                    mCallLogFragment.showOutgoingCalls();
                    mCurrentFilterIndex = 2;
                    break;
                case IN:
                    mCallLogFragment.showIncomingCalls();
                    mCurrentFilterIndex = 3;
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    protected int getCurrentNavigationPosition() {
        return mCurrentFilterIndex;
    }

    @Override
    public void onMultiSelectStarted(final MultiSelectManager.SelectionSpinnerAdapter adapter) {
        // Entering multi-select hides the button and gives the spinner the manager's selection
        // adapter and listener. Invalidating the menu makes onCreateOptionsMenu inflate the
        // multi-select menu.
        if (mFloatingActionButton != null) {
            mFloatingActionButton.setVisibility(View.GONE);
        }

        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(multiSelecteManager());

        supportInvalidateOptionsMenu();
    }

    @Override
    public void onMultiSelectFinished() {
        if (mFloatingActionButton != null) {
            mFloatingActionButton.setVisibility(View.VISIBLE);
        }

        // initSpinner() sets the spinner up again after the selection adapter installed in
        // onMultiSelectStarted.
        initSpinner();

        supportInvalidateOptionsMenu();
    }

    @Override
    public void setSelectedNavigationItem(int position) {
        mSpinner.setSelection(position);
    }

    @Nullable
    @Override
    public MultiSelectManager.ListCallback<BaseEvent> getListCallback() {
        // Gives the manager the fragment's adapter list.
        return callLogFragment().getAdapterList();
    }

    @Override
    public void setRegularSelectListeners() {
        if (callLogFragment() != null) {
            callLogFragment().bindListeners(this);
        }
    }

    @Override
    public void activateEvent(@NonNull BaseEvent eventInfo) {
        eventInfo.startAction(this);
    }

    @Override
    public MultiSelectManager<BaseEvent> multiSelecteManager() {
        return mMultiSelectManager;
    }

    /**
     * @category FloatingActionButton use Case
     */

    @Override
    public int getFirstActionIconResourceId() {
        // Returns -1 instead of a drawable id when neither messaging flag is enabled.
        return FeatureConfig.getBoolean("featureEnable_SMSText")
                || FeatureConfig.getBoolean("featureEnable_fringChat")
                ? R.drawable.ic_new_message
                : -1;
    }

    @Override
    public int getTheardActionIconResourceId() {
        // Priority order: the multi-party video call flag, then the group chat flag, then the
        // add-contact disable flag (which gives -1), else the new-contact icon.
        // executeTheardAction checks the first two flags in the same order.
        if (FeatureConfig.getBoolean("feature_enable_multi_party_video_call"))
            return R.drawable.ic_new_group_call;

        if (FeatureConfig.getBoolean("featureEnable_groupChat"))
            return R.drawable.ic_new_group_message;

        if (FeatureConfig.getBoolean("featureDisable_add_contact_floating_button"))
            return -1;

        return R.drawable.ic_new_contact;
    }

    @Override
    public int getMainActionButtonResourceId() {
        return FeatureConfig.getBoolean("featureShow_dialer_floationg_action_button")
                ? R.drawable.ic_device_access_dial_pad_main_action
                : -1;
    }

    @NonNull
    @Override
    public FloatingActionButton.FabActionHandler.ButtonActionMode getButtonActionMode() {
        // The dialer flag selects SINGLE mode with the dial pad as the main action; without the
        // flag the mode is MULTI and executeMainAction does nothing.
        return FeatureConfig.getBoolean("featureShow_dialer_floationg_action_button")
                ? FloatingActionButton.FabActionHandler.ButtonActionMode.SINGLE
                : FloatingActionButton.FabActionHandler.ButtonActionMode.MULTI;
    }

    @Override
    public void executeMainAction() {
        if (FeatureConfig.getBoolean("featureShow_dialer_floationg_action_button")) {
            startActivity(new Intent(this, DialerActivity.class));
        }
    }

    @Override
    public void executeFirstAction() {
        Intent timeline = new Intent(this, TimeLineActivity.class);
        // With group chat enabled, the new_group_chat extra asks the timeline to start a new group
        // chat.
        if (FeatureConfig.getBoolean("featureEnable_groupChat"))
            timeline.putExtra("new_group_chat", true);
        startActivity(timeline);
    }

    @Override
    public void executeSecondAction() {
        startActivity(new Intent(getApplicationContext(), DialerActivity.class));
    }

    @Override
    public void executeTheardAction() {
        // With neither flag set, ACTION_INSERT with the contacts content type opens the system
        // screen for creating a contact.
        if (FeatureConfig.getBoolean("feature_enable_multi_party_video_call")) {
            MultiPartyConferenceManager.getInstance();
            MultiPartyConferenceManager.openContactSelectionScreenToCreateMPVCall();
        } else {
            if (FeatureConfig.getBoolean("featureEnable_groupChat")) {
                Intent chatIntent = new Intent(this, TimeLineActivity.class);
                chatIntent.putExtra("new_group_chat", true);
                chatIntent.putExtra("new_group_chat_open_contacts_selector", true);
                startActivity(chatIntent);
            } else {
                Intent addContact = new Intent(Intent.ACTION_INSERT);
                addContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
                startActivity(addContact);
            }
        }
    }

    @Override
    public int getSecondActionIconResourceId() {
        return R.drawable.ic_dialer;
    }

    @Override
    public void onButtonClicked(int buttonId) {}

    @Override
    protected void onStart() {
        // The indicator starts before super.onStart() and stops before super.onStop(), so each
        // start is paired with a stop.
        startConnectivityIndicatorIfNeeded(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        stopConnectivityIndicatorIfNeeded();
        super.onStop();
    }

    @Override
    protected int restoreLastPagerPosition() {
        // The pager position is not kept: restoring always gives 0, and saving ignores the value.
        return 0;
    }

    @Override
    protected void saveLastPagerPosition(int position) {}
}
