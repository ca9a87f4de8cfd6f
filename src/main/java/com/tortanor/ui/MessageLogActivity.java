/*
 * Shows the message event log and coordinates its MessageLogFragment, the multi-select mode, the
 * floating action button and the toolbar menu. MultiSelectManager reports the start and end of a
 * selection through onMultiSelectStarted and onMultiSelectFinished. These show or hide the spinner
 * and the button, then invalidate the options menu so onCreateOptionsMenu picks the multi-select
 * or the navigation menu. Delete, back and menu handling all read the manager's selection state.
 * FeatureConfig flags decide which floating-button icons appear and what each action launches. The
 * connectivity indicator is started in onStart and stopped in onStop.
 */
package com.tortanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.config.FeatureConfig;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.TimelineEvent;
import com.talsatix.ui.FloatingActionButton;
import com.talsatix.ui.HintLayout;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.eventlog.MessageLogAdapter;
import com.talsatix.ui.eventlog.MessageLogFragment;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.util.ActionBarNavigationUtil;

import java.util.List;

public class MessageLogActivity extends MenuActivity implements FloatingActionButton.FabActionHandler, MessageLogAdapter.MessageLogHost,
        MultiSelectManager.Callback<BaseEvent> {
    /**
     * May be null until the fragment is attached; messageLogFragment() looks it up again lazily,
     * so use that accessor rather than the field.
     */
    private MessageLogFragment mMessageLogFragment;
    private MultiSelectManager<BaseEvent> mMultiSelectManager;
    /**
     * Set only when the floating-button flag is on, so every use checks for null.
     */
    @Nullable
    private FloatingActionButton mFloatingActionButton;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application isn't ready, no layout is inflated and every field below stays
        // null.
        if (!isApplicationReady){
            onApplicationNotReady();
            return;
        }
		setContentView(R.layout.act_message_event_log);
        setTitle(R.string.message_log_title);
		// The fragment comes from the layout inflated just above, so this lookup must follow
		// setContentView.
		mMessageLogFragment = (MessageLogFragment) getSupportFragmentManager().findFragmentById(R.id.frag_call_log_id);
        // The activity implements MultiSelectManager.Callback, so the start and end of a selection
        // come back to onMultiSelectStarted and onMultiSelectFinished here.
        mMultiSelectManager = new MultiSelectManager<>(this, this);
        mHintLayout = (HintLayout) findViewById(R.id.layHintAct);
        mHintLayout.showHint("layHint1");
        
        if (FeatureConfig.getBoolean2("featureShow_floationg_action_button")){
            mFloatingActionButton = (FloatingActionButton)findViewById(R.id.message_log_activity_floating_btn);
            mFloatingActionButton.setup(this);
        }
        // The connectivity views are bound only when all three conditions hold; otherwise these
        // inherited fields are left as they were.
        if (KandyApplication.getInstance()
                .getConnectionManager() != null && FeatureConfig.getBoolean2("featureShow_connectivityIndicator") &&
                FeatureConfig.getBoolean2("use_action_bar")) {
            mConnectivityPanel = (RelativeLayout) findViewById(R.id.ToolBarConnectivityPanel);
            mConncetivityIndicatorText = (TextView) findViewById(R.id.ToolBarConnectivityText);
            mConnectivityIndicatorProgressBar = findViewById(R.id.ToolBarConnectivity_progress_bar);
        }
    }

    @Override
    public void handleFirstDrawerMovement() {
        // The accessor also assigns the field, which is why the next line can read
        // mMessageLogFragment directly.
        if (messageLogFragment() != null){
            mMessageLogFragment.hideKeyboard();
        }
    }

    private MessageLogFragment messageLogFragment(){
        if (mMessageLogFragment == null){
            mMessageLogFragment = (MessageLogFragment)getSupportFragmentManager().findFragmentById(R.id.frag_call_log_id);
        }
        return mMessageLogFragment;
    }

    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();
        // Keeps the navigation drawer highlighting the TEXTS section after the content changes.
        navigationMenuFragment.selectSection(NavigationMenuFragment.MenuSection.TEXTS);
    }

    @Override
    protected void setTopMenu() {
        super.setTopMenu();
        mTitleFragment.setTitle(R.string.message_log_title);
    }

    @NonNull
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return NavigationMenuFragment.MenuSection.TEXTS;
    }

    @Override
    public void onBackPressed() {
        // Back first leaves multi-select. If the fragment reports an active search, the press is
        // consumed here and the activity stays open.
        if (mMultiSelectManager.isMultiSelecting()){
            mMultiSelectManager.cancelMultiSelection();
        } else {
            if(messageLogFragment() == null || !mMessageLogFragment.isSearchActive()){
                super.onBackPressed();
            }
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        // This branch depends on the current selection state; supportInvalidateOptionsMenu in the
        // multi-select callbacks makes it run again.
        if (mMultiSelectManager.isMultiSelecting()) {
            inflater.inflate(R.menu.multi_select_menu, menu);
        }else {
            if (FeatureConfig.getBoolean2("featureEnable_actionBar_navigation_buttons")) {
                inflater.inflate(R.menu.navigation_menu, menu);
                // Highlights the messages entry, since this screen is that navigation section.
                updateToolbarMenu(menu, R.id.messages_navigation, R.drawable.text_icon_pressed);
            }
        }
            
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        if (mFloatingActionButton != null){
            mFloatingActionButton.toggle();
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final List<BaseEvent> list = mMultiSelectManager.getSelectedItems();
        boolean isHandled = false;
        
        final int itemId = item.getItemId();
        final MultiSelectManager.SelectionMode selectionMode = mMultiSelectManager.getSelectedMode();
        if (itemId == R.id.action_delete) {
            // With an empty selection nothing is deleted, but the item still counts as handled.
            if (!list.isEmpty()) {
                // In ALL mode the fragment deletes every event itself and gets no cancel callback,
                // unlike the list path below.
                if (selectionMode == MultiSelectManager.SelectionMode.ALL) {
                    messageLogFragment().deleteAllEvents();
                } else {
                    // Multi-select is cancelled only once the fragment runs this callback after
                    // its deletion.
                    final Runnable callbackTask = new Runnable() {
                        @Override
                        public void run() {
                            mMultiSelectManager.cancelMultiSelection();
                        }
                    };
                    messageLogFragment().deleteEvents(list, callbackTask);

                }
            }
            isHandled = true;
        }
        else if (itemId == R.id.action_compose){
            final Intent intent = new Intent(KandyApplication.getInstance().getAppContext(), TimeLineActivity.class);
            startActivity(intent);
        }else if(FeatureConfig.getBoolean2("featureEnable_actionBar_navigation_buttons")){
            isHandled = ActionBarNavigationUtil.handleNavigation(item.getItemId(), this);
        }
        // The superclass sees the item only when none of the branches above handled it.
        return isHandled || super.onOptionsItemSelected(item);

    }

    @Override
    public void onMultiSelectStarted(MultiSelectManager.SelectionSpinnerAdapter spinnerAdapter) {
        if (mFloatingActionButton != null){
            mFloatingActionButton.setVisibility(View.GONE);
        }
        // The spinner's selections go straight to the manager, which is registered as its
        // item-selected listener.
        Spinner spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setAdapter(spinnerAdapter);
        spinner.setOnItemSelectedListener(mMultiSelectManager);
        spinner.setVisibility(View.VISIBLE);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onMultiSelectFinished() {
        if (mFloatingActionButton != null){
            mFloatingActionButton.setVisibility(View.VISIBLE);
        }
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setVisibility(View.GONE);
        // Rebuilds the options menu so the navigation menu replaces the multi-select menu.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void setSelectedNavigationItem(final int position) {
        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setSelection(position);
    }

    @Override
    public MultiSelectManager.ListCallback<BaseEvent> getListCallback() {
        // The fragment's adapter acts as the list callback for the selection manager.
        return messageLogFragment().getAdapter();
    }

    @Override
    public void openTimeline(@NonNull final TimelineEvent event) {
        final Intent intent = new Intent(this, TimeLineActivity.class);
        // The buddy id and display name travel as string extras under these keys.
        intent.putExtra("buddyUserId", event.getUserId().toString());
        intent.putExtra("DisplayNameKey", event.getDisplayName());
        startActivity(intent);
    }

    @Override
    public void setupRegularSelectListeners() {
        if (messageLogFragment() != null){
            messageLogFragment().setupListView(this);
        }
    }

    @Override
    public MultiSelectManager<BaseEvent> multiSelectManager() {
        return mMultiSelectManager;
    }

    @Override
    public int getTheardActionIconResourceId() {
        // The group-chat flag wins over the add-contact flag; if add-contact is disabled, -1 is
        // returned instead of a drawable id.
        if (FeatureConfig.getBoolean2("featureEnable_groupChat")){
            return R.drawable.ic_new_group_message;
        }else if (FeatureConfig.getBoolean2("featureDisable_add_contact_floating_button")){
            return -1;
        }
        return R.drawable.ic_new_contact;
    }

    @Override
    public int getFirstActionIconResourceId() {
        return R.drawable.ic_new_message;
    }

    @Override
    public int getSecondActionIconResourceId() {
        return R.drawable.ic_dialer;
    }

    @Override
    public int getMainActionButtonResourceId() {
        // The dialer main action comes with SINGLE mode in getButtonActionMode; without the flag
        // this returns -1 and the mode is MULTI.
        if (FeatureConfig.getBoolean2("featureShow_dialer_floationg_action_button")){
            return R.drawable.ic_device_access_dial_pad_main_action;
        }
        return -1;
    }

    @NonNull
    @Override
    public FloatingActionButton.FabActionHandler.ButtonActionMode getButtonActionMode() {
        if (FeatureConfig.getBoolean2("featureShow_dialer_floationg_action_button")){
            return FloatingActionButton.FabActionHandler.ButtonActionMode.SINGLE;
        }
        return FloatingActionButton.FabActionHandler.ButtonActionMode.MULTI;
    }

    @Override
    public void executeMainAction() {
        // Does nothing unless the dialer flag is on, matching the icon choice above.
        if (FeatureConfig.getBoolean2("featureShow_dialer_floationg_action_button")){
            startActivity(new Intent(this, DialerActivity.class));
        }
    }

    @Override
    public void executeFirstAction() {
        // Needs either text flag; with group chat enabled the timeline opens in new-group mode.
        if (FeatureConfig.getBoolean2("featureEnable_SMSText") || FeatureConfig.getBoolean2("featureEnable_fringChat")){
            Intent intent = new Intent(this, TimeLineActivity.class);
            if (FeatureConfig.getBoolean2("featureEnable_groupChat")){
                intent.putExtra("new_group_chat", true);
            }
            startActivity(intent);
        }
    }

    @Override
    public void executeSecondAction() {
        startActivity(new Intent(getApplicationContext(), DialerActivity.class));
    }

    @Override
    public void executeTheardAction() {

        // Same flag as the third icon: group chat opens the timeline with the contact selector,
        // otherwise the system insert-contact screen is launched for
        // ContactsContract.Contacts.CONTENT_TYPE.
        if(FeatureConfig.getBoolean2("featureEnable_groupChat")){
		Intent intent = new Intent(this,TimeLineActivity.class);
		intent.putExtra("new_group_chat", true);
		intent.putExtra("new_group_chat_open_contacts_selector", true);
		startActivity(intent);
	}
        else {
        final Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        startActivity(intent);
        }
    }

    @Override
    protected void onStart() {
        // Paired with stopConnectivityIndicatorIfNeeded in onStop.
        startConnectivityIndicatorIfNeeded(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        stopConnectivityIndicatorIfNeeded();
        super.onStop();
    }
}
