/*
 * Keeps an in-memory registry of buddies and syncs the device address book with the address-book
 * server. Buddy lists queued by addBuddies are merged in batches on the batcher's thread into
 * buddiesById and the filtered buddySet under buddiesLock; read-only copies are then published
 * under snapshotLock. loadGsmContacts reloads device contacts and compares the loader checksum
 * with the stored and pending checksums to decide whether to upload. It then fetches hints, writes
 * compatriot and hint data to the database and may rewrite the native address book. Registered
 * ContactEventListener objects are told about each stage, ending with onSyncFinished.
 */
package com.talsatix;

import android.Manifest;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ixroto.kandy.api.services.events.VoidCallback;
import com.ixroto.kandy.providers.ProviderType;
import com.ixroto.kandy.core.KandyCore;
import com.ixroto.kandy.handlers.contact.parsers.HintsCallback;
import com.ixroto.kandy.handlers.contact.callbacks.ContactCallbacks;
import com.ixroto.kandy.addressbook.contact.AddressBookContact;
import com.ixroto.kandy.addressbook.contact.AddressBookContactHint;
import com.ixroto.kandy.addressbook.contact.AddressBookContactParams;
import com.ixroto.kandy.addressbook.contact.AddressBookUploadPersonalParams;
import com.talsatix.chat.core.utils.StringUtils;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.AlienContactDevice;
import com.talsatix.contacts.ContactHint;
import com.talsatix.contacts.ContactsCache;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.contacts.NativeContactsSyncHandler;
import com.talsatix.db.AlienContactsPhonesTable;
import com.talsatix.db.DbTable;
import com.talsatix.db.FavoritesTable;
import com.talsatix.db.FringContactsTable;
import com.talsatix.db.LegacyContactsTable;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.fring2Libs.ExtensionsLoader;
import com.talsatix.fring2Libs.IContactsLoader;
import com.talsatix.log.LogManager;
import com.talsatix.ui.Predicate;
import com.talsatix.util.BatchHandler;
import com.talsatix.util.FilteredArrayList;
import com.talsatix.util.PermissionUtils;
import com.talsatix.util.QueuedBatcher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as a screen and as the ContactManager. Buddy state is shared between the batcher
 * thread, the sync thread and callers, so every access to buddiesById and buddySet goes through
 * buddiesLock.
 */
public class BuddyList extends BaseActivity implements ContactManager {

    /**
     * Prefix for the stack-trace and empty-address-book debug lines in loadGsmContacts.
     */
    private static final String logTag = "i";
    final Object lock = new Object();

    /**
     * Guards adding and removing listeners and most notify loops. notifyBuddyChanges and
     * notifyNativeContactsUpdated iterate without it and rely on the copy-on-write list instead.
     */
    @NonNull
    Object listenerLock = new Object();
    /**
     * Device contacts keyed by the Long ids the contacts loader returns. This stays null until
     * loadDeviceContacts succeeds with READ_CONTACTS granted, and each sync run replaces it with a
     * new map.
     */
    @Nullable
    HashMap<Long, GsmContact> nativeContacts = null;
    @Nullable
    HashSet<String> blockedNumbers = null;
    /**
     * Receives buddy lists from addBuddies and hands them to contactsTask in batches. It is
     * created in the constructor and started in onScreenShown.
     */
    private QueuedBatcher<Buddy> taskRunner;
    /**
     * Stays null when the "Contacts_Table" lookup fails in the constructor; the SESSION_CREATED
     * handler retries the lookup.
     */
    @Nullable
    private LegacyContactsTable contactsTable;
    /**
     * Writes hint contacts into the native address book during handleLastNormalHint.
     */
    private NativeContactsSyncHandler addressBookManager;
    /**
     * One string map per device contact, as filled by the loader. The "id" and "Phone" keys are
     * read. Each sync swaps in a new list and diffs it against the previous one to find deleted
     * contacts.
     */
    ArrayList<Map<String, String>> contactMaps;
    ArrayList<AlienContactDevice> contactGroups;
    @Nullable
    private BatchHandler<Buddy> contactsTask = new BatchHandler<Buddy>() {
        @Override
        public final void process(@NonNull ArrayList<Buddy> batch) {
            long startTime = System.currentTimeMillis();
            HashMap<UserId, Buddy> addedBuddies = new HashMap<>();
            HashMap<UserId, Buddy> updatedBuddies = new HashMap<>();
            synchronized (buddiesLock) {
                // While this flag is set, buddyListener drops the single-buddy notices that
                // existing.update may fire. The batch-wide notice at the end replaces them.
                buddyUpdating = true;
                for (int i = 0; i < batch.size(); ++i) {
                    Buddy buddy = batch.get(i);
                    Buddy existing = buddiesById.get(buddy.getUserId());

                    try {
                        if (existing != null) {
                            existing.update(buddy);
                            // Keyed by user id, so repeated updates of one buddy within a batch
                            // leave a single entry.
                            updatedBuddies.remove(existing.getUserId());
                            updatedBuddies.put(existing.getUserId(), existing);
                            // Taking the buddy out and adding it back makes buddySet, which is
                            // built with buddyFilter, take it in again with its updated fields.
                            buddySet.remove(existing);
                            buddySet.add(existing);
                        } else {
                            // The listener is attached only at first registration. Later batches
                            // merge into this same object, so the listener stays attached without
                            // being added again.
                            buddy.addListener(buddyListener);
                            buddiesById.put(buddy.getUserId(), buddy);
                            addedBuddies.remove(buddy.getUserId());
                            addedBuddies.put(buddy.getUserId(), buddy);
                            buddySet.remove(buddy);
                            buddySet.add(buddy);
                        }
                    } catch (Exception e) {
                        LogManager.logger.error("Error while proccesing buddy.");
                        e.printStackTrace();
                    }
                }

                // Snapshots are rebuilt while buddiesLock is still held, so a reader taking
                // snapshotLock sees either the state before the batch or the state after it, never
                // a half-merged one.
                synchronized (snapshotLock) {
                    buddiesSnapshot = new ArrayList<>(buddiesById.values());
                    buddySetSnapshot = new ArrayList<>(buddySet);
                }

                // Listeners are called on the batcher thread while buddiesLock is held. A listener
                // that calls getBuddy from another thread waits until this returns.
                notifyBuddyChanges(new ArrayList<>(addedBuddies.values()), new ArrayList<>(updatedBuddies.values()));
            }

            long elapsed = System.currentTimeMillis() - startTime;
            LogManager.logger.info("BuddyList updates: " + elapsed + " ms.(#New=" + addedBuddies.size() + " #Updated=" + updatedBuddies.size() + ")");
            // Cleared only after the lock is released and the listeners have returned, so buddy
            // updates fired during notification are still dropped.
            buddyUpdating = false;
        }

        @Override
        public final String getThreadName() {
            return "ContactsAddingTask";
        }
    };
    @NonNull
    private AppPreferences.Listener syncListener = new AppPreferences.Listener() {
    };
    @Nullable
    private KandyApplication.ApplicationStateListener appStateListener = new KandyApplication.ApplicationStateListener() {
        @Override
        public final void onApplicationStateChanged(KandyApplication.ApplicationState state) {
            if (state == KandyApplication.ApplicationState.SESSION_CREATED) {
                if (contactsTable == null) {
                    LogManager.logger.verbose("BuddyList: Loading Database");
                    DbTable table = KandyApplication.getInstance().getDataBase().getTable("Contacts_Table");
                    if (table == null) {
                        LogManager.logger.error("Buddy list could not get the Contacts table");
                    } else {
                        contactsTable = (LegacyContactsTable) table;
                        contactsTableLoaded = true;
                        // pendingBuddies is set to null afterwards, so this flush happens at most
                        // once. A later SESSION_CREATED finds contactsTable already set and does
                        // nothing.
                        if (pendingBuddies != null && pendingBuddies.size() > 0) {
                            addBuddies(pendingBuddies);
                            pendingBuddies.clear();
                        }
                        pendingBuddies = null;
                    }
                }
            }
        }
    };
    /**
     * True only while handleLastNormalHint is rewriting the native address book. isSynced reports
     * this flag.
     */
    private boolean handlingHint = false;
    @NonNull
    private BuddyListener buddyListener = new BuddyListener() {
        @Override
        public final void onBuddyUpdated(Buddy buddy) {
            if (!buddyUpdating) {
                ArrayList<Buddy> changed = new ArrayList<>(1);
                changed.add(buddy);
                notifyBuddyChanges(null, changed);
            }

        }
    };
    @NonNull
    private HashMap<UserId, Buddy> buddiesById = new HashMap<>();
    @NonNull
    private Predicate<Buddy> buddyFilter = new Predicate<Buddy>() {
        @Override
        public final boolean test(@NonNull Buddy buddy) {
            PresenceStatus status = buddy.getSender();
            return status == null || status.equals(PresenceStatus.EOffLineStatus) || !buddy.getUserId().getServiceId().equals(TServiceId.EOFServiceId);
        }
    };
    @NonNull
    private FilteredArrayList<Buddy> buddySet = new FilteredArrayList<>(buddyFilter);
    @NonNull
    private Object buddiesLock = new Object();
    /**
     * Starts as a copy of the still-empty map. It is replaced after every batch, so getBuddies
     * never sees buddiesById directly.
     */
    @NonNull
    private ArrayList<Buddy> buddiesSnapshot = new ArrayList<>(buddiesById.values());
    @NonNull
    private ArrayList<Buddy> buddySetSnapshot = new ArrayList<>();
    @NonNull
    private Object snapshotLock = new Object();
    @Nullable
    private ArrayList<Buddy> pendingBuddies = new ArrayList<>();
    @NonNull
    private CopyOnWriteArrayList<ContactManager.ContactEventListener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean contactsTableLoaded = false;
    /**
     * Only written to the log by loadGsmContacts.
     */
    private volatile boolean gsmContactsLoaded = false;
    /**
     * Written on the batcher thread and read by buddyListener on whichever thread fires a buddy
     * update, hence volatile.
     */
    private volatile boolean buddyUpdating = false;

    /**
     * Maps a display name to a subcategory. It is built only when the compatriot section is
     * enabled, and updateCompatriots extends it. When it is null, getSubCategory returns "".
     */
    Map<String, String> subCategories;
    /**
     * Filled by updateHints; consumed and then cleared by handleLastNormalHint.
     */
    ArrayList<ContactHint> contactHints;
    /**
     * Keyed by display name. setCachedHints replaces its contents wholesale.
     */
    Hashtable<String, AlienContact> hintCache;

    /**
     * Setup runs in this order: batcher, contacts table, native sync handler, hint holders, the
     * optional subcategory map, then a first load of device contacts. None of these steps fails
     * hard: a missing table or a missing permission is only logged.
     */
    public BuddyList() {
        LogManager.logger.debug("BuddyList: BuddyListStart create");
        this.taskRunner = new QueuedBatcher<>(this.contactsTask);
        DbTable table = KandyApplication.getInstance().getDataBase().getTable("Contacts_Table");
        if (table == null) {
            LogManager.logger.error("Buddy list could not get the Contacts table");
        } else {
            this.contactsTable = (LegacyContactsTable) table;
            this.contactsTableLoaded = true;
        }

        this.addressBookManager = new NativeContactsSyncHandler();
        this.contactHints = new ArrayList<>();
        this.hintCache = new Hashtable<>();
        if (FeatureConfig.getBoolean2("contacts_showCompatriotSection")) {
            this.initSubCategoryMap();
        }

        this.loadDeviceContacts();
        this.notifyBlockedContactsUpdated();
        LogManager.logger.info("BuddyList.BuddyList end loading contacts names");
    }

    /**
     * Builds the subcategory map from the contacts that the Fring table's name query returns.
     * Contacts without a Fring record are skipped. When two contacts share a display name, the
     * later one's subcategory wins.
     */
    private void initSubCategoryMap() {
        LogManager.logger.verbose("[" + Thread.currentThread().getName() + "] BuddyListinitSubCategoryMap: start");
        this.subCategories = new HashMap<>();
        KandyApplication app = KandyApplication.getInstance();
        FringContactsTable fringContactsTable = (FringContactsTable) app.getDataBase().getTable("Fring_Contacts_Table");

        for (GsmContact gsmContact : fringContactsTable.getContactsByName("")) {
            String key = gsmContact.getDisplayName2();
            if (gsmContact.getFringRecord() != null) {
                this.subCategories.put(key, gsmContact.getFringRecord().getContactSubCategory());
            }
        }

        LogManager.logger.verbose("[" + Thread.currentThread().getName() + "] BuddyListinitSubCategoryMap: stop");
    }

    @Override
    public final String getSubCategory(@NonNull GsmContact gsmContact) {
        // Once the map has been built, a display name that is missing from it gives null rather
        // than "".
        return this.subCategories != null ? this.subCategories.get(gsmContact.getDisplayName2()) : "";
    }

    /**
     * Needs both a content resolver and READ_CONTACTS. When either is missing, it only logs and
     * leaves nativeContacts and contactMaps as they were. On success, both are replaced and the
     * new map is passed to ContactsManager.
     */
    private void loadDeviceContacts() {
        ContentResolver resolver = KandyApplication.getInstance().contentResolver;
        if (resolver == null) {
            LogManager.logger.error("BuddyList.BuddyList Content resolver is null");

        } else {
            LogManager.logger.info("BuddyList.BuddyList start loading contacts names");
            if (PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
                IContactsLoader cl = new ExtensionsLoader().getContactsLoader();
                this.contactMaps = new ArrayList<>();
                this.nativeContacts = cl.LoadContacts(resolver, this.contactMaps);
                ContactsManager.getInstance().handleNativeContactsUpdate(this.nativeContacts);
                LogManager.logger.info("BuddyList.BuddyList finish loading contacts names2");
            } else {
                LogManager.logger.error("BuddyList:initContactHash no READ_CONTACTS permission");
            }
        }
    }

    @Override
    public final void onScreenShown() {
        super.onScreenShown();
        // Starts the batcher, so buddies queued before the screen is shown wait in the queue until
        // this point.
        this.taskRunner.start();
        KandyApplication.getInstance().getFringersManager().addKey(this.syncListener);
        KandyApplication.getInstance().removeStateListener(this.appStateListener);
    }

    @Override
    public final void onScreenHidden() {
        super.onScreenHidden();
        KandyApplication.getInstance().getFringersManager().unregister(this.syncListener);
        KandyApplication.getInstance().addStateListener(this.appStateListener);
    }

    /**
     * Returns at once; merging and notification happen later on the batcher's thread in
     * contactsTask.
     */
    public final void addBuddies(ArrayList<Buddy> buddies) {
        this.taskRunner.enqueue(buddies);
    }

    @Nullable
    @Override
    public final Buddy getBuddy(UserId userId) {
        // Reads the live map rather than the snapshot, so a batch being merged delays this call.
        synchronized (this.buddiesLock) {
            return this.buddiesById.get(userId);
        }
    }

    @Override
    @Deprecated
    @Nullable
    public final Buddy getBuddy(@Nullable String userId) {
        if (userId == null) {
            return null;
        } else {
            synchronized (this.buddiesLock) {
                Buddy found = null;
                for (Buddy buddy : this.buddiesById.values()) {
                    if (userId.equals(buddy.getStatus())) {
                        found = buddy;
                        break;
                    }
                }

                return found;
            }
        }
    }

    @Nullable
    @Override
    public final ArrayList<Buddy> getBuddies() {
        // Returns a fresh copy, so callers may modify the list without touching the shared
        // snapshot.
        synchronized (this.snapshotLock) {
            return new ArrayList<>(this.buddiesSnapshot);
        }
    }

    // Adds the unsigned byte values of the string to the checksum, kept within 32 bits.
    private static long computeChecksum(long checkSum, @NonNull String inputString) {
        // getBytes uses the platform default charset. Masking with 255 adds each byte as 0 to 255:
        // "ab" adds 97 + 98 = 195.
        byte[] userKeyBytes = inputString.getBytes();

        for (int index = 0; index < userKeyBytes.length; index++) {
            checkSum += userKeyBytes[index] & 255;
        }

        // Keeps the low 32 bits: a sum of 4294967300 becomes 4. Because addition does not depend
        // on order, reordering the same strings gives the same checksum.
        checkSum &= 4294967295L;
        return checkSum;
    }

    @Override
    public final synchronized void loadGsmContacts(boolean async, final boolean force) {
        LogManager.logger.info("BuddyList:loadGSMContacts mHasLoadedGSMContacts: " + this.gsmContactsLoaded + " forceSync: " + force);
        // Writes the whole call stack to the debug log on every call.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        for (StackTraceElement elem : stackTraceElements) {
            LogManager.logger.debug(logTag + ":loadGSMContacts " + "   " +
                    elem.getClassName() + "::" + elem.getMethodName() + "(" + elem.getFileName() + "," +
                    elem.getLineNumber() + ")");
        }
        SharedPreferences storage = KandyApplication.getInstance().getStartPreferences();
        // Sync runs only when server upload is enabled and the stored USER_VALIDATED flag is true.
        if (!FeatureConfig.getBoolean2("featureEnable_sendAddressBookToServer")) {
            LogManager.logger.debug("BuddyList:loadGSMContacts not sync since enable since is off");
            notifySyncFinished();
        } else if (!storage.getBoolean("USER_VALIDATED", false)) {
            LogManager.logger.warn("BuddyList:loadGSMContacts:  user not validated won't sync contacts");
            notifySyncFinished();
        } else {
            // Runs on "AddressBookSyncThread" or on the calling thread. The stages are: reload,
            // detect deletions, refresh cached names, decide by checksum, notify, then upload and
            // fetch hints.
            Runnable syncTask = new Runnable() {
                @Override
                public final void run() {
                    LogManager.logger.verbose("BuddyList.loadGSMContacts Loading GSM Contacts... ");
                    long currentTime = System.currentTimeMillis();
                    ContentResolver resolver = KandyApplication.getInstance().contentResolver;
                    boolean needsUpload = false;
                    // Without a resolver, SYNC_AB_ENABLED is still set to true and the sync is
                    // reported as finished.
                    if (resolver == null) {
                        LogManager.logger.error("BuddyList.loadGSMContacts Content resolver is null");
                        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("SYNC_AB_ENABLED", true).commit();
                        notifySyncFinished();
                    } else {
                        IContactsLoader cl = new ExtensionsLoader().getContactsLoader();
                        ArrayList<Map<String, String>> newContactMaps = new ArrayList<>();
                        HashMap<Long, GsmContact> contacts = cl.LoadContacts(resolver, newContactMaps);
                        ArrayList<Map<String, String>> previousContactMaps = contactMaps;
                        // Deleted contacts are looked for only when the favorites section is
                        // enabled and the new list is shorter than the old one. Example: 10 old
                        // maps and 9 new leave the removed map in oldSet. A contact whose map
                        // changed in the same run lands there too.
                        if (FeatureConfig.getBoolean2("contacts_showFavoritesSection") && previousContactMaps != null && previousContactMaps.size() > newContactMaps.size()) {
                            HashSet<Map<String, String>> newSet = new HashSet<>();
                            newSet.addAll(newContactMaps);
                            HashSet<Map<String, String>> oldSet = new HashSet<>();
                            oldSet.addAll(previousContactMaps);
                            oldSet.removeAll(newSet);

                            // Remove deleted contact from favorites table
                            for (Map<String, String> deletedContact : oldSet) {
                                LogManager.logger.debug("BuddyList: deleteContact is contact that deleted in native AB" + deletedContact.toString());
                                // The map's "id" entry is read as the cache id. When the cache has
                                // no contact with that id, the lookup falls back to the contact's
                                // phone number.
                                long contactId = Long.parseLong(deletedContact.get("id"));
                                String number = deletedContact.get("Phone");
                                GsmContact contact = ContactsCache.getInstance().getByDbId(contactId);
                                if (contact == null) {
                                    contact = ContactsCache.getInstance().getByAddress(number);
                                }

                                if (contact != null) {
                                    // A contact without a user id gets one built from its account
                                    // name under EPBServiceId, and the first phone number becomes
                                    // that account name when one exists. This lets the favorites
                                    // table be queried by user id.
                                    if (contact.getUserId() == null) {
                                        if (contact.getPhoneEntries().size() > 0) {
                                            contact.setAccountName(contact.getPhoneEntries().get(0).number);
                                        }

                                        UserId newUserId = new UserId(contact.getAccountName(), TServiceId.EPBServiceId);
                                        contact.setUserId(newUserId);
                                    }

                                    FavoritesTable favoritesTable = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
                                    if (favoritesTable.hasFavoriteForUserId(contact.getUserId())) {
                                        // Deletion reports back through a callback; the outcome is
                                        // only logged.
                                        favoritesTable.deleteContact(contact, new FavoritesTable.ResultCallback() {
                                            @Override
                                            public final void onResult(boolean success) {
                                                if (success) {
                                                    LogManager.logger.debug("BuddyList: removeContactFromFavorites():deleteContact: success");
                                                }

                                            }
                                        });
                                    }
                                }
                            }
                        }

                        // The old list is cleared only after the diff above has used it.
                        contactMaps = newContactMaps;
                        if (previousContactMaps != null) {
                            previousContactMaps.clear();
                        }

                        final SharedPreferences startPreferences = KandyApplication.getInstance().getStartPreferences();
                        // -1 means no value is stored. The stored checksum is set once hints have
                        // been applied; the pending one marks an upload that was started but is
                        // not yet confirmed.
                        long checkSum = startPreferences.getLong("ADRESS_BOOK_CHECKSUM", -1L);
                        long pendingCheckSum = startPreferences.getLong("PENDING_SEND_ADRESS_BOOK_CHECKSUM", -1L);
                        long listCheckSum = cl.getCheckSum();

                        // Contacts whose version differs between the stored map and the current
                        // one are "dirty". Their names are pushed to the events table, and the new
                        // versions are saved, so the next run compares against this run.
                        JSONObject oldVersions = ContactSyncHelper.loadContactVersions();
                        JSONObject newVersions = ContactSyncHelper.obtainContactVersionMap();
                        Set<Long> dirtyIds = ContactSyncHelper.getDirtyContactIds(oldVersions, newVersions);
                        updateCachedNames(contacts, dirtyIds);

                        SharedPreferences.Editor mEditor = KandyApplication.getInstance().getStartPreferences().edit();
                        mEditor.putString("contacts_version_json_key", newVersions.toString());
                        mEditor.commit();

                        nativeContacts = new HashMap<>(contacts);
                        // Upload is skipped unless force is set or the loader checksum matches
                        // neither stored value. Example: stored 500, pending -1, loader 500 skips
                        // the upload. A loader checksum of 510 records 510 as pending and sets
                        // needsUpload.
                        if (!force && (checkSum == listCheckSum || pendingCheckSum == listCheckSum)) {
                            LogManager.logger.debug("BuddyList.loadGSMContacts no need to sync checkSum=" + checkSum + " cl.getCheckSum()=" + listCheckSum + " pendingCheckSum=" + pendingCheckSum);
                        } else {
                            nativeContacts = new HashMap<>(contacts);
                            SharedPreferences.Editor pendingEditor = startPreferences.edit();
                            pendingEditor.putLong("PENDING_SEND_ADRESS_BOOK_CHECKSUM", cl.getCheckSum());
                            pendingEditor.commit();
                            LogManager.logger.debug("BuddyList.loadGSMContacts need to sync checkSum=" + checkSum + " cl.getCheckSum()=" + listCheckSum + " pendingCheckSum=" + pendingCheckSum);
                            needsUpload = true;
                        }

                        long loadContactFinishedTime = System.currentTimeMillis();
                        // Listeners get the freshly loaded contacts before any server call is
                        // made.
                        notifyNativeContactsUpdated(contacts);
                        LogManager.logger.info("BuddyList.loadGSMContacts read and converting all contacts took " + (loadContactFinishedTime - currentTime) + " ms.");
                        if (FeatureConfig.getBoolean2("featureEnable_sendAddressBookToServer")) {
                            Collection<GsmContact> contactValues = contacts.values();
                            // One upload request is built per loaded contact.
                            ArrayList<AddressBookContactParams> requests = new ArrayList<>(contactValues.size());

                            for (GsmContact gsmContact : contactValues) {
                                AddressBookContactParams request = (new AccountRequestBuilder(gsmContact)).buildRequest();
                                requests.add(request);
                            }

                            KandyCore core = KandyCore.getInstance();
                            // The same address-book callbacks object serves the upload, the hint
                            // fetch and their retries.
                            final ContactCallbacks cb = core.getComponent(ProviderType.ADDRESS_BOOK).getContactCallbacks();
                            final AddressBookUploadPersonalParams uploadParams = new AddressBookUploadPersonalParams(requests);
                            // The failure path counts down a budget read from configuration, and
                            // handleEvent decrements it before checking. Example: a budget of 3
                            // gives up on the third failure, after two repeat fetches. Repeats are
                            // issued only while the hints feature is enabled.
                            HintsCallback hintsCallback = new HintsCallback() {
                                int retries = FeatureConfig.getInt("address_book_server_failure_number_of_retries");

                                @Override
                                public final void handleEvent(int responseCode, String data) {
                                    --this.retries;
                                    LogManager.logger.debug("getDeviceAddressBook is failed responseCode = " + responseCode + " Error = " + data + " numberOfRetries = " + this.retries);
                                    if (this.retries > 0) {
                                        LogManager.logger.debug("trying to getDeviceAddressBook numberOfRetries = " + this.retries);
                                        if (FeatureConfig.getBoolean2("featureEnable_getAddressBookHintsFromServer")) {
                                            cb.getDeviceAddressBook(this);
                                        }
                                    } else {
                                        // After the last failure favorites are refreshed and
                                        // sync-finished is sent, as after a failed upload.
                                        updateFavoritesTableIfNeeded();
                                        LogManager.logger.error("failed to getDeviceAddressBook");
                                        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("SYNC_AB_ENABLED", true).commit();
                                        notifySyncFinished();

                                    }
                                }

                                @Override
                                public final void onHints(@NonNull List<AddressBookContact> hints) {
                                    LogManager.logger.debug("getDeviceAddressBook is Succeded with new hints = " + hints);
                                    NativeContactsSyncHandler addressBook = BuddyList.this.addressBookManager;
                                    HashMap<String, HashMap<Long, NativeContactsSyncHandler.NativeContact>> phoneNumbers = NativeContactsSyncHandler.loadPhoneNumbers();
                                    updateCompatriots(hints, phoneNumbers);
                                    updateHints(hints, phoneNumbers);
                                    updateFavoritesTableIfNeeded();
                                    KandyApplication.getInstance().getStartPreferences().edit().putBoolean("SYNC_AB_ENABLED", true).commit();
                                    notifySyncFinished();
                                }
                            };
                            // The hint handler is wrapped together with this list; the upload
                            // success path and the no-upload path both use this wrapped form.
                            final HintsCallback hintsHandler = new HintsCallbackWrapper(BuddyList.this, hintsCallback);
                            // Same countdown scheme as the hint callback. A success moves on to
                            // the hint fetch. The final failure resets the pending checksum to -1,
                            // so a later run with unchanged contacts no longer matches it and
                            // uploads again.
                            VoidCallback uploadCallback = BuddyList.this.wrapCallback(new VoidCallback() {
                                int retries = FeatureConfig.getInt("address_book_server_failure_number_of_retries");

                                @Override
                                public final void handleEvent(int responseCode, String data) {
                                    --this.retries;
                                    LogManager.logger.debug("uploadDeviceAddressBook is failed responseCode = " + responseCode + " Error = " + data + " numberOfRetries = " + this.retries);
                                    if (this.retries > 0) {
                                        LogManager.logger.debug("trying to uploadDeviceAddressBook numberOfRetries = " + this.retries);
                                        cb.uploadDeviceAddressBook(uploadParams, this);
                                    } else {
                                        LogManager.logger.debug("Feild to uploadDeviceAddressBook");
                                        SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putLong("PENDING_SEND_ADRESS_BOOK_CHECKSUM", -1L);
                                        editor.commit();
                                        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("SYNC_AB_ENABLED", true).commit();
                                        notifySyncFinished();
                                    }

                                }

                                @Override
                                public final void onResult() {
                                    LogManager.logger.debug("uploadPersonalAddressBook is succeded");
                                    if (FeatureConfig.getBoolean2("featureEnable_getAddressBookHintsFromServer")) {
                                        cb.getDeviceAddressBook(hintsHandler);
                                    } else {
                                        KandyApplication.getInstance().getStartPreferences().edit().putBoolean("SYNC_AB_ENABLED", true).commit();
                                        notifySyncFinished();
                                    }

                                }
                            });
                            LogManager.logger.verbose("KANDY_BuddyList:uploadDeviceAddressBook starting");
                            // With no contacts, nothing is sent and the sync finishes. With
                            // needsUpload set, the upload is started, and ContactsManager and the
                            // alien-contact hash are refreshed without waiting for its result.
                            // Otherwise only hints are fetched, when that feature is enabled.
                            if (requests.size() > 0) {
                                if (needsUpload) {
                                    long storedCheckSum = startPreferences.getLong("ADRESS_BOOK_CHECKSUM", -1L);
                                    long nextCheckSum = startPreferences.getLong("PENDING_SEND_ADRESS_BOOK_CHECKSUM", -1L);
                                    LogManager.logger.warn("BuddyList: checkSum1:" + storedCheckSum + " pendingCheckSum1" + nextCheckSum);
                                    cb.uploadDeviceAddressBook(uploadParams, uploadCallback);
                                    ContactsManager.getInstance().handleNativeContactsUpdate(contacts);
                                    KandyApplication.getInstance().loadAlienContactsHash(true);
                                } else if (FeatureConfig.getBoolean2("featureEnable_getAddressBookHintsFromServer")) {
                                    cb.getDeviceAddressBook(hintsHandler);
                                }
                            } else {
                                LogManager.logger.debug(logTag + ":loadGSMContacts: There is no native contact in personal address book. No need to send upload/get address book");
                                KandyApplication.getInstance().getStartPreferences().edit().putBoolean("SYNC_AB_ENABLED", true).apply();
                                notifySyncFinished();
                            }

                            // Profile ids are refreshed whenever name sync or image sync is
                            // enabled, independent of the upload result.
                            if (FeatureConfig.getBoolean2("feature_enable_profile_name_sync") || FeatureConfig.getBoolean2("feature_enable_profile_image_sync")) {
                                BuddyList.syncProfileIds();
                            }
                        } else {
                            // With server upload off at this point, only the names in the
                            // favorites table are refreshed.
                            updateFavoritesTableIfNeeded();
                            LogManager.logger.debug("BuddyList:loadGSMContacts not loading contacts to server since the flag is set to off");
                        }

                    }
                }
            };
            // async runs the work on a new named thread. Otherwise it runs inline, still holding
            // this object's lock.
            if (async) {
                Thread syncThread = new Thread(syncTask);
                syncThread.setName("AddressBookSyncThread");
                syncThread.start();
            } else {
                syncTask.run();
            }

        }
    }

    /**
     * Collects the user ids of the contacts that getContacts(true) returns and asks ProfileManager
     * to refresh them. A null list does nothing.
     */
    public static void syncProfileIds() {
        KandyApplication app = KandyApplication.getInstance();
        FringContactsTable fringContactsTable = (FringContactsTable) app.getDataBase().getTable("Fring_Contacts_Table");
        ArrayList<GsmContact> contactsList = fringContactsTable.getContacts(true);
        ArrayList<UserId> idsForRefresh = new ArrayList<>();
        if (contactsList != null) {
            for (GsmContact contact : contactsList) {
                idsForRefresh.add(contact.getUserId());
            }

            ProfileManager profileManager = ProfileManager.getInstance();
            profileManager.refreshProfiles(idsForRefresh);
        }
    }

    /**
     * Only ids present in contacts that have a user id with a name and a non-null display name are
     * written to the events table. The contacts whose cached name actually changed are reported to
     * listeners on the UI thread.
     */
    public final void updateCachedNames(@NonNull final HashMap<Long, GsmContact> contacts, @NonNull Set<Long> ids) {
        EventsTable eventsTable = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
        final HashMap<Long, GsmContact> updated = new HashMap<>();

        for (long contactId : ids) {

            if (contacts.containsKey(contactId)) {
                GsmContact contact = contacts.get(contactId);
                if (contact.getUserId() != null && contact.getUserId().getName() != null) {
                    if (contact.getDisplayName2() != null) {
                        boolean contactUpdated = eventsTable.updateCachedDisplayName(contact.getDisplayName2(), contact.getUserId());
                        if (contactUpdated) {
                            updated.put(contactId, contact);
                        }
                    }
                } else {
                    LogManager.logger.debug("EventsTable: updateCachedNamesFromGsmContactHash(): userId or userStringId is null");
                }
            }
        }

        if (!updated.isEmpty()) {
            KandyApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    notifyEventsTableUpdated(updated);
                }
            });
            LogManager.logger.debug("BuddyList:updateFringEventsTableIfNeeded -- fring events table was updated and call log and message log were notified");
        }
    }

    @Override
    public final boolean isSynced() {
        return this.handlingHint;
    }

    /**
     * Synchronized on this, like loadGsmContacts. When hints are present, it clears the stored
     * hints, deletes every contact the handler manages, adds the hint contacts and commits. It
     * then removes matching alien contacts, promotes the pending checksum and clears the hint
     * list. Listeners get onBuddyChanged with null whether or not hints were present.
     */
    private synchronized void handleLastNormalHint(@NonNull HashMap<String, HashMap<Long, NativeContactsSyncHandler.NativeContact>> deviceContacts) {
        if (!FeatureConfig.getBoolean2("featureEnable_writeToNativeAB")) {
            LogManager.logger.debug("BuddyList:handleLastNormalHint ignore FEATURE_ENABLE_WRITE_TO_NATIVE_AB=FALSE");
        } else {
            this.handlingHint = true;
            if (this.contactHints != null && !this.contactHints.isEmpty()) {
                NativeContactsSyncHandler.clearHints();
                this.addressBookManager.deleteAllContacts();
                // The handler receives its own copy of the hints, because contactHints is cleared
                // after it is used below.
                CopyOnWriteArrayList<ContactHint> hintsCopy = new CopyOnWriteArrayList<>(this.contactHints);
                this.addressBookManager.addNewContacts(hintsCopy, deviceContacts);
                this.addressBookManager.commit(true);
                this.removeAlienContacts(this.contactHints, deviceContacts);
                SharedPreferences preferences = KandyApplication.getInstance().getStartPreferences();
                SharedPreferences.Editor editor = preferences.edit();
                long pendingCheckSum = preferences.getLong("PENDING_SEND_ADRESS_BOOK_CHECKSUM", -1L);
                // Promotion example: pending 510 becomes stored 510, so a later load with loader
                // checksum 510 skips the upload. A pending value of -1 stores -1.
                editor.putLong("ADRESS_BOOK_CHECKSUM", pendingCheckSum);
                editor.putLong("PENDING_SEND_ADRESS_BOOK_CHECKSUM", -1L);
                editor.commit();
                this.contactHints.clear();
            } else {
                LogManager.logger.error("BuddyList:handleLastNormalHint: no hints received");
            }

            this.handlingHint = false;
            this.notifyBuddyChanged((ArrayList<Buddy>) null);
            LogManager.logger.debug("BuddyList::handleLastNormalHint BuddyList uploaded to server and we revived the last hint");
        }
    }

    @Override
    public final void removeAlienContacts(@NonNull ArrayList<ContactHint> hints, @NonNull HashMap<String, HashMap<Long, NativeContactsSyncHandler.NativeContact>> nativeContacts) {
        int sizeChanged = 0;

        for (ContactHint contactHint : hints) {
            if (KandyApplication.getInstance().getAlienContactsHash().containsKey(contactHint.getUserId().getName())) {
                long contactId = KandyApplication.getInstance().getAlienContactsHash().get(contactHint.getUserId().getName()).getContactId();
                FringContactsTable fringContactsTable = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");

                // Delete alien contacts phones
                long alienId = -contactId - 1L;
                if (fringContactsTable.countRows("_id = " + alienId + " AND data_2 <> '" + ContactDTO.ContactSource.PERSONAL_AB + "'") > 0) {
                    ((AlienContactsPhonesTable) KandyApplication.getInstance().getDataBase().getTable("Alien_Contacts_Phones_Table")).deleteByContactRowId(alienId);
                }

                // Set for any hint found in the hash, even when no phone rows were deleted.
                sizeChanged = 1;
            }

            EventsTable eventsTable = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
            HashMap<Long, NativeContactsSyncHandler.NativeContact> matches = nativeContacts.get(contactHint.getAddressBookDetail());
            if (matches != null && matches.size() > 0) {
                // Takes the first match in HashMap iteration order; when one number belongs to
                // several device contacts, which name is used is unspecified.
                NativeContactsSyncHandler.NativeContact nativeContact = matches.values().iterator().next();
                LogManager.logger.debug("BuddyList:removeALianContactsThatWeGotAsHints:  updating name =  " + nativeContact.displayName);
                eventsTable.updateCachedDisplayName(nativeContact.displayName, contactHint.getUserId());
            }
        }

        if (sizeChanged != 0) {
            KandyApplication.getInstance().loadAlienContactsHash(true);
        }
    }

    @Override
    public final void addListener(ContactManager.ContactEventListener listener) {
        synchronized (this.listenerLock) {
            if (!this.listeners.contains(listener)) {
                this.listeners.add(listener);
            }
        }
    }

    /**
     * Each listener receives the added list and then the changed list, and empty lists are
     * skipped. Runs without listenerLock, relying on the copy-on-write list.
     */
    protected final void notifyBuddyChanges(@Nullable ArrayList<Buddy> addedList, @Nullable ArrayList<Buddy> changedList) {
        for (int i = 0; i < this.listeners.size(); i++) {
            ContactManager.ContactEventListener listener = listeners.get(i);
            if (addedList != null && addedList.size() > 0) {
                listener.onBuddyAdded(addedList);
            }
            if (changedList.size() > 0) {
                listener.onBuddyChanged(changedList);
            }
        }
    }

    /**
     * Runs without listenerLock, on the sync thread that loaded the contacts.
     */
    protected final void notifyNativeContactsUpdated(HashMap<Long, GsmContact> updatedContacts) {
        for (ContactManager.ContactEventListener listener : this.listeners) {
            listener.onNativeContactsUpdated(updatedContacts);
        }

    }

    /**
     * Passes the list through unchanged, including null as sent by handleLastNormalHint.
     */
    public final void notifyBuddyChanged(ArrayList<Buddy> changedBuddies) {
        synchronized (this.listenerLock) {
            for (ContactManager.ContactEventListener listener : this.listeners) {
                listener.onBuddyChanged(changedBuddies);
            }

        }
    }

    /**
     * Sent at every end of a sync: each gate, each terminal failure, and each success path.
     */
    protected final void notifySyncFinished() {
        synchronized (this.listenerLock) {
            for (ContactManager.ContactEventListener listener : this.listeners) {
                listener.onSyncFinished();
            }

        }
    }

    /**
     * Called on the UI thread by updateCachedNames.
     */
    protected final void notifyEventsTableUpdated(HashMap<Long, GsmContact> updatedContactsMap) {
        synchronized (this.listenerLock) {
            for (ContactManager.ContactEventListener listener : this.listeners) {
                listener.onEventsTableUpdated(updatedContactsMap);
            }

        }
    }

    private void notifyBlockedContactsUpdated() {
        synchronized (this.listenerLock) {
            for (ContactManager.ContactEventListener listener : this.listeners) {
                listener.onBlockedContactsUpdated();
            }

        }
    }

    @Override
    public final void refresh() {
        synchronized (this.listenerLock) {
            for (ContactManager.ContactEventListener listener : this.listeners) {
                listener.onFavoritesTableUpdated();
            }

        }
    }

    @Override
    public final void clear() {
        synchronized (this.listenerLock) {
            for (ContactManager.ContactEventListener listener : this.listeners) {
                if (listener instanceof ContactManager.ContactRefreshListener) {
                    ((ContactManager.ContactRefreshListener) listener).onRefresh();
                }
            }

        }
    }

    @Override
    public final void removeListener(ContactManager.ContactEventListener listener) {
        synchronized (this.listenerLock) {
            if (this.listeners.contains(listener)) {
                this.listeners.remove(listener);
            }
        }
    }

    /**
     * Only stored here.
     */
    public final void setContactGroups(ArrayList<AlienContactDevice> groups) {
        this.contactGroups = groups;
    }

    @Nullable
    public final AlienContact getCachedHint(@NonNull GsmContact contact) {
        return contact.getDisplayName2() != null ? this.hintCache.get(contact.getDisplayName2()) : null;
    }

    /**
     * Replaces the contents while keeping the same Hashtable instance, which is synchronized per
     * call. A reader between clear and putAll can see an empty cache.
     */
    public final void setCachedHints(Hashtable<String, AlienContact> hints) {
        this.hintCache.clear();
        this.hintCache.putAll(hints);
    }

    /**
     * Device contacts are reloaded first, so the favorites table compares against current names.
     * Without permission, the previous nativeContacts is used. Returns true and triggers refresh
     * on the UI thread only when the table reports a change.
     */
    private boolean updateFavoritesTableIfNeeded() {
        loadDeviceContacts();
        if (((FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table")).updateCachedNames(nativeContacts)) {
            KandyApplication.getInstance().runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    refresh();
                }
            });
            LogManager.logger.debug("BuddyList:updateFavoritesTableIfNeeded -- favorites table was updated and call log and message log were notified");
            return true;
        }
        return false;
    }

    /**
     * Builds one compatriot entry per device contact that shares a hint's primary number, and the
     * full list replaces the COMPATRIOT rows. The list is passed even when it is empty. Hints
     * without metadata, a contactType value or a number add nothing.
     */
    private void updateCompatriots(List<AddressBookContact> hints, HashMap<String, HashMap<Long, NativeContactsSyncHandler.NativeContact>> phoneNumbers) {
        LogManager.logger.verbose("[" + Thread.currentThread().getName() + "] BuddyList:updateCompatriots: started");
        ArrayList<ContactDTO> contacts = new ArrayList<>();
        for (AddressBookContact hint : hints) {
            if (hint.getMetaData() != null) {
                JSONObject metaData = hint.getMetaData();
                try {
                    // A missing contactType raises JSONException, and the catch below skips the
                    // whole hint.
                    String contactType = metaData.getString("contactType");
                    String number;
                    if (hint.getPrimary() != null) {
                        number = hint.getPrimary().getName();
                    } else {
                        number = null;
                    }
                    if (StringUtils.isEmpty(number)) {
                        LogManager.logger.error("BuddyList:updateCompatriots got hint with no number");
                        continue;
                    }

                    // A hint whose number no device contact holds has nothing to attach to.
                    HashMap<Long, NativeContactsSyncHandler.NativeContact> matches = phoneNumbers.get(number);
                    if (matches == null) {
                        continue;
                    }
                    for (Long contactId : matches.keySet()) {
                        NativeContactsSyncHandler.NativeContact nativeContact = matches.get(contactId);
                        ContactDTO dto = new ContactDTO(nativeContact);
                        dto.id = contactId;
                        boolean isHint = hint instanceof AddressBookContactHint;
                        UserId userId;
                        // A server hint keeps the server user id under EOFServiceId and is marked
                        // incoming. Any other entry gets a user id derived from the device contact
                        // id through ContactFactory, with the id narrowed to int.
                        if (hint instanceof AddressBookContactHint) {
                            dto.incoming = true;
                            userId = new UserId(hint.getFullUserId(), TServiceId.EOFServiceId);
                        } else {
                            GsmContact created = ContactFactory.createContact(dto.getName(), (int) dto.id, false);
                            if (created == null) {
                                LogManager.logger.error("BuddyList:updateCompatriots failed to create contact");
                                continue;
                            }

                            created.setUserIdFromContactId((int) dto.id);
                            userId = created.getUserId();
                        }

                        dto.userId = userId.toString();
                        // Phone type is PHONE for hints and MOBILE for other entries.
                        dto.phoneNumbers.add(new PhoneContactDetail(number, isHint ? GsmContact.PhoneType.PHONE : GsmContact.PhoneType.MOBILE, isHint, userId));
                        dto.source = ContactDTO.ContactSource.COMPATRIOT;
                        dto.setCustomPhone(contactType);
                        contacts.add(dto);
                        if (subCategories != null) {
                            // The subcategory map is extended only when the compatriot section
                            // built it.
                            subCategories.put(nativeContact.displayName, contactType);
                        }
                    }
                } catch (JSONException e) {
                    LogManager.logger.error("BuddyList:updateCompatriots: " + e.getLocalizedMessage());
                }
            }
        }

        ((FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table")).replaceContactsByType(contacts, ContactDTO.ContactSource.COMPATRIOT);
        LogManager.logger.verbose("[" + Thread.currentThread().getName() + "] BuddyList:updateCompatriots: finished");
    }

    /**
     * Keeps only hint objects that have a primary number and builds a checksum over their user
     * ids, their numbers and every device phone number. The native address book is rewritten only
     * when this checksum differs from LAST_HINTS_CHECKSUM. Returns whether it differed.
     */
    private boolean updateHints(List<AddressBookContact> hints, HashMap<String, HashMap<Long, NativeContactsSyncHandler.NativeContact>> phoneNumbers) {
        LogManager.logger.debug("BuddyList:updateHints:  ");
        ArrayList<ContactHint> newHints = new ArrayList<>();
        HashSet<UserId> fringers = new HashSet<>();
        long hintsChecksum = 0L;
        for (AddressBookContact contact : hints) {
            if (contact.getPrimary() == null) {
                LogManager.logger.warn("BuddyList.loadGSMContacts(...).new Runnable() {...}:run:  no number for hint contact ; ignore");
                continue;
            }
            if (!(contact instanceof AddressBookContactHint)) {
                LogManager.logger.debug("BuddyList:updateHints:  not a hint" + contact);
                continue;
            }

            String userId = contact.getFullUserId();
            if (!StringUtils.isEmpty(userId)) {
                // Example: hints "u1" and "u2" and the same numbers in another order give the same
                // sum, so the hint order alone never triggers a rewrite.
                hintsChecksum = computeChecksum(hintsChecksum, userId);
            }

            String number = contact.getPrimary().getName();
            if (!StringUtils.isEmpty(number)) {
                hintsChecksum = computeChecksum(hintsChecksum, number);
            }

            ContactHint hint = new ContactHint();
            hint.setUserId(new UserId(userId, TServiceId.EOFServiceId));
            LogManager.logger.debug("ADG-8191: BuddyList:updateHints:  KandyAddressBookContactHint kandyHint = " + contact);
            LogManager.logger.debug("ADG-8191: BuddyList:updateHints:  userID = " + userId + " number = " + number + " hint.getUserId = " + hint.getUserId() + " hint.getUserId().getUserStringId() = " + hint.getUserId().getName());
            hint.setAddressBookDetail(number);
            newHints.add(hint);
            fringers.add(hint.getUserId());
            // A profile download is attempted only when name or image sync is enabled and the hint
            // carries presence.
            if (!FeatureConfig.getBoolean2("feature_enable_profile_name_sync") && !FeatureConfig.getBoolean2("feature_enable_profile_image_sync") || contact.getPresence() == null) {
                continue;
            }
            ProfileManager.getInstance().downloadProfileIfNeeded(contact.getPresence(), hint.getUserId(), new ProfileManager.ProfileCallback() {
                @Override
                public final void onFailure(int responseCode, String errMsg) {
                    LogManager.logger.error("BuddyList:downloadProfileIfNeeded onRequestFailed : ");
                }
            });
        }

        // Device numbers count as well, so adding or removing a phone number on the device changes
        // the checksum even when the hints are the same.
        for (Map.Entry<String, HashMap<Long, NativeContactsSyncHandler.NativeContact>> entry : phoneNumbers.entrySet()) {
            String number = entry.getKey();
            if (!StringUtils.isEmpty(number)) {
                hintsChecksum = computeChecksum(hintsChecksum, number);
            }
        }

        contactHints.clear();
        contactHints.addAll(newHints);
        // The application's fringer id set is replaced with this run's hint user ids.
        KandyApplication.getInstance().getFringerIds().clear();
        KandyApplication.getInstance().getFringerIds().addAll(fringers);
        long lastHintsChecksum = KandyApplication.getInstance().getStartPreferences().getLong("LAST_HINTS_CHECKSUM", -1L);
        LogManager.logger.verbose("BuddyList: updateHintslastHintsChecksum:" + lastHintsChecksum + "hintCheckSum:" + hintsChecksum);
        if (lastHintsChecksum != hintsChecksum) {
            // Saved before the rewrite, so the same hints arriving again do not trigger a second
            // rewrite.
            KandyApplication.getInstance().getStartPreferences().edit().putLong("LAST_HINTS_CHECKSUM", hintsChecksum).commit();
            handleLastNormalHint(phoneNumbers);
        }
        SharedPreferences.Editor editor = KandyApplication.getInstance().getStartPreferences().edit();
        long pendingCheckSum = KandyApplication.getInstance().getStartPreferences().getLong("PENDING_SEND_ADRESS_BOOK_CHECKSUM", -1L);
        // Clears the pending checksum after handleLastNormalHint has promoted it; one it left
        // (no rewrite of the native address book) is promoted here.
        if (pendingCheckSum != -1L) editor.putLong("ADRESS_BOOK_CHECKSUM", pendingCheckSum);
        // After this the pending checksum is always -1, so the next load compares only against the
        // stored checksum.
        editor.putLong("PENDING_SEND_ADRESS_BOOK_CHECKSUM", -1L);
        editor.commit();
        // True when the hint checksum changed, which happens to be when handleLastNormalHint was
        // invoked.
        return lastHintsChecksum != hintsChecksum;
    }
}
