/*
 * Shows a profile screen for one contact, chosen from the launching Intent. onCreate resolves the
 * contact through initContact in one of two ways: most paths fill mContact at once, while an
 * ACTION_VIEW intent starts a cursor loader whose onLoadFinished fills it later. In both cases
 * buildUI then places a contact info fragment. mContact and mContactInfoFragment are shared by the
 * menu handlers, the block and unblock flows, last-seen tracking and an AsyncTask. That task can
 * swap the contact for a GsmContact rebuilt from the device address book and replace the fragment
 * through updateUI. onResume reloads the contact and pushes it into the fragment; menu items
 * depend on feature flags, online state and block status.
 */
package com.tortanor.ui;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.ixroto.kandy.api.services.calls.UserAddress;
import com.talsatix.AlienContact;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.comm.answer.CallException;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsActionsHelper;
import com.talsatix.db.FringContactsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.helpers.DialogHelper;
import com.talsatix.log.LogManager;
import com.talsatix.session2.ContactContext;
import com.talsatix.util.AppConfig;
import com.talsatix.ui.addressbook.BlockContactsHelper;
import com.talsatix.ui.frag.ContactInfoFragment;
import com.talsatix.ui.frag.ContactInfoFragmentNew;
import com.talsatix.ui.menu.MenuActivity;
import com.talsatix.ui.topbar.LastSeenHandler;
import com.talsatix.ui.topbar.NavigationMenuFragment;
import com.talsatix.ui.widget.BaseAlertDialogFragment;

import java.util.List;

/**
 * Implements the loader callbacks only for the ACTION_VIEW path, where the contact is read from
 * the Intent's data URI.
 */
public class UserProfileActivity extends MenuActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set by buildUI, either to the fragment found in the placeholder or to a new one, and
     * reassigned by updateUI; null until buildUI has run.
     */
    @Nullable
    private ContactInfoFragment mContactInfoFragment;

    /**
     * Null when the Intent is null, and on the ACTION_VIEW path until a non-empty cursor arrives;
     * every other initContact branch assigns it. Protected so the edit subclass can build its
     * fragment from it.
     */
    @Nullable
    protected GsmContact mContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the application is not ready, the screen hands off to onApplicationNotReady and
        // neither resolves a contact nor builds any UI.
        if (!isApplicationReady) {
            onApplicationNotReady();
            return;
        }
        // Extract data included in the Intent
        initContact();

        // On the ACTION_VIEW path mContact is still null here, so buildUI is left to
        // onLoadFinished.
        if (mContact != null) {
            buildUI();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to the fragment first, then to the superclass.
        mContactInfoFragment.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        // A non-local contact still at id -1 gets a device contact id looked up by treating its
        // user id name as a phone number.
        if (mContact != null && (mContact.getContactId() == -1) && !mContact.isLocal() && mContact.getUserId() != null) {
            long contactId = GsmContact.getContactIdFromPhoneNumber(mContact.getUserId().getName());
            mContact.setContactId(contactId);
        }
        // Only ids of 0 or more are reloaded; -1 and the ids below -1 used by the alien branch of
        // initContact skip the reload.
        if (mContact != null && (mContact.getContactId() >= 0)) {
            mContact.reloadContact(new GsmContact.LoadCallback() {
                @Override
                public void onLoaded() {
                    // The fragment is updated only while its activity exists and is not finishing;
                    // the update is posted with runOnUiThread, which runs it at once when already
                    // on the UI thread.
                    if (mContactInfoFragment.getActivity() != null && !mContactInfoFragment.getActivity().isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mContactInfoFragment.setContact(mContact);
                            }
                        });
                    }

                    // Runs whether or not the fragment update was skipped, retitling the bar with
                    // the reloaded name and tracking last seen again.
                    setActionBar();
                }
            });
        }

        super.onResume();
    }


    @Override
    public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // The base menu depends on whether the contact has a device contact id. Feature flags then
        // remove items, and removing an item the inflated menu lacks does nothing. Until a contact
        // is loaded the menu is the superclass's; buildUI's new toolbar rebuilds it.
        if (mContact == null) {
            return super.onCreateOptionsMenu(menu);
        }
        // Only this flag inflates a menu; without it, the removals below act on whatever items the
        // menu already holds.
        if (FeatureConfig.getBoolean2("use_action_bar")) {
            MenuInflater inflater = getMenuInflater();
            if (mContact.hasContactId())
            {
                inflater.inflate(R.menu.contact_info_device_contact_menu, menu);
            } else {
                inflater.inflate(R.menu.contact_info_menu, menu);
            }
        }
        if (FeatureConfig.getBoolean2("featureEnable_fringCallsForAll")) {
            menu.removeItem(R.id.contact_info_menu_add_to_contacts);
        }
        if (FeatureConfig.getBoolean2("featureHide_timeline_button_in_info_screen")) {
            menu.removeItem(R.id.contact_info_menu_open_timeline);
        }
        // Blocking is offered only for online contacts with the block feature on;
        // onPrepareOptionsMenu then sets the item's title.
        if (!mContact.isOnline() || !FeatureConfig.getBoolean2("featureEnable_block_contact")) {
            menu.removeItem(R.id.contact_info_menu_block_contact);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        // Without the action bar, or before a contact is loaded, the menu is left as the
        // superclass prepares it.
        if (!FeatureConfig.getBoolean2("use_action_bar") || mContact == null) {
            return super.onPrepareOptionsMenu(menu);
        }
        // Timeline and block-title changes apply only to contacts with a device contact id, whose
        // menu comes from contact_info_device_contact_menu.
        if (mContact.hasContactId()) {
            if (!mContactInfoFragment.shouldShowTimelineButton()) {
                menu.removeItem(R.id.contact_info_menu_open_timeline);
            }

            if (mContact.isOnline() && FeatureConfig.getBoolean2("featureEnable_block_contact")) {
                MenuItem blockItem = menu.findItem(R.id.contact_info_menu_block_contact);
                // The title follows the current block state, so a blocked contact shows unblock.
                // The blockContact and unBlockContact success paths call invalidateOptionsMenu,
                // which runs this again and flips the title.
                boolean isContactBlocked = BlockContactsHelper.isBlockedContact(mContact);
                if (isContactBlocked) {
                    blockItem.setTitle(R.string.unblock_contact);
                } else {
                    blockItem.setTitle(R.string.block_contact);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up navigation clears any shared-media selection in the fragment first, then acts like
        // back.
        if (item.getItemId() == android.R.id.home) {
            if (mContactInfoFragment != null) {
                if (mContactInfoFragment.isSharedMediaSelected()) {
                    mContactInfoFragment.clearSharedMediaSelection();
                }
            }
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.contact_info_menu_edit_contact) {
            mContactInfoFragment.openEditContact();
            return true;
        } else if (item.getItemId() == R.id.contact_info_menu_delete_contact) {
            // Alien contacts take their own delete path; others get a confirmation whose
            // onConfirmed leaves the screen.
            if (mContact instanceof AlienContact) {
                deleteAlienContact(mContact);
            } else {
                ContactsActionsHelper.deleteContactWithCallback(mContact, getSupportFragmentManager(), new ContactsActionsHelper.DeleteCallback() {
                    @Override
                    public void onConfirmed() {
                        onBackPressed();
                    }
                });
            }
            return true;
        } else if (item.getItemId() == R.id.contact_info_menu_open_timeline) {
            mContactInfoFragment.startSendPlus(mContact.isOnline());
        } else if (item.getItemId() == R.id.contact_info_shared_media_send) {
            mContactInfoFragment.isSharedMediaEditing();
        } else if (item.getItemId() == R.id.contact_info_menu_add_to_contacts) {
            mContactInfoFragment.addContact();
        } else if (item.getItemId() == R.id.contact_info_menu_block_contact) {
            // The action follows the current block state: a blocked contact is unblocked at once,
            // while blocking needs the user to confirm in an alert whose positive button calls
            // blockContact.
            if (BlockContactsHelper.isBlockedContact(mContact)) {
                unBlockContact();
            } else {
                if (mContact == null) {
                    LogManager.logger.error("UserProfileActivity:onOptionsItemSelected: cant block contact, because mContact = " +
                            mContact);
                }
                DialogHelper.showAlertDialogWithUserResponse(this,
                        getString(R.string.block_contact_alert_title, mContact.getName()),
                        getString(R.string.block_contact_alert_message),
                        R.string.block_contact,
                        R.string.cancel_label,
                        true, new BaseAlertDialogFragment.DialogActionListener() {
                            @Override
                            public void onPositive() {
                                blockContact();
                            }

                            @Override
                            public void onNeutral() {

                            }

                            @Override
                            public void onNegative() {

                            }
                        });

            }
        }
        // The timeline, shared-media send, add-to-contacts and block items do not return early, so
        // they also reach the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a progress dialog and asks BlockContactsHelper to block mContact. Both outcomes are
     * handled on the UI thread: success refreshes the menu and hides last seen, while failure
     * offers a retry that calls this method again with a new progress dialog.
     */
    private void blockContact() {
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(
                this,
                null,
                getString(R.string.block_user_progress_blocking)
        );
        BlockContactsHelper.blockContact(mContact, new BlockContactsHelper.ConfirmationListener() {
            @Override
            public void onConfirm() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // invalidateOptionsMenu reruns onPrepareOptionsMenu, so the block item now
                        // reads unblock.
                        invalidateOptionsMenu();
                        // Last seen stays hidden while the contact is blocked; unBlockContact
                        // shows it again.
                        mContactInfoFragment.setLastSeenVisible(false);
                    }
                });
            }

            @Override
            public void onCancel() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Each failure posts a fresh alert, so the user can retry any number of
                        // times or cancel.
                        DialogHelper.postAlertDialogWithResponse(
                                UserProfileActivity.this,
                                null,
                                getString(R.string.block_contact_failed_message),
                                R.string.try_again,
                                R.string.cancel_label,
                                true, new BaseAlertDialogFragment.DialogActionListener() {
                                    @Override
                                    public void onPositive() {
                                        blockContact();
                                    }

                                    @Override
                                    public void onNeutral() {

                                    }

                                    @Override
                                    public void onNegative() {

                                    }
                                }
                        );
                    }
                });
            }
        });
    }

    /**
     * Mirrors blockContact with the opposite effect, retrying through this same method when the
     * user picks try again.
     */
    private void unBlockContact() {
        if (mContact == null) {
            LogManager.logger.error("UserProfileActivity:unBlockContact: cant unblock contact, because mContact = " +
                    mContact);
        }
        final ProgressDialog progressDialog = DialogHelper.showProgressDialog(
                this,
                null,
                getString(R.string.block_user_progress_unblocking)
        );
        BlockContactsHelper.unblockContact(mContact, new BlockContactsHelper.UnblockCallback() {
            @Override
            public void onUnblockSucceeded(List<UserAddress> usersList, List<UserAddress> numbersList) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        invalidateOptionsMenu();
                        // Showing last seen again undoes what a successful block hid.
                        mContactInfoFragment.setLastSeenVisible(true);
                    }
                });
            }

            @Override
            public void onUnblockFailed(int errorCode, String errorText) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        DialogHelper.postAlertDialogWithResponse(UserProfileActivity.this,
                                null,
                                getString(R.string.unblock_contact_failed_message),
                                R.string.try_again,
                                R.string.cancel_label,
                                true, new BaseAlertDialogFragment.DialogActionListener() {
                                    @Override
                                    public void onPositive() {
                                        unBlockContact();
                                    }

                                    @Override
                                    public void onNeutral() {

                                    }

                                    @Override
                                    public void onNegative() {

                                    }
                                }
                        );
                    }
                });
            }
        });
    }

    /**
     * Needs a non-null mContact, because setTopMenu reads it; onCreate and onLoadFinished both
     * make sure of that first. Wires the drawer only when the layout has nav_view.
     */
    protected void buildUI() {
        LogManager.logger.debug("UserProfileActivity:BuildUI");
        setContentView(R.layout.contact_info_activity);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            setupDrawerContent(navigationView);
        }
        setTopMenu();

        // A fragment already in the placeholder is reused, for example one the fragment manager
        // restored after recreation, so no second copy is added.
        mContactInfoFragment = (ContactInfoFragment) getSupportFragmentManager().findFragmentById(R.id.frag_user_info_place_holder);
        if (mContactInfoFragment == null) {
            // The new_contact_info_display flag picks the fragment class, the same choice updateUI
            // makes.
            if (FeatureConfig.getBoolean2("new_contact_info_display")) {
                mContactInfoFragment = new ContactInfoFragmentNew(mContact);
            } else {
                mContactInfoFragment = new ContactInfoFragment(mContact);
            }
            getSupportFragmentManager().beginTransaction().
                    add(R.id.frag_user_info_place_holder, mContactInfoFragment).commit();

        }
    }

    /**
     * Unlike buildUI, this always creates a fragment for the current mContact, puts it in the
     * placeholder in place of the one there and points mContactInfoFragment at it. It runs from a
     * background lookup that may end after the screen is stopped, so state loss is allowed.
     */
    private void updateUI() {
        if (FeatureConfig.getBoolean2("new_contact_info_display")) {
            mContactInfoFragment = new ContactInfoFragmentNew(mContact);
        } else {
            mContactInfoFragment = new ContactInfoFragment(mContact);
        }
        getSupportFragmentManager().beginTransaction().
                replace(R.id.frag_user_info_place_holder, mContactInfoFragment).commitAllowingStateLoss();
    }


    /**
     * Fills mContact from the Intent. ACTION_VIEW defers to loader 1. Otherwise DeviceContactID
     * picks the branch: below -1 (e.g. -5) is an alien contact and above -1 (e.g. 42) is a device
     * contact. -1, which is also the default when the extra is absent, falls through to
     * is_old_buddy or to a lookup by buddyUserId.
     */
    private void initContact() {
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW)) {
                /* This means opened from android address book */
                getLoaderManager().initLoader(1, intent.getExtras(), this);
            } else {
                UserId userId = null;
                long dcontactId = intent.getLongExtra("DeviceContactID", -1);
                String buddyUserId = intent.getStringExtra("buddyUserId");
                // A parse failure is only logged and leaves userId null for the branches below.
                if (buddyUserId != null) {
                    try {
                        userId = new UserId(buddyUserId);
                    } catch (CallException e) {
                        LogManager.logger.error("UserProfileActivity::initContact failed to parse userID");
                    }

                }
                // Example: DeviceContactID -2 takes this branch; the contact comes from
                // ContactContext after loading by user id and that id.
                if (dcontactId < -1) {
                    ContactContext.loadContactById(userId, dcontactId);
                    mContact = ContactContext.getContact();
                    // For hunt-group contacts the name comes from the DisplayNameKey extra.
                    if (isHuntGroupContact()) {
                        mContact.setDisplayName(intent.getStringExtra("DisplayNameKey"));
                    }
                    // update the device contact id for AlienContact from native addressbook
                    updateDeviceIdFromNativeABAsyncTask();
                    // When the contact already has a device contact id, mContact becomes the
                    // result of copy(), rebuilt from the database for that id.
                    if (mContact.hasContactId()) {
                        long deviceContactId = mContact.getContactId();
                        mContact = mContact.copy();
                        mContact.buildFromDatabase(deviceContactId);
                        LogManager.logger.info("UserProfileActivity Alien contact exist in AB " + "userId= " + mContact.getUserId().toString() + " deviceContactId= " + deviceContactId);
                    }
                } else if (dcontactId > -1) {//Fetch a Device contacts
                    // userId is null here when buddyUserId was absent or failed to parse.
                    if (userId != null) {
                        ContactContext.loadContactById(userId, dcontactId);
                    } else {
                        ContactContext.loadContactById(null, dcontactId);
                    }
                    mContact = ContactContext.getContact();
                }
                else if (intent.getBooleanExtra("is_old_buddy", false)) {
                    // An old buddy is built from the DisplayNameKey extra alone, with no user id.
                    String displayName = intent.getStringExtra("DisplayNameKey");
                    mContact = new GsmContact(displayName);
                }
                else {
                    // Reached when DeviceContactID is -1 and is_old_buddy is not set. The contact
                    // is built from userId, as an AlienContact when the Fring contacts table has
                    // an alien entry for it and as a GsmContact otherwise.
                    String displayName = intent.getStringExtra("DisplayNameKey");
                    long rosterContactId = ContactLookupHelper.getContactIdForUser(userId);
                    FringContactsTable fringContacts = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
                    boolean okAlienContact = fringContacts.hasAlienContact(userId);
                    if (okAlienContact) {
                        mContact = new AlienContact(userId);
                    } else {
                        mContact = new GsmContact(userId, true);
                    }
                    // The DisplayNameKey extra replaces the name when it is missing or equals "0",
                    // and always for hunt-group contacts.
                    if ((mContact.getName() == null)
                            || mContact.getName().equals("0") || isHuntGroupContact()) {
                        mContact.setDisplayName(intent.getStringExtra("DisplayNameKey"));
                    }

                    // A roster id of -1 takes the phone-number path; any other id rebuilds the
                    // contact from the database.
                    if (rosterContactId == -1) {

                        // A user name that is all digits once normalized is added as a mobile
                        // number, in record-URI form.
                        if (TextUtils.isDigitsOnly(GsmContact.normalizeNumber(userId.getName()))) {
                            String uri = ContactsActionsHelper.toRecordUri(userId.getName());
                            mContact.addPhoneNumber(uri, GsmContact.PhoneType.MOBILE, false, null);
                        }
                    } else {
                        mContact.buildFromDatabase(rosterContactId);
                    }


                }
            }
        }
    }

    /**
     * Here a user id whose service id is EServiceIdUnknown marks a hunt group; mContact and its
     * user id must be set.
     */
    private boolean isHuntGroupContact() {
        return mContact.getUserId().getServiceId() == TServiceId.EServiceIdUnknown;
    }

    /**
     * Called from buildUI, so mContact is set when this reads it.
     */
    @Override
    protected void setTopMenu() {
        super.setTopMenu();
        mTitleFragment.setTitleText(getResources().getString(R.string.contact_info_title));
        // The title icon appears only for online contacts when the flag is on.
        if (mContact.isOnline() && FeatureConfig.getBoolean2("featureShow_fringIconInTitleBar")) {
            mTitleFragment.setTitleIcon(R.drawable.icon_fringer);
        }
        // Without the action bar the title fragment heads the screen: last seen is tracked here.
        trackLastSeen();
    }

    /**
     * Called from onResume's reload callback as well as by the superclass, so the bar title
     * follows the latest contact name. Up navigation is shown without the home icon.
     */
    @Override
    protected void setActionBar() {
        LogManager.logger.info("UserProfileActivity:setActionBar");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setTitle(mContact.getName());
        trackLastSeen();
        super.setActionBar();
    }

    /**
     * The handler is created once and reused. Each call makes it track the current user id, so
     * after the contact is swapped the new id is tracked. Its text is posted to the UI thread and
     * set on whatever fragment mContactInfoFragment holds at that moment.
     */
    private void trackLastSeen() {
        if (mLastSeenHandler == null) {
            mLastSeenHandler = new LastSeenHandler() {
                @Override
                public void showLastSeenText(final String text) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mContactInfoFragment.setLastSeenText(text);
                        }
                    });
                }
            };
        }
        mLastSeenHandler.trackUser(mContact.getUserId());
    }


    /**
     * Sets the action bar title directly, in place of the activity title.
     */
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Marks this screen as the contact info section of the navigation menu.
     */
    @Override
    @NonNull
    protected NavigationMenuFragment.MenuSection getSectionName() {
        return NavigationMenuFragment.MenuSection.CONTACT_INFO;
    }


    /**
     * Hidden contacts are deleted in two steps: their row in the Fring contacts table by database
     * id, then through ContactsActionsHelper using a proxy that carries the device contact id. For
     * other alien contacts nothing is deleted; a non-cancelable dialog offers to leave the screen
     * or to stay.
     */
    private void deleteAlienContact(@NonNull GsmContact contact) {
        AlienContact alienContact = (AlienContact) contact;
        if (alienContact.getNetworkType() == ContactDTO.ContactSource.HIDDEN_CONTACTS) {
            AlienContact deleteContactProxy = (AlienContact) contact.copy();
            // The database id is read before the proxy's id is changed, so the table row and the
            // device contact are addressed separately.
            long dbContactId = contact.getContactId();
            ((FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table")).deleteContact(dbContactId);
            deleteContactProxy.setContactId(alienContact.getDeviceContactId());
            ContactsActionsHelper.deleteContact(deleteContactProxy, getSupportFragmentManager());
        } else {
            // The dialog strings come from the application context's resources.
            String positiveBtn = KandyApplication.getInstance().getAppContext().getResources().getString(R.string.delete_alien_contact_popup_positive_button_text);
            String negativeBtn = KandyApplication.getInstance().getAppContext().getResources().getString(R.string.delete_alien_contact_popup_negative_button_text);
            String title = KandyApplication.getInstance().getAppContext().getResources().getString(R.string.delete_alien_contact_popup_title);
            String body = KandyApplication.getInstance().getAppContext().getResources().getString(R.string.delete_alien_contact_popup_body);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(body)
                    .setCancelable(false)
                    .setPositiveButton(positiveBtn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            onBackPressed();
                        }
                    }).setNegativeButton(negativeBtn, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    //Do nothing
                }
            });

            AlertDialog alert = builder.create();

            alert.show();

        }

    }

    /**
     * The background step refreshes the device contact id of an AlienContact. onPostExecute runs
     * on the UI thread and, once an id exists, turns the contact into a GsmContact rebuilt from
     * that id and replaces the fragment through updateUI.
     */
    private void updateDeviceIdFromNativeABAsyncTask() {

        AsyncTask asyncTask = new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] objects) {
                // Only an AlienContact has its device id refreshed; onPostExecute runs for every
                // contact type.
                if (mContact instanceof AlienContact) {
                    ((AlienContact) mContact).updateDeviceContactId();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Reads mContact as it stands once the background step ends, which may be after
                // initContact replaced it.
                if (mContact.hasContactId()) {
                    long deviceContactId = mContact.getContactId();
                    // copyInto a new GsmContact drops the AlienContact type, so the delete path's
                    // instanceof AlienContact check no longer matches this contact.
                    mContact = mContact.copyInto(new GsmContact());
                    mContact.buildFromDatabase(deviceContactId);
                    // updateUI replaces the fragment, so later callbacks such as last-seen updates
                    // go to the new one.
                    updateUI();
                    LogManager.logger.info("UserProfileActivity Alien contact exist in AB " + "userId= " + mContact.getUserId().toString() + " deviceContactId= " + deviceContactId);
                }

            }
        };

        // AppConfig.useThreadPoolExecutor selects the shared thread pool instead of the default serial executor.
        if (AppConfig.useThreadPoolExecutor) {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Only request code 5557 is forwarded, and only once the fragment exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 5557) {
            if (mContactInfoFragment != null) {
                mContactInfoFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

    }


    /**
     * Queries the Intent's data URI with every column, no selection and default sort order.
     */
    @Override
    public android.content.Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        Uri contactUri = getIntent().getData();

        // Creates a new loader after the initLoader () call
        CursorLoader cursorLoader = new CursorLoader(
                this,
                contactUri,
                null,
                null,
                null,
                null
        );
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(android.content.Loader<Cursor> loader, Cursor contactCursor) {

        // A null or empty cursor leaves mContact null and builds no UI.
        boolean hasData = contactCursor != null && contactCursor.getCount() > 0;
        // If the Cursor has data, read the contact data
        if (hasData) {
            // The contact is built from the cursor, then rebuilt from the database by the id read
            // from it.
            mContact = new GsmContact(contactCursor);
            mContact.buildFromDatabase(mContact.getContactId());
            buildUI();
        }

    }

    /**
     * This class keeps no cursor reference, so a reset has nothing to clear here.
     */
    @Override
    public void onLoaderReset(android.content.Loader<Cursor> loader) {

    }
}
