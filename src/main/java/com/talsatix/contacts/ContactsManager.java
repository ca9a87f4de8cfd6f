/*
 * Gathers contacts for the app from the Android contacts provider and the app's own tables, and
 * resolves single contacts through ContactsCache. The list builders loadContacts, getContactMaps
 * and getSuggestionCursor query with selections built from feature flags. They use getSortOrder
 * and getDisplayNameColumn, so the sort key and the shown name follow the same setting.
 * Single-contact lookups try the cache first, then create or resolve a contact, build it according
 * to a ContactBuildMode and put it back in the cache. Provider reads are guarded by READ_CONTACTS
 * checks, and helpers request the contacts permissions and handle the result. As a screen, it
 * registers the cache as a listener when hidden, and clears and unregisters it when shown.
 */
package com.talsatix.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.talsatix.BaseActivity;
import com.talsatix.ContactFactory;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.ProfileManager;
import com.talsatix.GsmContact;
import com.talsatix.R;
import com.talsatix.UserId;
import com.talsatix.chat.core.utils.PhoneNumberValidator;
import com.talsatix.comm.answer.CallException;
import com.talsatix.config.FeatureConfig;
import com.talsatix.db.FavoritesTable;
import com.talsatix.db.FringContactsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.helpers.StringHelper;
import com.talsatix.log.LogManager;
import com.talsatix.ui.addressbook.ContactListAdapter.DisplayMode;
import com.talsatix.ui.widget.BaseAlertDialogFragment;
import com.talsatix.util.PermissionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ContactsManager extends BaseActivity {
    /**
     * Lazily created single instance. getInstance is synchronized, so concurrent first calls
     * create only one.
     */
    @Nullable private static ContactsManager instance;

    /**
     * Private, so instances come only from getInstance.
     */
    private ContactsManager() {
    }

    public synchronized static ContactsManager getInstance() {
        return instance == null ? instance = new ContactsManager() : instance;
    }

    /**
     * Orders contacts by name. Names starting with a character above U+00FF and empty names are placed after others.
     */
    public static final Comparator<GsmContact> NAME_COMPARATOR = new Comparator<GsmContact>() {
        @Override
        public int compare(@NonNull GsmContact lhs, @NonNull GsmContact rhs) {
            String ln = lhs.getDisplayName();
            String rn = rhs.getDisplayName();
            if (!TextUtils.isEmpty(ln) && !TextUtils.isEmpty(rn)) {
                char l0 = ln.charAt(0);
                char r0 = rn.charAt(0);

                // The left name is checked first, so two names that both start above U+00FF give
                // 1. Trace: "zoe" against "Ωmega" gives -1 here on the right name, so "zoe" sorts
                // first. When both names start at or below U+00FF, accents are stripped and the
                // names are compared ignoring case.
                if (l0 > '\u00ff') {
                    return 1;
                }
                if (r0 > '\u00ff') {
                    return -1;
                }
                return StringHelper.compareIgnoreCaseNonZero(StringHelper.stripAccents(ln), StringHelper.stripAccents(rn));
            }
            // empty name - always at the end of list
            return TextUtils.isEmpty(ln) ? 1 : -1;
        }
    };

    /**
     * @return a snapshot of contact ids, may contain deleted ids.
     */
    @NonNull
    public static HashSet<Integer> getAllContactIds() {
        return collectContactIds(true);
    }

    @NonNull
    private static HashSet<Integer> collectContactIds(boolean includeCache) {
        // Merges the CONTACT_ID values of the raw contacts from queryRawContacts with, when
        // includeCache is true, the ids of the contacts in the application's alien contacts hash.
        // The HashSet drops duplicates. When there is no cursor (no resolver or no READ_CONTACTS),
        // only cached ids can appear.
        HashSet<Integer> ids = new HashSet<Integer>();
        // iterate on all known raw contact ids
        Cursor c = queryRawContacts();
        if (c != null) {
            int idIndex = c.getColumnIndex(ContactsContract.RawContacts.CONTACT_ID);
            while (c.moveToNext()) {
                ids.add(c.getInt(idIndex));
            }
            c.close();
        }

        if (includeCache) {
            // iterate on all known contact ids from cache
            Collection<GsmContact> recentContacts = KandyApplication.getInstance().getAlienContactsHash().values();
            for (GsmContact contact : recentContacts) {
                ids.add((int) contact.getContactId());
            }
        }

        return ids;
    }

    /**
     * True only when both READ_CONTACTS and WRITE_CONTACTS are held.
     */
    public static boolean hasContactsPermissions() {
        return PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)
                && PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * Get fring contacts details
     *
     * @return list of fring contacts
     */
    @NonNull
    public static HashSet<UserId> getNativeHintUserIds() {
        // Runs two queries. The first gets the raw contact _IDs of the fixed account type. The
        // second gets the Data rows of those raw contacts that have one fixed MIME type, and
        // parses each DATA1 value into a UserId. Returns an empty set when either permission is
        // missing or no raw contacts are found.
        HashSet<UserId> fringContacts = new HashSet<UserId>();
        ArrayList<String> contactRawIndexes = new ArrayList<String>();

        if (!hasContactsPermissions()) {
            LogManager.logger.debug("ContactsManager:getNativeABHintContacts now permissions !!! can't get fring contacts");
            return fringContacts;
        }

        Cursor cursor = null;
        try {
            cursor = queryRawContacts();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    contactRawIndexes.add(cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts._ID)));
                }
            }
        } finally {
            // Closes the raw contacts cursor even if reading it throws.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Returning here skips the Data query when no raw contacts exist.
        if (contactRawIndexes.isEmpty()) {
            return fringContacts;
        }

        // Builds the IN list by hand from the provider's own _ID values. For example, raw ids 4
        // and 9 give "raw_contact_id IN (4, 9)", and a single id 4 gives "raw_contact_id IN (4)".
        String where = ContactsContract.Data.RAW_CONTACT_ID + " IN (";

        for (int i = 0; i <= contactRawIndexes.size() - 1; i++) {
            where += contactRawIndexes.get(i);
            if (i < contactRawIndexes.size() - 1) {
                where += ", ";
            }
        }
        where += ")";

        Cursor csr = KandyApplication.getInstance().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.MIMETYPE + "=? AND " + where,
                new String[]{"vnd.android.cursor.item/vnd.com.rbbn.optus.smbsyncadapter.profile"},
                null);

        try {
            while (csr.moveToNext()) {
                // DATA1 is read as the server user id and passed to the UserId constructor.
                String serverUserID = csr.getString(csr.getColumnIndex(ContactsContract.Contacts.Data.DATA1));
                try {
                    fringContacts.add(new UserId(serverUserID));
                } catch (CallException e) {
                    LogManager.logger.error("GSMContact::setUserId failed to init from raw contact user id from db serverUserID");
                }
            }
        } finally {
            csr.close();
        }

        return fringContacts;
    }

    /**
     * Returns a cursor of CONTACT_ID and _ID for raw contacts of one fixed account type. Returns
     * null when there is no content resolver or READ_CONTACTS is missing. The caller owns the
     * cursor and must close it.
     */
    private static Cursor queryRawContacts() {
        ContentResolver resolver = KandyApplication.getInstance().getContentResolver();
        Cursor cursor;
        if (resolver == null) {
            LogManager.logger.debug("ContactsManager:getFringContacts content resolver is null !!! can't get fring contacts");
            return null;
        } else if (!PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            LogManager.logger.error("ContactsManager:getFringContactsCursor:  no READ_CONTACTS permission");
            return null;
        } else {
            cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{ContactsContract.RawContacts.CONTACT_ID, ContactsContract.RawContacts._ID},
                    ContactsContract.RawContacts.ACCOUNT_TYPE + "=?",
                    new String[]{"com.rbbn.optus.smb.sync"},
                    null
            );
        }
        return cursor;
    }

    /**
     * Reads the remote address book contacts and formats them as a list of maps
     *
     * @return the contacts in list of maps i.e name, number, type
     */
    @NonNull
    public static List<Map<String, String>> getContactMaps() {
        // Each remote address book contact gives one map per phone entry. A contact with no
        // entries gives one map that carries its user id name (or "" when it has no user id) and
        // type 0. For example, a contact with two numbers yields two maps that share the display
        // name and contact id.
        FringContactsTable table = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
        List<GsmContact> list = table.getContactsByType(null, ContactDTO.ContactSource.list(ContactDTO.ContactSource.REMOTE_AB));
        List<Map<String, String>> contactMaps = new ArrayList<>();
        for (GsmContact row : list) {
            CopyOnWriteArrayList<PhoneContactDetail> number = row.getPhoneEntries();
            if (number == null || number.size() == 0) {
                contactMaps.add(ContactLookupHelper.buildContactMap(row.getDisplayName(),
                        row.getUserId() != null ? row.getUserId().getName() : ""
                        , 0, row.getContactId()));
            } else {
                CopyOnWriteArrayList<PhoneContactDetail> numbers = row.getPhoneEntries();
                for (PhoneContactDetail col : numbers) {
                    contactMaps.add(ContactLookupHelper.buildContactMap(row.getDisplayName(),
                            col.number, col.type.toInt(), row.getContactId()));
                }
            }
        }

        return contactMaps;
    }

    @Nullable
    public static GsmContact[] loadContacts(final String filter, DisplayMode displayMode, boolean onlyWithPhone) {
        // Picks the source by displayMode. FAVORITES come from FavoritesTable sorted by
        // NAME_COMPARATOR. COMPATRIOT_CONTACTS come from FringContactsTable matched by name. Other
        // modes read provider contacts narrowed by feature flags, onlyWithPhone and the name
        // filter. Returns null for FAVORITES while the database is not ready.
        long t0 = System.currentTimeMillis();
        // ids of the known raw contacts, used to mark fring contacts
        HashSet<Integer> contactIds = collectContactIds(false);
        if (displayMode == DisplayMode.FAVORITES) {
            final boolean dbInitialized = KandyApplication.getInstance().getDataBase() != null;
            if (!dbInitialized) {
                LogManager.logger.info("ContactsManager:reloadFavorites: filter: " + filter + " DB not ready, ignore event");
                return null;
            }

            FavoritesTable favoritesTable = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
            // A TreeSet keeps only one of any two contacts that the comparator ranks as 0, so
            // NAME_COMPARATOR decides both the order and which favorites are kept.
            TreeSet<GsmContact> contacts = new TreeSet<GsmContact>(NAME_COMPARATOR);
            // Unlike contactIds above, the ids passed here include the cached contacts.
            Collection<GsmContact> favoriteContacts = favoritesTable.getFavorites(ContactsManager.getAllContactIds());
            contacts.addAll(favoriteContacts);
            if (!TextUtils.isEmpty(filter)) {
                Collection<GsmContact> list = GsmContact.filterByName(contacts, filter);
                return list.toArray(new GsmContact[list.size()]);
            } else {
                return contacts.toArray(new GsmContact[contacts.size()]);
            }

        } else if (displayMode == DisplayMode.COMPATRIOT_CONTACTS) {
            FringContactsTable fringContactsTable = (FringContactsTable) KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
            // The filter is passed straight to the table, which does the name matching.
            ArrayList<GsmContact> list = fringContactsTable.getContactsByName(filter);
            return list.toArray(new GsmContact[list.size()]);
        } else if (!PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            LogManager.logger.error("ContactsManager:loadContacts no READ_CONTACTS permission");
            return contactIds.toArray(new GsmContact[contactIds.size()]);
        } else {
            // featureEnable_displayHiddenContactsInList decides whether hidden contacts are listed
            String param = FeatureConfig.getString("featureEnable_displayHiddenContactsInList");
            final boolean all = "all".equals(param);
            final boolean numbersOnly = "numbers_only".equals(param);

            String selection;

            // Trace with contacts_hideContactsWithoutPhoneNumber on: "all" or "numbers_only" gives
            // has_phone_number>0, and any other value also requires in_visible_group=1. With the
            // flag off: "numbers_only" gives visible OR has phone, "all" gives no selection (every
            // contact), and any other value gives visible-group contacts only.
            if (FeatureConfig.getBoolean2("contacts_hideContactsWithoutPhoneNumber")) {
                if (numbersOnly || all) {
                    selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0";
                } else {
                    selection = "(" + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1 AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0)";
                }
            } else if (numbersOnly) {
                selection = "(" + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1 OR " + ContactsContract.Contacts.HAS_PHONE_NUMBER + ">0)";
            } else if (!all) {
                selection = ContactsContract.Contacts.IN_VISIBLE_GROUP + "=1";
            } else {
                selection = null;
            }

            if (onlyWithPhone) {
                // onlyWithPhone is ANDed onto the selection. With no prior selection the clause
                // stands alone, so null becomes "has_phone_number=1".
                selection = (selection == null ? "" : selection + " AND ") + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1";
            }
            String sortOrder = getSortOrder();
            String sortColumn = getDisplayNameColumn();
            String[] selectionArgs = null;
            if (!TextUtils.isEmpty(filter)) {
                // The filter is upper-cased to match the UPPER() applied to the column. The two
                // patterns match names whose first word or any later word begins with the filter.
                // For example, filter "an" gives "AN%", which matches "Anna", and "% AN%", which
                // matches "John Andrews".
                String q = filter.toUpperCase();
                selection = (selection == null ? "" : selection + " AND ")
                        + " (UPPER(" + sortColumn + ") LIKE ? OR UPPER(" + sortColumn + ") LIKE ?)";
                selectionArgs = new String[]{q + "%", "% " + q + "%",};
            }

            // The projection is the shown-name column, _ID, HAS_PHONE_NUMBER and PHONETIC_NAME,
            // and the sort order comes from getSortOrder.
            Cursor cursor = GsmContact.queryContentResolver(
                    ContactsContract.Contacts.CONTENT_URI,
                    new String[]{
                            sortColumn,
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER,
                            ContactsContract.Contacts.PHONETIC_NAME
                    },
                    selection,
                    selectionArgs,
                    sortOrder
            );

            ArrayList<GsmContact> list = new ArrayList<GsmContact>(cursor.getCount());
            GsmContact contact;
            // Column indexes are looked up once before the loop, since they are the same for every
            // row.
            int nameIndex = cursor.getColumnIndex(sortColumn);
            int phoneticIndex = cursor.getColumnIndex(ContactsContract.Contacts.PHONETIC_NAME);
            int idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            while (cursor.moveToNext()) {
                int contactId = cursor.getInt(idIndex);
                boolean isFringContact = contactIds.contains(contactId);
                // checks request to remove non fring contacts
                if (displayMode == DisplayMode.FRING_CONTACTS && !isFringContact) {
                    continue;
                }
                // The name is read from the same column used for sorting, so last-name-first mode
                // creates contacts with alternative display names.
                contact = ContactFactory.createContact(cursor.getString(nameIndex), contactId, isFringContact);
                contact.setPhoneticName(cursor.getString(phoneticIndex));
                list.add(contact);
            }
            cursor.close();

            GsmContact[] result = list.toArray(new GsmContact[list.size()]);
            LogManager.logger.debug("ContactsManager:loadContacts  time=" + (System.currentTimeMillis() - t0));
            return result;
        }
    }

    /**
     * Queries phone rows whose display name or number matches GLOB patterns built from authority
     * and search. Returns null without READ_CONTACTS or a content resolver. The caller owns the
     * returned cursor, and dedupeContactsCursor can collapse it by normalized number.
     */
    public static Cursor getSuggestionCursor(final String authority, @NonNull String search) {
        if (!PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS)) {
            LogManager.logger.error("ContactsManager:recalculateContactsSuggestions no READ_CONTACTS permission");
            return null;
        }

        String searchNumber = PhoneNumberValidator.formatNumber(search);
        // Builds an area-code style form of search. Under 3 characters, "12" gives "(12". Exactly
        // 3 characters, "123" gives "(123)". With 4 characters it adds a space and the last
        // character of searchNumber. Longer input adds a space and the part of searchNumber after
        // its first '-'.
        StringBuilder outputPhoneNumber = new StringBuilder("(");

        if (search.length() < 3) {
            outputPhoneNumber.append(search);
        } else {
            outputPhoneNumber.append(search.substring(0, 3));
            outputPhoneNumber.append(")");
            if (search.length() > 3) {
                if (search.length() == 4) {
                    outputPhoneNumber.append(" " + searchNumber.substring(searchNumber.length() - 1));
                } else {
                    // If searchNumber has no '-', indexOf returns -1, so the whole of searchNumber
                    // is appended.
                    outputPhoneNumber.append(" " + searchNumber.substring(searchNumber.indexOf('-') + 1, searchNumber.length()));
                }
            }
        }

        // The arguments follow the order of the placeholders in SELECTION: two for the name, three
        // for the number and "1" for HAS_PHONE_NUMBER. GLOB is case-sensitive and uses '*' as its
        // wildcard. "*[ ]x*" matches x at the start of any word after a space.
        String[] glob = {
                authority + "*",
                "*[ ]" + authority + "*",
                search + "*",
                searchNumber + "*",
                outputPhoneNumber.toString() + "*",
                "1"
        };

        // NORMALIZED_NUMBER is included because dedupeContactsCursor reads it, and that method
        // leaves it out of its own output.
        final String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                getDisplayNameColumn(),
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                "data15",
        };
        // The name tests and the number tests are ORed inside one set of parentheses, and the
        // result is ANDed with the HAS_PHONE_NUMBER test.
        final String SELECTION = "((UPPER(" + ContactsContract.Contacts.DISPLAY_NAME + ") GLOB ? OR UPPER("
                + ContactsContract.Contacts.DISPLAY_NAME + ") GLOB ?)" +
                " OR (UPPER(" + ContactsContract.CommonDataKinds.Phone.NUMBER
                + ") GLOB ? OR UPPER(" + ContactsContract.CommonDataKinds.Phone.NUMBER
                + ") GLOB ? OR UPPER(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ") GLOB ?) )" +
                "AND "
                + ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " = ?";
        final String sortOrder = getSortOrder();
        ContentResolver resolver = KandyApplication.getInstance().getContentResolver();
        Cursor cursor;
        if (resolver == null) {
            LogManager.logger.debug("ContactsManager:getFringContacts content resolver is null !!! can't get fring contacts");
            return null;
        }

        cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                PROJECTION,
                SELECTION,
                glob,
                sortOrder);

        return cursor;
    }

    /**
     * Create a MatrixCursor with unique contacts by normalized phone number
     *
     * @return MatrixCursor with unique contacts.
     */
    @Nullable
    public static Cursor dedupeContactsCursor(@Nullable Cursor cursor) {
        // Copies rows into a MatrixCursor, keeping only the first row seen for each
        // NORMALIZED_NUMBER in input order. For example, of two rows sharing one normalized
        // number, only the earlier is kept. Rows with a null normalized number collapse to the
        // first such row, because the HashSet also records null. The input is read from its
        // current position and then closed.
        if (cursor == null) {
            return null;
        }
        // These are the columns of getSuggestionCursor minus NORMALIZED_NUMBER, and the row array
        // below must follow the same order.
        final String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                getDisplayNameColumn(),
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                "data15",
        };

        MatrixCursor matrixCursor = new MatrixCursor(PROJECTION);
        Set<String> phones = new HashSet<String>();
        while (cursor.moveToNext()) {
            String normalizedPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER));
            if (!phones.contains(normalizedPhone)) {
                Object[] row = {
                        cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)),
                        cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)),
                        cursor.getString(cursor.getColumnIndex(getDisplayNameColumn())),
                        cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)),
                        cursor.getBlob(cursor.getColumnIndex("data15"))
                };
                matrixCursor.addRow(row);
                phones.add(normalizedPhone);
            }
        }
        cursor.close();
        return matrixCursor;
    }

    /**
     * @return application specific order preference for contacts
     */
    @NonNull
    public static String getSortOrder() {
        // From Honeycomb on, the sort key follows featureEnable_sortContactLastNameFirst, the same
        // flag that getDisplayNameColumn reads. Earlier versions sort by display name, with
        // phonetic name first when featureEnable_address_book_phonetic_alphabet is set. COLLATE
        // LOCALIZED orders by the device locale.
        String sortOrder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (FeatureConfig.getBoolean2("featureEnable_sortContactLastNameFirst")) {
                sortOrder = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE + " COLLATE LOCALIZED";
            } else {
                sortOrder = ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED";
            }
        } else {
            if (FeatureConfig.getBoolean2("featureEnable_address_book_phonetic_alphabet")) {
                sortOrder = ContactsContract.Contacts.PHONETIC_NAME + " COLLATE LOCALIZED,"
                        + " " + ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED";
            } else {
                sortOrder = ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED";
            }
        }
        return sortOrder;
    }

    /**
     * Reads the same flag as getSortOrder, so the shown name matches the sort key: alternative
     * display name with last-name-first, else the primary one.
     */
    public static String getDisplayNameColumn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return FeatureConfig.getBoolean2("featureEnable_sortContactLastNameFirst")
                    ? ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE
                    : ContactsContract.Contacts.DISPLAY_NAME;
        } else {
            return ContactsContract.Contacts.DISPLAY_NAME;
        }
    }

    /**
     * @param userId    - user ID we are looked for
     * @param buildMode - buildMode
     * @return GSMContact with specified userId or null
     */
    @Nullable
    public static GsmContact getContactByUserId(@NonNull UserId userId, ContactBuildMode buildMode) {
        // Looks up in this order: the cache by user id, then the cache by the address made from
        // the user id's name, then by its alternative form and its fallback form, each derived
        // from the previous address. If all of these miss, the contact is resolved through
        // ContactFactory. The found contact then gets the user id set and, depending on buildMode,
        // is built from the user id and cached.
        GsmContact contact = ContactsCache.getInstance().getByUserId(userId);
        String address = null;
        if (contact == null) {
            address = ContactsCache.toAddress(userId.getName());
            if (address != null) {
                contact = ContactsCache.getInstance().getByAddress(address);
            }
        }

        // attempt to find contact
        if (contact == null) {
            address = CallHelper.toAlternativeAddress(address);
            if (address != null) {
                contact = ContactsCache.getInstance().getByAddress(address);
            }
        }

        if (contact == null) {
            address = CallHelper.toFallbackAddress(address);
            if (address != null) {
                contact = ContactsCache.getInstance().getByAddress(address);
            }
        }

        // full contact resolution happens now
        if (contact == null) {
            LogManager.logger.debug("ContactsManager: getContact: " + userId + " was not found");
            contact = ContactFactory.resolveContact(userId, null);
        }

        // NONE only sets the user id. Because && binds tighter than ||, the next test passes for
        // ALWAYS, or for IF_NOT_BUILT on a contact not yet built. Every other case, including a
        // null buildMode or an already built contact under IF_NOT_BUILT, takes the last branch and
        // only sets the user id.
        if (ContactBuildMode.NONE.equals(buildMode)) {
            contact.setUserIdFromServerId(userId.toString());
        } else if (ContactBuildMode.ALWAYS.equals(buildMode) || ContactBuildMode.IF_NOT_BUILT.equals(buildMode) && !contact.isBuilt()) {
            LogManager.logger.debug("ContactsManager:getContact: userID " + userId + "  built from db");
            // build or force build
            if (ContactBuildMode.ALWAYS.equals(buildMode)) {
                // Clears the built flag first, so ALWAYS rebuilds a contact even if it was built
                // before.
                contact.markUnbuilt();
            }
            contact.buildFromUserId(userId);
            // The built contact is put into the cache before its user id is set from the server
            // id.
            ContactsCache.getInstance().put(contact);
            contact.setUserIdFromServerId(userId.toString());
        } else {
            contact.setUserIdFromServerId(userId.toString());
            LogManager.logger.debug("ContactsManager:getContact: userID " + userId + "  no need to build");
        }

        return contact;
    }

    /**
     * @param id        native  ContactsContract.RawContact id
     * @param buildMode buildMode
     * @return GSMContact with specified nativeId or null
     */
    @Nullable
    public static GsmContact getContactByNativeId(long id, ContactBuildMode buildMode) {
        // Looks in the cache by native id, and on a miss creates a new contact through
        // ContactFactory. The contact is built from the database and cached only for ALWAYS, or
        // for IF_NOT_BUILT on an unbuilt contact. NONE or a null buildMode returns it unchanged.
        GsmContact contact = ContactsCache.getInstance().getByDbId(id);
        if (contact == null) {
            contact = ContactFactory.createContact(id);
        }

        if (ContactBuildMode.ALWAYS.equals(buildMode) || ContactBuildMode.IF_NOT_BUILT.equals(buildMode) && !contact.isBuilt()) {
            // build or force build
            LogManager.logger.debug("ContactsManager:getContact: nativeId " + id + "  built from db");
            if (ContactBuildMode.ALWAYS.equals(buildMode)) {
                contact.markUnbuilt();
            }
            LogManager.logger.debug("ContactsCachegetContact: nativeId " + id + "  built from db");
            contact.buildFromDatabase(id);
            ContactsCache.getInstance().put(contact);
        } else {
            LogManager.logger.debug("ContactsManager:getContact: nativeId " + id + "  no need to build");
        }
        return contact;
    }

    /**
     * @param number GSMContact with specified number been searched for
     * @return GSMContact with specified number or null
     */
    @Nullable
    public static GsmContact getContactByNumber(String number) {
        // The number is used as is as the cache address key. On a miss, the contact is resolved
        // from the number and stored in the cache with the number as alias, so a repeat call with
        // the same number can hit the cache.
        GsmContact gsmContact = ContactsCache.getInstance().getByAddress(number);
        if (gsmContact == null) {
            LogManager.logger.debug("ContactsCachegetContact: number " + number + "  built from db");
            gsmContact = ContactFactory.resolveContact(number);
            ContactsCache.getInstance().putWithAlias(number, gsmContact);
        } else {
            LogManager.logger.debug("ContactsCachegetContact: number " + number + "  found");
        }
        return gsmContact;
    }

    /**
     * Controls building in getContactByUserId and getContactByNativeId. NONE never builds, ALWAYS
     * forces a rebuild, and IF_NOT_BUILT builds only when the contact is not built yet.
     */
    public enum ContactBuildMode {
        NONE,
        ALWAYS,
        IF_NOT_BUILT
    }

    /**
     * Puts every added contact into ContactsCache, then reloads the application's alien contacts
     * hash with true. The map keys are not used.
     */
    public static void handleNativeContactsUpdate(@NonNull HashMap<Long, GsmContact> added) {
        LogManager.logger.info("ContactsManager: handleNativeContactsUpdate: START");
        KandyApplication app = KandyApplication.getInstance();
        ArrayList<GsmContact> contacts = new ArrayList<GsmContact>(added.values());
        ContactsCache.getInstance().putAll(contacts);

        app.loadAlienContactsHash(true);
        LogManager.logger.info("ContactsManager: handleNativeContactsUpdate: FINISH");
    }

    @Override
    public final void onScreenHidden() {
        super.onScreenHidden();
        ContactsCache contactsCache = ContactsCache.getInstance();
        if (KandyApplication.getInstance().getCommConnection() != null) {
            KandyApplication.getInstance().getCommConnection().addListener(contactsCache);
        }
        ProfileManager.getInstance().addListener(contactsCache);
    }

    @Override
    public final void onScreenShown() {
        super.onScreenShown();
        ContactsCache.getInstance().clear();
        ContactsCache contactsCache = ContactsCache.getInstance();
        ProfileManager.getInstance().removeListener(contactsCache);
        if (KandyApplication.getInstance().getCommConnection() != null) {
            KandyApplication.getInstance().getCommConnection().removeListener(contactsCache);
        }
    }

    /**
     * Looks only in the cache by address: it never resolves or builds a contact, and gives null on
     * a miss.
     */
    public static GsmContact getCachedContact(String alienAddress) {
        GsmContact contact = ContactsCache.getInstance().getByAddress(alienAddress);
        return contact != null ? contact : null;
    }

    /**
     * permissions and grantResults are parallel arrays. The loop stops at the first denied
     * READ_CONTACTS or WRITE_CONTACTS and ignores other permissions, so an empty array counts as
     * granted. On a denial, a rationale dialog is shown unless the system would show a rationale
     * for both permissions, and its buttons do nothing. afterGranted runs only when nothing was
     * denied and it is non-null.
     */
    public static void handlePermissionResult(Activity activity, @NonNull String[] permissions, @NonNull int[] grantResults, Runnable afterGranted) {
        boolean allGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(Manifest.permission.READ_CONTACTS)
                    && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                break;
            } else if (permissions[i].equals(Manifest.permission.WRITE_CONTACTS)
                    && grantResults[i] == PackageManager.PERMISSION_DENIED) {
                allGranted = false;
                break;
            }
        }
        if (!allGranted) {
            if (!(ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)
                    && ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_CONTACTS))) {
                PermissionUtils.showPermissionRationale(
                        activity,
                        activity.getString(
                                R.string.permissions_contacts,
                                activity.getString(R.string.app_name)),
                        new BaseAlertDialogFragment.DialogActionListener() {

                            @Override
                            public void onPositive() {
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
        }
        if (allGranted && afterGranted != null) {
            afterGranted.run();
        }
    }

    /**
     * Returns false without asking when isRequiredPermission flags both permissions. Otherwise it
     * asks for both and returns the negation of checkAndRequestPermissions.
     */
    public static boolean requestContactsPermissions(Activity activity, int reqCode) {
        if (PermissionUtils.isRequiredPermission(Manifest.permission.READ_CONTACTS)
                && PermissionUtils.isRequiredPermission(Manifest.permission.WRITE_CONTACTS)) {
            return false;
        }
        return !PermissionUtils.checkAndRequestPermissions(activity, new String[]{
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
        }, reqCode);
    }

    public static boolean requestContactsPermissionsFromFragment(Fragment fragment, int reqCode) {
        // Returns false without asking when each of the two permissions is either flagged by
        // isRequiredPermission or already held. Otherwise it requests both through the fragment,
        // whose onRequestPermissionsResult receives reqCode, and returns true.
        if ((PermissionUtils.isRequiredPermission(Manifest.permission.READ_CONTACTS)
                || PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS))
                && (PermissionUtils.isRequiredPermission(Manifest.permission.WRITE_CONTACTS)
                || PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS))) {
            return false;
        }
        fragment.requestPermissions(
                new String[]{
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS
                },
                reqCode);
        return true;
    }

    /**
     * Marks the cached contact for this user id as unbuilt, so a later IF_NOT_BUILT lookup
     * rebuilds it. A contact that is not in the cache is left alone.
     */
    public static void handleSingleContactUpdate(@Nullable UserId userId) {
        LogManager.logger.debug("ContactsManager: handleSingleStateUpdate: [" + userId + ", " + -1 + ", " + (String) null + "]");
        GsmContact gsmContact;
        gsmContact = ContactsCache.getInstance().getByUserId(userId);
        if (gsmContact != null) {
            gsmContact.markUnbuilt();
        } else {
            String address = null;
            if (!TextUtils.isEmpty(address) && (gsmContact = ContactsCache.getInstance().getByAddress(address)) != null) {
                gsmContact.markUnbuilt();
            }
        }
    }

}
