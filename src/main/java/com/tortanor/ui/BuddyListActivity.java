/*
 * Drives the contacts screen: a pager of contact-list fragments with a tab strip, a title bar with
 * search, an optional dial-pad button or floating button, and multi-selection of contacts. Most
 * actions go to the fragment at mViewPagerPosition, fetched through the pager adapter's
 * instantiateItem, so that field must follow the shown page. onPageSelected updates it, reapplies
 * the shared search filter and saves the index to start preferences, which initialiseViewPager
 * reads back. Dial pad state is kept in two flags that are reconciled with the OPEN_DIALER extra
 * on each resume. FeatureConfig flags decide which pieces onCreate builds and how back, search and
 * menus behave.
 */
package com.tortanor.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsatix.Buddy;
import com.talsatix.ContactManager;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.analytics.CallEvent;
import com.talsatix.analytics.GoogleAnalyticsManager;
import com.talsatix.analytics.ReportCategory;
import com.talsatix.billing.UserInfo;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.contacts.NewFriendHintTask;
import com.talsatix.log.LogManager;
import com.talsatix.rating.MarketRateManager;
import com.talsatix.ui.FloatingActionButton;
import com.talsatix.ui.HintLayout;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.PagerSlidingTabStrip;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.frag.BuddyListFragment;
import com.talsatix.ui.menu.SpinnerActivity;
import com.talsatix.ui.topbar.ButtonClickListener;
import com.talsatix.ui.topbar.ItemSelectionListener;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.ui.viewpager.BuddyListPagerAdapter;
import com.talsatix.ui.widget.FabActionProvider;
import com.talsatix.util.ActionBarNavigationUtil;
import com.tortanor.ControllableViewPager;
import com.tortanor.ui.dialer.DialerPadFragment;
import com.tortanor.ui.dialer.dialpad.DialPadAnimations;
import com.tortanor.ui.dialer.dialpad.DialPadButtonController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Activity which shows contacts in a list view
 */
@SuppressWarnings({"WeakerAccess", "UnusedDeclaration"})
public class BuddyListActivity extends MultiSelectionActivity implements ViewPager.OnPageChangeListener,
        ContactManager.ContactEventListener, MultiSelectManager.ListCallback<GsmContact>,
        MultiSelectManager.Callback<GsmContact>, ItemSelectionListener, ButtonClickListener,
        DialPadButtonController.ActionButtonListener {
    // Intent extra read by handleDialPad on every resume: true opens the dial pad if it is closed,
    // and false closes it if it is open.
    public static final String OPEN_DIALER = "open_dialer";

    // Preference key under which saveLastPagerPosition stores the page index and
    // restoreLastPagerPosition reads it back.
    private static final String LAST_PAGER_PREF_KEY = "BUDDY_LIST_SPINNER_POS";

    // Key for the title resource id in the state holder; onSaveInstanceState writes it and
    // onCreate reads it.
    private final String TitleText = "title";
    // Index of the shown page, used by every lookup of the current fragment; initialiseViewPager
    // replaces this starting value with the restored position.
    private int mViewPagerPosition = 2;
    private Animation mOpenPadAnimation;
    private BuddyListPagerAdapter mBuddyListPagerAdapter;
    // Page on which onPageSelected shows the favorites hint; -1 when favorites are off, which
    // matches no pager index.
    private int mFavoritesPosition;
    @Nullable
    private PagerSlidingTabStrip mTabs;
    @Nullable
    private DialPadButtonController mActionButtonUtil;
    @Nullable
    private FloatingActionButton mFloatingActionButton;
    @Nullable
    private FabActionProvider mFloatingListner = null;
    @Nullable
    private FrameLayout mDialPadFrameLayout;
    protected LinearLayout mFringoutStateLayout;
    protected TextView mFringoutCreditLeft;
    // True after openDialPad and false after closeDialPad; handleDialPad compares it with
    // mDialerShouldBeOpened to decide whether anything must change.
    private boolean mDialPadOpened;
    // Copy of the OPEN_DIALER extra; getSectionName reports DIALER only while this and
    // mDialPadOpened are both true.
    private boolean mDialerShouldBeOpened;
    // Listener handed to the pager adapter; onCreate sets it to this activity before
    // initialiseViewPager builds the adapter.
    private ItemSelectionListener filterListener;
    @Nullable
    private ControllableViewPager mBuddyListControllableViewPager;
    // Search text shared by all pages; onQueryTextChange sets it and onPageSelected applies it to
    // the newly shown page, so a search survives a page change.
    private String mSearchFilter = "";
    // String resource id of the title; it survives recreation through the state holder and is
    // reapplied by setTopMenu and resetTitleBar.
    private int mCurrentTitleId;
    // Search text saved by handleFirstDrawerMovement; closeMenu writes it back into the search box
    // when it is not empty.
    private String mCurrentTextInSearchbox;
    private Animation mCloseDialPadAnimation;
    private DialPadAnimations mDialerPadUtil;
    @Nullable
    private HintLayout mHintLayout;
    // Contact-selection mode, true only when the call-transfer flag is on and the intent has
    // NewChatSelectContact set; it selects a toolbar without the drawer.
    @NonNull
    private Boolean mIsContactSelection = false;
    /**
     * Tab position to restore when the search is closed.
     */
    private int cachedTabPosition = 0;

    // Ids 1 to 5 are the keys of the title map in setTopMenu and the cases of
    // onItemSelected(long).
    private static final int SHARED_CONTACTS = 4;

    private static final int COMPATRIOT_CONTACTS = 5;

    // With 3 pages the off-screen limit is 2, so from any page all others stay alive.
    private static final int PAGER_PAGE_COUNT = 3;

    private static final int DELAY_BETWEEN_HIDING_SOFT_KEYBOARD_AND_OPENING_MENU = 200;

    // Extra that makes onResume run the Wi-Fi-only check once; onResume then removes it so later
    // resumes skip the check.
    public static final String SHOW_WI_FI_NOT_CONNECTED_IF_NEDDED = "SHOW_WI_FI_NOT_CONNECTED_IF_NEDDED";

    private static final int ALL_CONTACTS_ID = 1;
    private static final int FRING_CONTACTS_ID = 2;
    private static final int FAVORITES_ID = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogManager.logger.info("Buddylistactivity onCreate!!!!");

        // The buddy list is requested from the comm connection before base setup runs; the
        // returned value is not kept.
        KandyApplication.getInstance();
        KandyApplication.getInstance().getCommConnection().getBuddies();

        super.onCreate(savedInstanceState);

        // When the base class reports the application is not ready, creation stops after
        // onApplicationNotReady and none of the views below are bound.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }

        if (getIntent() != null) {
            if (FeatureConfig.getBoolean("feature_enable_call_transfer_to_external_number")) {
                mIsContactSelection = getIntent().getBooleanExtra("NewChatSelectContact", false);
            }
        }

        // A title stored by onSaveInstanceState wins over the mode default; the cast unboxes the
        // stored Integer.
        @Nullable Object titleObj =
                getFromStateHolder(TitleText, this);
        if (titleObj != null) {
            mCurrentTitleId = (int) titleObj;
        } else {
            if (mIsContactSelection) {
                mCurrentTitleId = R.string.select_contact_title_menu;

            } else {
                mCurrentTitleId = R.string.menu_top_all_contacts;
            }
        }
        setContentView(R.layout.act_buddylist);
        // Selection mode gets a plain toolbar with the default title style; otherwise the drawer
        // is wired when the layout has nav_view.
        if (mIsContactSelection) {
            setupToolbar(false);
            mTitleFragment.setStyle(MenuTopFragment.Style.DEFAULT);
            mTitleFragment.refresh();
        } else {
            NavigationView mNavigationView = (NavigationView) findViewById(R.id.nav_view);
            if (mNavigationView != null) {
                setupDrawerContent(mNavigationView);
            }
            setupToolbar(true);
        }
        setupToolbarSearch();
        // Set before initialiseViewPager because the adapter is built with this listener.
        filterListener = this;
        mHintLayout = (HintLayout) findViewById(R.id.layHintAct);
        mHintLayout.showHint("layHint1");
        // Order matters: initialiseViewPager builds mBuddyListPagerAdapter and restores
        // mViewPagerPosition, and updateSpinnerAdapterItems then reads page titles from that
        // adapter and selects that position.
        initialiseViewPager();
        installCallListeners();
        updateSpinnerAdapterItems();
        calculateFavoritesPosition();
        // The frame and both animations exist before onResume, whose handleDialPad may call
        // closeDialPad and start the hide animation on this frame.
        mDialPadFrameLayout = (FrameLayout) findViewById(R.id.dial_pad_frame);
        mDialerPadUtil = new DialPadAnimations(this);
        initDialPadAnimation();

        // need to make sure feature flag is on before init floating button
        if (FeatureConfig.getBoolean("featureShow_floationg_action_button")) {

            // Only one of mActionButtonUtil and mFloatingActionButton is built here, and both stay
            // null when the outer flag is off, so later uses of the floating button are
            // null-checked.
            if (FeatureConfig.getBoolean("contacts_show_on_dialer_fab")) {
                initDialPadButton();
            } else {
                intitFloatingActionButton();
            }
        }

        // The manager gets this activity as its callback; through getListCallback the activity
        // also supplies the contact list.
        mMultiSelectManager = new MultiSelectManager<GsmContact>(this, this);

        // Connectivity indicator views are bound only when a connection manager exists and both
        // flags are on.
        if (KandyApplication.getInstance().getConnectionManager() != null &&
                FeatureConfig.getBoolean("featureShow_connectivityIndicator") &&
                FeatureConfig.getBoolean("use_action_bar")) {
            mConnectivityPanel = (RelativeLayout) findViewById(R.id.ToolBarConnectivityPanel);
            mConncetivityIndicatorText = (TextView) findViewById(R.id.ToolBarConnectivityText);
            mConnectivityIndicatorProgressBar = findViewById(R.id.ToolBarConnectivity_progress_bar);
        }

        // Request code 5551 is matched again in onRequestPermissionsResult.
        ContactsManager.requestContactsPermissions(this, 5551);
    }

    // Example: Fring section on and favorites on gives page 2; Fring section off and favorites on
    // gives page 1; favorites off gives -1 in both branches.
    private void calculateFavoritesPosition() {
        if (FeatureConfig.getBoolean("contacts_showFringSection")) {
            if (FeatureConfig.getBoolean("contacts_showFavoritesSection")) {
                mFavoritesPosition = 2;
            } else {
                mFavoritesPosition = -1;
            }
        } else {
            if (FeatureConfig.getBoolean("contacts_showFavoritesSection")) {
                mFavoritesPosition = 1;
            } else {
                mFavoritesPosition = -1;
            }
        }
    }

    /**
     * Function to initialise the pager
     */
    private void initialiseViewPager() {
        LogManager.logger.debug("BuddyListActivity:initialiseViewPager new BuddyListPagerAdapter created");
        mBuddyListControllableViewPager = (ControllableViewPager) findViewById(R.id.buddy_list_view_pager);
        // An off-screen limit of count minus 1 keeps every page's fragment alive, so
        // instantiateItem lookups for any position find a live fragment.
        mBuddyListControllableViewPager.setOffscreenPageLimit(PAGER_PAGE_COUNT - 1);
        mBuddyListPagerAdapter = new BuddyListPagerAdapter(super.getSupportFragmentManager(), filterListener);
        // Restored before setAdapter and setCurrentItem; with no saved value it falls back to the
        // adapter's getRemoteAbTabPosition.
        mViewPagerPosition = restoreLastPagerPosition();
        mBuddyListControllableViewPager.setAdapter(mBuddyListPagerAdapter);
        mBuddyListControllableViewPager.setCurrentItem(mViewPagerPosition);
        mBuddyListControllableViewPager.setOnPageChangeListener(this);

        // With swiping off, the tab strip is hidden and the method returns before the strip is
        // attached to the pager.
        boolean swipeEnabled = FeatureConfig.getBoolean("enable_buddy_list_view_pager");
        mBuddyListControllableViewPager.setSwipeEnabled(swipeEnabled);

        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        if (!swipeEnabled) {
            mTabs.setVisibility(View.GONE);
            return;
        }

        mTabs.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        mTabs.setViewPager(mBuddyListControllableViewPager);
        // With a single page, tab 0 is selected whatever position was restored.
        if (mBuddyListPagerAdapter.getCount() > 1) {
            mTabs.setCurrentTab(mViewPagerPosition);
        } else {
            mTabs.setCurrentTab(0);
        }
        // The tab strip also reports page changes to this activity, so onPageSelected runs for tab
        // clicks too.
        mTabs.pageChangeListener = this;
    }

    @Override
    public void onBackPressed() {

        // Back is consumed in priority order: cancel multi-selection, close the dial pad, ignore
        // while the page's search is active, let the base class close an open drawer, then leave
        // the app.
        if (mMultiSelectManager.isMultiSelecting()) {
            mMultiSelectManager.cancelMultiSelection();
            return;
        }

        BuddyListFragment currentFrag = (BuddyListFragment) mBuddyListPagerAdapter.instantiateItem(mBuddyListControllableViewPager, mViewPagerPosition);
        if (mDialPadOpened) {
            closeDialPad();
            return;
        }

        if (currentFrag.isSearchActive()) {
            // don't allow back
            return;
        }
        // menuIsClosed is inherited; while the drawer is open the base class handles back.
        if (!menuIsClosed) {
            super.onBackPressed();
            return;
        }
        // With this flag on, a confirmation dialog asks before the app goes to the background; the
        // search bar is hidden first on API 11 and later.
        if (FeatureConfig.getBoolean("featureEnable_ShowWarningBeforeMovingToBackground")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && mTitleFragment.isSearchVisible()) {
                mTitleFragment.hideSearch();
            }

            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.buddylist_exit_app_popup_title);
            alert.setMessage(R.string.buddylist_exit_app_popup_message);

            alert.setNeutralButton(R.string.ok_label, new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@NonNull DialogInterface dialog,
                                            int id) {
                            // moveTaskToBack keeps the activity alive in the background instead of
                            // finishing it.
                            moveTaskToBack(true);
                            dialog.dismiss();
                        }
                    });

            alert.setNegativeButton(R.string.no_label, new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(@NonNull DialogInterface dialog,
                                            int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog dlg = alert.create();
            dlg.show();
        } else {
            // When closeSearch returns false, the task goes to the background.
            if (!closeSearch()) {
                moveTaskToBack(true);
            }
        }
    }

    /**
     * Closing the dial pad when button pressed.
     */
    private void closeDialPad() {
        DialerPadFragment myFrag = new DialerPadFragment();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove(myFrag);
        trans.commit();
        // The hide animation's end listener hides the frame, toggles the floating button and
        // resets the title bar.
        mDialPadFrameLayout.startAnimation(mCloseDialPadAnimation);

        // Both flags are cleared, so getSectionName returns CONTACTS from now on.
        mDialPadOpened = false;
        mDialerShouldBeOpened = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogManager.logger.info("Buddylistactivity onDestroy!!!!");
    }

    @Override
    protected void onNewIntent(@Nullable Intent intent) {
        super.onNewIntent(intent);

        // setIntent makes later reads of getIntent, in handleDialPad and onResume, see the new
        // extras rather than those of the first launch.
        setIntent(intent);
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Only the presence of the key counts, not its value.
                if (extras.containsKey("launched_from_notification")) {
                    new NewFriendHintTask().execute();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        // Pairs with addListener in onStart, so events arrive only while the activity is visible.
        if (KandyApplication.getInstance().getCommConnection() != null) {
            KandyApplication.getInstance().getCommConnection().removeListener(this);
        }

        stopConnectivityIndicatorIfNeeded();

        super.onStop();
    }

    @Override
    protected void onStart() {
        KandyApplication.getInstance().getCommConnection().addListener(this);

        startConnectivityIndicatorIfNeeded(this);

        super.onStart();
    }

    @Override
    protected void onResume() {
        // Runs before super.onResume so the dial pad state follows the current intent's
        // OPEN_DIALER extra.
        handleDialPad();

        super.onResume();

        boolean isShowWiFiOnlyIfNeeded = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getBoolean returns false when the extra is missing.
            isShowWiFiOnlyIfNeeded = bundle.getBoolean(SHOW_WI_FI_NOT_CONNECTED_IF_NEDDED);
            LogManager.logger.info("Buddylistactivity:onResume isShowWiFiOnlyIfNeeded=" +
                    isShowWiFiOnlyIfNeeded);
        }

        if (isShowWiFiOnlyIfNeeded) {
            // Removing the extra makes the check one-shot per intent.
            getIntent().removeExtra(SHOW_WI_FI_NOT_CONNECTED_IF_NEDDED);

            KandyApplication.getInstance().checkWifiOnly();
        }

        MarketRateManager.getInstance().showRateDialogIfNeeded(this);
        if (mFloatingActionButton != null) {
            mFloatingActionButton.toggle();
        }

        // closeMenu also puts back search text saved when the drawer moved.
        closeMenu();
        // Syncs the navigation spinner with the page shown.
        setSelectedNavigationItem(mViewPagerPosition);
    }

    private void handleDialPad() {
        // Example: extra true and pad closed opens it; extra false and pad open closes it; extra
        // true with the pad already open changes nothing.
        mDialerShouldBeOpened = getIntent().getBooleanExtra(OPEN_DIALER, false);
        if (mDialerShouldBeOpened && !mDialPadOpened) {
            openDialPad();
        } else if (!mDialerShouldBeOpened && mDialPadOpened) {
            closeDialPad();
        }
    }

    @Override
    public void onSupportContentChanged() {
        super.onSupportContentChanged();

        if (navigationMenuFragment != null) {
            navigationMenuFragment.selectSection(NavigationMenuFragment.MenuSection.CONTACTS);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The search key is routed to onButtonClicked with searchIcon, a case that does nothing,
        // and true marks the key as consumed.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            onButtonClicked(R.id.searchIcon);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void handleFirstDrawerMovement() {
        InputMethodManager inputMgr = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A NullPointerException from a page without a search box is caught and logged, and no
        // text is saved.
        BuddyListFragment currentFrag = (BuddyListFragment) mBuddyListPagerAdapter.instantiateItem(mBuddyListControllableViewPager, mViewPagerPosition);

        try {
            EditText currentSearchBox = currentFrag.getSearchBoxText();

            // Need to remember query text to restore it back when drawer closed
            mCurrentTextInSearchbox = currentSearchBox.getText().toString();

            inputMgr.hideSoftInputFromWindow(currentSearchBox.getWindowToken(), 0);
        } catch (NullPointerException e) {
            LogManager.logger.debug("BuddyListActivity:handleFirstDrawerMovement NullPointerException");
        }
    }

    @Override
    public void closeMenu() {
        super.closeMenu();

        // The saved text is not cleared afterwards, so each later closeMenu writes it into the
        // current page's search box again.
        if (!TextUtils.isEmpty(mCurrentTextInSearchbox)) {
            BuddyListFragment currentFrag = (BuddyListFragment) mBuddyListPagerAdapter.instantiateItem
                    (mBuddyListControllableViewPager, mViewPagerPosition);

            // Setting saved query text when drawer closed
            EditText currentSearchBox = currentFrag.getSearchBoxText();
            currentSearchBox.setText(mCurrentTextInSearchbox);
        }
    }

    @Override
    protected void setTopMenu() {
        super.setTopMenu();

        // Ids are widened to long for the map keys; onItemSelected(long) receives the same long
        // and casts it back to int.
        HashMap<Long, String> titleMap = new HashMap<>();
        titleMap.put((long) ALL_CONTACTS_ID, getString(R.string.menu_top_all_contacts));
        titleMap.put((long) FRING_CONTACTS_ID, getString(R.string.menu_top_fring_list));
        titleMap.put((long) FAVORITES_ID, getString(R.string.favorite_contacts_tab_name));
        titleMap.put((long) SHARED_CONTACTS, getString(R.string.shared_contacts_tab_name));
        titleMap.put((long) COMPATRIOT_CONTACTS, getString(R.string.compatriot_contacts_tab_name));

        mTitleFragment.setTitleMap(titleMap);
        mTitleFragment.setItemSelectionListener(this);
        setTitle(mCurrentTitleId);
        mTitleFragment.setTitleMode(MenuTopFragment.TitleMode.DEFAULT);
        mTitleFragment.setRightIcon(R.drawable.menu_top_right);
        mTitleFragment.setRightText(R.string.menu_top_add);
        mTitleFragment.setButtonClickListener(this);
        mTitleFragment.refresh();
    }

    @Override
    public void onItemSelected(long id) {
        @NonNull ContactListAdapter.DisplayMode mode = ContactListAdapter.DisplayMode.ALL_CONTACTS;

        // Each handled id sets mCurrentTitleId, so the chosen title is also what
        // onSaveInstanceState stores.
        switch ((int) id) {
            case ALL_CONTACTS_ID:
                mode = ContactListAdapter.DisplayMode.ALL_CONTACTS;
                mCurrentTitleId = R.string.menu_top_all_contacts;
                this.setTitle(mCurrentTitleId);
                break;
            case FAVORITES_ID:
                mode = ContactListAdapter.DisplayMode.FAVORITES;
                mCurrentTitleId = R.string.favorite_contacts_tab_name;
                this.setTitle(mCurrentTitleId);
                break;
            case FRING_CONTACTS_ID:
                mode = ContactListAdapter.DisplayMode.FRING_CONTACTS;
                mCurrentTitleId = R.string.menu_top_fring_list;
                this.setTitle(mCurrentTitleId);
                break;
            case SHARED_CONTACTS:
                mode = ContactListAdapter.DisplayMode.SHARED_CONTACTS;
                mCurrentTitleId = R.string.menu_top_shared_list;
                this.setTitle(mCurrentTitleId);
                break;
        }
    }

    @Override
    public void onButtonClicked(int buttonId) {
        // Any id other than searchIcon counts as the add button and goes to the current page's
        // fragment.
        switch (buttonId) {
            case R.id.searchIcon:
                break;
            default:
                // not searching, than it is the add button
                BuddyListFragment currentFrag = (BuddyListFragment) mBuddyListPagerAdapter.instantiateItem(mBuddyListControllableViewPager, mViewPagerPosition);
                currentFrag.onAddButtonClicked();
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored in the state holder, not in outState; onCreate reads it back with
        // getFromStateHolder.
        addToStateHolder(TitleText, mCurrentTitleId, this);
    }

    //--------------
    // page listener
    //--------------
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        LogManager.logger.info("BuddyListActivity:onPageSelected : " + position);
        // Updated first because the fragment lookup below uses it.
        mViewPagerPosition = position;
        BuddyListFragment fragment = (BuddyListFragment) mBuddyListPagerAdapter.instantiateItem(mBuddyListControllableViewPager, mViewPagerPosition);
        // The shared filter is applied so the new page shows the same search results.
        fragment.setFilter(mSearchFilter);

        // With the title search flag on, the page's own search box layout becomes the title's
        // custom view.
        if (FeatureConfig.getBoolean("contacts_show_on_title_search_bar_in_contacts")) {
            LinearLayout searchBoxLayout = fragment.getSearchBox();
            mTitleFragment.setCustomView(searchBoxLayout);
        } else {
            // small icon - show logo
            mTitleFragment.showDefaultTitle();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mTitleFragment.hideSearch();
        }
        // Called directly so the page refreshes whenever it becomes current.
        fragment.onResume();

        if (position == mFavoritesPosition) {
            mHintLayout.showHint("layHint2");
        }

        // Persisted on every page change so the next initialiseViewPager opens on this page.
        saveLastPagerPosition(position);
    }

    @NonNull
    @Override
    protected NavigationMenuFragment.MenuSection getSectionName() {
        NavigationMenuFragment.MenuSection sectionName = NavigationMenuFragment.MenuSection.CONTACTS;
        // DIALER only while the pad is both requested and open.
        if (mDialerShouldBeOpened && mDialPadOpened) {
            sectionName = NavigationMenuFragment.MenuSection.DIALER;
        }

        return sectionName;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    public void onGroupConfigurationChanged() {
        // Builds a new adapter and sets the restored page, so pages reflect the new group
        // configuration.
        initialiseViewPager();
    }

    /**
     * Init the floating- action-button.
     */
    private void initDialPadButton() {

        ImageButton fabButton = (ImageButton) findViewById(R.id.action_btn);
        mActionButtonUtil = new DialPadButtonController(fabButton, this);

        // The controller has this activity as its listener; onActionButtonAnimationFinished opens
        // or closes the pad by the state it reports.
        mActionButtonUtil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mActionButtonUtil.animate(BuddyListActivity.this);
            }
        });
    }

    /**
     * Init the spinner items.
     */
    @Override
    protected void initSpinnerAdapterItems() {
        // Placeholder with a single entry; updateSpinnerAdapterItems replaces it with one entry
        // per page.
        mSpinnerAdapterList = new ArrayList<>();

        mSpinnerAdapterList.add(new SpinnerActivity.SpinnerEntry(0, getResources().getString(R.string.buddy_list_spinner_filters_all)));
    }

    /**
     * Update the spinner items from the pager pages.
     */
    protected void updateSpinnerAdapterItems() {
        // Entry ids equal page indices, so a spinner position maps straight to a pager position in
        // onItemSelected(AdapterView).
        mSpinnerAdapterList.clear();

        int pageCount = mBuddyListPagerAdapter.getPageCount();
        for (int i = 0; i < pageCount; i++) {
            // add new items
            String pageTitle = (String) mBuddyListPagerAdapter.getPageTitle(i);
            // A null title is logged but still added, keeping entry positions in step with page
            // indices.
            if (pageTitle == null) {
                LogManager.logger.error("BuddyListActivity:: updateSpinnerAdapterItems pageTitle = null is worng state, Not supposed to be here!!!!! ");
            }

            mSpinnerAdapterList.add(new SpinnerActivity.SpinnerEntry(i, pageTitle));
        }
        // Example: with 1 page the spinner loses its background and is disabled.
        if (pageCount < 2) {
            // nothing to navigate between
            mSpinner.setBackground(null);
            mSpinner.setEnabled(false);
        }

        setSelectedNavigationItem(mViewPagerPosition);
    }

    public void openDialPad() {
        // The flag is set before starting DialerActivity.
        mDialPadOpened = true;
        Intent sendIntent = new Intent(getApplicationContext(),
                DialerActivity.class);
        startActivity(sendIntent);
    }

    /**
     * Init the listeners for the dial pad open and close animations.
     */
    private void initDialPadAnimation() {

        // When the open animation ends, the action bar title is shown and changeTitle puts the
        // Fringout status view into the title.
        mOpenPadAnimation = mDialerPadUtil.getShowAnimation();
        // add the visibility settings to the animation
        mOpenPadAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (FeatureConfig.getBoolean("use_action_bar")) {
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                }
                changeTitle();
            }
        });

        // When the close animation ends, the title is hidden again and the frame is set GONE so it
        // stops receiving touches.
        mCloseDialPadAnimation = mDialerPadUtil.getHideAnimation();
        mCloseDialPadAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (FeatureConfig.getBoolean("use_action_bar")) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
                // close the layout so it wont use touch events. and disable
                // focus
                mDialPadFrameLayout.setVisibility(View.GONE);
                if (mFloatingActionButton != null) {
                    mFloatingActionButton.toggle();
                }
                resetTitleBar();

            }
        });
    }

    @Override
    public void onItemClick(@NonNull AdapterView<?> parent, View view,
                            int position, long rowid) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                               int position, long id) {
        // The spinner position is used directly as the pager index.
        mBuddyListControllableViewPager.setCurrentItem(position);

        if (FeatureConfig.getBoolean("featureShow_floationg_action_button") && mFloatingActionButton != null) {
            mFloatingActionButton.toggle();
        }
    }

    @Override
    protected int getCurrentNavigationPosition() {
        return mBuddyListControllableViewPager.getCurrentItem();
    }

    @Override
    public void onNothingSelected(@NonNull AdapterView<?> parent) {

    }

    @Override
    public void onActionButtonAnimationFinished(@NonNull DialPadButtonController.DialPadState newState) {
        // States other than these two are ignored.
        switch (newState) {
            case EXPEND_DIAL_PAD:
                openDialPad();
                break;
            case HIDE_DIAL_PAD:
                closeDialPad();
                break;
        }
    }


    private void changeTitle() {
        // Each call inflates a fresh status layout, replacing the stored one.
        setTitle(getResources().getString(R.string.dialer_title));

        LayoutInflater layoutInflater = (LayoutInflater) KandyApplication.getInstance().getAppContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFringoutStateLayout = (LinearLayout) layoutInflater.inflate(R.layout.fring_out_status_bar, null);
        mFringoutCreditLeft = (TextView) mFringoutStateLayout.findViewById(R.id.dialer_fringout_credit);
        mFringoutStateLayout.setVisibility(View.VISIBLE);
        // A click on the status view records an analytics event and opens SelfCareWebActivity.
        mFringoutStateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                GoogleAnalyticsManager.trackEvent(ReportCategory.NAVIGATION,
                        CallEvent.FRINGOUT_BUTTON_CLICKED,
                        getLocalClassName(),
                        0);
                Intent intent = new Intent(BuddyListActivity.this, SelfCareWebActivity.class);
                startActivity(intent);
            }
        });
        // FRINGOUT mode is set before the custom view is attached to the title.
        mTitleFragment.setTitleMode(MenuTopFragment.TitleMode.FRINGOUT);
        mTitleFragment.showDefaultTitle();
        mTitleFragment.setCustomView(mFringoutStateLayout);
    }

    private void resetTitleBar() {
        // Inflated here when changeTitle never ran, so the view can still be hidden.
        if (mFringoutStateLayout == null) {
            mFringoutStateLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).
                    inflate(R.layout.fring_out_status_bar, null);
        }

        mFringoutStateLayout.setVisibility(View.GONE);
        // Puts back the contacts title, clears search and listens for title buttons again.
        setTitle(mCurrentTitleId);

        mTitleFragment.setTitleMode(MenuTopFragment.TitleMode.DEFAULT);
        mTitleFragment.clearSearch();
        mTitleFragment.setButtonClickListener(this);
        mTitleFragment.refresh();
    }

    //region - MultiSelect Callback - Fragment may need to call
    public void onScroll() {
        if (mFloatingActionButton != null) {
            mFloatingActionButton.toggle();
        }
    }

    @NonNull
    @Override
    public MultiSelectManager.ListCallback<GsmContact> getListCallback() {
        return this;
    }

    @NonNull
    @Override
    public List<GsmContact> getAll() {
        // The contact list of the current page's adapter, so selection applies only to the shown
        // page.
        return getFragmentListAdapter().getContacts();
    }

    @Override
    public void onSelectionChanged() {
        ContactListAdapter fragmentListAdapter = getFragmentListAdapter();
        // Redraws the list so rows show the new selection state.
        fragmentListAdapter.notifyDataSetChanged();
    }

    @Nullable
    private ContactListAdapter getFragmentListAdapter() {
        // Resolves the current fragment each time, following mViewPagerPosition.
        BuddyListFragment fragment = (BuddyListFragment) mBuddyListPagerAdapter.instantiateItem(mBuddyListControllableViewPager, mViewPagerPosition);
        return fragment.getContactListAdapter();
    }

    //endregion

    //region - MultiSelect Callbacks - Activity will call
    private void intitFloatingActionButton() {
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.buddy_list_activity_floating_btn);

        // The provider is created once and reused if this method runs again.
        if (mFloatingListner == null) {
            mFloatingListner = new FabActionProvider("addressBook", this);
        }
        mFloatingActionButton.setup(mFloatingListner);
    }

    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // During multi-select only the accept menu is shown and the base menu is skipped.
        if (mMultiSelectManager.isMultiSelecting()) {
            getMenuInflater().inflate(R.menu.accept_menu, menu);
            return true;
        } else {
            if (FeatureConfig.getBoolean("featureEnable_actionBar_navigation_buttons")) {
                getMenuInflater().inflate(R.menu.navigation_menu, menu);
                updateToolbarMenu(menu, R.id.contacts_navigation, R.drawable.contacts_icon_pressed);
            }
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    protected boolean isShowSpinner() {
        return FeatureConfig.getBoolean("featureEnable_actionBar_contacts_spinner_filter");
    }

    @Override
    public void onMultiSelectStarted(MultiSelectManager.SelectionSpinnerAdapter adapter) {
        if (mFloatingActionButton != null) {

            mFloatingActionButton.setVisibility(View.GONE);
        }

        // The spinner shows selection actions and the manager handles its picks; the menu is
        // rebuilt so onCreateOptionsMenu shows the accept menu.
        mSpinner.setAdapter(adapter);
        mSpinner.setOnItemSelectedListener(mMultiSelectManager);
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onMultiSelectFinished() {
        if (mFloatingActionButton != null) {
            mFloatingActionButton.setVisibility(View.VISIBLE);
        }

        // initSpinner puts back the normal page spinner.
        initSpinner();
        supportInvalidateOptionsMenu();
    }
    //endregion

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // With the flag off, every item returns false.
        if (FeatureConfig.getBoolean("featureEnable_actionBar_navigation_buttons")) {
            return ActionBarNavigationUtil.handleNavigation(itemId, BuddyListActivity.this);
        }

        return false;
    }

    // This and the following contact, buddy and sync callbacks do nothing in this activity.
    @Override
    public void onNativeContactsUpdated(HashMap<Long, GsmContact> cacheNativeContacts) {
    }

    @Override
    public void onFavoritesTableUpdated() {
    }

    @Override
    public void onBuddyAdded(ArrayList<Buddy> buddies) {

    }

    @Override
    public void onBuddyChanged(ArrayList<Buddy> buddies) {

    }

    public void onBuddyRemoved(ArrayList<Buddy> buddies) {

    }

    @Override
    public void onEventsTableUpdated(HashMap<Long, GsmContact> callLogEventsTable) {
    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onBlockedContactsUpdated() {

    }

    public void onAlienContactsUpdated() {

    }

    @Override
    protected void saveLastPagerPosition(int lastPosition) {
        // commit writes the preference synchronously on every page change.
        KandyApplication.getInstance().getStartPreferences().edit().putInt(LAST_PAGER_PREF_KEY, lastPosition).commit();
    }

    @Override
    protected int restoreLastPagerPosition() {
        // Needs mBuddyListPagerAdapter to exist; initialiseViewPager creates it before calling
        // this.
        return KandyApplication.getInstance().getStartPreferences().getInt(LAST_PAGER_PREF_KEY, mBuddyListPagerAdapter.getRemoteAbTabPosition());
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        BuddyListFragment currentFrag = (BuddyListFragment) mBuddyListPagerAdapter.instantiateItem
                (mBuddyListControllableViewPager, mViewPagerPosition);
        // Stored so onPageSelected can apply it to the next page; returning true marks the query
        // as handled.
        mSearchFilter = newText;
        currentFrag.setFilter(mSearchFilter);
        return true;
    }

    @Override
    protected void onSearchClicked() {
        super.onSearchClicked();
        // With this flag on, search remembers the tab, hides the tabs, jumps to the all-contacts
        // tab, locks swiping and shows the underline; onSearchClosed reverses each step.
        if (FeatureConfig.getBoolean("featureEnable_search_thru_all_contacts")) {
            if (mTabs != null && mBuddyListPagerAdapter != null && mTabs != null) {
                cachedTabPosition = mViewPagerPosition;
                mTabs.setVisibility(View.GONE);
                mTabs.setCurrentTab(mBuddyListPagerAdapter.getAllTabPosition());
                mBuddyListControllableViewPager.setSwipeEnabled(false);
                View underline = findViewById(R.id.topbar_underline);
                if (underline != null) {
                    underline.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void onSelfProfileMessageReceived() {

    }

    public void onUserInfoUpdate(UserInfo userInfo) {

    }

    @Override
    protected void setActionBar() {
        super.setActionBar();
        // Up is not shown as the home button by default.
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
    }

    @Override
    protected void onSearchClosed() {
        super.onSearchClosed();

        // In selection mode, the up and home buttons are removed and the non-drawer toolbar is set
        // up when search closes.
        if (mIsContactSelection) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            setupToolbar(false);
        }

        // Returns to the tab remembered in onSearchClicked and re-enables swiping.
        if (FeatureConfig.getBoolean("featureEnable_search_thru_all_contacts")) {
            if (mTabs != null && mBuddyListPagerAdapter != null && mTabs != null) {
                mTabs.setCurrentTab(cachedTabPosition);
                mTabs.setVisibility(View.VISIBLE);
                mBuddyListControllableViewPager.setSwipeEnabled(true);
                View underline = findViewById(R.id.topbar_underline);
                if (underline != null) {
                    underline.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 5551 from onCreate is handled; the runnable passed to the handler
        // reselects the current page in the navigation spinner.
        switch (requestCode) {
            case 5551: {
                ContactsManager.handlePermissionResult(this, permissions, grantResults,
                        new Runnable() {
                            @Override
                            public void run() {
                                setSelectedNavigationItem(mViewPagerPosition);
                            }
                        });
                break;
            }
        }
    }
}
