/*
 * Shows one contact's details as a list, with a top profile header, an action header (favorites,
 * DID label, chat, call, video or invite), and rows for phone numbers, emails, postal addresses,
 * shared media and location. The contact comes from the constructor, setContact or ContactContext,
 * and `reloadItems` flattens it into the shared `items` vector, which `ContactListAdapter` renders
 * by section type. `onCreateView` resolves the contact and calls `initView`, which needs
 * `rootView` to build headers and attach the adapter. After that, `onActivityCreated` restores the
 * contact from saved state, reloads items and may start a profile sync. `expandedIndex` and the
 * adapter's `selectedPosition` track which row's inline toolbar is open, and activity results,
 * permission results and menu callbacks feed back into `reloadItems` or `refreshView`.
 */
package com.talsatix.ui.frag;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatix.ContactFactory;
import com.talsatix.ContactManager;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.ProfileManager;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.TimelineAdapter;
import com.talsatix.UserId;
import com.talsatix.UserProfile;
import com.talsatix.chat.core.utils.PhoneNumberValidator;
import com.talsatix.command.CommandManager;
import com.talsatix.comm.answer.CallException;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactHint;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.contacts.NativeContactsSyncHandler;
import com.talsatix.db.FavoritesTable;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.dto.ContactRowDTO;
import com.talsatix.dto.DidDTO;
import com.talsatix.framework.BaseKandyFragment;
import com.talsatix.helpers.ActivityIntentHelper;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.helpers.EmailHelper;
import com.talsatix.helpers.InvalidNumberFilter;
import com.talsatix.helpers.UiHelper;
import com.talsatix.call.action.CallActionListener;
import com.talsatix.ui.listeners.PhonesListListener;
import com.talsatix.log.LogManager;
import com.talsatix.session2.ContactContext;
import com.talsatix.ui.FringersLocationActivity;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.addressbook.NumberListAdapter;
import com.talsatix.ui.layout.ContactInfoContactToolbarLayout;
import com.talsatix.ui.topbar.MenuTopFragment;
import com.talsatix.ui.widget.CustomDialogFragment;
import com.talsatix.ui.widget.ShapeLabelView;
import com.talsatix.ui.widget.TransparentProgressDialog;
import com.talsatix.util.PermissionUtils;
import com.tortanor.ui.BaseKandyActivity;
import com.tortanor.ui.NoBlurContactImageLoader;
import com.tortanor.ui.TimeLineActivity;
import com.tortanor.ui.UserProfileActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the dialog item listener so that the contact method dialogs opened with this fragment
 * as the callback report their choice to onOptionSelected.
 */
public class ContactInfoFragment extends BaseKandyFragment implements CustomDialogFragment.ItemClickListener {
	/**
	 * Prefix for the log lines written by the call and video call button callbacks.
	 */
	static final String TAG = "ContactInfoFragment";


	/**
	 * Callback that reloads the contact once the address book sync has finished.
	 */
	public interface RefreshCallback {
		/**
		 * Used only by the edit-contact result path, which calls it on the UI thread after the
		 * address book sync finishes and only while the fragment is still attached.
		 */
		void onRefresh();
	}


	/**
	 * Row types of the contact details list; the list view type is the value minus one.
	 */
	protected final static class SectionType {
		/**
		 * The values start at 1 so that value minus one gives list view types 0 to 7, which stay
		 * below the count of 8 returned by getViewTypeCount.
		 */
		public static final int SECTION_NONE = 1;
		public static final int SECTION_EMAIL = 2;
		public static final int SECTION_PHONE = 3;
		public static final int SECTION_ADDRESS = 4;
		public static final int SECTION_DIVIDER = 5;
		public static final int SECTION_HEADER = 6;
		public static final int SECTION_SHARED_MEDIA = 7;
		public static final int SECTION_LOCATION = 8;
		/**
		 * Kept in ascending numeric order; fromOrdinal scans it and getViewTypeCount uses its
		 * length, so a new section needs an entry here.
		 */
		private static final int VALUES[] = {SECTION_NONE, SECTION_EMAIL, SECTION_PHONE, SECTION_ADDRESS, SECTION_DIVIDER, SECTION_HEADER, SECTION_SHARED_MEDIA, SECTION_LOCATION};

		public static int[] values(){
			// Returns a copy so that callers cannot change the shared array that fromOrdinal and
			// the view type count depend on.
			return VALUES.clone();
		}

		@NonNull
		public static int fromOrdinal(final int value){
			for(int item : SectionType.values()){
				if (item-1 == value){
					return item;
				}
			}
			return SectionType.SECTION_NONE;
		}
	}


	@Nullable
	protected GsmContact contact;
	/**
	 * The list that holds both header views and the adapter rows, so list positions are offset by
	 * the header count.
	 */
	ListView listView;
	/*package*/ ContactListAdapter adapter;
	/*package*/ String selectedName;
	/**
	 * Assigned in setupContactDetails; while it is still null, setLastSeenVisible and
	 * setLastSeenText do nothing.
	 */
	TextView lastSeenView;
	/*package*/ TransparentProgressDialog progressDialog;
	/**
	 * Taken from contact.isInvitable() in initView, and decides the invite text on the plus image
	 * and whether the header invite button is enabled.
	 */
	private boolean isFringer;
	/**
	 * Base font loaded in initView and reused for header texts, the progress message and the row
	 * SMS action.
	 */
	protected Typeface typeface;
    @NonNull
    protected Vector<ListItem> items = new Vector<>();
    /*package*/ int expandedIndex = -1;
    /**
     * Inflated layout that initView, refreshView, the image loaders and the profile sync look
     * views up in.
     */
    protected View rootView;
	/*package*/ View inviteFooter;

	/**
	 * Details header from setupContactDetails; refreshView rewrites its contact name when the
	 * contact changes.
	 */
	private View headerView;
	/**
	 * Created lazily by reloadItems for online contacts; once present, it gets the first chance at
	 * activity results, provides the shared media row view, and is refreshed on resume and menu
	 * creation.
	 */
	private SharedMediaManager sharedMediaFragment;
	/**
	 * Last menu passed to onCreateOptionsMenu, kept so the shared media selection callback can
	 * show or hide the send item.
	 */
	private Menu optionsMenu;


	/* Empty constructor for re-creating this fragment from a bundle */
    public ContactInfoFragment() {
    }

	/**
	 * The contact is kept only in the field; after the system recreates the fragment the empty
	 * constructor runs and the contact is rebuilt from the USER_ID and DEVICE_CONTACT_ID values
	 * saved in onSaveInstanceState.
	 */
	public ContactInfoFragment(final GsmContact userProfile) {
		contact = userProfile;
	}

    /**
     * Swaps the contact and rebuilds the rows at once; reloadItems dereferences the contact, so a
     * non-null profile is required.
     */
    public final void setContact(GsmContact profile){
        contact = profile;
        reloadItems();
    }

    @Nullable
	@Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Returns no view when the host activity is already finishing, so no layout is inflated
        // for a closing screen.
        if (getActivity() != null && getActivity().isFinishing()){
		  LogManager.logger.e("Unexpected fragment behaviour: fragment onCreateView after activity destroy");
		  return null;
	    }
		LogManager.logger.a("ContactInfoFragment:onCreateView");
		// A fragment built with the empty constructor picks up whatever contact ContactContext
		// currently holds.
		if(contact == null){
			contact = ContactContext.getContact();
		}
		// A non-local contact that has no device contact id yet (-1) but has a user id is matched
		// to a device contact through the user id's name as a phone number, so later checks such
		// as contactId > 0 can see it.
		if(contact != null && contact.getContactId() == -1L && !contact.isLocal()
                && contact.getUserId() != null){
			final long id = GsmContact.getContactIdFromPhoneNumber(contact.getUserId().getName());
			contact.setContactId(id);
		}
		// With no contact from any source there is nothing to show, so the host activity is closed
		// and no view is returned.
		if(contact == null) {
			getActivity().finish();
			return null;
		}
		// Needed so onCreateOptionsMenu is called and optionsMenu is captured for the shared media
		// send item.
		setHasOptionsMenu(true);

		// A fresh view starts with every row collapsed.
		expandedIndex = -1;
        rootView = inflater.inflate(R.layout.contact_info_frag, container, false);
        // initView looks up its widgets in rootView, so rootView must be assigned before this
        // call.
        initView();
        return rootView;
    }

    @Override
    public void onResume() {
        LogManager.logger.a("ContactInfoFragment:onResume");
        // Collapses any expanded toolbar, redraws the name, list and last seen state, then
        // rebuilds the menu and shared media content in case they changed while paused.
        expandedIndex = -1;
        refreshView();
        getActivity().supportInvalidateOptionsMenu();
	    if (sharedMediaFragment != null) {
		    sharedMediaFragment.refreshContent();
	    }
        super.onResume();
    }

	@Override
	public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    LogManager.logger.a("ContactInfoFragment::onActivityCreated userId = "+contact);
	    // The same guard as in onCreateView: no restore or list building once the activity is
	    // finishing.
	    if (getActivity() != null && getActivity().isFinishing()){
		    LogManager.logger.e("Unexpected fragment behaviour: fragment onActivityCreated after activity destroy");
            return;
	    }
	    // Reads back the keys written by onSaveInstanceState; getLong returns 0 for a missing key,
	    // so loadContactById is used only when a positive device id was saved and loadContact
	    // otherwise.
	    if (savedInstanceState != null) {
		    final Long contactIdFromSavedInstance = savedInstanceState.getLong("DEVICE_CONTACT_ID");
		    final String userIdFromSavedInstance = savedInstanceState.getString("USER_ID");
		    LogManager.logger.a("ContactInfoFragment::onActivityCreated saved instance "+userIdFromSavedInstance);
		    if (userIdFromSavedInstance != null){
				try {
					final UserId userId = new UserId(userIdFromSavedInstance);
				    if (contactIdFromSavedInstance > 0){
					    ContactContext.loadContactById(userId, contactIdFromSavedInstance);
				    }else{
					    ContactContext.loadContact(userId, null);
				    }
				    contact = ContactContext.getContact();
				} catch (CallException e){
				    LogManager.logger.d("ContactInfoFragment::onActivityCreated failed to parse userid=" + userIdFromSavedInstance);
			    }
		    }
	    }
		// Only contacts stored in the device address book (positive id) get an edit button in the
		// top bar; it opens the native editor through openEditContact.
		if(contact != null && contact.getContactId() > 0) {
			final MenuTopFragment topFragment = (MenuTopFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.menu_top_id);
			final LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.menu_top_buttons, null);
			final ImageButton button = (ImageButton)layout.findViewById(R.id.right_button);
			button.setImageResource(R.drawable.ic_menu_edit);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					openEditContact();
				}
			});
			topFragment.setCustomView(layout);
		}

	    // Builds the rows now that the contact is final for this view, which also runs
	    // refreshView.
	    reloadItems();
	    // Either profile sync flag starts a download of the remote profile image and name, which
	    // may replace the contact when it arrives.
	    if(FeatureConfig.getBoolean2("feature_enable_profile_name_sync")
		    || FeatureConfig.getBoolean2("feature_enable_profile_image_sync")) {
		    syncUserProfile();
	    }

	    // When storage read permission is already held, contacts permission is requested with code
	    // 5551; the result handler runs syncUserProfile again after that request.
	    if(PermissionUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
		    ContactsManager.requestContactsPermissionsFromFragment(ContactInfoFragment.this, 5551);
	    }

    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
	    // Dereferences the contact and its user id, so the fragment must not be saved before a
	    // contact with a user id has been set.
	    final String userIdString = contact.getUserId().toString();
	    outState.putString("USER_ID", userIdString);
	    outState.putLong("DEVICE_CONTACT_ID", contact.getContactId());
	    LogManager.logger.a("ContactInfoFragment::onSaveInstanceState saved instance "+"userId"+contact.getUserId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateContextMenu(@NonNull final ContextMenu menu, final View v, @Nullable final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The context menu is offered only when the favorites section is enabled and the long
		// press carries adapter menu info.
		final boolean isFavoritesEnabled = FeatureConfig.getBoolean2("contacts_showFavoritesSection");
		if (menuInfo == null || !isFavoritesEnabled) {
			return;
		}

		final int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		// The pressed row's label becomes both the menu title and selectedName, which the "add"
		// action later uses.
		selectedName = ((ListItem) adapter.getItem(position)).label;
		menu.setHeaderTitle(selectedName);

		// Contacts not stored on the device (negative id) get only the title and no favorite
		// actions.
		if(contact.getContactId() < 0) {
			return;
		}

		final FavoritesTable favoritesTable = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
		if(isFavoritesEnabled) {
			final boolean isFavoritesAsActions = FeatureConfig.getBoolean2("contacts_actionlessFavoritesEnabled");
			// In actionless mode favorite status belongs to the whole contact; otherwise it is
			// checked for the specific detail label that was pressed.
			final boolean isFavorite = ((FeatureConfig.getBoolean2("contacts_actionlessFavoritesEnabled")) ? favoritesTable.hasFavorite(contact.getContactId()) : favoritesTable.hasFavoriteByDetail(contact.getContactId(), selectedName));
			// Item id Menu.NONE+1 (1) means remove and Menu.NONE (0) means add. Actionless and
			// favorite shows only remove, actionless and not favorite shows only add, and
			// non-actionless mode always shows add.
			if(isFavorite && isFavoritesAsActions) {
				menu.add(Menu.NONE, Menu.NONE+1, Menu.NONE, getString(R.string.remove_from_favorites));
			}

			if(!isFavorite || isFavorite && !isFavoritesAsActions){
				menu.add(Menu.NONE, Menu.NONE, Menu.NONE, getString(R.string.contact_info_add_to_favorites));
			}
		}
    }

    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem item) {
        // The ids match those added in onCreateContextMenu: 0 starts the add-to-favorites flow and
        // 1 removes the contact from favorites.
        switch (item.getItemId()) {
            case Menu.NONE:
                // The pressed detail becomes the account name before any action runs.
                contact.setAccountName(selectedName);
	            // In actionless mode the contact actions open directly, with no number picker.
	            if(FeatureConfig.getBoolean2("contacts_actionlessFavoritesEnabled")){
		           unlinkContact();
	            } else {
		            // Otherwise the user picks a phone number first; when the picker is not shown
		            // the first phone entry is used instead.
		            if (!ContactLookupHelper.showPhonePickerForContact(contact, false, new PhonesListListener() {
			            @Override
			            public void onItemSelected(final int position, @NonNull final PhonesListFragment.PhoneChoice phoneChoice) {
				            // For an offline contact, the user id is rebuilt from the chosen
				            // number in normalized form, keeping the original service id.
				            if(!contact.isOnline()){
					            final UserId currUserId = contact.getUserId();
					            final String normalizedNumber =
							            GsmContact.normalizePhoneNumber(phoneChoice.number);
					            contact.setUserId(new UserId(
							            normalizedNumber,
							            currUserId.getServiceId()));
				            }
				            contact.setAccountName(GsmContact.normalizePhoneNumber(phoneChoice.number));
				            // The method dialog reports back through onOptionSelected on this
				            // fragment.
				            ContactLookupHelper.showContactMethodDialog(contact, getFragmentManager(), ContactInfoFragment.this);
			            }
		            }, getFragmentManager())) {
			            // Reads the first phone entry, so this fallback needs the contact to have
			            // at least one phone number.
			            contact.setAccountName(contact.getPhoneEntries().get(0).number);
			            ContactLookupHelper.showContactMethodDialog(contact, getFragmentManager(), this);
		            }
	            }

                break;
            case Menu.NONE+1:
	            deleteContact();
                break;
        }
        // Every item is reported as handled, including ids this fragment did not add.
        return true;
    }

	/**
	 * Without WRITE_CONTACTS the call only logs and returns; with it, the native editor opens
	 * under request code 1, which onActivityResult treats as the edit flow.
	 */
	public final void openEditContact() {
		if (!PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS)) {
			LogManager.logger.e("ContactInfoFragment:openEditContact no WRITE_CONTACTS permission");
			return;
		}
		final Intent editIntent = new Intent(Intent.ACTION_EDIT);
		editIntent.setData(contact.getContactUri());
		startActivityForResult(editIntent, 1);
	}

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        // Shared media gets the result first, and a result it handles skips both cases below and
        // the super call.
        if(sharedMediaFragment != null) {
            boolean isHandled = sharedMediaFragment.onActivityResult(requestCode,resultCode,data);
            if(isHandled){
				return;
            }
        }
		switch(requestCode) {
		    // Request code 0, logged as the return from adding a contact. The new contact id is
		    // read from the returned URI, and -1 (no data or no id) exits without calling super.
		    case 0:
				LogManager.logger.b("ContactInfoFragment:onActivityResult back from add contact");

				long contactId = -1;
				if(data != null){
					contactId = GsmContact.getContactIdFromUri(data.getData());
				}
				if(contactId == -1){
					return;
				}

				final UserId userId = contact.getUserId();
				if (contactId >= 0) {
					// Without contacts permission the native record cannot be read, so the sync
					// below is skipped.
					if (!ContactsManager.hasContactsPermissions()) {
						LogManager.logger.e("ContactInfoFragment:refreshAddedContactUI no CONTACTS permissions");
						break;
					}
					// Rebuilds the contact from the new device record while keeping the user id it
					// had before it was saved.
					contact = ContactFactory.createContact(contact.getDisplayName(), (int)contactId, contact.isOnline());
					contact.buildFromDatabase(contactId);
					contact.setUserId(userId);

					//sync the newly added contact to backend
					final String nativeDisplayName = contact.getDisplayName();
					// The first phone entry in normalized form is the key for both the hint and
					// the sync map, so the saved contact must have at least one phone number.
					final String nativeNormalizedAddress = GsmContact.normalizePhoneNumber(contact.getPhoneEntries().get(0).number);
					// One hint ties the user id to the address book number, and the nested map
					// holds normalized number, then device contact id, then native contact; the
					// sync handler adds them and commits with true.
					final ArrayList<ContactHint> hints = new ArrayList<>();
					final ContactHint hint = new ContactHint();
					hint.setUserId(userId);
					hint.setAddressBookDetail(nativeNormalizedAddress);
					hints.add(hint);
			        final CopyOnWriteArrayList<ContactHint> synchedHints = new CopyOnWriteArrayList<>(hints);
			        final NativeContactsSyncHandler.NativeContact nc = new NativeContactsSyncHandler.NativeContact(nativeDisplayName,nativeNormalizedAddress,
			        		contact.getPhoneEntries().get(0).type.toInt(), contactId);
			        final HashMap<String,HashMap<Long, NativeContactsSyncHandler.NativeContact>> map = new HashMap<>();
			        final HashMap<Long, NativeContactsSyncHandler.NativeContact> byContactId = new HashMap<>();
			        byContactId.put(contactId, nc);
			        map.put(nativeNormalizedAddress, byContactId);
			        final NativeContactsSyncHandler handler = new NativeContactsSyncHandler();
			        handler.addNewContacts(synchedHints, map);
			        handler.commit(true);
			        // The same hints and map are passed on to the comm connection's
			        // removeAlienContacts.
			        KandyApplication.getInstance().getCommConnection().removeAlienContacts(hints, map);

			        // Updates the display name cached in the events table for this user id so
			        // timeline entries show the saved name.
			        final EventsTable table = (EventsTable)KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
			        table.updateCachedDisplayName(contact.getDisplayName(), contact.getUserId());
			        // Records the user id in the application's fringer id collection before the
			        // rows are rebuilt.
			        KandyApplication.getInstance().getFringerIds().add(userId);
			        reloadItems();
				}
				break;
		    // Request code 1 returns from the native editor started by openEditContact; the
		    // contact is reloaded only after an address book sync completes.
		    case 1:
				LogManager.logger.b("ContactInfoFragment:onActivityResult back from edit contact");
		    	contactId = contact.getContactId();
		    	LogManager.logger.b("ContactInfoFragment onContactChanged: " + contactId);
				if (contactId != contact.getContactId()) {
					LogManager.logger.b("ContactInfoFragment:: onContactChanged diffrent contact chnaged:" + contactId + " - this contct: " + contact.getContactId());
					break;
				} else{
			    	// Marks the contact unbuilt, rebuilds it from the database under its own id,
			    	// updates the cached display name and rebuilds the rows.
			    	final RefreshCallback refreshCallback = new RefreshCallback() {
					@Override
					public void onRefresh() {
						contact.markUnbuilt();
						contact.buildFromDatabase(contact.getContactId());
				      	final EventsTable table = (EventsTable)KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
				      	table.updateCachedDisplayName(contact.getDisplayName(), contact.getUserId());
				      	reloadItems();
					}
		        };
		        // A progress dialog covers the sync and is cancelled from the sync-finished
		        // callback.
		        final TransparentProgressDialog syncDialog = TransparentProgressDialog.
		                showMessage(getActivity(),
		                        getString(R.string.more_settings_sync_ab_progrees_text));
		        LogManager.logger.b("ContactInfoFragment:autoSyncContacts: adding observer");
		        // The listener is registered before the update command runs, so a sync that
		        // finishes quickly still reaches it.
		        KandyApplication.getInstance().getCommConnection().addListener(new ContactManager.EmptyContactsListener() {
		           ContactManager.ContactEventListener listener;

		          @Override
		          public void onSyncFinished() {
		              // The listener keeps a reference to itself so the UI-thread runnable can
		              // remove it, which makes it fire only once.
		              listener = this;
		              KandyApplication.getInstance().runOnUiThread(new Runnable() {
		                @Override
		                public void run() {
		                  // Skips the refresh if the fragment has been detached, but still removes
		                  // the listener and cancels the dialog.
		                  if(getActivity() != null && isAdded() && refreshCallback != null){
		                      refreshCallback.onRefresh();
		                  }
		                  LogManager.logger.b("ContactInfoFragment.autoSyncContacts().new SimpleBuddyListListener() {...}.onSyncFinished().new Runnable() {...}:run:  removing observer");
		                  KandyApplication.getInstance().getCommConnection().removeListener(listener);
		                  syncDialog.cancel();
		                }
		              });
		          }
		        });
		        CommandManager.getInstance().execute(CommandManager.CommandType.UPDATE_ADDRESS_BOOK.toString());
				}
		        break;
		}
        // Reached by both handled cases (except the early returns in case 0) and by every other
        // request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Called when the Fragment is created to load the user profile information
     * and set up the listview and adapter for the list of user id/phone/email.
     */
	protected void initView() {
		// Loaded before anything else because the header and row views below use it.
		typeface = KandyApplication.getInstance().getFont(R.string.font_base_normal);

		if (contact == null) {
			contact = ContactContext.getContact();
			if (contact == null) {
				LogManager.logger.e("ContactInfoFragment:initView contact not found");
				return;
			}
		}

		// With profile sync enabled, the contact's remote record is refreshed before its state is
		// read for the header.
		if (FeatureConfig.getBoolean2("feature_enable_profile_image_sync")
				|| FeatureConfig.getBoolean2("feature_enable_profile_name_sync")){
			contact.refreshFringRecord();
		}

		isFringer = contact.isInvitable();

		// The top profile layout is added as the first non-selectable header, and
		// setupContactDetails adds a second, so the click handler must subtract the header count.
		listView = (ListView) rootView.findViewById(R.id.listPhones);

		//setup top layout
		final View contactInfoTopProfileLayout = getActivity().getLayoutInflater().inflate(R.layout.contact_info_top_profile_layout, null);
		listView.addHeaderView(contactInfoTopProfileLayout, null, false);

		setupContactDetails(listView, isFringer);

		TextView contactNameTextView = (TextView) rootView.findViewById(R.id.txtContactName);
		contactNameTextView.setTypeface(typeface);
		contactNameTextView.setText(contact.getName());

		ImageView imgUserImage = (ImageView) rootView.findViewById(R.id.imgUserImage);
		loadContactImage(contact, imgUserImage);

		ImageView imgPlus = (ImageView) rootView.findViewById(R.id.imgPlus);

		TextView txtPlusDescription = (TextView) rootView.findViewById(R.id.txtPlusDescription);
		txtPlusDescription.setTypeface(typeface);

		TextView txtStorylineDescription = (TextView) rootView.findViewById(R.id.txtStorylineDescription);
		txtStorylineDescription.setTypeface(typeface);

		// Captured by the send and timeline click handlers below; true when the contact is online
		// or linked.
		final boolean isSendPlusAllowed = contact.isOnline() || contact.isLinked();

		listView.setOnCreateContextMenuListener(this);

		// Contacts not stored on the device show "add contact" on the plus image. Invitable ones
		// that cannot receive content (and action mode is not "native") show invite, which opens
		// the location flow. All others get an empty description.
		if (contact.getContactId() < 0){
			txtPlusDescription.setText(R.string.contact_info_add_contact);
			imgPlus.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addContact();

				}
			});
		}else{
			if (isFringer && !isSendPlusAllowed && !FeatureConfig.getString("contacts_actionMode").equals("native")){

				txtPlusDescription.setText(R.string.contact_info_invite_to_fring);
				imgPlus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactsActionsHelper.openLocation(contact, getActivity());
					}
				});

			} else {
				txtPlusDescription.setText("");
				// SHOW and HIDE both remove the plus image, DISABLE swaps in the no-add image, and
				// any other mode value leaves it as it is.
				switch (FeatureConfig.getString("featureShow_invite_UIVisabilityMode")) {

				case "SHOW":
				case "HIDE":
					imgPlus.setVisibility(View.GONE);
					break;

				case "DISABLE":
					imgPlus.setImageResource(R.drawable.contact_info_noaddplus);
					break;
				}
			}
		}

		// Timeline and send buttons appear only when shouldShowTimelineButton allows it and no
		// action bar is used; otherwise the timeline area is made invisible so it keeps its space.
		if (shouldShowTimelineButton() && !FeatureConfig.getBoolean2("use_action_bar")){
			if (FeatureConfig.getBoolean2("featureShow_send_button_in_contact_info")) {

				final ImageView imgSendPlus = (ImageView) rootView.findViewById(R.id.sendPlusButton);
				imgSendPlus.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendPlus(isSendPlusAllowed);
					}
				});
			} else {
				((LinearLayout) rootView.findViewById(R.id.sendPlusButtonWrapper)).setVisibility(View.GONE);
			}

			ImageView imgTimeline = (ImageView)rootView.findViewById(R.id.timelineButton);
			imgTimeline.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							startSendPlus(isSendPlusAllowed);
						}
					});

		} else {
			View timelineView = rootView.findViewById(R.id.timelineView);
			timelineView.setVisibility(View.INVISIBLE);

			txtStorylineDescription.setVisibility(View.INVISIBLE);
			((LinearLayout) rootView.findViewById(R.id.sendPlusButtonWrapper)).setVisibility(View.GONE);
		}
		((LinearLayout) rootView.findViewById(R.id.blockButtonWrapper)).setVisibility(View.GONE);

		// The invite footer is offered only to offline contacts when its feature flag is on.
		if(FeatureConfig.getBoolean2("featureShow_invite_button_in_contact_info")
				&& !contact.isOnline()) {
			if(inviteFooter == null) {
				inviteFooter = LayoutInflater.from(getActivity()).inflate(R.layout.contact_info_invite_button_footer, null);
				listView.addFooterView(inviteFooter);
				inviteFooter.setVisibility(View.GONE);
				final Button btnInvite = (Button)inviteFooter.findViewById(R.id.contact_info_invite_btn);
				final String firstString = getResources().getString(R.string.contact_info_invite_to_fring);
				final String secondString = getResources().getString(R.string.fringout_invite_to_fring_prompt);
				final float btnBigTextSize = getResources().getDimension(R.dimen.contact_info_btn_big_text_size);
				// Ratio of the small to the big text size; for example 12 and 18 give about 0.67,
				// so the second line is drawn at two-thirds of the first.
				final float sizePercent = getResources().getDimension(R.dimen.contact_info_btn_text_size) / btnBigTextSize;
				final int firstStringLength = firstString.length();
				final int secondStringLength = secondString.length();

				// The text is both strings joined by a newline, so its length is first + 1 +
				// second. For "Invite" (6) and "Free" (4) the length is 11: the first span covers
				// 0 to 6 and the second covers 6 to 11, including the newline.
				final Spannable resultText = new SpannableString(firstString + '\n' + secondString);
				resultText.setSpan(new RelativeSizeSpan(1f), 0, firstStringLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				resultText.setSpan(new RelativeSizeSpan(sizePercent), firstStringLength, firstStringLength+secondStringLength+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				// Removing the button's transformation method, such as all caps, keeps the spanned
				// text exactly as built.
				btnInvite.setTransformationMethod(null);
				btnInvite.setText(resultText);
				btnInvite.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactsActionsHelper.openLocation(contact, getActivity());
					}
				});
			}
			// The footer stays hidden unless the contact has a mobile address; refreshView can
			// reveal it later but never hides it again.
			if(contact.hasMobileAddress()){
				inviteFooter.setVisibility(View.VISIBLE);
			}
		}


		// The adapter survives view recreation and is attached again only if the list is not
		// already using it.
		if (adapter == null) {
			adapter = new ContactListAdapter();
		}
		if (adapter != listView.getAdapter()){
			listView.setAdapter(adapter);
		}
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView, @NonNull final View view, final int position, long id) {
				LogManager.logger.b("UserProfileActivity:onSelectionItemClick:"+position);

				// Row taps do anything only when both calls and PSTN calls are enabled.
				if(FeatureConfig.getBoolean2("featureEnable_calls")
					&& FeatureConfig.getBoolean2("featureEnable_PSTNCall")) {
					final ContactInfoContactToolbarLayout toolbarLayout;
					if(FeatureConfig.getBoolean2("feature_enable_contact_toolbar_in_contact_info")) {
						toolbarLayout = ((ContactInfoContactToolbarLayout) view.findViewById(R.id.toolbar));
					} else {
						toolbarLayout = null;
					}
					// With the two headers, list position 2 maps to items index 0.
					final int itemPosition = position - listView.getHeaderViewsCount(); // remove headers from count
					final ListItem item = (ListItem) adapter.getItem(itemPosition);

					if (item == null) {
						LogManager.logger.d("ContactInfoFragment:setOnItemClickListener()..onClick() item is null - do nothing");
						return;
					}

					// Section header rows ignore taps.
					if (item.sectionType == SectionType.SECTION_HEADER) {
						return;
					}

					// Email rows open the mail composer, invalid numbers show a toast, and other
					// rows expand or collapse the inline toolbar.
					if(item.isSelfEmail) {
						final Intent i = EmailHelper.createEmailIntent(new String[]{item.label},null,null);
						getActivity().startActivity(i);
					} else if (item.isInvalidNumber()) {
						Toast.makeText(KandyApplication.getInstance().getAppContext(), getResources().getString(R.string.contact_info_invalid_number_text), Toast.LENGTH_LONG).show();
					} else {
						if(toolbarLayout != null) {
							// A linked contact's toolbar is built for its user id name and always
							// treated as a fringer; otherwise the tapped label is used and counts
							// as a fringer if the row says so or the contact has that number
							// selected.
							if (contact.isLinked()){
								expandedIndex = ContactInfoContactToolbarLayout.setupContactInfoToolbar(getActivity().getSupportFragmentManager(), contact,
										contact.getUserId().getName(), true, toolbarLayout, position, expandedIndex,
										listView, view, getActivity(), (items.size() == 1), ContactInfoFragment.this);

							} else {
								final String label = items.get(itemPosition).label;
								final boolean isFringer = items.get(itemPosition).isFringer || contact.hasSelectedNumber(label);
								expandedIndex = ContactInfoContactToolbarLayout.setupContactInfoToolbar(getActivity().getSupportFragmentManager(), contact,
										label, isFringer, toolbarLayout, position, expandedIndex,
										listView, view, getActivity(), (items.size() == 1), ContactInfoFragment.this);
								// The toolbar is tagged with the current item count; getView
								// compares this tag to the count to decide whether an expanded
								// toolbar can be reused.
								if (expandedIndex >= 0) {
									toolbarLayout.setTag(items.size());
								}
							}
							// Keeps the adapter's selected row in step with the toolbar that was
							// just expanded or collapsed.
							adapter.setSelectedPosition(expandedIndex);
						}
					}
				} else {
					LogManager.logger.b("UserProfileActivity:onSelectionItemClick: no action taken! ");
				}
			}
		});
	}

    /**
     * Loads the small image only; the large one is looked up inside when the large icon feature is
     * on.
     */
    private void loadContactImage(GsmContact contact, ImageView imgSmall){
        LogManager.logger.b("ContactInfoFragment : loadImage(contact: " + contact +", imgSmall:" + imgSmall+ ")");
        loadContactImageWithLarge(contact, imgSmall, null);
    }

    /**
     * With the large icon feature, both views go to a loader, with the large view taken from
     * rootView if none was passed. Otherwise only the small view is filled through the shared
     * config, using this fragment's contact field.
     */
    private void loadContactImageWithLarge(GsmContact contact, ImageView imgSmall, @Nullable ImageView imgLarge){
        LogManager.logger.b("ContactInfoFragment : loadImage(contact: " + contact +", imgSmall:" + imgSmall +", imgLarge: " + imgLarge+")");

        if(FeatureConfig.getBoolean2("featureShow_large_contact_icon_in_contact_info")) {

            if(imgLarge == null){
                imgLarge = (ImageView)rootView.findViewById(R.id.imgUserLargeImage);
            }

            final NoBlurContactImageLoader loader = new NoBlurContactImageLoader(contact, imgSmall, imgLarge);
            loader.loadImage();
        } else {
            KandyApplication.getInstance().getSharedConfig().displayContactImage(Long.toString(this.contact.getContactId()),
                    this.contact.getUserId(), imgSmall);
        }
    }

    /**
     * Puts placeholder images in both views before reloading, so a deleted profile image does not
     * stay on screen.
     */
    private void resetContactProfileImage(final GsmContact gsmContact) {
        LogManager.logger.b("ContactInfoFragment : resetContactProfileImage(contact: " + gsmContact + ", imgSmall:null, imgLarge: null)");
        final ImageView imgSmall = (ImageView) rootView.findViewById(R.id.imgUserImage);
        final ImageView imgLarge = (ImageView) rootView.findViewById(R.id.imgUserLargeImage);
        if (imgSmall != null) {
            imgSmall.setImageResource(R.drawable.call_screen_avatar);
        }
        if (imgLarge != null) {
            imgLarge.setImageResource(R.drawable.profile_image_bg);
        }
        // When both contact images are used, the small view is made visible before loading.
        if (FeatureConfig.getBoolean2("contacts_useBothContactImages")) {
            imgSmall.setVisibility(View.VISIBLE);
        }
        loadContactImageWithLarge(gsmContact, imgSmall, imgLarge);
    }

    /**
     * A default DID hides the label and shows the "assign" text; any other DID shows the contact
     * profile's label in white with the "edit" text. In both cases the background comes from
     * info.color, which must be a string Color.parseColor accepts, such as "#FF0000".
     */
    private void bindDidLabel(@Nullable final ShapeLabelView shapeLabel, @Nullable final TextView editDidTextView, @NonNull final DidDTO info) {
        if (info.isDefault) {
            if (shapeLabel != null) {
                shapeLabel.setVisibility(View.GONE);
            }
            if (editDidTextView != null) {
                editDidTextView.setText(Html.fromHtml(getString(R.string.assign_did_text)));
            }
        } else {
            if (shapeLabel != null) {
                shapeLabel.setVisibility(View.VISIBLE);
                shapeLabel.setTextColor(getResources().getColor(R.color.white));
                shapeLabel.setText(contact.getProfile().label);
            }
            if (editDidTextView != null) {
                editDidTextView.setText(Html.fromHtml(getString(R.string.edit_did)));
            }
        }
        if (shapeLabel != null) {
            shapeLabel.setBackgroundColor(Color.parseColor(info.color));
        }
    }

  /**
   * Opens the timeline for a phone number picked by the user, or directly when no picker is shown;
   * fromAction is passed on to the picker.
   */
  private void sendPlus(final boolean fromAction){

	  if (!ContactLookupHelper.showPhonePickerForContact(contact, fromAction, new PhonesListListener() {
		  @Override
		  public void onItemSelected(final int position, @NonNull final PhonesListFragment.PhoneChoice phoneChoice) {
			  // For an online contact the picked entry's own user id is used when that entry is a
			  // fring user.
			  if(contact.isOnline()) {
				  final PhoneContactDetail detail = contact.findPhoneEntry(phoneChoice.number);
				  if (detail.isFringUser()) {
					  contact.setUserId(detail.getUserId());
				  }
			  }
			  ContactsActionsHelper.startTimelineForContact(contact, getActivity(), TimelineAdapter.TimelineFilter.ALL);
		  }
	  }, getFragmentManager())) {
		  ContactsActionsHelper.startTimelineForContact(contact, getActivity(), TimelineAdapter.TimelineFilter.ALL);
	  }

  }

  final void refreshView() {
	  // Does nothing before the view exists or once the activity is going away, so it can be
	  // called from async callbacks.
	  if (rootView == null || getActivity() == null || getActivity().isFinishing()) {
		  LogManager.logger.b("ContactInfoFragment:refreshView: mRoot == null || getActivity() == null || getActivity().isFinishing()");
		  return;
	  }
	  final TextView text = (TextView) rootView.findViewById(R.id.txtContactName);
	  if (text != null) {
		  text.setText(contact.getName());
	  }
	  // The details header and adapter are refreshed only after setupContactDetails and initView
	  // have created them.
	  if (adapter != null && headerView != null) {
		  final TextView contactName = (TextView) headerView.findViewById(R.id.contact_info_contact_name);
		  if (contactName != null) {
			  contactName.setText(contact.getName());
		  }
		  adapter.notifyDataSetChanged();
	  }
	  ((UserProfileActivity)getActivity()).setTitle(contact.getName());
	  // Reveals the invite footer for an offline contact with a mobile address; it never hides the
	  // footer here.
	  if (inviteFooter != null) {
		  if (contact.hasMobileAddress() && !contact.isOnline()) {
			  inviteFooter.setVisibility(View.VISIBLE);
		  }
	  }
	  // Blocked contacts have their last seen line hidden.
	  if (BlockContactsHelper.isBlockedContact(contact)) {
		  setLastSeenVisible(false);
	  } else {
		  setLastSeenVisible(true);
	  }
	  getActivity().invalidateOptionsMenu();
  }

  /**
   * Rebuilds rows in a fixed order: phones, divider, emails, then an optional divider and
   * addresses, shared media, and location. Section headers are inserted at each section's start
   * index afterward, shifting that section down by one.
   */
  final void reloadItems(){
	  items.clear();
	  final boolean headers = FeatureConfig.getBoolean2("feature_show_sub_header_in_contact_info_phone_list");
	  int startIndex = 0;

	  //Add phones
	  int lastIndex = 0;
	  boolean hasItems = false;
	  // Each phone entry becomes a phone row carrying its number, its type text and whether it is
	  // a fring user.
	  for(PhoneContactDetail entry: contact.getPhoneEntries()) {
		  final ListItem item = new ListItem();
		  item.label = entry.number;
		  item.subtitle = entry.type.toString();
		  item.isFringer = entry.isFringUser();
		  item.sectionType = SectionType.SECTION_PHONE;
		  items.add(item);
		  hasItems = true;
	  }
	  // Two phones with headers on give [H,P,P,Div], and lastIndex becomes 4, where the email
	  // section begins.
	  if(hasItems) {
		  addDivider();
		  if (headers) {
			  insertSectionHeader(SectionType.SECTION_PHONE, startIndex);
		  }
		  lastIndex = items.size();
	  }

	  //Add emails
	  startIndex = lastIndex;
	  hasItems = false;
	  // Entries from getPhoneNumbers() become email rows; isSelfEmail makes a tap open the mail
	  // composer.
	  for (int i = 0; i < contact.getPhoneNumbers().size(); i++) {
		  final ListItem item = new ListItem();
		  item.label = contact.getPhoneNumbers().get(i);
		  item.subtitle = getString(R.string.self_profile_email);
		  item.isSelfEmail = true;
		  item.sectionType = SectionType.SECTION_EMAIL;
		  items.add(item);
		  hasItems = true;
	  }
	  // Continuing the example with one email and headers on, the list becomes [H,P,P,Div,H,E].
	  if(hasItems && headers) {
		  insertSectionHeader(SectionType.SECTION_EMAIL, startIndex);
	  }
	  // With no emails the last item is removed, which is the phone divider when phones exist and
	  // nothing when the list is empty.
	  if(!hasItems) {
		  removeLastItem();
	  }

	  startIndex = items.size();

	  if(FeatureConfig.getBoolean2("featureShow_contactsAddress")) {
		  //Add addresses
		  final boolean dividerAdded = hasItems;
		  if(hasItems) {
			  addDivider();
		  }
		  hasItems = false;
		  for(int i = 0; i < contact.getAddressValues().size(); i++){
			  final ListItem item = new ListItem();
			  item.label = contact.getAddressValues().get(i);
			  // Subtitles pair the address type at the same index with the address label, so types
			  // and values must have equal sizes.
			  item.subtitle = contact.getAddressTypes().get(i).toString() + " " + getString(R.string.self_profile_address);
			  item.isSelfEmail = false;
			  item.sectionType = SectionType.SECTION_ADDRESS;
			  items.add(item);
			  hasItems = true;
		  }
		  if(hasItems && headers) {
			  insertSectionHeader(SectionType.SECTION_ADDRESS, startIndex);
		  }

		  startIndex = items.size();
		  if(!hasItems && dividerAdded) {
			  removeLastItem();
		  }
	  }

		  // The shared media header goes in at startIndex, which is before the divider just
		  // appended, giving header, divider, media row. This header is added whether or not sub
		  // headers are enabled.
		  if (contact != null && contact.isOnline() &&
				  FeatureConfig.getBoolean2("featureEnable_shared_media_in_user_info")) {
			  addDivider();
			  insertSectionHeader(SectionType.SECTION_SHARED_MEDIA, startIndex);
			  final ListItem item = new ListItem();
			  if (contact.getUserId() != null) {
				  item.label = contact.getUserId().toString();
			  }
			  item.sectionType = SectionType.SECTION_SHARED_MEDIA;
			  items.add(item);
			  // Created only once; its selection callback shows or hides the send item in the
			  // captured options menu.
			  if (sharedMediaFragment == null && contact.isOnline()) {
				  sharedMediaFragment = SharedMediaManager.create(contact.getUserId(), true, new SharedMediaManager.SharedMediaHost() {
					  @Override
					  public void onSelectionChanged(boolean hasSelection) {

						  if (optionsMenu != null && optionsMenu.findItem(R.id.contact_info_shared_media_send) != null) {
							  optionsMenu.findItem(R.id.contact_info_shared_media_send).setVisible(hasSelection);
						  }

					  }

					  @Override
					  public Activity getActivity() {
						  return ContactInfoFragment.this.getActivity();
					  }
				  });
			  }
			  startIndex = items.size();
		  }

	     // Online contacts with a non-private user id get a location header and row when the
	     // location service is enabled.
	     if(FeatureConfig.getBoolean2("featureEnable_locationService")
			  && !contact.getUserId().isPrivateNumber() && contact.isOnline()){
		   insertSectionHeader(SectionType.SECTION_LOCATION, startIndex);
		   final ListItem item = new ListItem();
		   item.sectionType = SectionType.SECTION_LOCATION;
		   items.add(item);
	     }

	  // Pushes the rebuilt rows to the adapter and refreshes the name and menu.
	  refreshView();
  }

  private void setupContactDetails(@NonNull final ListView lv, final boolean isFringer) {

	  // Fills the second list header with the contact name, favorites toggle, optional DID
	  // selector, and either the action buttons (online) or the invite button (offline).
	  headerView = getActivity().getLayoutInflater().inflate(R.layout.contact_details_list_header, null);

	  final View header;
	  if (headerView == null) {

		  header = new View(getActivity());

	  } else {
		  final TextView contactName = (TextView) headerView.findViewById(R.id.contact_info_contact_name);
		  final ImageView isFringerIndacatorImg = (ImageView) headerView.findViewById(R.id.contact_info_fringer_indicator);
		  final CheckBox cbFavorites = (CheckBox) headerView.findViewById(R.id.contact_info_favorites_btn);
		  // The favorites checkbox is hidden when the favorites section is off, but its state and
		  // listener are still set below.
		  if (!FeatureConfig.getBoolean2("contacts_showFavoritesSection")) {
			  cbFavorites.setVisibility(View.GONE);
		  }
		  final LinearLayout actionBtnContainer = (LinearLayout) headerView.findViewById(R.id.contact_info_action_buttons_container);

		  final ImageButton ibChatAction = (ImageButton) actionBtnContainer.findViewById(R.id.contact_info_chat_action_btn);
		  final ImageButton ibCallAction = (ImageButton) actionBtnContainer.findViewById(R.id.contact_info_call_action_btn);
		  final ImageButton ibVideoCallAction = (ImageButton) actionBtnContainer.findViewById(R.id.contact_info_video_call_action_btn);
		  lastSeenView = (TextView) headerView.findViewById(R.id.lastSeenTextView);
		  final Button btnInvite = (Button) headerView.findViewById(R.id.contact_info_invite_action);
		  // Hidden by default; only the offline branch below shows it.
		  btnInvite.setVisibility(View.GONE);

		  btnInvite.setTypeface(KandyApplication.getInstance().getFont(R.string.font_contact_info_contact_details_item_sms_action));
		  lastSeenView.setTypeface(KandyApplication.getInstance().getFont(R.string.font_contact_info_details_presence));

		  final ShapeLabelView didLabel = (ShapeLabelView) headerView
				  .findViewById(R.id.contact_info_did_label_btn);
		  final TextView editDidTextView = (TextView) headerView
				  .findViewById(R.id.edit_did_tv);
		  editDidTextView.setTypeface(typeface);
		  final LinearLayout didContainer = (LinearLayout) headerView.findViewById(R.id.did_container);

		  contactName.setText(contact.getName());
		  contactName.setTypeface(KandyApplication.getInstance().getFont(R.string.font_contact_info_details_contact_name));

		  final FavoritesTable favoritesTable = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
		  // The initial checkbox state reflects whether the contact id is in the favorites table.
		  cbFavorites.setChecked(favoritesTable.hasFavorite(contact.getContactId()));
		  // When a network is available, checking opens the contact actions and unchecking removes
		  // the contact from favorites; setting the same state again does not fire the listener.
		  // When there is no network, the toggle is reverted.
		  cbFavorites.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			  @Override
			  public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				  if(!((BaseKandyActivity)getActivity()).showNoNetworkDialogIfNeeded()) {
					  if(isChecked){
						  unlinkContact();
					  } else {
						  deleteContact();
					  }
					  cbFavorites.setChecked(isChecked);
				  } else {
					  // no network: revert the check state
					  cbFavorites.setChecked(!isChecked);
				  }

			  }
		  });

		  //Adding DID label
		  final boolean atLeastOneDid = !CommLookup.getInstance().getDidsByNumber().isEmpty();
		  // The DID selector appears only for offline contacts, with both DID flags on, at least
		  // one DID available and the container present. The contact's profile falls back to the
		  // default DID.
		  if (FeatureConfig.getBoolean2("featureEnable_multiple_DID")
				  && FeatureConfig.getBoolean2("featureEnable_assign_did_to_contact")
				  && atLeastOneDid && didContainer != null && !contact.isOnline()) {
			  didContainer.setVisibility(View.VISIBLE);
			  final DidDTO info = CommLookup.getInstance().getDidForContact(contact);
			  contact.setProfile(info);
			  if (contact.getProfile() == null) {
				  contact.setProfile(CommLookup.getInstance().getDefaultDid());
			  }

			  if (contact.getProfile() != null) {
				  bindDidLabel(didLabel, editDidTextView, contact.getProfile());
			  }

			  didContainer.setOnClickListener(new View.OnClickListener() {

				  @Override
				  public void onClick(View v) {
					  CommLookup.showDidDialog(ContactInfoFragment.this.getActivity(), contact.getProfile(),
							  getString(R.string.contact_info_did_title), NumberListAdapter.ListMode.CONTACT_INFO,
							  new CommLookup.ContactCallback() {

						  @Override
						  public void onDidSelected(@NonNull DidDTO selectedInfo) {
							  // A non-default DID has its leading plus stripped and is stored on
							  // the contact, while the default clears the profile. The backend is
							  // then told to assign or unassign the DID.
							  if (!selectedInfo.isDefault) {
								  selectedInfo.did = CallHelper
										  .stripLeadingPlus(selectedInfo.did);
								  contact.setProfile(selectedInfo);
							  } else {
								  contact.setProfile((DidDTO)null);
							  }
							  bindDidLabel(didLabel, editDidTextView, selectedInfo);
							  // assign or remove the DID for this contact on the backend

							  if (!selectedInfo.isDefault) {
								  CommLookup.getInstance().assignDid(ContactRowDTO.fromContact(contact), selectedInfo);
							  } else {
								  CommLookup.getInstance().unassignDid(ContactRowDTO.fromContact(contact));
							  }
						  }
					  });
				  }
			  });
		  }

		  // Offline contacts lose the action buttons and fringer indicator, the last seen line
		  // gets a start margin, and the invite button is shown but enabled only for invitable
		  // contacts.
		  if (!contact.isOnline()) {
			  actionBtnContainer.setVisibility(View.GONE);
			  isFringerIndacatorImg.setVisibility(View.GONE);
			  int marginLastSeen = (int) getResources().getDimension(R.dimen.contact_info_50px_margin);
			  ((LinearLayout.LayoutParams) lastSeenView.getLayoutParams()).setMarginStart(marginLastSeen);

			  btnInvite.setVisibility(View.VISIBLE);
			  btnInvite.setEnabled(isFringer);
			  if(isFringer) {
				  btnInvite.setTextColor(ContextCompat.getColor(getContext().getApplicationContext(), R.color.brand_secondary_color));
				  btnInvite.setOnClickListener(new View.OnClickListener() {

					  @Override
					  public void onClick(View v) {
						  if (FeatureConfig.getBoolean2("featureShow_toast_on_invite_result")) {
							  Toast.makeText(getContext(), getString(R.string.sms_invitation_message_sending), Toast.LENGTH_LONG).show();
						  }
						  ContactsActionsHelper.openLocation(contact, getActivity());
					  }
				  });
			  }
			  // For offline contacts this header is also what the list uses.
			  header = headerView;

		  } else {
			  // Online contacts get chat, voice and video buttons.
			  actionBtnContainer.setVisibility(View.VISIBLE);
			  isFringerIndacatorImg.setVisibility(View.VISIBLE);


			  ibChatAction.setOnClickListener(new View.OnClickListener() {

				  @Override
				  public void onClick(View v) {
					  ContactsActionsHelper.startChat(contact, getActivity(), false);
				  }
			  });

			  ibCallAction.setOnClickListener(new View.OnClickListener() {

				  @Override
				  public void onClick(View v) {
					  // While other calls exist, the checked variant is used, and its listener
					  // shows a non-cancelable progress dialog from start until the request
					  // succeeds or fails; with no calls the call starts directly.
					  if (KandyApplication.getInstance().getCallManager().getCallList().size() > 0) {
						  ContactsActionsHelper.startFringCallChecked(contact, (BaseKandyActivity)getActivity(), false, new CallActionListener() {

							  @Override
							  public void onStarted() {
								  LogManager.logger.b(TAG+" : callBtn.onClick : actionStarted ");
								  progressDialog = TransparentProgressDialog.showNonCancelable(getActivity(), null);

							  }

							  @Override
							  public void onRequestFailed(final com.ixroto.kandy.api.services.calls.KandyCall call, final int errorCode,
									  final String errorMessage) {
								  LogManager.logger.e(TAG+" : callBtn.onClick : onRequestFailed ");
								  progressDialog.dismiss();
							  }

							  @Override
							  public void onRequestSucceeded(final com.ixroto.kandy.api.services.calls.KandyCall call) {
								  LogManager.logger.b(TAG+" : callBtn.onClick : onRequestSucceeded ");
								  progressDialog.dismiss();
							  }
						  });
					  } else {
						  ContactsActionsHelper.startFringCall(contact, (BaseKandyActivity) getActivity(), false);
					  }
				  }
			  });


			  ibVideoCallAction.setOnClickListener(new View.OnClickListener() {
				  @Override
				  public void onClick(final View v) {
					  // Same pattern as the voice button, using the video call helpers.
					  if (KandyApplication.getInstance().getCallManager().getCallList().size() > 0) {
						  ContactsActionsHelper.startCallChecked(contact, getActivity(), false, new CallActionListener() {

							  @Override
							  public void onStarted() {
								  LogManager.logger.b(TAG+" : videoCallBtn.onClick : actionStarted ");
								  progressDialog = TransparentProgressDialog.showNonCancelable(getActivity(), null);
							  }

							  @Override
							  public void onRequestFailed(final com.ixroto.kandy.api.services.calls.KandyCall call, final int errorCode,
									  final String errorMessage) {
								  LogManager.logger.e(TAG+" : videoCallBtn.onClick : onRequestFailed ");
								  progressDialog.dismiss();
							  }

							  @Override
							  public void onRequestSucceeded(final com.ixroto.kandy.api.services.calls.KandyCall call) {
								  LogManager.logger.b(TAG+" : videoCallBtn.onClick : onRequestSucceeded ");
								  progressDialog.dismiss();
							  }
						  });
					  } else {
						  ContactsActionsHelper.startCall(contact, getActivity(), false);
					  }

				  }
			  });
			  headerView.setVisibility(View.VISIBLE);
			  header = headerView;
		  }
	  }
	  // Added as a non-selectable header, so it counts in getHeaderViewsCount but never receives
	  // row clicks.
	  lv.addHeaderView(header, null, false);
  }

  /**
   * Does nothing on an empty list, so reloadItems can call it when no section produced rows.
   */
  private void removeLastItem(){
	if(items != null && items.size() > 0){
		items.remove(items.size()-1);
	}
  }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Stored so shared media selection changes can toggle the send item later.
        optionsMenu = menu;
        if(sharedMediaFragment != null) {
            sharedMediaFragment.refresh();
        }
    }

    /**
     * Always appended at the current end of the list.
     */
    private void addDivider(){
        final ListItem divider = new ListItem();
        divider.sectionType = SectionType.SECTION_DIVIDER;
        items.add(divider);
    }

  /**
   * Only phone, email, address, shared media and location have titles; any other type returns
   * without inserting. startIndex must not exceed the list size, or Vector.add throws.
   */
  private void insertSectionHeader(@NonNull final int sectionType, final int startIndex) {
	  String headerText = null;
	  switch (sectionType) {
		  case SectionType.SECTION_PHONE:{
			  headerText = getString(R.string.contact_info_details_section_phone_numbers_title);
			  break;
		  }

		  case SectionType.SECTION_EMAIL: {
			  headerText = getString(R.string.contact_info_details_section_email_addresses_title);
			  break;
		  }

		  case SectionType.SECTION_ADDRESS:{
			  headerText = getString(R.string.contact_info_details_section_postal_addresses_title);
			  break;
		  }

		  case SectionType.SECTION_SHARED_MEDIA:{
			  headerText = getString(R.string.contact_info_details_section_shared_media_title);
			  break;
		  }

		  case SectionType.SECTION_LOCATION:{
			  headerText = getString(R.string.contact_quick_location);
			  break;
		  }

		  default:
			  return;
	  }

	  final ListItem header = new ListItem();
	  header.label = headerText;
	  header.sectionType = SectionType.SECTION_HEADER;
	  items.add(startIndex, header);
  }

	/**
	 * Delegates to the shared media manager's openContactPicker result, and returns false when
	 * there is no shared media.
	 */
	public final boolean isSharedMediaEditing() {
		if (sharedMediaFragment != null) {
			return sharedMediaFragment.openContactPicker();
		}
		return false;
	}

	public final boolean isSharedMediaSelected() {
		if (sharedMediaFragment != null) {
			return sharedMediaFragment.hasSelection();
		}
		return false;
	}

	/**
	 * Empties the shared media selection list; without shared media it does nothing.
	 */
	public final void clearSharedMediaSelection() {
		if (sharedMediaFragment != null){
			sharedMediaFragment.getSelectedMedia().clear();
		}
	}

    @Override
	public final void onOptionSelected(final int optionResourseId, final int requestCode) {
		// Only request code 100 is handled: the option id becomes a call type stored on the
		// contact, and the contact actions are then opened.
		if(requestCode == 100){
			final GsmContact.CallType callType = GsmContact.CallType.fromInt(optionResourseId);
			contact.setCallType(callType);
			unlinkContact();
		}
	}

	/**
	 * Opens the contact actions screen and then refreshes this view.
	 */
	final void unlinkContact() {
	  ContactLookupHelper.openContactActions(contact, getActivity());
	  refreshView();
  }

  /**
   * With the fringer-only flag, the button shows only for online contacts that have no phone
   * entries, for example an online contact with two numbers gets false. Without that flag it shows
   * whenever the timeline section is visible and its own flag is on.
   */
  public final boolean shouldShowTimelineButton(){
	  if(!FeatureConfig.getBoolean2("featureShow_timeline_button_in_contact_info")){
		  return false;
	  }
	  if(!FeatureConfig.isTimelineSectionVisible()){
		LogManager.logger.b("ContactInfoFragment:shouldShowTimelineButton():isShowTimeLine(): false");
		return false;
	  }
	  if(FeatureConfig.getBoolean2("featureShow_timelineButtonInInfoScreenIfUserIsFringer")){
		  return contact.isOnline() && (contact.getPhoneEntries().size() <= 0);
	  }
	  return true;
  }

    public final void deleteContact() {
        final FavoritesTable favoritesTable = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
        // The result may arrive off the UI thread, so it is posted to it, and only while the
        // activity is alive.
        favoritesTable.deleteContactAsync(contact, new FavoritesTable.ResultCallback() {
            @Override
            public void onResult(final boolean success) {
	            if (getActivity() != null && !getActivity().isFinishing()){
		            getActivity().runOnUiThread(new Runnable() {
			            @Override
			            public void run() {
				            refreshView();
				            // On failure, a reconnect starts, and the "failed" toast appears only
				            // when no no-network dialog was shown for the wifi-only setting.
				            if(!success) {
					            final BaseKandyActivity activity = (BaseKandyActivity)(KandyApplication.getInstance().getRecentActivity());
					            KandyApplication.getInstance().getConnectionManager().reconnect();
					            if(!activity.showNoNetworkDialogIfNeeded("featureEnable_wifiOnly")) {
						            Toast.makeText(getContext(), R.string.failed_delete_contact, Toast.LENGTH_SHORT).show();
					            }
				            }
			            }
		            });

	            }
            }
        });
    }
  /**
   * With SMS text enabled, the picker is always opened with fromAction false; otherwise the
   * caller's flag is used.
   */
  public final void startSendPlus(final boolean allowFringOut){
	  if(FeatureConfig.getBoolean2("featureEnable_SMSText")) {
		  sendPlus(false);
	  } else {
		  sendPlus(allowFringOut);
	  }
  }

  public final void addContact() {
	ActivityIntentHelper.addContact(getActivity(), contact);
  }

	private void syncUserProfile(){
		// Without a user id there is no profile to fetch, so the sync is refused.
		if(contact == null || contact.getUserId() == null){
			LogManager.logger.e("ContactInfoFragment:synUserProfile no user id - sync rejected");
			return;
		}
		final UserId userId = contact.getUserId();
		LogManager.logger.b("ContactInfoFragment:synUserProfile back from add contact");

		// The progress wheel must exist in rootView, because its message view is looked up at
		// once.
		final View progressWheel = rootView.findViewById(R.id.profile_update_progress_wheel);
		final String progressText = getString(R.string.updating_profile_progress);
		final TextView progressMessage = (TextView)progressWheel.findViewById(R.id.progress_message);
		progressMessage.setTypeface(typeface);

		ProfileManager.getInstance().loadUserProfileImage(userId, new ProfileManager.ProfileCallback() {
			// Set on the first progress event so the wheel is shown once and hidden again only if
			// it was actually shown.
			boolean progressShown = false;

			@Override
			public void onSuccess(Uri uri) {
				LogManager.logger.b("ContactInfoFragment:onMediaDownloadSucceed:  profile image download finished");
				// Each callback checks the activity before posting to the UI thread, because the
				// download can finish after the screen has closed.
				if (ContactInfoFragment.this.getActivity() != null && !ContactInfoFragment.this.getActivity().isFinishing()){
					ContactInfoFragment.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogManager.logger.b("ContactInfoFragment profile image changed: ");
							if (progressWheel != null && progressShown) {
								progressWheel.setVisibility(View.GONE);
							}
							final ImageView imgSmall = (ImageView) rootView.findViewById(R.id.imgUserImage);
							loadContactImage(ContactInfoFragment.this.contact, imgSmall);
						}
					});
				}
			}

			@Override
			public void onProfileLoadedWithChange(@Nullable UserProfile userProfile, boolean hasChange) {
				LogManager.logger.b("ContactInfoFragment : synUserProfile():getUserProfileByUserId():onRequestSucceeded()");

				// On a changed profile, the contact is rebuilt by user id, given the new record,
				// and stored as both this fragment's and ContactContext's contact; the view is
				// refreshed only when the profile carries an image URI.
				final GsmContact userProfile1 = ContactsManager.getContactByUserId(userId, ContactsManager.ContactBuildMode.ALWAYS);
				if(userProfile != null && hasChange) {

					userProfile1.setFringRecord(userProfile);
					ContactInfoFragment.this.contact = userProfile1;
					ContactContext.setContact(ContactInfoFragment.this.contact);

					if(userProfile.getImageUri() != null) {
						if (ContactInfoFragment.this.getActivity() != null && !ContactInfoFragment.this.getActivity().isFinishing()){
							ContactInfoFragment.this.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									LogManager.logger.b("ContactInfoFragment profile Changed: ");
									refreshView();
								}
							});
						}
					}
				}
			}

			@Override
			public void onProfileLoaded(final UserProfile userProfile) {
				LogManager.logger.b("ContactInfoFragment : onMediaDeleted()");
				// The contact is replaced at once, while ContactContext and the images are updated
				// on the UI thread, where both image views are reset and reloaded.
				final GsmContact gsmContact = ContactsManager.getContactByUserId(userId, ContactsManager.ContactBuildMode.ALWAYS);
				gsmContact.setFringRecord(userProfile);
				ContactInfoFragment.this.contact = gsmContact;

				if (ContactInfoFragment.this.getActivity() != null && !ContactInfoFragment.this.getActivity().isFinishing()){

					ContactInfoFragment.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ContactContext.setContact(ContactInfoFragment.this.contact);
							resetContactProfileImage(ContactInfoFragment.this.contact);
						}
					});

				}
			}

			@Override
			public void onFailure(final int errorCode, final String errorText) {
				LogManager.logger.e("ContactInfoFragment:synUserProfile:getUserProfileByUserId(...) KandyUploadProgressListener.onRequestFailed errorCode : " + errorCode + " " + errorText);
			}

			@Override
			public void onError(int errorCode, String errorText) {
				super.onError(errorCode, errorText);
				// Error code 9000 triggers a storage permission request under code 5557, whose
				// result handler retries the sync.
				if(errorCode == 9000) {
					ContactInfoFragment.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 5557);
				}
				if (ContactInfoFragment.this.getActivity() != null && !ContactInfoFragment.this.getActivity().isFinishing()){
					ContactInfoFragment.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							LogManager.logger.b("ContactInfoFragment profile image changed: ");
							if (progressWheel != null && progressShown) {
								progressWheel.setVisibility(View.GONE);
							}
						}
					});
				}

			}

			@Override
			public void onProgress(@NonNull final com.ixroto.kandy.api.services.c.TransferProgress statusInfo) {
				super.onProgress(statusInfo);
				if (ContactInfoFragment.this.getActivity() != null && !ContactInfoFragment.this.getActivity().isFinishing()){
					ContactInfoFragment.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The first progress event reveals the wheel, and each event rewrites
							// the message from the progress text and the reported transfer value
							// with a percent sign.
							if(progressWheel != null && !progressShown) {
								progressWheel.setVisibility(View.VISIBLE);
								progressShown = true;
							}
							if(progressMessage != null){
								progressMessage.setText(progressText + " " + statusInfo.a() + "%");
							}
						}
					});

				}
			}
		});
	}

	/**
	 * Does nothing until setupContactDetails has assigned lastSeenView.
	 */
	public final void setLastSeenVisible(final boolean isVisible){
		if (lastSeenView != null) {
			if(isVisible) {
				lastSeenView.setVisibility(View.VISIBLE);
			} else {
				lastSeenView.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Like setLastSeenVisible, ignored until the header exists.
	 */
	public final void setLastSeenText(final String text){
		if (lastSeenView != null){
			lastSeenView.setText(text);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Code 5551 is the contacts request; the result goes to the contacts manager with
		// syncUserProfile as the follow-up.
		if (requestCode == 5551){
			final Runnable refresh = new Runnable() {
				@Override
				public void run() {
					syncUserProfile();
				}
			};
			ContactsManager.handlePermissionResult(getActivity(), permissions, grantResults, refresh );


		} else if(requestCode == 5557){
			// Code 5557 is the storage request. Any denial clears the flag, and the sync and
			// shared media reload run only when every result is granted and the array is not
			// empty.
			boolean isPermissionGranted = true;
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					// After a denial, false here usually means the user asked not to be prompted
					// again, so the app's own explanation is shown instead.
					if(!shouldShowRequestPermissionRationale(permissions[i])) {
						PermissionUtils.showPermissionRationale(getActivity(), getString(R.string.permissions_storage_for_profile, getString(R.string.app_name)) , null);
					}
					isPermissionGranted = false;
				}
			}
			if(isPermissionGranted && grantResults.length > 0){
				syncUserProfile();
				if (sharedMediaFragment != null) {
					sharedMediaFragment.reloadContent();
				}
			}
			// Contacts permission is requested again under code 5551 whatever the storage result
			// was.
			ContactsManager.requestContactsPermissionsFromFragment(ContactInfoFragment.this, 5551);
		} else if (requestCode == 7000){
			// Code 7000 opens the location flow when nothing was denied; an empty result array
			// also leaves the flag true.
			boolean isPermissionGranted = true;
			for (int permisson : grantResults){
			  if (permisson == PackageManager.PERMISSION_DENIED){
				  isPermissionGranted = false;
				  break;
			  }
			}
			if (isPermissionGranted && (contact != null)){
			  ContactsActionsHelper.openLocation(contact, getActivity());
			} else if (!isPermissionGranted){
			  DialogHelper.postToast(getString(R.string.permissions_operation_failed));
			}
		}
	}

	/**
	 * One list row, whose label is a number, email, address, header title or user id string
	 * depending on sectionType.
	 */
	protected final class ListItem {
		public String label;
		public String subtitle;
		public boolean isFringer;
		public boolean isSelfEmail = false;
		public int sectionType;

		/**
		 * Only phone rows are checked against the invalid number filter; every other row reports
		 * false.
		 */
		public final boolean isInvalidNumber() {
			if(sectionType == SectionType.SECTION_PHONE) {
				return InvalidNumberFilter.shouldAlertInvalidNumber(label);
			}
			return false;
		}
	}

    /**
     * Renders items by section type and keeps track of which row shows the expanded inline
     * toolbar.
     */
    protected class ContactListAdapter extends BaseAdapter {
		/**
		 * Row index with the expanded toolbar, or -1; a list with exactly one item selects it
		 * automatically.
		 */
		private int selectedPosition;
        protected LayoutInflater inflater;
        /**
         * Looked up once when the adapter is built and then used for each row's favorite
         * indicator.
         */
        @NonNull private FavoritesTable favoritesTable = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");

        public ContactListAdapter() {
            selectedPosition = items.size()==1 ? 0 : -1;
            // Needs an attached activity, so the adapter can only be created after the fragment
            // has one.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(selectedPosition < 0) {
                if(items.size() == 1) {
                    selectedPosition = 0;
                }
            }
        }

		@Override
		public int getCount() {
			return items.size() ;
		}

		@Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

	    @Override
	    public int getItemViewType(int position) {
		    // Section value minus one, giving 0 to 7 as the list requires.
		    return items.get(position).sectionType-1;
	    }

        @Override
        public int getViewTypeCount() {
            return SectionType.values().length;
        }

        @Override
		public void notifyDataSetChanged() {
			// The automatic single-item selection is re-evaluated only while nothing is selected,
			// so a row the user chose survives a refresh.
			if(selectedPosition < 0){
				selectedPosition = items.size() == 1 ? 0 : -1;
			}
			super.notifyDataSetChanged();
		}

		@Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
	        LogManager.logger.b("ContactInfoFragment:getView:"+position);
            final ListItem item = items.get(position);
            View view = convertView;
            // Returns to the section constant, so a phone row (view type 2) is handled as
            // SECTION_PHONE.
            final int sectionType = SectionType.fromOrdinal(getItemViewType(position));
	        switch(sectionType) {
                case SectionType.SECTION_PHONE:
				case SectionType.SECTION_EMAIL: {
	                if(view==null) {
		                view = inflater.inflate(R.layout.contact_info_list_row, null);
	                }
					// hide the separator on the last row and before a header or divider
		            if(position == items.size()-1 || items.get(position + 1).sectionType == SectionType.SECTION_HEADER
				            || items.get(position + 1).sectionType == SectionType.SECTION_DIVIDER){
		                // The last-row test comes first in the condition, so the lookahead at
		                // position + 1 never reads past the end of the list.
		                final View sep = view.findViewById(R.id.contact_info_separator_view);
			            sep.setVisibility(View.GONE);
		            }
					// Email rows get only the mail button. Phone rows get SMS when SMS text is on
					// (for fringers only if SMS for fringers is also on) and call when PSTN is on,
					// unless the number is a fringer and fring calls for all is enabled.
					if (FeatureConfig.getBoolean2("feature_show_actions_in_contact_info_details_row")) {

						if (item.isSelfEmail) {
							bindRowActions(item, view, false, false, true);
						} else {
							final boolean isSmsEnabled = FeatureConfig.getBoolean2("featureEnable_SMSText");
							boolean isFringerActions = isSmsEnabled;
							if (item.isFringer) {
								isFringerActions = isSmsEnabled && FeatureConfig.getBoolean2("featureEnable_SMSTextForFringers");
							}
							bindRowActions(item, view, isFringerActions, FeatureConfig.getBoolean2("featureEnable_PSTNCall") && !(item.isFringer
									&& FeatureConfig.getBoolean2("featureEnable_fringCallsForAll")), false);
						}
					}

                    break;
                }
                case SectionType.SECTION_SHARED_MEDIA:{
	                // Returns the shared media manager's own root view instead of a recycled or
	                // inflated one.
	                return sharedMediaFragment.getRootView();
                }
                // The location row opens the location screen with the contact's display name and
                // user id name, and returns before the toolbar and number binding below.
                case SectionType.SECTION_LOCATION:{
                    if (view == null) {
                        view = inflater.inflate(R.layout.contact_info_location_row, null);
                    }
                    final TextView title = (TextView)view.findViewById(R.id.user_profile_package_title_label);
                    title.setText(getString(R.string.contact_quick_location));
                    final TextView description = (TextView)view.findViewById(R.id.user_profile_package_description_label);
                    description.setText(getString(R.string.contacts_locations));
                    view.setOnClickListener(new View.OnClickListener() {
                       @Override
                       public void onClick(final View v) {
                           final Intent intent = new Intent(getContext(), FringersLocationActivity.class);
                           intent.putExtra("userName", contact.getDisplayName());
                           intent.putExtra("USER_ID", contact.getUserId().getName());
                           getActivity().startActivity(intent);
                       }
                    });
                    return view;
                }
                case SectionType.SECTION_DIVIDER:{
				   // Dividers and headers are inflated fresh each time instead of reusing
				   // convertView.
				   view = inflater.inflate(R.layout.contact_info_devider, null);
				   break;
			}
                case SectionType.SECTION_HEADER:{
				   view = inflater.inflate(R.layout.contact_info_phone_list_section_header_layout, null);

				   final TextView header = (TextView)view.findViewById(R.id.contact_info_phone_list_header_title);
				   header.setText(item.label);
				   header.setTypeface(KandyApplication.getInstance().getFont(R.string.font_contact_info_contact_details_item_header_list));
				   return view;
                }
                default:
					// SECTION_NONE rows use the standard row layout and continue to the binding
					// below.
					view = inflater.inflate(R.layout.contact_info_list_row, null);
			}

		    View toolbarView = null;
		    // Phone, email and default rows get the toolbar and number binding; dividers skip it.
		    if (sectionType != SectionType.SECTION_DIVIDER) {
			    if(FeatureConfig.getBoolean2("feature_enable_contact_toolbar_in_contact_info")) {
				    final ContactInfoContactToolbarLayout toolbarLayout = ((ContactInfoContactToolbarLayout) (view.findViewById(R.id.toolbar)));
				    // A row that is not selected collapses its toolbar with a negative bottom
				    // margin of one row height and hides it.
				    if (selectedPosition != position) {
					    toolbarView = toolbarLayout;
					    ((LinearLayout.LayoutParams) (toolbarView.getLayoutParams())).bottomMargin = -BuddyListFragment.getListItemHeight(view.getContext());
					    toolbarView.setVisibility(View.GONE);
				    } else {
					    toolbarView = toolbarLayout;
					    ((LinearLayout.LayoutParams) (toolbarView.getLayoutParams())).bottomMargin = 0;
					    // A selected toolbar is shown only if it is initialized and tagged with
					    // the current item count; otherwise it is tagged, collapsed and set up
					    // again, and the index it returns becomes both expandedIndex and
					    // selectedPosition.
					    if (toolbarLayout.isInitialized() && toolbarLayout.getTag() != null && Integer.valueOf(items.size()).equals(toolbarLayout.getTag())) {
						    toolbarView.setVisibility(View.VISIBLE);
					    } else {
						    toolbarLayout.setTag(items.size());
						    ((LinearLayout.LayoutParams) (toolbarView.getLayoutParams())).bottomMargin = -BuddyListFragment.getListItemHeight(view.getContext());
						    toolbarView.setVisibility(View.GONE);
						    final String label = items.get(position).label;
						    final boolean isFringer = items.get(position).isFringer;
						    expandedIndex = selectedPosition;
						    expandedIndex = ContactInfoContactToolbarLayout.setupContactInfoToolbar(getActivity().getSupportFragmentManager(), contact,
								    label, isFringer, toolbarLayout, position, expandedIndex,
								    listView, view, getActivity(), (items.size() == 1), ContactInfoFragment.this);
						    adapter.selectedPosition = expandedIndex;
					    }
				    }
			    }
			    final TextView txtPhone = (TextView) view.findViewById(R.id.txtListPhone);
			    final String itemLableAsString = item.label;
			    if(itemLableAsString != null) {
				    // Labels containing "@" get 4 dp of bottom padding, and all others get none,
				    // so recycled rows do not keep stale padding.
				    if(itemLableAsString.contains("@")) {
					    txtPhone.setPadding(0, 0, 0, UiHelper.dpToPx(4, KandyApplication.getInstance().getAppContext()));
				    } else {
					    txtPhone.setPadding(0, 0, 0, 0);
				    }
			    } else {
				    txtPhone.setPadding(0, 0, 0, 0);
			    }

			    final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			    String phoneToDisplay = null;
			    Phonenumber.PhoneNumber cachedPhoneNumber = null;
			    try {
				    // Numbers are parsed against the stored two-letter country code, which
				    // defaults to an empty string. The display text is set before parsing, so a
				    // failed parse still leaves the raw label and a null parsed number.
				    final String twoLetterCountryCode = KandyApplication.getInstance().getStartPreferences().getString("COUNTRY_TWO_LETTER_CODE", "");
				    phoneToDisplay = item.label;
				    cachedPhoneNumber = phoneUtil.parse(item.label, twoLetterCountryCode);
			    } catch (NumberParseException e) {
				    e.printStackTrace();
				    cachedPhoneNumber = null;
			    }

			    final ImageView invalidNumberImageView = (ImageView) view.findViewById(R.id.quic_contact_info_invalid_image);
			    if (item.isInvalidNumber()) {
				    invalidNumberImageView.setVisibility(View.VISIBLE);
			    } else {
				    invalidNumberImageView.setVisibility(View.GONE);
			    }

				if(phoneToDisplay != null) {
						// Numbers starting with "+" are shown in international format, falling
						// back to the raw label if formatting throws a NullPointerException; other
						// labels go through the display normalizer.
						if(phoneToDisplay.startsWith("+")) {
								try {
									txtPhone.setText(phoneUtil.format(cachedPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL));
								} catch (NullPointerException e) {
									txtPhone.setText(phoneToDisplay);
								}
						} else {
							txtPhone.setText(PhoneNumberValidator.normalizeForDisplay(phoneToDisplay));
						}
				 }

			    final TextView txtMethod = (TextView) view.findViewById(R.id.txtListMethod);
			    txtMethod.setText(item.subtitle);

			    // As in the context menu, favorite status is per contact in actionless mode and
			    // per detail otherwise; INVISIBLE keeps the icon's space so rows line up.
			    final boolean isFavorite = FeatureConfig.getBoolean2("contacts_actionlessFavoritesEnabled") ?
					    favoritesTable.hasFavorite(contact.getContactId()) :
					    favoritesTable.hasFavoriteByDetail(contact.getContactId(), item.label);
			    final ImageView favoritesImage = (ImageView) view.findViewById(R.id.imgAddedFavorites);
			    if (favoritesImage != null) {
				    if (isFavorite) {
					    favoritesImage.setVisibility(View.VISIBLE);
				    } else {
					    favoritesImage.setVisibility(View.INVISIBLE);
				    }
			    }
			    final ImageView imgFringer = (ImageView) view.findViewById(R.id.imgFringContactDetail);
			    if (imgFringer != null) {
				    // The fringer icon shows when the row is a fringer, or when the contact has
				    // this number selected and fringer indication is enabled; for example, a
				    // selected non-fringer number with the flag off is hidden.
				    if (!item.isFringer && (!contact.hasSelectedNumber(item.label) || !FeatureConfig.getBoolean2("featureShow_fringerIndicationInContactList"))) {
					    imgFringer.setVisibility(View.GONE);
				    } else {
					    imgFringer.setVisibility(View.VISIBLE);
				    }
			    }
		    }
            return view;
        }

		/**
		 * Wires the SMS, call and email buttons of a phone or email row. SMS visibility is set
		 * both ways, while call and email are only made visible when requested.
		 */
		private void bindRowActions(@NonNull final ListItem item, @NonNull final View view, boolean showSms, boolean showCall, boolean showEmail) {
			final TextView smsTextView = (TextView) view.findViewById(R.id.contact_info_list_row_sms_action_tv);
			final ImageButton callIb = (ImageButton) view.findViewById(R.id.contact_info_list_row_call_action_ib);
			final ImageButton emailIb = (ImageButton) view.findViewById(R.id.contact_info_list_row_mail_action_ib);

			if(smsTextView != null) {
				smsTextView.setVisibility(showSms ? View.VISIBLE : View.GONE);
				if(showSms) {
					smsTextView.setTypeface(typeface);
					final FrameLayout smsTextFrame = (FrameLayout)view.findViewById(R.id.frm_contact_info_list_row_sms_action_tv);
					smsTextFrame.setVisibility(View.VISIBLE);
					smsTextFrame.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// When a number must be chosen before SMS and DIDs exist, the
							// contact's DID is looked up and stored as its profile. With none, a
							// dialog picks the sender and a default pick sends null; with one, its
							// did value is passed unchanged.
							if (FeatureConfig.getBoolean2("feature_enable_selectable_number_before_sending_sms")
									&& CommLookup.hasDids()) {

								final DidDTO info = CommLookup.getInstance().getDidForContact(contact);
								contact.setProfile(info);
								if (contact.getProfile() == null) {
									CommLookup.showDidDialog(getActivity(), null,
											getActivity().getString(R.string.sms_from), NumberListAdapter.ListMode.DIALER, new CommLookup.ContactCallback() {

										@Override
										public void onDidSelected(DidDTO selectedInfo) {
											final UserId id = new UserId(CallHelper.normalizePstnNumber(item.label), TServiceId.EfringOut);
											ContactsActionsHelper.openTimeline(
													id, getActivity(), TimelineAdapter.TimelineFilter.ALL,
													contact.getDisplayName(), TimeLineActivity.TextingMethod.TEXT_OUT,
													selectedInfo.isDefault ? null : CallHelper.stripLeadingPlus(selectedInfo.did));
										}
									});
									return;
								}

								final UserId id = new UserId(CallHelper.normalizePstnNumber(item.label), TServiceId.EfringOut);
								ContactsActionsHelper.openTimeline(
										id, getActivity(), TimelineAdapter.TimelineFilter.ALL,
										contact.getDisplayName(), TimeLineActivity.TextingMethod.TEXT_OUT,
										info.did);
								return;
							}
							// Without DID selection the text-out timeline opens for the normalized
							// PSTN number with no sender DID.
							final UserId id = new UserId(CallHelper.normalizePstnNumber(item.label), TServiceId.EfringOut);
							ContactsActionsHelper.openTimeline(
									id, getActivity(), TimelineAdapter.TimelineFilter.ALL,
									contact.getDisplayName(), TimeLineActivity.TextingMethod.TEXT_OUT,
									null);
						}
					});
				}
			}

			if(callIb != null && showCall) {
				callIb.setVisibility(View.VISIBLE);
				final FrameLayout callIbFrame = (FrameLayout)view.findViewById(R.id.frm_contact_info_list_row_call_action_ib);
				callIbFrame.setVisibility(View.VISIBLE);

				callIbFrame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// When DIDs exist, the contact's DID becomes the outgoing fring name, or a
						// dialog lets the user pick it (stripped of a leading plus, or null for
						// the default); without DIDs the name is cleared before calling the row's
						// number.
						if (CommLookup.hasDids()) {
							final DidDTO info = CommLookup.getInstance().getDidForContact(contact);
							contact.setProfile(info);
							if (contact.getProfile() == null) {
								CommLookup.showDidDialog(getActivity(), null,
										getActivity().getString(R.string.call_from), NumberListAdapter.ListMode.DIALER, new CommLookup.ContactCallback() {

									@Override
									public void onDidSelected(DidDTO selectedInfo) {
										contact.setFringName(!selectedInfo.isDefault ? CallHelper.stripLeadingPlus(selectedInfo.did) : null);
										final TServiceId service = TServiceId.EfringOut;
										ContactsActionsHelper.callNumber(contact, service, getActivity(), item.label, getFragmentManager());
									}
								});
								return;
							}

							contact.setFringName(info.did);
							final TServiceId service = TServiceId.EfringOut;
							ContactsActionsHelper.callNumber(contact, service, getActivity(), item.label, getFragmentManager());
							return;
						}
						contact.setFringName(null);
						final TServiceId service = TServiceId.EfringOut;
						ContactsActionsHelper.callNumber(contact, service, getActivity(), item.label, getFragmentManager());

					}
				});
			}
			if(emailIb != null && showEmail) {
				emailIb.setVisibility(View.VISIBLE);
				final FrameLayout emailIbFrame = (FrameLayout)view.findViewById(R.id.frm_contact_info_list_row_mail_action_ib);
				emailIbFrame.setVisibility(View.VISIBLE);

				emailIbFrame.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						// Opens the mail composer addressed to this row's label.
						final Intent i = EmailHelper.createEmailIntent(new String[]{item.label},null,null);
						getActivity().startActivity(i);
					}
				});
			}
		}

        /**
         * Called by the row click handler with the index returned by the toolbar setup.
         */
        public final void setSelectedPosition(final int position) {
            selectedPosition = position;
        }
    }
}
