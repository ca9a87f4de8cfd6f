/*
 * Shows device and service contacts in a pinned-header list. Depending on the host intent, a tap
 * either acts on the contact (profile, quick toolbar, calls, chat, favorites edits) or picks it
 * and hands it back to the host activity through setResult. createBuddyListAdapter builds a
 * ContactListAdapter, and a worker thread loads it through reloadContactsAsync; the UI thread then
 * rebuilds the index and updateEmptyState chooses between the list, a landing page and a
 * no-results text. Search text from the search box, the list search view or the title bar reaches
 * setFilter, which restarts a FilterTask, while manager callbacks, a contacts content observer and
 * a preference listener go through reloadContactsOnUiThread. The tapped or long-pressed contact is
 * copied into selectedBuddy, which the context menu, phone picker and option dialogs read later,
 * so it must be set before those handlers run.
 */
package com.talsatix.ui.frag;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixroto.kandy.api.services.calls.UserAddress;
import com.talsatix.AlienContact;
import com.talsatix.Buddy;
import com.talsatix.ContactFactory;
import com.talsatix.ContactManager;
import com.talsatix.GsmContact;
import com.talsatix.GsmContact.CallType;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.TimelineAdapter.TimelineFilter;
import com.talsatix.UserId;
import com.talsatix.comm.answer.CallException;
import com.talsatix.comm.messaging.CommHandler;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.contacts.NewFriendHintTask;
import com.talsatix.db.DatabaseAsyncActionListener;
import com.talsatix.db.FavoritesTable;
import com.talsatix.framework.BaseKandyFragment;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.call.action.CallActionListener;
import com.talsatix.ui.listeners.PhonesListListener;
import com.talsatix.log.LogManager;
import com.talsatix.session.ParamStore;
import com.talsatix.ui.MultiSelectManager;
import com.talsatix.ui.SearchView;
import com.talsatix.ui.SystemUtils;
import com.talsatix.ui.addressbook.ContactListAdapter;
import com.talsatix.ui.addressbook.ContactListAdapter.DisplayMode;
import com.talsatix.ui.addressbook.QuickContactInfoDialogFragment;
import com.talsatix.ui.frag.PhonesListFragment.PhoneChoice;
import com.talsatix.ui.layout.ContactToolbarLayout;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.ui.topbar.TextSelectionListener;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.ui.widget.CustomDialogFragment;
import com.talsatix.ui.widget.ProgressWheel;
import com.talsatix.ui.widget.TransparentProgressDialog;
import com.talsatix.ui.widget.pinnedheader.PinnedHeaderListView;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.KandyTitleActivity;
import com.tortanor.ui.MultiSelectionActivity;
import com.tortanor.ui.SelectContactActivity;
import com.tortanor.ui.TimeLineActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Implements three callback interfaces: preference changes, phone picks from the phone picker, and
 * option picks from CustomDialogFragment. The phone-pick and option-pick callbacks read and change
 * the shared selectedBuddy and pickMode state.
 */
public class BuddyListFragment extends BaseKandyFragment implements SharedPreferences.OnSharedPreferenceChangeListener, PhonesListListener, CustomDialogFragment.ItemClickListener {

    private static final String TAG = "BuddyListFragment";
    /**
     * Request code for the phone-state permission prompt; a granted result opens selectedBuddy's
     * location in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_PHONE_STATE = 7000;
    /**
     * Activity request code for the system insert-contact screen. It has the same value, 100, as
     * REQUESTCODE_PICK_CALL_TYPE, but that constant is compared only with dialog request codes in
     * onOptionSelected, never with activity results.
     */
    private static final int REQUEST_ADDRESS_BOOK = 100;
    /**
     * Activity request code for the in-app contact picker opened from the favorites view; only
     * RESULT_OK rebuilds the adapter.
     */
    private static final int REQUEST_PICK_CONTACT = 7002;
    private static final int REQUESTCODE_PICK_CALL_TYPE = 100;
    /**
     * Dialog request code for the GSM or out-call choice made in callContact. onActivityResult
     * also sends an activity result with this code to handleContextMenuItem, using its BUTTON_ID
     * extra as the menu id.
     */
    private static final int REQUESTCODE_CALL_MENU = 101;
    private static final int REQUESTCODE_METHOD_MENU = 102;

    /**
     * Null until createBuddyListAdapter runs or when onStop drops an empty adapter, so most
     * callers check it before use.
     */
    @Nullable
    protected ContactListAdapter contactListAdapter;
    /**
     * True only while reloadContacts or reloadContactsAsync runs, on whichever thread calls them.
     * onListItemClick drops taps while it is set.
     */
    protected boolean reloading;
    /**
     * Current search text, empty at start. setFilter compares against it before starting a new
     * filter pass, and it is saved across recreation under filterKey.
     */
    protected String filter = "";

    /**
     * Spinner inside the FRING_CONTACTS landing page, shown while an address-book checksum is
     * still pending.
     */
    @Nullable
    private ProgressBar fringLandingProgress;
    @Nullable
    private ProgressBar contactsLoadingProgress;
    /**
     * Copy of the contact last long-pressed, called, or tapped in add-to-favorite mode. Menu,
     * picker and dialog callbacks cast it to GsmContact and use it directly, so it must be set
     * before they run.
     */
    @Nullable
    protected Buddy selectedBuddy = null;
    /**
     * Read from the host intent's NewChatSelectContact extra. When true, a tap returns the chosen
     * number to the host instead of acting on it, and the footer spacer and options menu are left
     * out.
     */
    protected boolean newChatMode = false;
    /**
     * Which list the adapter loads. Set by the constructor, the CONTACTS_VIEW intent extra, saved
     * state, or each reload call.
     */
    protected DisplayMode contactsView = DisplayMode.ALL_CONTACTS;
    /**
     * Position of the row whose quick toolbar is open, or -1 when none is. The adapter gets this
     * value minus one as its selected position, so the closed state passes -2.
     */
    int openedItemPosition = -1;
    /**
     * Created only when the host intent has extras and the view is not favorites. finishSelectUser
     * and the new-chat tap path fill it with the picked contact's name, ids and number before it
     * goes back to the host.
     */
    @Nullable
    protected Intent resultIntent = null;
    /**
     * Contact rebuilt from the database for the row tapped in new-chat mode; the phone picker
     * callback reads it later to resolve the chosen number.
     */
    @Nullable
    protected GsmContact newChatContact = null;
    /**
     * Last request code seen in onActivityResult, 0 before any result arrives.
     */
    private int activityRequestCode = 0;
    /**
     * Holds one of the PickMode constants. MODE_CALL or MODE_ACTION means a dialog is still open
     * and will finish the activity itself, so the add-to-favorite tap must not finish it too.
     */
    @NonNull
    private int pickMode = PickMode.MODE_DEFAULT;
    /**
     * Bundle key for the search filter in saved state.
     */
    private final String filterKey = "bl_filter";
    /**
     * Search text field of the title search bar. Its TextWatcher, added in createBuddyListAdapter,
     * feeds setFilter on each change.
     */
    @Nullable
    private EditText searchBoxText = null;
    /**
     * Added to the ContactManager in onActivityCreated and removed in onDestroy. Each event except
     * events-table updates reloads the current view on the UI thread, and favorites-table updates
     * do so only while favorites are shown.
     */
    @NonNull
    private ContactManager.ContactRefreshListener buddyListListener = new ContactManager.ContactRefreshListener() {

        @Override
        public void onRefresh() {
            reloadContactsOnUiThread(filter, contactsView);
        }

        @Override
        public void onBuddyChanged(ArrayList<Buddy> contacts) {
            reloadContactsOnUiThread(filter, contactsView);
        }

        @Override
        public void onBuddyAdded(ArrayList<Buddy> contacts) {
            reloadContactsOnUiThread(filter, contactsView);
        }

        @Override
        public void onNativeContactsUpdated(HashMap<Long, GsmContact> nativeContacts) {
            reloadContactsOnUiThread(filter, contactsView);
        }

        @Override
        public void onFavoritesTableUpdated() {
            if (contactsView == DisplayMode.FAVORITES) {
                reloadContactsOnUiThread(filter, contactsView);
            }
        }

        @Override
        public void onBlockedContactsUpdated() {
            reloadContactsOnUiThread(filter, contactsView);
        }

        @Override
        public void onSyncFinished() {
            // Both checksums default to -1 when the preference is missing.
            long checkSum = KandyApplication.getInstance().getStartPreferences().getLong("ADRESS_BOOK_CHECKSUM", -1L);
            long sentcheckSum = KandyApplication.getInstance().getStartPreferences().getLong("PENDING_SEND_ADRESS_BOOK_CHECKSUM", -1L);
            // Reloads once no sent checksum is pending (a completed sync stores it and clears the
            // pending one), so the loading landing page gives way to the synced list.
            if (checkSum == sentcheckSum || sentcheckSum == -1L) {
                reloadContactsOnUiThread(filter, contactsView);
            }
        }

        // Events-table updates are ignored by this list.
        @Override
        public void onEventsTableUpdated(HashMap<Long, GsmContact> eventContacts) {

        }
    };

    /**
     * The pinned-header list found in onActivityCreated; the adapter, header, footer and every
     * click listener are attached to it.
     */
    private PinnedHeaderListView listView;
    private View rootView;
    /**
     * From the ThreeWayCallSelectContact extra. Switches finishSelectUser from returning a result
     * to adding a call to the current ones.
     */
    private boolean threeWayCallSelect;

    /**
     * Passes the list search view's text to setFilter only when it differs from filterString, so
     * the same query repeated does not restart the filter task.
     */
    @NonNull
    private SearchView.QueryListener qListener = new SearchView.QueryListener() {
        @Override
        public void onQueryChanged(@NonNull String text) {
            if (!text.equals(filterString)) {
                setFilter(text);
                filterString = text;
            }
        }
    };
    /**
     * Task now loading for the latest filter; refreshContactsAsync cancels it before starting a
     * replacement.
     */
    @Nullable
    FilterTask filterTask;
    /**
     * Last query from the list search view or from saved state. Only qListener compares against
     * it; filter is the value every source updates.
     */
    @Nullable
    String filterString;
    /**
     * Created and registered in onActivityCreated, unregistered in onDestroy; stays null when
     * setup ends early on a finishing activity.
     */
    private ContactsObserver contactsObserver;
    @Nullable
    private ChoiceListener choiceListener = null;
    /**
     * Taken from the host activity in onAttach when it implements SelectionListener, and cleared
     * in onDetach.
     */
    @Nullable
    private SelectionListener selectionListener;
    /**
     * Loading wheel on the all-contacts landing page; updateEmptyState hides it once an empty
     * ALL_CONTACTS list is shown.
     */
    ProgressWheel landingProgressWheel;
    private SearchView searchView;
    private TextView searchNoResultsText;
    private View searchBox;
    /**
     * Feature flag read in onCreateView. Decides whether updateTitleSearch shows the title bar
     * search in picker modes.
     */
    private boolean showTitleSearch;

    /**
     * Empty-state pages; updateEmptyState makes the one matching contactsView visible and hides
     * the others.
     */
    private LinearLayout contactsLandingPage;
    private LinearLayout mvasLandingPage;
    private LinearLayout favoritesLandingPage;
    private LinearLayout fringLandingPage;

    /**
     * Leaves contactsView at ALL_CONTACTS. Android needs a public no-argument constructor to
     * recreate a fragment after process death.
     */
    public BuddyListFragment() {
    }

    /**
     * Sets the starting view. onActivityCreated may still replace it from the CONTACTS_VIEW extra
     * or from saved state.
     */
    public BuddyListFragment(DisplayMode buddyListDisplayMode) {
        LogManager.logger.debug("BuddylistFragment:BuddyListFragment contactsView" + buddyListDisplayMode);
        contactsView = buddyListDisplayMode;
    }

    /**
     * Row height in whole pixels; getDimensionPixelOffset truncates the dimension rather than
     * rounding it.
     */
    public static int getListItemHeight(@NonNull final Context context) {
        return context.getResources().getDimensionPixelOffset(R.dimen.list_item_height);
    }

    /**
     * Takes the host as SelectionListener when it implements one, then refreshes title search and
     * title bar. At this point onCreateView has not run, so showTitleSearch is still false and no
     * adapter exists; updateTitleSearch then changes nothing. updateTitleBar casts the host to
     * KandyTitleActivity, so the host must be one.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity instanceof SelectionListener) {
                selectionListener = (SelectionListener) activity;
            }
        }
        updateTitleSearch();
        updateTitleBar();
    }

    /**
     * Clears the listener reference taken in onAttach before the host goes away.
     */
    @Override
    public void onDetach() {
        selectionListener = null;
        super.onDetach();
    }

    /**
     * Inflates the layout, sets fonts and caches the landing pages, progress views and no-results
     * text. List, search and adapter setup waits for onActivityCreated, which reads the host
     * intent.
     */
    @Override
    @SuppressLint("ResourceAsColor")
    public View onCreateView(@NonNull LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
        LogManager.logger.debug("BuddylistFragment:onCreateView");

        rootView = inflator.inflate(R.layout.frag_buddylist, container, false);

        ((TextView) rootView.findViewById(R.id.contacts_landing_title)).setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
        ((TextView) rootView.findViewById(R.id.contacts_landing_text)).setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        ((TextView) rootView.findViewById(R.id.favorites_landing_title)).setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
        TextView favoritesLandingText = (TextView) rootView.findViewById(R.id.favorites_landing_text);

        landingProgressWheel = (ProgressWheel) rootView.findViewById(R.id.contact_landing_page_progress);

        favoritesLandingText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));

        contactsLandingPage = (LinearLayout) rootView.findViewById(R.id.layoutContactsLandingPage);
        mvasLandingPage = (LinearLayout) rootView.findViewById(R.id.layoutMvasLandingPage);
        favoritesLandingPage = (LinearLayout) rootView.findViewById(R.id.layoutFavoritesLandingPage);
        fringLandingPage = (LinearLayout) rootView.findViewById(R.id.layoutFringLandingPage);
        // The spinner is looked up inside the FRING_CONTACTS landing page, not in the whole
        // layout.
        fringLandingProgress = (ProgressBar) (fringLandingPage.findViewById(R.id.layoutFringLandingPageProgress));
        contactsLoadingProgress = (ProgressBar) rootView.findViewById(R.id.progressBarContactsLoading);
        showTitleSearch = FeatureConfig.getBoolean("contacts_show_on_title_search_bar_in_contacts");
        searchNoResultsText = (TextView) rootView.findViewById(R.id.search_no_results_text);
        searchNoResultsText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_normal));
        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Drops an empty adapter so onResume builds and loads a new one; a non-empty adapter is kept
     * and only redrawn on resume. Also hides the loading spinner.
     */
    @Override
    public void onStop() {
        if (contactListAdapter != null) {
            if (contactListAdapter.getCount() == 0) {
                contactListAdapter = null;
            }
        }
        LogManager.logger.info(TAG + ":onStop canceling createAdaptorTask");
        hideContactsLoading();
        super.onStop();
    }

    /**
     * Performs most setup: reads mode flags from the host intent, configures the list, search
     * views and scroll handling, restores saved state, builds the adapter when READ_CONTACTS is
     * held, and registers the manager listener, content observer and preference listener that
     * onDestroy later removes.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Skips all setup, including every registration, when the activity is already finishing.
        if (getActivity() != null && getActivity().isFinishing()) {
            LogManager.logger.debug(TAG + ":onActivityCreated closing since activity is closing");
            return;
        }

        // A CONTACTS_VIEW extra overrides the constructor's view; DisplayMode.valueOf throws
        // IllegalArgumentException for a name that is not one of its constants. Without the extra,
        // the view remembered in ParamStore by onSaveInstanceState is removed.
        if (null != getActivity().getIntent()) {
            String view = getActivity().getIntent().getStringExtra("CONTACTS_VIEW");
            if (view != null) {
                contactsView = DisplayMode.valueOf(view);
            } else {
                ParamStore.getInstance().remove(getClass().getName() + "CONTACTS_VIEW");
            }

            // Any extras at all create resultIntent, not just NewChatSelectContact; the flag
            // itself defaults to false when absent.
            if (contactsView != DisplayMode.FAVORITES) {
                if (getActivity().getIntent().getExtras() != null) {
                    LogManager.logger.info("NEW CHAT: BuddyListFragment:onActivityCreated, Initiated from NEW CHAT");
                    newChatMode = getActivity().getIntent().getExtras().getBoolean("NewChatSelectContact");
                    resultIntent = new Intent();
                }
            }
        }

        // A missing extras bundle leaves threeWayCallSelect false.
        Bundle extras = getActivity().getIntent().getExtras();
        threeWayCallSelect = extras != null && extras.getBoolean("ThreeWayCallSelectContact");
        listView = (PinnedHeaderListView) rootView.findViewById(R.id.contactss_list);

        // Outside new-chat mode, adds an empty 90dp footer below the last row, converted with the
        // screen density, e.g. 90 × 2.0 = 180 px on a density-2 screen. Touching it hides the
        // keyboard, and returning false lets the touch still reach the list.
        if (!newChatMode) {
            PinnedHeaderListView plv = listView;
            View v = new View(getActivity());
            plv.addFooterView(v);
            final int size = (int) (getActivity().getResources().getDisplayMetrics().density * 90.0F);
            v.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            v.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View touched, MotionEvent event) {
                    SystemUtils.hideKeyboard(((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)), new View[]{searchBoxText});
                    return false;
                }
            });
        }

        listView.setCacheColorHint(KandyApplication.getInstance().getAppContext().getResources().getColor(R.color.general_background));

        this.listView.setOnCreateContextMenuListener(this);

        // The title search bar exists only when this flag is on; searchBox stays null otherwise.
        if (FeatureConfig.getBoolean("contacts_show_on_title_search_bar_in_contacts")) {
            searchBox = rootView.findViewById(R.id.search_box);
            EditText editText = ((EditText) searchBox.findViewById(R.id.text_search_box));
            editText.setHint(R.string.search_box_buddylist_hint);
        }
        // The list search view reports text through qListener and follows the list's scrolling.
        searchView = (SearchView) rootView.findViewById(R.id.search);
        searchView.setQueryListener(qListener);
        searchView.attachToListView(listView);

        // Forwards scroll events to the adapter when one exists. The in-list search bar tracks the
        // first visible row only when that bar is enabled.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (contactListAdapter != null) {
                    contactListAdapter.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (null != contactListAdapter) {
                    contactListAdapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                }
                if (FeatureConfig.getBoolean("contacts_show_on_list_search_bar_in_contacts")) {
                    searchView.onFirstVisibleItemChanged(firstVisibleItem);
                }
            }
        });

        if (!FeatureConfig.getBoolean("contacts_show_on_list_search_bar_in_contacts")) {
            searchView.setVisibility(View.GONE);
        }

        // Starts the list at the first row below any header view.
        listView.setSelectionAfterHeaderView();
        searchBoxText = (EditText) (rootView.findViewById(R.id.text_search_box));

        // Restores the search text into the search box, or sets filterString to an empty string
        // when none was saved; the open toolbar row defaults to -1.
        if (savedInstanceState != null) {
            LogManager.logger.debug(TAG + ":onSaveInstanceState saving filter retreiving " + filter);
            filterString = savedInstanceState.getString(filterKey);
            if (filterString != null) {
                LogManager.logger.debug(TAG + ":onActivityCreated using saved filter " + filterString);
                if (searchBoxText != null) {
                    searchBoxText.setText(filterString);
                } else {
                    LogManager.logger.warn(TAG + ":onActivityCreated mSearchBoxText was null");
                }
            } else {
                filterString = "";
            }

            openedItemPosition = savedInstanceState.getInt("savedPositionOfOpenedItem", -1);

            // Codes 1, 2 and 3 match those written by onSaveInstanceState. Views other than these
            // three are not saved, so the default 1 restores them as ALL_CONTACTS.
            switch (savedInstanceState.getInt("savedContactsViewState", 1)) {
                case 1:
                    contactsView = DisplayMode.ALL_CONTACTS;
                    break;
                case 2:
                    contactsView = DisplayMode.FRING_CONTACTS;
                    break;
                case 3:
                    contactsView = DisplayMode.FAVORITES;
                    break;
                default:
                    break;
            }
        }

        // Without READ_CONTACTS, no adapter is built here; onRequestPermissionsResult or onResume
        // builds it once the permission is granted.
        if (PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            createBuddyListAdapter();
        } else {
            LogManager.logger.error(TAG + "onActivityCreated:  not contacts permissions");
        }

        SystemUtils.hideKeyboard(((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)), new View[]{searchBoxText});

        // Add our listener for fring contacts update
        ContactManager buddyListManager = KandyApplication.getInstance().getCommConnection();
        if (buddyListManager != null)
            buddyListManager.addListener(buddyListListener);

        // The observer's Handler is created on this thread, so onChange and its synchronous reload
        // run on the UI thread.
        contactsObserver = new ContactsObserver(new Handler());
        ContentResolver cr = KandyApplication.getInstance().getContentResolver();
        if (!PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            LogManager.logger.error(TAG + ":onActivityCreated no READ_CONTACTS permission");
        } else if (cr != null) {
            // The false argument watches only the contacts URI itself, not its descendant URIs.
            cr.registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, contactsObserver);
        }

        // Listens for the ShowOldBuddies key, which triggers a reload.
        SharedPreferences startPrefs = KandyApplication.getInstance().getStartPreferences();
        if (null != startPrefs) {
            startPrefs.registerOnSharedPreferenceChangeListener(this);
        }

    }

    /**
     * With the quick-action flag off, opens the tapped contact's profile. With it on, passes the
     * previously open position to ContactToolbarLayout.setupToolbarForItem, stores the position it
     * returns and gives the adapter that position minus one. Needs an adapter, since getItem is
     * called on it directly.
     */
    public final void onItemClickDefaultBehavior(@NonNull View view, int position) {
        LogManager.logger.debug("get view  onItemClickDefaultBehavior posision=" + position);
        if (!FeatureConfig.getBoolean("featureEnable_open_quick_action_in_buddy_list")) {
            GsmContact contact = ((GsmContact) contactListAdapter.getItem(position));
            ContactsActionsHelper.openProfile(contact, (Context) getActivity());
        } else {
            ContactToolbarLayout layout = (ContactToolbarLayout) view.findViewById(R.id.toolbar);
            if (null != layout) {
                // The returned value becomes the open row; passing the old one lets the helper
                // close or move an already open toolbar.
                openedItemPosition = ContactToolbarLayout.setupToolbarForItem(
                        getFragmentManager(),
                        (GsmContact) contactListAdapter.getItem(position), layout, position, openedItemPosition,
                        listView, view, getActivity(), BuddyListFragment.this);
                contactListAdapter.setSelectedPosition(openedItemPosition - 1); // Poors mans scrolling
            } else {
                LogManager.logger.error(TAG + ":onItemClickDefaultBehavior, toolbar=null, position=" + position + ", view=" + view);
            }
        }
    }

    /**
     * Returns 0 before onActivityCreated has found the list.
     */
    public final int getHeaderViewsCount() {
        return (listView != null) ? listView.getHeaderViewsCount() : 0;
    }

    /**
     * Height of the contact toolbar under a list row, which a hidden toolbar's negative margin
     * takes back.
     */
    public static int getToolbarHeight(@NonNull final Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.buddy_list_toolbar_height);
    }

    /**
     * The host's selection while a multi-selection runs; null otherwise.
     */
    @Nullable
    public final MultiSelectManager<GsmContact> getSelection() {
        if (getActivity() instanceof MultiSelectionActivity) {
            return ((MultiSelectionActivity) getActivity()).getMultiSelectManager();
        }
        return null;
    }

    /**
     * True only when the host is a MultiSelectionActivity whose manager is multi-selecting at this
     * moment.
     */
    public final boolean isMultiSelectMode() {
        MultiSelectManager<GsmContact> selection = getSelection();
        return selection != null && selection.isMultiSelecting();
    }

    /**
     * The list picks a contact for another screen rather than acting on it.
     */
    public final boolean isPickerMode() {
        return newChatMode || contactsView == DisplayMode.ADD_TO_FAVORITE
                || contactsView == DisplayMode.PICK_CONTACT_WITHOUT_CHOOSING_A_NUMBER;
    }

    /**
     * Closes an open search; true when one was open.
     */
    public final boolean isSearchActive() {
        return searchView != null && searchView.clearAndHide();
    }

    /**
     * Sends an invite to the contact through ContactsActionsHelper, with the host activity as
     * context.
     */
    public final void inviteContact(@NonNull GsmContact contact) {
        ContactsActionsHelper.sendInvite(contact, getActivity());
    }

    @Nullable
    public final EditText getSearchBoxText() {
        return this.searchBoxText;
    }

    @NonNull
    public final LinearLayout getSearchBox() {
        return (LinearLayout) this.searchBox;
    }

    /**
     * Handles a row tap in this order: ignored while reloading or for rows with a negative id,
     * toggled in selection mode, picked in new-chat mode, built only when a choice listener is
     * set, added in add-to-favorite mode, and otherwise handled by onItemClickDefaultBehavior.
     */
    protected void onListItemClick(AdapterView<?> parent, @NonNull View view, int position, long id) {
        if (reloading) {
            // Drop clicks during reloading
            return;
        }
        int viewId = view.getId();
        // View.NO_ID is -1, so a view without an id is skipped.
        if (viewId < 0)
            return;

        GsmContact contact = (GsmContact) contactListAdapter.getItem(position);

        // In selection mode the listener toggles the contact and the list redraws to show it; no
        // other action runs.
        if (isSelectionEnabled()) {
            selectionListener.onItemSelected(contact);
            contactListAdapter.notifyDataSetChanged();
            return;
        }

        // In new-chat mode the tap picks a number and hands it back to the host, except in the
        // favorites view.
        if (newChatMode && contactsView != DisplayMode.FAVORITES) {

            LogManager.logger.info("NEW CHAT: BuddyListFragment:onListItemClick, Contact Selected is: " + contact.getDisplayName() + " userId: " + contact.getUserId() + " deviceContactId: " + contact.getContactId());

            // The factory may return null for a row with no usable device contact id, and the tap
            // then does nothing.
            newChatContact = ContactFactory.createContact(contact.getContactId());
            if (newChatContact == null) {
                LogManager.logger.info("NEW CHAT: BuddyListFragment:onListItemClick, user with no contact id selected");
                return;
            }
            newChatContact.buildFromDatabase(contact.getContactId());

            final ArrayList<PhoneContactDetail> phoneList;
            // All numbers are offered when SMS text is on, in the pick-without-number view, or
            // when transfer to external numbers is on; otherwise only the contact's selected
            // entries are offered.
            if (FeatureConfig.getBoolean("featureEnable_SMSText") || contactsView == DisplayMode.PICK_CONTACT_WITHOUT_CHOOSING_A_NUMBER) {
                phoneList = new ArrayList<PhoneContactDetail>(newChatContact.getPhoneEntries());
            } else {
                if (FeatureConfig.getBoolean("feature_enable_call_transfer_to_external_number")) {
                    phoneList = new ArrayList<PhoneContactDetail>(newChatContact.getPhoneEntries());
                } else {
                    phoneList = new ArrayList<PhoneContactDetail>(newChatContact.getSelectedPhoneEntries());
                }
            }
            // With no number to offer, the tap is ignored and the screen stays open.
            if (phoneList.size() == 0) {
                LogManager.logger.info("NEW CHAT: BuddyListFragment:onListItemClick, no phones for selected user...");
                return;
            }

            // Name and device id go into the result first, whatever number is picked next.
            resultIntent.putExtra("DisplayNameKey", newChatContact.getName());
            resultIntent.putExtra("DeviceContactID", newChatContact.getContactId());
            final String displayName = newChatContact.getName();

            // This view returns the first entry at once, with no number choice.
            if (contactsView == DisplayMode.PICK_CONTACT_WITHOUT_CHOOSING_A_NUMBER) {
                resultIntent.putExtra("is_fring_user", phoneList.get(0).isFringUser());
                String userId = phoneList.get(0).getUserId().toString();
                finishSelectUser(userId);
                return;
            }

            // With a single number there is no picker. A transfer selection asks for confirmation
            // first, and only its OK button finishes the selection.
            if (phoneList.size() == 1) {
                final String userId = phoneList.get(0).getUserId().toString();
                resultIntent.putExtra("phoneNumberKey", phoneList.get(0).number);
                resultIntent.putExtra("is_fring_user", phoneList.get(0).isFringUser());

                if (SelectContactActivity.SelectContactType.TRANSFER_CALL_TO_CONTACT.toString()
                        .equals(getActivity().getIntent().getStringExtra("selectContactType"))) {

                    String dialogTitle = String.format(getResources().getString(R.string.transfer_call_title), displayName);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(dialogTitle);
                    builder.setMessage(R.string.transfer_call_message);
                    builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finishSelectUser(userId);
                        }

                    });

                    // Cancel only closes the dialog, leaving the picker screen open for another
                    // tap.
                    builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.create();
                    builder.show();
                    return;
                }

                finishSelectUser(userId);
                return;
            }

            // Uses the same rule as getUserIdForPhoneChoice: a transfer is assumed when neither
            // SMS text nor external transfer is enabled.
            final boolean isTransfer = !FeatureConfig.getBoolean("featureEnable_SMSText") && !FeatureConfig.getBoolean("feature_enable_call_transfer_to_external_number");

            // bring up phone list
            ContactLookupHelper.showPhonePickerForContact(newChatContact, isTransfer,
                    new PhonesListListener() {
                        @Override
                        public void onItemSelected(int position, @NonNull PhoneChoice selection) {
                            finishSelectUser(getUserIdForPhoneChoice(newChatContact, selection, phoneList));
                        }
                    }, getFragmentManager()

            );
            return;
        }

        // When a choice listener is set, the tap only loads the contact's details and stops.
        if (choiceListener != null) {
            contact.buildFromDatabase(contact.getContactId());
            return;
        }

        if (contactsView == DisplayMode.ADD_TO_FAVORITE) {
            // The copy stored in selectedBuddy is what showCallMethodOptions and the later dialog
            // callbacks edit and store as a favorite.
            setSelectedBuddy((GsmContact) contactListAdapter.getItem(position));
            showCallMethodOptions();
            // if the call dialog is being shown then that method will finish the dialog when it is dismissed
            // otherwise we have to finish here
            if (pickMode != PickMode.MODE_CALL && pickMode != PickMode.MODE_ACTION) {
                finishWithResult();
            }
            return;
        }
        // Ordinary taps open the profile or the quick toolbar.
        onItemClickDefaultBehavior(view, position);
    }

    /**
     * True only when the host intent's selectContactType extra names NEW_MPV_CALL; a missing extra
     * gives false.
     */
    public final boolean isNewMpvCallSelection() {
        String selectContactTypeStr = getActivity().getIntent().getStringExtra("selectContactType");
        if (selectContactTypeStr != null) {
            return (selectContactTypeStr.equals(SelectContactActivity.SelectContactType.NEW_MPV_CALL.toString()));
        }
        return false;
    }

    /**
     * Handles both the phone-state prompt and any prompt that includes READ_CONTACTS.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For the phone-state prompt, the loop stops at the first denied result. On success it
        // opens the location of selectedBuddy, if one is set; on a denial it shows a failure
        // toast.
        if (REQUEST_READ_PHONE_STATE == requestCode) {
            boolean succeeded = true;
            for (int i : grantResults) {
                succeeded = (i != PackageManager.PERMISSION_DENIED);
                if (!succeeded) {
                    break;
                }
            }
            if (succeeded && null != selectedBuddy) {
                GsmContact contactToOpen = (GsmContact) selectedBuddy;
                contactToOpen.buildFromDatabase(((GsmContact) selectedBuddy).getContactId());
                ContactsActionsHelper.openLocation(contactToOpen, getActivity());
            } else if (!succeeded) {
                DialogHelper.postToast(getString(R.string.invite_to_dnd_failed_title));
            }
        } else {

            // Permissions and results share their index, so result i belongs to permission i; a
            // granted READ_CONTACTS builds the adapter.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (Manifest.permission.READ_CONTACTS.equals(permission)) {
                    int result = grantResults[i];

                    if (PackageManager.PERMISSION_GRANTED == result) {
                        createBuddyListAdapter();
                    }
                }
            }
        }

    }

    /**
     * Removes the manager listener, content observer and preference listener registered in
     * onActivityCreated. contactsObserver is null when setup was skipped, so the unregister call
     * is guarded.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ContactManager buddyListManager = KandyApplication.getInstance().getCommConnection();
        if (buddyListManager != null)
            buddyListManager.removeListener(buddyListListener);

        if (contactsObserver != null) {
            KandyApplication.getInstance().getContentResolver().unregisterContentObserver(contactsObserver);
        }
        KandyApplication.getInstance().getStartPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Stores the request code for the adapter thread, then acts on results from the insert-contact
     * screen, the call menu and the contact picker.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Remembered so that the adapter thread keeps the current filter after a favorites pick
        activityRequestCode = requestCode;
        switch (requestCode) {
            // resultCode is not checked here. With READ_CONTACTS held, the manager reloads device
            // contacts and a new adapter is built.
            case REQUEST_ADDRESS_BOOK:
                if (PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
                    KandyApplication.getInstance().getCommConnection().loadGsmContacts(true, false);
                    createBuddyListAdapter();
                }
                break;
            case REQUESTCODE_CALL_MENU:
                // A missing BUTTON_ID gives -1, which falls into handleContextMenuItem's default
                // case and does nothing.
                int options = data.getIntExtra("BUTTON_ID", -1);
                handleContextMenuItem(options);
                break;
            case REQUEST_PICK_CONTACT:
                // Only a confirmed pick from the contact picker rebuilds the list.
                if (resultCode == Activity.RESULT_OK) {
                    if (PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
                        createBuddyListAdapter();
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Clears and hides the list search, returning what SearchView.clearAndHide reports. Needs
     * onActivityCreated to have run, since searchView is used unchecked.
     */
    public final boolean closeSearch() {
        return searchView.clearAndHide();
    }

    /**
     * Any exception from hiding the spinner is logged and swallowed, so callers are never
     * interrupted by it.
     */
    protected final void hideContactsLoading() {
        if (contactsLoadingProgress != null) {
            try {
                contactsLoadingProgress.setVisibility(View.GONE);
            } catch (Exception e) {
                LogManager.logger.info("BuudyListFragment:mTransparentProgressDialog is detached from window !");
            }
        }
    }

    /**
     * In three-way-call mode, starts a call to the chosen user, first checking the call limit and
     * that the user is not already on the active call. Otherwise returns the user id to the host
     * with RESULT_OK and finishes.
     */
    protected final void finishSelectUser(String userId) {

        if (threeWayCallSelect) {
            LogManager.logger.info(TAG + ":finishSelectUser isThreewaycall: " + threeWayCallSelect + " start new call");
            UserId buddyUserId = null;
            // A user id that fails to parse is logged and leaves buddyUserId null for the contact
            // lookup below.
            try {
                buddyUserId = new UserId(userId);
            } catch (CallException e) {
                LogManager.logger.warn(TAG + ":userId parsing exception: " + e.getLocalizedMessage());
            }

            List<com.ixroto.kandy.api.services.calls.KandyCall> calls = KandyApplication.getInstance().getCallManager().getCallList();
            // With two or more calls already present, a non-cancelable limit dialog is shown
            // instead. Closing it finishes the activity, and no call starts.
            if (calls.size() >= 2) {

                final BaseAlertDialogFragment dialogFragment = BaseAlertDialogFragment.createWithMessage("");
                dialogFragment.setTitle(String.valueOf(getActivity().getString(R.string.maximum_number_of_call_title)));
                if (calls.size() <= 1) {
                    dialogFragment.setMessage(String.valueOf(getActivity().getString(R.string.ad_hoc_another_call_failure_message)));
                } else {
                    dialogFragment.setMessage(String.valueOf(getActivity().getString(R.string.maximum_number_of_call_message)));
                }
                dialogFragment.setCancelable(false);
                BaseAlertDialogFragment.setListener(new BaseAlertDialogFragment.DialogClosedListener() {
                    @Override
                    public void onDialogClosed(int resultCode) {
                        getActivity().finish();
                    }
                });
                dialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
                return;
            }

            // The chosen user's name is compared with a value taken from the active call. A match
            // shows the same-user dialog and stops; a parse failure is logged and the flow
            // continues.
            if (KandyApplication.getInstance().getCallManager().getActiveCall() != null) {
                UserAddress localAddress = KandyApplication.getInstance().getCallManager().getActiveCall().f();
                if (localAddress != null) {
                    try {
                        if (localAddress.a().equals(new UserId(userId).getName())) {
                            LogManager.logger.info(TAG + ":finishSelectUser: can't add same user to call");
                            CallHelper.showSameUserCallDialog(getActivity());
                            return;
                        }
                    } catch (CallException e) {
                        LogManager.logger.info(TAG + ":finishSelectUser: ParsingException" + e);
                        e.printStackTrace();
                    }
                }
            }
            // A non-cancelable progress dialog covers the call start. Both success and failure
            // dismiss it and finish the activity.
            final TransparentProgressDialog progress = TransparentProgressDialog.showNonCancelable(getActivity(), null);
            ContactsActionsHelper.startFringCallChecked(ContactsManager.getContactByUserId(buddyUserId, ContactsManager.ContactBuildMode.IF_NOT_BUILT), (BaseKandyActivity) getActivity(), false,
                    new CallActionListener() {

                        @Override
                        public void onStarted() {
                            LogManager.logger.info(TAG + " :finishSelectUser : actionStarted ");
                        }

                        @Override
                        public void onRequestSucceeded(com.ixroto.kandy.api.services.calls.KandyCall entity) {
                            LogManager.logger.info(TAG + " :finishSelectUser: onRequestSucceeded ");
                            progress.dismiss();
                            getActivity().finish();
                        }

                        @Override
                        public void onRequestFailed(com.ixroto.kandy.api.services.calls.KandyCall entity, int code, String reason) {
                            LogManager.logger.error(TAG + " :finishSelectUser: onRequestFailed ");
                            progress.dismiss();
                            getActivity().finish();
                        }
                    });
        } else {
            // resultIntent must exist here; onActivityCreated creates it only when the host intent
            // has extras.
            resultIntent.putExtra("buddyUserId", userId);
            LogManager.logger.info("NEW CHAT: BuddyListFragment:onListItemClick, single phone number: " + userId);

            getActivity().setResult(Activity.RESULT_OK, resultIntent);
            getActivity().finish();
        }
    }

    /**
     * Stores a copy, so later edits to account name or call type change only the copy. A null
     * contact keeps the previous selection.
     */
    public final void setSelectedBuddy(@Nullable GsmContact contact) {
        if (null != contact) {
            selectedBuddy = contact.copy();
        }
    }

    /**
     * Starts a NewFriendHintTask on every resume. Reuses an adapter kept through onStop, or builds
     * a new one when onStop dropped it and READ_CONTACTS is held.
     */
    @Override
    public void onResume() {
        LogManager.logger.debug("BuddylistFragment:onResume " + contactsView);
        super.onResume();
        NewFriendHintTask newFriendHintTask = new NewFriendHintTask();
        newFriendHintTask.execute();
        if (contactListAdapter != null) {
            contactListAdapter.setSelectedPosition(openedItemPosition - 1); // Poors mans scrolling
            contactListAdapter.notifyDataSetChanged();
        } else {
            if (PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
                createBuddyListAdapter();
            }
        }
    }

    /**
     * Saves the filter, the open row and one of three view codes matching the restore switch in
     * onActivityCreated. The name of every view, including those without a code, is also written
     * to ParamStore under the class name plus CONTACTS_VIEW.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle bundle) {
        super.onSaveInstanceState(bundle);
        LogManager.logger.debug(TAG + ":onSaveInstanceState saving filter " + filter);
        bundle.putString(filterKey, filter);
        bundle.putInt("savedPositionOfOpenedItem", openedItemPosition);
        switch (contactsView) {
            case ALL_CONTACTS:
                bundle.putInt("savedContactsViewState", 1);
                break;
            case FRING_CONTACTS:
                bundle.putInt("savedContactsViewState", 2);
                break;
            case FAVORITES:
                bundle.putInt("savedContactsViewState", 3);
                break;
            default:
                break;
        }
        String displayMode = contactsView.name();
        ParamStore.getInstance().put(getClass().getName() + "CONTACTS_VIEW", displayMode);
    }

    /**
     * Hides the keyboard for the search box whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        LogManager.logger.debug("BuddylistFragment:onPause");
        super.onPause();
        SystemUtils.hideKeyboard(((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)), new View[]{searchBoxText});
    }

    @Override
    public void onDestroyView() {
        LogManager.logger.debug("BuddylistFragment:onDestroyView");

        super.onDestroyView();
    }

    /**
     * May return null before the first load or after onStop drops an empty adapter.
     */
    @Nullable
    public final ContactListAdapter getContactListAdapter() {
        return contactListAdapter;
    }

    /**
     * Starts a new filter pass only when the text changed; typing "an", then "an" again, starts
     * one pass. A null argument is stored, and because the stored value is then null, the next
     * call always starts a pass.
     */
    public final void setFilter(String filter) {
        if (this.filter == null || !this.filter.equals(filter)) {
            this.filter = filter;
            refreshContactsAsync();
        }
    }

    /**
     * Cancels before replacing, so only the newest task reaches onPostExecute; AsyncTask runs
     * onCancelled instead of onPostExecute for a cancelled task.
     */
    private void refreshContactsAsync() {
        if (filterTask != null) {
            filterTask.cancel(true);
            filterTask = null;
        }
        filterTask = new FilterTask();
        filterTask.execute();
    }

    /**
     * Reloads on the calling thread with the current filter, closing any open toolbar, then
     * redraws and updates the empty state. Callers here run it on the UI thread. Without an
     * adapter, only the view and open-row fields change.
     */
    public final void reloadContacts(DisplayMode displayMode) {
        LogManager.logger.debug("BuddylistFragment:reloadContacts " + displayMode);
        contactsView = displayMode;
        reloading = true;
        openedItemPosition = -1;
        if (null != contactListAdapter) {
            contactListAdapter.setSelectedPosition(-1); // Poors mans scrolling
            contactListAdapter.reloadContacts(filter, contactsView, true);
            contactListAdapter.notifyDataSetChanged();
            updateEmptyState();
        }
        reloading = false;
    }

    /**
     * Loads data only, without redrawing, and is called from worker threads
     * (createBuddyListAdapter's thread and FilterTask.doInBackground). The caller redraws on the
     * UI thread afterwards.
     */
    public final void reloadContactsAsync(String filter, DisplayMode displayMode) {
        LogManager.logger.debug("BuddylistFragment:reloadContactsAsync " + displayMode + " filter=" + filter);
        contactsView = displayMode;
        reloading = true;
        openedItemPosition = -1;
        if (null != contactListAdapter) {
            contactListAdapter.setSelectedPosition(-1); // Poors mans scrolling
            if (!TextUtils.isEmpty(filter)) {
                FeatureConfig.getBoolean("featureEnable_search_thru_all_contacts");
            }
            // the adapter always filters by the fragment's current filter
            contactListAdapter.reloadContacts(this.filter, contactsView, false);
        }
        reloading = false;
    }

    /**
     * Only displayMode is passed on; reloadContacts then reads the filter field as it is when the
     * runnable runs.
     */
    protected final void reloadContactsOnUiThread(final String filter, final DisplayMode displayMode) {
        // If we are not attached we can't do anything
        if (getActivity() == null) {
            LogManager.logger.debug("BuddylistFragment:reloadContactsOnUIThred activity not started yet so returning");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadContacts(displayMode);
            }
        });
    }

    /**
     * Reloads the view now shown, synchronously, with the current filter.
     */
    public final void reloadCurrentContacts() {
        reloadContacts(contactsView);
    }

    /**
     * In favorites, opens the in-app contact picker in ADD_TO_FAVORITE mode, and a RESULT_OK
     * rebuilds the list. Elsewhere, opens the system insert-contact screen and logs when no app
     * can handle it.
     */
    public void onAddButtonClicked() {
        if (contactsView == DisplayMode.FAVORITES) {
            Intent newIntent = new Intent(getActivity(), SelectContactActivity.class);
            newIntent.putExtra("selectContactType", SelectContactActivity.SelectContactType.ADD_CONTACT_TO_FAVORITES.toString());
            newIntent.putExtra("CONTACTS_VIEW", DisplayMode.ADD_TO_FAVORITE.toString());
            startActivityForResult(newIntent, REQUEST_PICK_CONTACT);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        try {
            startActivityForResult(intent, REQUEST_ADDRESS_BOOK);
        } catch (ActivityNotFoundException e) {
            LogManager.logger.warn(TAG + ":onAddButtonClicked failed to insert new contact" + e);
        }
    }

    /**
     * Fills the menu ids that handleContextMenuItem switches on: 1 view, 2 call, 3 text, 5 edit, 6
     * delete, 8 invite, 9 hide old contacts, 10 text via a chosen number. Online contacts get
     * view, edit, delete outside favorites, and call and chat when enabled. Local contacts get
     * invite and hide. Others get an invite check, then view, edit, delete, out-call and SMS text
     * when enabled.
     */
    protected void populateContextMenu(@NonNull GsmContact gsmContact, @NonNull HashMap<Integer, String> items) {
        ((FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table")).hasFavorite(gsmContact.getContactId());

        if (gsmContact.isOnline()) {
            items.put(1, getString(R.string.view_contact));
            items.put(5, getString(R.string.edit_contact));
            if (contactsView != DisplayMode.FAVORITES) {
                items.put(6, getString(R.string.delete_contact));
            }
            if (FeatureConfig.getBoolean("featureEnable_calls")) {
                items.put(2, getString(R.string.call_contact));
            }
            if (FeatureConfig.getBoolean("featureEnable_fringChat")) {
                items.put(3, getString(R.string.text_contact));
            }
            return;
        }

        // Local contacts get only invite, when the action mode matches, and hide old contacts.
        if (gsmContact.isLocal()) {
            if (FeatureConfig.getString("contacts_actionMode").equals("fring")) {
                items.put(8, getString(R.string.invite_to_fring_text));
            }
            items.put(9, getString(R.string.hide_old_fring_contacts));
            return;
        }

        // non fring
        boolean gsmContactIsInvitable = true;

        if (gsmContact != null) {
            gsmContact.buildFromDatabase(gsmContact.getContactId());
            gsmContactIsInvitable = gsmContact.isInvitable();
            // Unless invites to non-mobile destinations are enabled, the contact also needs a
            // mobile address to be invited.
            if (!FeatureConfig.getBoolean("featureEnable_invite_user_with_non_mobile_destination_type")) {
                gsmContactIsInvitable = gsmContactIsInvitable && gsmContact.hasMobileAddress();
            }
        }
        if (gsmContactIsInvitable && FeatureConfig.getBoolean("featureEnable_inviteToFring")
                && FeatureConfig.getString("contacts_actionMode").equals("fring")) {
            items.put(8, getString(R.string.invite_to_fring_text));
        }

        items.put(1, getString(R.string.view_contact));
        items.put(5, getString(R.string.edit_contact));
        if (contactsView != DisplayMode.FAVORITES) {
            items.put(6, getString(R.string.delete_contact));
        }

        // Item 2 here carries the out-call label and needs both the calls flag and the out-call
        // flag.
        if (FeatureConfig.getBoolean("featureEnable_calls") && FeatureConfig.getBoolean("featureEnable_fringoutCall")) {

            items.put(2, getString(R.string.fring_out_context));
        }
        if (FeatureConfig.getBoolean("featureEnable_SMSText")) {
            items.put(10, getString(R.string.method_text));
        }
    }

    /**
     * Carries out a menu, dialog or activity-result choice on selectedBuddy, using the ids that
     * populateContextMenu assigns, plus 4 (remove from favorites) and 7 (move to favorites).
     * Unknown ids, including -1, do nothing.
     */
    private void handleContextMenuItem(int id) {
        LogManager.logger.info(TAG + ":handleContextMEnu itemId=" + id);
        LogManager.logger.debug(TAG + ":handleContextMEnu " + contactsView);
        // Context menu selections are offered to each fragment until one accepts; a fragment not
        // shown to the user ignores the item.
        if (!this.getUserVisibleHint()) {
            LogManager.logger.debug(TAG + ":onContextItemSelected called for wrong fragment so returning" + contactsView);
            return;
        }
        switch (id) {
            case 1: // view
                // Opens the profile without loading the contact from the database first.
                GsmContact contactToOpen = (GsmContact) selectedBuddy;
                ContactsActionsHelper.openProfile(contactToOpen, (Context) getActivity());
                break;
            case 2: // call
                // The contact is loaded from the database before callContact decides between an
                // in-app call and a number call.
                contactToOpen = (GsmContact) selectedBuddy;
                contactToOpen.buildFromDatabase(contactToOpen.getContactId());
                callContact(contactToOpen);
                break;
            case 3: // text
                handleTextContact((GsmContact) selectedBuddy);
                break;
            case 4: // remove from favorites
                // With actionless favorites, the whole contact is deleted from the favorites table
                // asynchronously, and errors are only logged. Otherwise only the entry for its
                // call type is removed, followed by a synchronous reload when favorites are shown.
                FavoritesTable contactsTable = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
                if (FeatureConfig.getBoolean("contacts_actionlessFavoritesEnabled")) {
                    contactsTable.deleteContact((GsmContact) selectedBuddy, new DatabaseAsyncActionListener() {

                        @Override
                        public void dbActionCompletedSuccess(String success) {
                        }

                        @Override
                        public void dbActionCompletedSuccess(List<Long> l) {
                        }

                        @Override
                        public void dbActionCompletedError(int errorCode, String msg) {
                            LogManager.logger.error("MENU_ITEM_DELETE_FAVORITE - error: "
                                    + errorCode + ": " + msg);
                        }
                    });
                } else {

                    contactsTable.deleteContactAction(((GsmContact) selectedBuddy).getContactId(), ((GsmContact) selectedBuddy).getCallType());
                    if (contactsView == DisplayMode.FAVORITES) {
                        reloadContacts(DisplayMode.FAVORITES);
                    }
                }

                break;
            case 5: // edit
                final GsmContact contactToEdit = (GsmContact) selectedBuddy;
                // Contacts that are not in the device address book get a dialog offering to add a
                // display name. Device contacts open the system editor, which needs
                // WRITE_CONTACTS.
                if (contactToEdit instanceof AlienContact) {

                    String buttonText = KandyApplication.getInstance().getAppContext().getResources().getString(R.string.edit_alien_contact_popup_positive_button_text);
                    String cancelButtonText = KandyApplication.getInstance().getAppContext().getResources().getString(R.string.edit_alien_contact_popup_negative_button_text);
                    String titleText = KandyApplication.getInstance().getAppContext().getResources().getString(R.string.edit_alien_contact_popup_title);
                    String bodyText = KandyApplication.getInstance().getAppContext().getResources().getString(R.string.edit_alien_contact_popup_body);

                    AlienContact alienContact = (AlienContact) contactToEdit;
                    String name = alienContact.getDisplayName();
                    // The body format takes the name twice. Without a display name, the user id's
                    // name is used for both places.
                    if (!TextUtils.isEmpty(name)) {
                        bodyText = String.format(bodyText, name, name);
                    } else {
                        bodyText = String.format(bodyText, alienContact.getUserId().getName(), alienContact.getUserId().getName());
                    }

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(titleText);

                    alertDialogBuilder
                            .setMessage(bodyText)
                            .setCancelable(false)
                            .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    if (contactToEdit instanceof AlienContact) {

                                        // Falls back to the unknown-caller text when the contact
                                        // has no display name.
                                        String displayName = KandyApplication.getInstance().getAppContext().getString(R.string.call_phone_unknown_caller_text);
                                        if (((AlienContact) contactToEdit).getDisplayName() != null) {
                                            displayName = ((AlienContact) contactToEdit).getDisplayName();
                                        }
                                        ContactsActionsHelper.openSelectedBuddyInputDialogToAddDisplayname(((AlienContact) contactToEdit).getUserId().getServiceId(), displayName, getActivity());
                                    }
                                }
                            })
                            .setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // If this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.cancel();
                                }
                            });

                    alertDialogBuilder.create().show();

                } else {
                    if (!PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS)) {
                        LogManager.logger.error(TAG + ":handleEditContact no WRITE_CONTACTS permission");
                        break;
                    }
                    Intent i = new Intent(Intent.ACTION_EDIT);
                    Uri uri = contactToEdit.getContactUri();
                    i.setData(uri);
                    getActivity().startActivity(i);
                }
                break;
            case 6: // delete
                // Offline contacts take their first number, when they have one, as account name,
                // and get a user id rebuilt from it that keeps the old service id; this needs an
                // existing user id. Online contacts are loaded from the database only when their
                // user id is missing.
                GsmContact contactToDelete = (GsmContact) selectedBuddy;
                if (!contactToDelete.isOnline()) {
                    if (contactToDelete.getPhoneEntries().size() > 0) {
                        contactToDelete.setAccountName(contactToDelete.getPhoneEntries().get(0).number);
                    }
                    contactToDelete.setUserId(new UserId(contactToDelete.getAccountName(), contactToDelete.getUserId().getServiceId()));
                } else {
                    if (contactToDelete.isOnline() && (contactToDelete.getUserId() == null)) {
                        contactToDelete.buildFromDatabase(contactToDelete.getContactId());
                    }
                }

                ContactsActionsHelper.deleteContactForActivity(contactToDelete, getActivity(), getFragmentManager(), null);

                break;
            case 7: // move to favorites
                // Opens the favorites method flow for selectedBuddy.
                showCallMethodOptions();
                break;
            case 8: // invite
                // The invite item loads the contact and opens its location through
                // ContactsActionsHelper.
                openContact();
                break;
            case 9: // hide old fring contacts
                // markOldBuddiesShown is static but runs only when an adapter exists; the current
                // view then reloads synchronously.
                if (contactListAdapter != null) {
                    ContactListAdapter.markOldBuddiesShown();
                }
                reloadCurrentContacts();
                break;
            case 10: // text via chosen number
                // The contact is loaded first so its phone entries are current. When the picker is
                // shown, the chosen index opens the chat timeline; when it is not, the first
                // number is used. A null choice also falls back to index 0.
                final GsmContact contact = (GsmContact) selectedBuddy;
                contact.buildFromDatabase(contact.getContactId());
                boolean isPicked = ContactLookupHelper.showPhonePickerForContact(contact, false,
                        new PhonesListListener() {

                            @Override
                            public void onItemSelected(int position, @NonNull PhoneChoice selection) {
                                int index = selection != null ? selection.index : 0;
                                ContactsActionsHelper.startTimelineForNumber(
                                        GsmContact.normalizePhoneNumber(contact.getPhoneEntries().get(index).number),
                                        getActivity(), TimelineFilter.CHATS_ONLY, contact.getDisplayName());
                            }
                        }, getActivity().getSupportFragmentManager());

                if (!isPicked) {
                    ContactsActionsHelper.startTimelineForNumber(
                            GsmContact.normalizePhoneNumber(contact.getPhoneEntries().get(0).number),
                            getActivity(), TimelineFilter.CHATS_ONLY, contact.getDisplayName());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the menu from selectedBuddy, which the long-click listener sets before returning
     * false so the list then opens this menu. HashMap iteration order is unspecified, so items do
     * not appear in id order.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        HashMap<Integer, String> items = new HashMap<>();
        populateContextMenu((GsmContact) selectedBuddy, items);
        for (Integer id : items.keySet()) {
            menu.add(Menu.NONE, id, Menu.NONE, items.get(id));
        }
    }

    /**
     * handleContextMenuItem runs first and returns early by itself for a hidden fragment.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        handleContextMenuItem(item.getItemId());
        // A list out of sight lets the item pass on to the fragment of the list shown.
        return getUserVisibleHint();
    }

    // PhonesListListener methods
    @Override
    public final void onItemSelected(int id, @NonNull PhoneChoice phoneChoice) {
        // Receives picks from the phone picker that showCallMethodOptions opens with this fragment
        // as listener, resetting pickMode first. Id 1 starts an in-app call for an online contact,
        // loading it from the database when its user id is missing. Id 2 stores the chosen number
        // as account name, sets MODE_CALL and opens the method dialog, whose answer comes back
        // through onOptionSelected.
        pickMode = PickMode.MODE_DEFAULT;
        GsmContact contact = (GsmContact) selectedBuddy;
        switch (id) {
            case 1:
                if (contact.isOnline()) {
                    GsmContact contactToOpen = (GsmContact) selectedBuddy;
                    if (null != contactToOpen && contactToOpen.getUserId() == null) {
                        contactToOpen.buildFromDatabase(contactToOpen.getContactId());
                    }
                    ContactsActionsHelper.startFringCall(contactToOpen, (BaseKandyActivity) getActivity(), false);
                    return;
                }
                break;
            case 2:
                // bring up phone list in favorites for contact numbers
                String callNumber = ((GsmContact) selectedBuddy).getPhoneEntries().get(phoneChoice.index).number;
                pickMode = PickMode.MODE_CALL;
                ((GsmContact) selectedBuddy).setAccountName(callNumber);
                ContactLookupHelper.showContactMethodDialog((GsmContact) selectedBuddy, getFragmentManager(), this);
                break;
            default:
                break;
        }
    }

    /**
     * Receives choices from CustomDialogFragments opened with this fragment as listener, told
     * apart by request code. The call menu places a call at once. The two favorites codes set
     * selectedBuddy's call type, open its actions, reset pickMode and finish with RESULT_OK. Any
     * other code is ignored.
     */
    @Override
    public final void onOptionSelected(int id, int requestCode) {
        if (requestCode == REQUESTCODE_CALL_MENU) {
            // GSM call or fring out
            String callNumber = ((GsmContact) selectedBuddy).getPrimaryPhoneNumber();
            // When no primary number is known yet, the contact is loaded from the database before
            // the call.
            if (callNumber == null) {
                ((GsmContact) selectedBuddy).buildFromDatabase(((GsmContact) selectedBuddy).getContactId());
            }
            TServiceId serviceId;
            // Choices map to service ids: 1 unknown, 2 out-call, 3 SIP; anything else falls back
            // to unknown.
            switch (id) {
                case 1:
                    serviceId = TServiceId.EServiceIdUnknown;
                    break;
                case 2:
                    serviceId = TServiceId.EfringOut;
                    break;
                case 3:
                    serviceId = TServiceId.ESIPServiceId;
                    break;
                default:
                    serviceId = TServiceId.EServiceIdUnknown;
                    break;
            }

            ContactsActionsHelper.callNumber((GsmContact) selectedBuddy, serviceId, getActivity(), callNumber, getFragmentManager());
            return;
        } else if (requestCode == REQUESTCODE_PICK_CALL_TYPE) {
            // The raw option id is converted straight to a CallType.
            CallType callType = CallType.fromInt(id);
            ((GsmContact) selectedBuddy).setCallType(callType);
        } else if (requestCode == REQUESTCODE_METHOD_MENU) {
            // Ids follow the items built in showCallMethodOptions: 1 regular call, 2 out-call, 4
            // text-out; other ids leave the call type as it was.
            switch (id) {
                case 1:
                    ((GsmContact) selectedBuddy).setCallType(CallType.GSM_VOICE_CALL);
                    break;
                case 2:
                    ((GsmContact) selectedBuddy).setCallType(CallType.FRING_OUT_CALL);
                    break;
                case 4:
                    ((GsmContact) selectedBuddy).setCallType(CallType.TEXT_OUT);
                    break;
                default:
                    break;
            }
        } else {
            //Nothing to do
            return;
        }

        ContactLookupHelper.openContactActions((GsmContact) selectedBuddy, getActivity());
        pickMode = PickMode.MODE_DEFAULT;
        finishWithResult();
    }

    /**
     * The add-contact menu appears only outside new-chat mode and only when its feature flag is
     * on.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        if (!newChatMode)
            if (FeatureConfig.getBoolean("feature_show_create_new_contact_in_contact_list"))
                inflater.inflate(R.menu.buddylist_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The add-contact item is handled here; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.add_contact) {
            onAddButtonClicked();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Public entry point for calling a contact from outside the fragment.
     */
    public final void callBuddy(@NonNull GsmContact buddy) {
        callContact(buddy);
    }

    /**
     * Loads the contact from the database when it has no user id, stores a copy as selectedBuddy,
     * then calls. Online contacts get an in-app call at once. An offline contact with no number
     * even after a database load stops here. Otherwise, with GSM calls disabled the out-call runs
     * as option 2; with them enabled, a two-choice dialog (1 GSM, 2 out-call) answers into
     * onOptionSelected.
     */
    private void callContact(@NonNull GsmContact buddy) {
        if (buddy.getUserId() == null) {
            buddy.buildFromDatabase(buddy.getContactId());
        }
        setSelectedBuddy(buddy);
        if (buddy.isOnline()) {
            ContactsActionsHelper.startFringCall((GsmContact) selectedBuddy, (BaseKandyActivity) getActivity(), true);
        } else {
            if (buddy.getPrimaryPhoneNumber() == null) {
                if (buddy.getPhoneEntries().size() > 0) {
                    buddy.getPhoneEntries().get(0);
                } else {
                    buddy.buildFromDatabase(buddy.getContactId());
                    if (buddy.getPhoneEntries().size() <= 0) {
                        return;
                    }
                    buddy.getPhoneEntries().get(0);
                }
            }
            if (!FeatureConfig.getBoolean("featureEnable_gsmCall")) {
                onOptionSelected(2, REQUESTCODE_CALL_MENU);
            } else {
                HashMap<Integer, String> items = new HashMap<>();
                items.put(1, getString(R.string.text_gsm));
                items.put(2, getString(R.string.text_fring_out));

                CustomDialogFragment callMenuFragment = CustomDialogFragment.createForListener(items, REQUESTCODE_CALL_MENU, BuddyListFragment.this, getString(R.string.text_two_option_contact_info));
                try {
                    callMenuFragment.show((getActivity()).getSupportFragmentManager(), null);
                } catch (IllegalStateException e) {
                    LogManager.logger.info(TAG + ":callNonFringContact IllegalStateException " + e);
                }
            }
        }
    }

    /**
     * Contacts with no user id, even after a database load, are skipped with a warning. Offline
     * contacts with one number open the chat timeline for it in international form, and those with
     * several get a quick-info dialog to choose one. Online contacts open TimeLineActivity for
     * their user id, which is also given to CommHandler before the start.
     */
    public void handleTextContact(@NonNull GsmContact contactToText) {
        if (contactToText.getUserId() == null) {
            contactToText.buildFromDatabase(contactToText.getContactId());
        }
        UserId userId = contactToText.getUserId();
        if (userId == null) {
            LogManager.logger.warn(TAG + ":handleTextContact got contact with no user id");
            return;
        }

        // Loads the contact again so its phone entries and online state are current for the branch
        // below.
        contactToText.buildFromDatabase(contactToText.getContactId());
        if (!contactToText.isOnline()) {
            if (contactToText.getPhoneEntries().size() == 1) {
                ContactsActionsHelper.startTimelineForNumber(
                        CallHelper.getInternationalNumber(contactToText.getPhoneEntries().get(0).number.toString()),
                        getActivity(), TimelineFilter.CHATS_ONLY, contactToText.getDisplayName());
            } else {
                QuickContactInfoDialogFragment dialog = new QuickContactInfoDialogFragment();
                dialog.setContact(contactToText, true);
                dialog.show(getFragmentManager(), "QuickContactInfoDialogFragment");
            }
        } else {
            Intent intentTimeline = new Intent(getActivity(), TimeLineActivity.class);
            intentTimeline.putExtra("buddyUserId", userId.toString());
            CommHandler.getInstance().setUserId(userId);
            startActivity(intentTimeline);
        }
    }

    /**
     * Used when adding a favorite. With actionless favorites, it only opens the contact actions.
     * Otherwise a shown phone picker reports back through onItemSelected, with MODE_ACTION set.
     * With no picker, an offline contact with phone entries gets a method dialog, and one with
     * only other numbers is stored with an EMAIL call type. An online contact gets the contact
     * method dialog with its first selected number as account name.
     */
    private void showCallMethodOptions() {
        if (FeatureConfig.getBoolean("contacts_actionlessFavoritesEnabled")) {
            GsmContact contact = (GsmContact) selectedBuddy;
            ContactLookupHelper.openContactActions(contact, getActivity());
            return;
        }
        final GsmContact contactToFavorite = (GsmContact) selectedBuddy;
        boolean isPicked = false;
        FragmentManager fm = getFragmentManager();
        isPicked = ContactLookupHelper.showPhonePickerForContact(contactToFavorite,
                false, this, fm);

        // A shown picker keeps the screen open; its pick arrives in onItemSelected.
        if (isPicked) {
            // The selection is handled by the phone picker callback
            pickMode = PickMode.MODE_ACTION;
            return;
        } else if (!contactToFavorite.isOnline()) {
            if (contactToFavorite.getPhoneEntries().size() > 0) {
                contactToFavorite.setAccountName(contactToFavorite.getPhoneEntries().get(0).number);
                pickMode = PickMode.MODE_CALL;
                final GsmContact contactToEdit = (GsmContact) selectedBuddy;

                FavoritesTable contactsTable = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
                // Each flag is true when that action is not yet stored in favorites for this
                // contact.
                boolean enableFO = !contactsTable.isActionInFavorites((GsmContact) selectedBuddy, CallType.FRING_OUT_CALL);
                boolean enableGSM = !contactsTable.isActionInFavorites((GsmContact) selectedBuddy, CallType.GSM_VOICE_CALL);
                boolean enableText = false;
                // Text-out is offered only when the helper finds a contact method, and is disabled
                // when that method is already a favorite.
                if (ContactLookupHelper.getCallMethodForContact(contactToEdit) != null) {
                    enableText = !contactsTable.isActionInFavorites((GsmContact) selectedBuddy, ContactLookupHelper.getCallMethodForContact(contactToEdit));
                }

                boolean useGsmConfig = FeatureConfig.getBoolean("featureEnable_gsmCall");

                // options already stored in favorites are disabled
                HashMap<Integer, String> items = new HashMap<>();
                // Ids in disabledItems stay visible but cannot be chosen. Out-call (2) is always
                // listed, regular call (1) only when GSM calls are enabled.
                ArrayList<Integer> disabledItems = new ArrayList<>();
                items.put(2, getString(CallHelper.getCallLogTitleRes(contactToEdit.getPrimaryPhoneNumber(), R.string.favorites_fringout_call)));
                if (!enableFO)
                    disabledItems.add(2);

                if (useGsmConfig) {
                    items.put(1, getString(R.string.favorites_regular_call));
                    if (!enableGSM)
                        disabledItems.add(1);
                }
                if (ContactLookupHelper.getCallMethodForContact(contactToEdit) != null) {
                    items.put(4, getString(R.string.favorites_text_out));
                    if (!enableText)
                        disabledItems.add(4);

                }
                // The choice comes back in onOptionSelected under REQUESTCODE_METHOD_MENU.
                CustomDialogFragment fragment = CustomDialogFragment.createForListenerWithDisabled(items, REQUESTCODE_METHOD_MENU, this, getString(R.string.buddy_select_method), disabledItems);
                fragment.show(getFragmentManager(), null);
                return;
            } else if (contactToFavorite.getPhoneNumbers().size() > 0) {
                // With no phone entries, the first of getPhoneNumbers becomes the account name
                // with an EMAIL call type, and no dialog opens.
                contactToFavorite.setAccountName(contactToFavorite.getPhoneNumbers().get(0));
                contactToFavorite.setCallType(CallType.EMAIL);
            }
        } else if (contactToFavorite.isOnline()) {
            pickMode = PickMode.MODE_CALL;
            contactToFavorite.setAccountName(contactToFavorite.getSelectedPhoneEntries().get(0).number);
            ContactLookupHelper.showContactMethodDialog((GsmContact) selectedBuddy, getFragmentManager(), this);
        }
    }

    /**
     * Loads selectedBuddy from the database and opens its location through ContactsActionsHelper;
     * selectedBuddy must be set.
     */
    public final void openContact() {
        GsmContact contact = (GsmContact) selectedBuddy;
        contact.buildFromDatabase(contact.getContactId());
        ContactsActionsHelper.openLocation(contact, getActivity());
    }

    /**
     * Finishes with RESULT_OK and no data; callers in favorites mode rely on the stored favorite
     * rather than on a returned intent.
     */
    private void finishWithResult() {
        getActivity().setResult(Activity.RESULT_OK);
        getActivity().finish();
    }

    /**
     * Casts the host to KandyTitleActivity without a check, so only such hosts may attach this
     * fragment.
     */
    protected void updateTitleBar() {
        MenuTopFragment fragment = ((KandyTitleActivity) getActivity()).mTitleFragment;
        if (null != fragment) {
            fragment.refreshTitle();
        }
    }

    /**
     * Acts only in picker and new-chat modes on a KandyTitleActivity host, and only once an
     * adapter exists. An empty list with no filter hides the title search. Otherwise the search is
     * shown when showTitleSearch allows it, and title text is routed to setFilter.
     */
    protected final void updateTitleSearch() {
        if (contactsView == DisplayMode.ADD_TO_FAVORITE ||
                contactsView == DisplayMode.PICK_CONTACT_WITHOUT_CHOOSING_A_NUMBER ||
                newChatMode) {
            if (getActivity() instanceof KandyTitleActivity) {
                if (contactListAdapter != null) {
                    if (contactListAdapter.getCount() == 0 && TextUtils.isEmpty(filter)) {
                        ((KandyTitleActivity) getActivity()).mTitleFragment.hideSearch();
                    } else {
                        MenuTopFragment menuTopFragment = ((KandyTitleActivity) getActivity()).mTitleFragment;
                        if (showTitleSearch) {
                            menuTopFragment.showSearch();
                        }

                        menuTopFragment.setTextSelectionListener(new TextSelectionListener() {
                            @Override
                            public void onTextSelected(String query) {
                                setFilter(query);

                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Needs an adapter and the views cached in onCreateView. An empty list with no filter shows
     * the landing page for the view; modes not listed leave the pages as they were. A filter or a
     * non-empty list hides every landing page, and an empty filtered list shows the no-results
     * text.
     */
    private void updateEmptyState() {

        searchNoResultsText.setVisibility(View.GONE);

        if (contactListAdapter.getCount() == 0 && TextUtils.isEmpty(filter)) {
            if (contactsView == DisplayMode.ALL_CONTACTS) {
                // Only the ALL_CONTACTS branch hides the landing wheel.
                landingProgressWheel.setVisibility(View.GONE);
                contactsLandingPage.setVisibility(View.VISIBLE);
                favoritesLandingPage.setVisibility(View.GONE);
                fringLandingPage.setVisibility(View.GONE);
                mvasLandingPage.setVisibility(View.GONE);
            } else if (contactsView == DisplayMode.MVAS || contactsView == DisplayMode.SUB_BRAND_CONTACTS) {
                contactsLandingPage.setVisibility(View.GONE);
                favoritesLandingPage.setVisibility(View.GONE);
                fringLandingPage.setVisibility(View.GONE);
                mvasLandingPage.setVisibility(View.VISIBLE);
            } else if (contactsView == DisplayMode.FAVORITES || contactsView == DisplayMode.COMPATRIOT_CONTACTS) {
                contactsLandingPage.setVisibility(View.GONE);
                favoritesLandingPage.setVisibility(View.VISIBLE);
                fringLandingPage.setVisibility(View.GONE);
                mvasLandingPage.setVisibility(View.GONE);
            } else if (contactsView == DisplayMode.DID) {
                contactsLandingPage.setVisibility(View.GONE);
                favoritesLandingPage.setVisibility(View.GONE);
                fringLandingPage.setVisibility(View.VISIBLE);
                mvasLandingPage.setVisibility(View.GONE);
            } else if (contactsView == DisplayMode.FRING_CONTACTS) {
                contactsLandingPage.setVisibility(View.GONE);
                favoritesLandingPage.setVisibility(View.GONE);
                fringLandingPage.setVisibility(View.VISIBLE);
                mvasLandingPage.setVisibility(View.GONE);
                View fringLandingPageImage = fringLandingPage.findViewById(R.id.layoutFringLandingPageImage);
                TextView fringLandingPageText = (TextView) fringLandingPage.findViewById(R.id.layoutFringLandingPageText);
                fringLandingPageText.setTypeface(KandyApplication.getInstance().getFont(R.string.font_base_medium));
                if (fringLandingProgress != null) {
                    // Any pending checksum above 0 shows the spinner and loading text and returns
                    // early. The default -1 hides the spinner and shows the image with the normal
                    // text.
                    long checkSum = KandyApplication.getInstance().getStartPreferences().getLong("PENDING_SEND_ADRESS_BOOK_CHECKSUM", -1L);
                    if (0 < checkSum) {
                        fringLandingProgress.setVisibility(View.VISIBLE);
                        fringLandingPageImage.setVisibility(View.GONE);
                        fringLandingPageText.setText(R.string.fring_contacts_landing_text_loading);
                        return;
                    } else {
                        fringLandingProgress.setVisibility(View.INVISIBLE);
                    }
                }
                fringLandingPageImage.setVisibility(View.VISIBLE);
                fringLandingPageText.setText(R.string.fring_contacts_landing_text);
            }
        } else {
            contactsLandingPage.setVisibility(View.GONE);
            favoritesLandingPage.setVisibility(View.GONE);
            fringLandingPage.setVisibility(View.GONE);
            mvasLandingPage.setVisibility(View.GONE);
            if (contactListAdapter.getCount() == 0) {
                searchNoResultsText.setVisibility(View.VISIBLE);
                if (filter != null) {
                    // The filter is put into the search_no_results format string.
                    searchNoResultsText.setText(String.format(getResources().getString(R.string.search_no_results), filter));
                }
            }
        }
    }

    /**
     * Reloads when ShowOldBuddies changes; other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key) {
        if ("ShowOldBuddies".equals(key)) {
            reloadContactsOnUiThread(filter, contactsView);
        }
    }

    /**
     * Hook for subclasses to supply another adapter; this one gets newChatMode and this fragment.
     */
    protected ContactListAdapter createAdapter() {
        return new ContactListAdapter(getActivity(), getFragmentManager(), newChatMode, this);
    }

    /**
     * Each call builds a new adapter and attaches it, the header and the click listeners to the
     * list. It adds one more TextWatcher to the search box each time; setFilter ignoring unchanged
     * text keeps extra watchers from starting extra passes. The data load then runs on a worker
     * thread, and the redraw follows on the UI thread.
     */
    private void createBuddyListAdapter() {
        LogManager.logger.info(TAG + ":createBuddyListAdapterThread:  ");
        // The loading spinner appears only for these three views; updateEmptyState or
        // hideContactsLoading clears it later.
        if ((contactsView == DisplayMode.ALL_CONTACTS)
                || (contactsView == DisplayMode.ADD_TO_FAVORITE)
                || (contactsView == DisplayMode.PICK_CONTACT_WITHOUT_CHOOSING_A_NUMBER)) {
            if (contactsLoadingProgress != null) {
                contactsLoadingProgress.setVisibility(View.VISIBLE);
            }
        }
        contactListAdapter = createAdapter();

        Bundle args = getArguments();
        if (args != null) {
            // Avatars stay on unless the fragment arguments set is_show_avatar to false.
            boolean showAvatar = args.getBoolean("is_show_avatar", true);
            contactListAdapter.setAvatarsEnabled(showAvatar);
        }
        Intent intent = getActivity().getIntent();
        // Contacts already chosen by the host, passed as selectedContacts, are excluded from the
        // list.
        if (intent != null && intent.hasExtra("selectedContacts")) {
            contactListAdapter
                    .setExcludedIds((List) intent.getSerializableExtra("selectedContacts"));
        }
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_header, listView,
                false);
        this.listView.setHeaderView(view);

        listView.setHeaderDividersEnabled(true);
        listView.setAdapter(contactListAdapter);
        listView.setDividerHeight(0);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BuddyListFragment.this.onListItemClick(parent, view, position, id);
            }
        });
        // Stores the pressed row as selectedBuddy before the context menu is built from it.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                setSelectedBuddy((GsmContact) contactListAdapter.getItem(position));
                // Return false if popup should be shown
                return false;
            }
        });
        searchBoxText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                setFilter(s.toString());
            }
        });

        // The data load runs off the UI thread. Only after a favorites pick result is the current
        // filter passed on; other cases pass null.
        new Thread() {
            @Override
            public void run() {
                LogManager.logger.info("BuddyListFragment.runCreateBuddyListAdapterThread().new Thread() {...}:run:  ");
                if (activityRequestCode == REQUEST_PICK_CONTACT) {
                    reloadContactsAsync(filter, contactsView);
                } else {
                    reloadContactsAsync(null, contactsView);
                }
                // When the activity is gone or finishing, the UI update is skipped and the spinner
                // stays as it was.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LogManager.logger.info("BuddyListFragment.runCreateBuddyListAdapterThread().runOnUiThread");
                            if (contactListAdapter != null) {
                                // The section index is rebuilt before redrawing, then the empty
                                // state, spinner and title search are updated in turn.
                                contactListAdapter.rebuildIndex();
                                contactListAdapter.notifyDataSetChanged();
                                updateEmptyState();
                                hideContactsLoading();
                                updateTitleSearch();
                                LogManager.logger.info("BuddyListFragment.runCreateBuddyListAdapterThread().runOnUiThread finished");
                            } else {
                                LogManager.logger
                                        .info("BuddyListFragment.runCreateBuddyListAdapterThread().runOnUiThread:  mContactListAdapter == null");
                            }
                        }
                    });
                } else {
                    LogManager.logger.info("BuddyListFragment.runCreateBuddyListAdapterThread: before runOnUiThread getActivity() == null OR finishing");
                }
            }
        }.start();
    }

    /**
     * True only while a reload is running.
     */
    protected final boolean isReloading() {
        return reloading;
    }

    /**
     * getAll returns a new list holding the adapter's contacts and needs an adapter.
     * onSelectionChanged redraws the list and passes the change on to the host's listener.
     */
    @Nullable
    public final MultiSelectManager.ListCallback<GsmContact> getContactSelector() {
        return new MultiSelectManager.ListCallback<GsmContact>() {
            @Override
            @NonNull
            public List<GsmContact> getAll() {
                List<GsmContact> list = contactListAdapter.getContacts();
                return new ArrayList<>(list);
            }

            @Override
            public void onSelectionChanged() {
                if (contactListAdapter != null) {
                    contactListAdapter.notifyDataSetChanged();
                }
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged();
                }
            }
        };
    }

    /**
     * Null when the host does not implement SelectionListener or after onDetach.
     */
    @Nullable
    public final SelectionListener getSelectionListener() {
        return selectionListener;
    }

    /**
     * True only when a host listener exists and reports selection as enabled.
     */
    public final boolean isSelectionEnabled() {
        return (selectionListener != null && selectionListener.isEnabled());
    }

    /**
     * When the contact method at the chosen index is enabled, marks is_fring_user on resultIntent
     * and returns that entry's own user id; otherwise builds a user id from the chosen number.
     * Requires resultIntent to exist and the index to be valid for phones.
     */
    private String getUserIdForPhoneChoice(GsmContact contact, PhoneChoice choice, ArrayList<PhoneContactDetail> phones) {
        boolean isTransfer;
        if (!FeatureConfig.getBoolean("featureEnable_SMSText")
                && !FeatureConfig.getBoolean("feature_enable_call_transfer_to_external_number")) {
            isTransfer = true;
        } else {
            isTransfer = false;
        }
        if (ContactLookupHelper.isContactMethodEnabled(contact, choice.index, isTransfer)) {
            resultIntent.putExtra("is_fring_user", phones.get(choice.index).isFringUser());
            return phones.get(choice.index).getUserId().toString();
        }
        return new UserId(choice.number, ContactLookupHelper.isContactMethodEnabled(contact, choice.index, isTransfer) ? TServiceId.EOFServiceId : TServiceId.EServiceIdUnknown)
                .toString();
    }

    public static void noOp() {
    }

    /**
     * Has no methods; only whether choiceListener is set matters in onListItemClick.
     */
    public interface ChoiceListener {
    }

    /**
     * Implemented by a host activity to turn the list into a selector. onAttach picks it up, taps
     * go to onItemSelected while isEnabled is true, and getContactSelector forwards selection
     * changes.
     */
    public interface SelectionListener {
        void onSelectionChanged();

        /**
         * checks whether selection is enabled
         */
        boolean isEnabled();

        /**
         * checks whether given item is selected
         */
        boolean isSelected(GsmContact item);

        void onItemSelected(GsmContact item);
    }

    /**
     * Turns device address-book changes into reloads, at most one per 5 seconds. lastUpdateTime
     * starts at 0, so the first change always passes the time check.
     */
    private final class ContactsObserver extends ContentObserver {
        /**
         * last update time
         */
        private long lastUpdateTime = 0;
        /**
         * current change time
         */
        private long currentChangeTime = System.currentTimeMillis();

        public ContactsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            ContactManager buddyListManager = KandyApplication.getInstance().getCommConnection();
            boolean suspendUI = false;
            // With no ContactManager the update is suspended. Otherwise the manager decides
            // through isSynced, true while an address-book rewrite runs.
            if (buddyListManager == null) {
                suspendUI = true;
                LogManager.logger.info(TAG + ":ContactsObserver:onChange buddyListManager is null so suspending update since iot looks like user is exiting");
            } else {
                suspendUI = buddyListManager.isSynced();
            }
            // A change inside the window is dropped, not replayed later. With changes at t and
            // t+3s, only the first reloads; a third at t+6s reloads again.
            currentChangeTime = System.currentTimeMillis();
            long timeDiff = currentChangeTime - lastUpdateTime;
            LogManager.logger.info(TAG + ":ContactsObserver:onChange - diff = " + timeDiff + ", suspendUI = " + suspendUI);
            if (timeDiff > 5000L && !suspendUI) {
                lastUpdateTime = currentChangeTime;
                super.onChange(selfChange);
                reloadCurrentContacts();
            }
        }
    }

    /**
     * doInBackground loads the adapter with the current filter off the UI thread; onPostExecute
     * then rebuilds the index, redraws and updates the empty state on the UI thread.
     * refreshContactsAsync keeps only the newest instance running.
     */
    public final class FilterTask extends AsyncTask {

        @Override
        protected void onPostExecute(Object result) {
            Void value = (Void) result;
            if (contactListAdapter != null) {
                LogManager.logger.debug("BuddylistFragment:onPostExecute mFilterString=" + filter);
                contactListAdapter.rebuildIndex();
                contactListAdapter.notifyDataSetChanged();
                updateEmptyState();
            }
            super.onPostExecute(value);
        }

        @Override
        @Nullable
        protected Object doInBackground(Object[] params) {
            reloadContactsAsync(filter, contactsView);
            return null;
        }
    }

    /**
     * Values for the pickMode field: MODE_DEFAULT when no dialog is pending, MODE_CALL while a
     * method or contact-method dialog is open, MODE_ACTION while the phone picker is open.
     */
    public static final class PickMode {
        public static final int MODE_DEFAULT = 1;
        public static final int MODE_CALL = 2;
        public static final int MODE_ACTION = 3;
        private static final int[] MODES =
                new int[]{MODE_DEFAULT, MODE_CALL, MODE_ACTION};

        protected PickMode() {
        }
    }
}
