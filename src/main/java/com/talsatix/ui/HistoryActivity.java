/*
 * Provides the shared base for history screens that show one page of events inside a ViewPager,
 * with a drawer, a searchable toolbar and an optional floating button. Subclasses build the page
 * in setupViewPager, and every later action (search text, long press, avatar tap, delete) is
 * routed to that page through getCurrentFragment. A MultiSelectManager holds the selection state
 * and calls back into onMultiSelectStarted and onMultiSelectFinished, which swap the toolbar title
 * for a selection spinner and back. onCreate must finish its view setup before any of these
 * callbacks run, because they all look up views and the pager adapter.
 */
package com.talsatix.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.log.LogManager;
import com.talsatix.db.GroupsTable;
import com.talsatix.event.BaseEvent;
import com.talsatix.event.TimelineEvent;
import com.talsatix.ui.history.HistoryEventAdapter;
import com.talsatix.ui.history.HistoryFragment;
import com.talsatix.ui.menu.SpinnerActivity;
import com.talsatix.ui.viewpager.BuddyListPagerAdapter;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.FabActionProvider;
import com.talsatix.util.ActionBarNavigationUtil;
import com.tortanor.ui.GroupDetailsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements three listener roles (search box, event adapter actions, multi-select callback), so
 * this activity is the one place that connects those widgets to the fragment currently shown.
 */
public abstract class HistoryActivity extends SpinnerActivity implements SearchView.OnQueryTextListener, HistoryEventAdapter.EventActionListener,
                                                                         MultiSelectManager.Callback<BaseEvent> {

    /**
     * Intent extra read in onCreate into mState; when the extra is absent mState becomes
     * HISTORY_CHATS.
     */
    public static final String EXTRA_FRAG_TYPE = "extraFragType";

    /**
     * Tab titles passed by subclasses to FragmentTabAdapter.addFragment and shown by the
     * TabLayout.
     */
    public static final String CHATS = "Chats";
    public static final String CALLS = "Calls";

    /**
     * Values stored in mState from the EXTRA_FRAG_TYPE extra.
     */
    public static final int HISTORY_CHATS = 0;
    public static final int CONTACTS = 1;

    /**
     * Looked up only when the floating button feature flag is on, otherwise it stays null, so
     * onResume and getmFab callers must allow for null.
     */
    @Nullable
    private FloatingActionButton mFloatingActionButton;

    /**
     * Created in onCreate and shared with the page adapter through getMultiSelectManager and
     * getListCallback.
     */
    protected MultiSelectManager<BaseEvent> mMultiSelectManager;
    protected int mState;
    @Nullable
    protected ViewPager mViewPager;
    private BuddyListPagerAdapter mBuddyListPagerAdapter;

    /**
     * The listener of the floating action button
     */
    @Nullable
    private FabActionProvider mFloatingListner = null;

    /**
     * Keeps fragments and titles in two parallel lists that only addFragment fills, so one
     * position indexes both and getCount matches the number of titles.
     */
    static final class FragmentTabAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public FragmentTabAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }

        public final void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public final Fragment getItem(int position) {
            // Returns the instance stored by addFragment rather than building a new one, which is
            // what lets getCurrentFragment reach the fragment this adapter holds.
            return fragments.get(position);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not ready, no layout is set and every view field stays unset, so
        // the rest of onCreate is skipped.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }


        // The layout must be in place before setupToolbar, setupToolbarSearch and all findViewById
        // calls below.
        setContentView(R.layout.landing_activity);
        setupToolbar(true);
        setupToolbarSearch();

        mState = getIntent().getIntExtra(EXTRA_FRAG_TYPE, HISTORY_CHATS);
        // Built before the pager is set up so the manager already exists when the page and its
        // adapter start asking for it.
        mMultiSelectManager = new MultiSelectManager<>(this, this);

        NavigationView navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        // setupViewPager runs only when the layout has the pager view.
        mViewPager = findViewById(R.id.history_list_viewpager);

        if (mViewPager != null) {
            setupViewPager(mViewPager);
        }

        // The listener is created through the overridable createListner hook once and reused if it
        // already exists, so a subclass can replace the button's icon and action.
        if (FeatureConfig.getBoolean2("featureShow_floationg_action_button")) {
            mFloatingActionButton = findViewById(R.id.buddy_list_activity_floating_btn);
            if (mFloatingListner == null) {
                mFloatingListner = createListner();
            }
            mFloatingActionButton.setup(mFloatingListner);
        }

        // Bound after setupViewPager has set the adapter, so tab labels come from
        // FragmentTabAdapter.getPageTitle.
        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * Default button behaviour under the "recents" key; HistoryCallsActivity overrides it.
     */
    @NonNull
    protected FabActionProvider createListner() {
        return new FabActionProvider("recents", this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle icon with the drawer state once restored state has been applied.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the drawer toggle update itself after a configuration change.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The delete item acts only when something is selected: in ALL mode the fragment is asked to
     * confirm deleting everything, otherwise the chosen events are deleted and selection is
     * cancelled from the completion callback. Other items go to action-bar navigation when that
     * flag is on, else to the drawer toggle; an empty selection falls through to super.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        final List<BaseEvent> selectedItems = mMultiSelectManager.getSelectedItems();
        final int itemId = item.getItemId();
        final MultiSelectManager.SelectionMode selectedMode = mMultiSelectManager.getSelectedMode();
        if (itemId == R.id.action_delete) {
            if (!selectedItems.isEmpty()) {
                final HistoryFragment currentFragment = getCurrentFragment();
                // For example, after choosing select-all on 40 events, confirmDeleteAll runs
                // instead of passing the 40 items to deleteEvents.
                if (selectedMode == MultiSelectManager.SelectionMode.ALL) {
                    currentFragment.confirmDeleteAll();
                } else {
                    currentFragment.deleteEvents(selectedItems, new Runnable() {
                        @Override
                        public void run() {
                            mMultiSelectManager.cancelMultiSelection();
                        }
                    });
                }
            }
        } else {
            // With navigation buttons enabled the helper's answer is returned directly and super
            // is not consulted.
            if (FeatureConfig.getBoolean2("featureEnable_actionBar_navigation_buttons")) {
                return ActionBarNavigationUtil.handleNavigation(item.getItemId(), this);
            } else if (mDrawerToggle.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Left empty here; HistoryCallsActivity fills the spinner with its call filters.
     */
    @Override
    protected void initSpinnerAdapterItems() {

    }

    /**
     * Reuses the toolbar spinner to show selection choices with the manager as its item listener,
     * clears the title so the spinner takes its place, and sets scroll flags to 0 so the toolbar
     * stays fixed while selecting. Invalidating the menu makes subclasses inflate the multi-select
     * menu.
     */
    @Override
    public void onMultiSelectStarted(MultiSelectManager.SelectionSpinnerAdapter selectionSpinnerAdapter) {
        Spinner defaultSpinner = findViewById(R.id.spinner);
        defaultSpinner.setAdapter(selectionSpinnerAdapter);
        defaultSpinner.setOnItemSelectedListener(mMultiSelectManager);
        defaultSpinner.setVisibility(View.VISIBLE);

        supportInvalidateOptionsMenu();
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        toolbar.setTitle("");
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(0);
    }

    /**
     * Reverses onMultiSelectStarted: hides the spinner, clears the selection highlight in the
     * current adapter, restores the title and gives the toolbar back its scroll flags.
     */
    @Override
    public void onMultiSelectFinished() {

        Spinner defaultSpinner = findViewById(R.id.spinner);
        defaultSpinner.setVisibility(View.GONE);

        supportInvalidateOptionsMenu();
        getCurrentFragment().getAdapter().clearSelection();
        Toolbar toolbar = findViewById(R.id.top_toolbar);
        toolbar.setTitle(getString(R.string.message_log_title));
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        params.setScrollFlags(5);
    }

    @Override
    public void setSelectedNavigationItem(int selectedNavigation) {
        Spinner defaultSpinner = findViewById(R.id.spinner);
        defaultSpinner.setSelection(selectedNavigation);
    }

    /**
     * The current page's adapter is the list callback, so selection only ever covers the page on
     * screen.
     */
    @Override
    public MultiSelectManager.ListCallback<BaseEvent> getListCallback() {
        return getCurrentFragment().getAdapter();
    }

    /**
     * When conversation multi-select and its feature flag are both on, any long press starts
     * selection over every item in the current adapter, whichever event was pressed. Otherwise the
     * pressed event is deleted, unless it is a valid-user event whose id names a group the
     * logged-in user belongs to; then only an informational dialog with an OK button is shown.
     * Every event is cast to TimelineEvent.
     */
    @Override
    public void onLongPress(@Nullable BaseEvent event) {
        if (mMultiSelectManager.isConversationMultiSelectEnabled() && FeatureConfig.getBoolean2("feature_enable_event_log_multiselect")) {
            if (getCurrentFragment().getAdapter() != null) {
                mMultiSelectManager.startMultiSelection(getCurrentFragment().getAdapter().getItemCount(), null);
            }
        } else if (event != null) {
            TimelineEvent mEvent = (TimelineEvent) event;

            if (mEvent.isValidUser()) {
                String mUsername = KandyApplication.getInstance().getUsername();
                // Builds the logged-in user's id on the EOF service so GroupsTable can check
                // membership of the group given by the event's user id.
                UserId userId = new UserId(mUsername, TServiceId.EOFServiceId);
                boolean isGroupMember = GroupsTable.isParticipantInGroup(event.getUserId(), userId);
                if (isGroupMember) {
                    HistoryFragment historyFragment = getCurrentFragment();
                    BaseAlertDialogFragment dialogFragment = BaseAlertDialogFragment.createWithTitle(R.string.delete_title);
                    dialogFragment.setMessage(historyFragment.getString(R.string.delete_group_converstion_dialog_text));
                    dialogFragment.setPositiveButtonText(R.string.ok_label);
                    dialogFragment.setShowCancel(false);

                    // The dialog is shown only while the fragment has a fragment manager.
                    if (historyFragment.getFragmentManager() != null) {
                        dialogFragment.show(historyFragment.getFragmentManager(), "dialog");
                    }
                } else {
                    handleDeleteOnLongPress(event);
                }
            } else {
                handleDeleteOnLongPress(event);
            }
        }
    }

    /**
     * Single-event delete; the completion callback only logs because no selection is in progress.
     */
    private void handleDeleteOnLongPress(@NonNull BaseEvent event) {
        final HistoryFragment currentFragment = getCurrentFragment();
        currentFragment.deleteEvent(event, () -> LogManager.debug("HistoryActivitydelete single event completed "));
    }

    @Override
    public MultiSelectManager<BaseEvent> getMultiSelectManager() {
        return mMultiSelectManager;
    }

    /**
     * Valid-user events open GroupDetailsActivity with the event's user name as the group id;
     * other events resolve a contact through getEventUserId, building it only if not built yet,
     * and open its profile.
     */
    @Override
    public void onAvatarClicked(View view, @NonNull BaseEvent event) {
        TimelineEvent mEvent = (TimelineEvent) event;
        if (mEvent.isValidUser()) {
            Intent _intent = new Intent(this, GroupDetailsActivity.class);
            _intent.putExtra(GroupDetailsActivity.GROUP_ID, event.getUserId().getName());
            startActivity(_intent);
        } else {
            final UserId userId = getEventUserId(event);
            final GsmContact contact = ContactsManager.getContactByUserId(userId, ContactsManager.ContactBuildMode.IF_NOT_BUILT);
            ContactsActionsHelper.openProfile(contact, this);
        }
    }

    /**
     * Overridable mapping from event to user id, also used by HistoryLogsActivity when opening a
     * timeline.
     */
    protected UserId getEventUserId(BaseEvent event) {
        return event.getUserId();
    }

    /**
     * Each change of the search text re-filters the current page; returning true marks the change
     * as handled.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        getCurrentFragment().setFilter(newText);

        return true;
    }

    /**
     * Returns false so the SearchView applies its default submit handling; filtering has already
     * happened on each change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Implementations must set a FragmentTabAdapter holding HistoryFragment pages, since
     * getCurrentFragment casts both the adapter and the item.
     */
    protected abstract void setupViewPager(ViewPager viewPager);

    /**
     * Back first cancels an active selection, then collapses an open search box, and only when
     * neither applies leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (mMultiSelectManager.isMultiSelecting()) {
            mMultiSelectManager.cancelMultiSelection();
            return;
        }
        SearchView mSearchView = findViewById(R.id.toolbar_search);
        if (!mSearchView.isIconified()) {
            mSearchView.setIconified(true);
            return;
        }
        super.onBackPressed();
    }

    @Nullable
    public FloatingActionButton getmFab() {
        return mFloatingActionButton;
    }

    /**
     * Reads the pager's current index and fetches that item from the FragmentTabAdapter set in
     * setupViewPager.
     */
    @NonNull
    protected HistoryFragment getCurrentFragment() {
        int index = mViewPager.getCurrentItem();
        FragmentTabAdapter adapter = (FragmentTabAdapter) mViewPager.getAdapter();
        //noinspection ConstantConditions
        return (HistoryFragment) adapter.getItem(index);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button is toggled on every resume, but only when the feature flag made it available.
        if (mFloatingActionButton != null) {
            mFloatingActionButton.toggle();
        }
    }

    /**
     * The base has no spinner filter, so position 0 is reported.
     */
    @Override
    protected int getCurrentNavigationPosition() {
        return 0;
    }

    /**
     * Spinner picks are ignored here; HistoryCallsActivity overrides this to apply call filters.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // do nothing
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
