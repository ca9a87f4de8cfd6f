/*
 * Models one address-book contact from Android's contacts provider, loading its name, phone
 * numbers, emails, postal addresses and structured name from provider cursors into instance
 * fields. Constructors either seed fields directly or, for a search term, query the provider
 * themselves. buildFromDatabase and buildFromUserId pick a cursor by native id or by user id, pass
 * it to loadFromCursor and set the built flag, which makes later builds return at once until
 * markUnbuilt or reloadContact clears it. ContactLoadTask runs those builds on an AsyncTask and
 * then calls a LoadCallback. Static lookup helpers such as getContactIdFromPhoneNumber and
 * findContactIdByLookup return null or -1 when READ_CONTACTS is missing.
 */
package com.talsatix;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.camera.DialPlanFactory;
import com.talsatix.camera.PreviewHost;
import com.talsatix.comm.answer.CallException;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.db.ContactsTable;
import com.talsatix.db.CountryTable;
import com.talsatix.db.FringContactsTable;
import com.talsatix.dto.ContactDTO;
import com.talsatix.dto.DidDTO;
import com.talsatix.util.AppConfig;
import com.talsatix.fring2Libs.ExtensionsLoader;
import com.talsatix.fring2Libs.IContactsLoader;
import com.talsatix.helpers.CallHelper;
import com.talsatix.helpers.InvalidNumberFilter;
import com.talsatix.helpers.StringHelper;
import com.talsatix.log.LogManager;
import com.talsatix.query.ComparisonOperator;
import com.talsatix.query.CompoundCondition;
import com.talsatix.query.LogicalOperator;
import com.talsatix.query.SimpleCondition;
import com.talsatix.util.PermissionUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Buddy, Comparable and Comparator are all served by compareContacts, so a contact can sort itself
 * or act as the comparator for a list. The ordering reads a feature flag on every comparison, so a
 * flag change can reorder an already sorted list.
 */
public class GsmContact implements Buddy,Comparable,Comparator{

    /**
     * The presence, mood, number and version members are stubs for the buddy interface: presence
     * and version always return 0, mood and number return null, and setPresence and update do
     * nothing.
     */
    @Override
    public final int getPresence() {
        return 0;
    }

    @Override
    public final void setPresence(int contactId) {
    }

    @Override
    public final void update(Buddy fringContact) {
    }

    @Override
    @Nullable
    public final String getMood() {
        return null;
    }

    @Override
    @Nullable
    public final String getNumber() {
        return null;
    }


    @Override
    public final int getVersion() {
        return 0;
    }

    /**
     * Delegates to copy, so this override never actually throws the CloneNotSupportedException it
     * declares.
     */
    @Override
    public Object clone()
            throws CloneNotSupportedException
    {
        return copy();
    }

    public GsmContact copy()
    {
        return copyInto(new GsmContact());
    }

    /**
     * Only the fields assigned below are carried over. phoneTypes, the address vectors, given,
     * family and nick names, lookup key, profile, fringRecord, built, visible, linked and
     * listeners keep the target's own values. The two lists are new containers holding the same
     * PhoneContactDetail objects, so editing an entry through either contact changes both, while
     * adding or removing entries does not. userId is rebuilt from its name and service id.
     */
    @NonNull
    public final GsmContact copyInto(@NonNull GsmContact target)
    {
        target.phoneEntries = new CopyOnWriteArrayList(phoneEntries);
        target.phoneNumbers = new Vector(phoneNumbers);
        target.dirty = dirty;
        target.contactId = contactId;
        target.callType = callType;
        target.accountName = accountName;
        target.local = local;
        target.notes = notes;
        if(userId != null)
        {
            target.userId = new UserId(userId.getName(), userId.getServiceId());
        }
        if(extraName != null)
        {
            target.extraName = new String(extraName);
        }
        if(alias != null)
        {
            target.alias = new String(alias);
        }
        if(displayName != null)
        {
            target.displayName = new String(displayName);
        }
        if(phoneticName != null)
        {
            target.phoneticName = new String(phoneticName);
        }
        target.syncAccount = syncAccount;
        return target;
    }

    /**
     * Both arguments are cast to GsmContact, so comparing against any other type throws
     * ClassCastException.
     */
    @Override
    public int compare(@NonNull Object obj, @NonNull Object obj1)
    {
        return compareContacts((GsmContact)obj, (GsmContact)obj1);
    }

    @Override
    public int compareTo(@NonNull Object obj)
    {
        return compareContacts(this, (GsmContact)obj);
    }

    /**
     * Not final, so a subclass can report a different source; this class always reports GSM.
     */
    public ContactDTO.ContactSource getNetworkType()
    {
        return ContactDTO.ContactSource.GSM;
    }

    public final DidDTO getProfile()
    {
        return profile;
    }

    public final void setProfile(DidDTO didDto)
    {
        profile = didDto;
    }

    /**
     * True once a build method has run to completion, including after a failed lookup, and after
     * the search constructor finishes its switch. markUnbuilt and reloadContact reset it.
     */
    public final boolean isBuilt()
    {
        return built;
    }

    /**
     * Every constructor starts from these defaults, either by repeating the assignments or by
     * delegating to one that does. contactId -1 means no native id (see hasContactId and equals),
     * the call type is voice, the contact is visible, not built and has no mobile, and every
     * container is empty.
     */
    public GsmContact()
    {
        contactId = -1L;
        callType = CallType.FRING_VOICE_CALL;
        built = false;
        listeners = new ArrayList<BuddyListener>();
        notes = null;
        phoneEntries = new CopyOnWriteArrayList();
        phoneNumbers = new Vector();
        phoneTypes = new Vector();
        addressValues = new Vector();
        addressTypes = new Vector();
        visible = true;
        hasMobile = false;
        pendingSync = false;
    }



    /**
     * Seeds only the native id and displayName. userId stays null, so a later reload through
     * ContactLoadTask builds by contact id.
     */
    public GsmContact(long id, String name)
    {
        contactId = -1L;
        callType = CallType.FRING_VOICE_CALL;
        built = false;
        listeners = new ArrayList();
        notes = null;
        phoneEntries = new CopyOnWriteArrayList();
        phoneNumbers = new Vector();
        phoneTypes = new Vector();
        addressValues = new Vector();
        addressTypes = new Vector();
        visible = true;
        hasMobile = false;
        pendingSync = false;
        contactId = id;
        displayName = name;
    }



    /**
     * Hands the cursor to loadFromCursor, which needs READ_CONTACTS and at least one row;
     * otherwise the defaults remain. The cursor is read from its current position to its end but
     * is not closed here, and built is not set.
     */
    public GsmContact(Cursor cursor)
    {
        contactId = -1L;
        callType = CallType.FRING_VOICE_CALL;
        built = false;
        listeners = new ArrayList();
        notes = null;
        phoneEntries = new CopyOnWriteArrayList();
        phoneNumbers = new Vector();
        phoneTypes = new Vector();
        addressValues = new Vector();
        addressTypes = new Vector();
        visible = true;
        hasMobile = false;
        pendingSync = false;
        loadFromCursor(cursor);
    }

    /**
     * With a userId set, ContactLoadTask builds through buildFromUserId and does not use the
     * native id given here.
     */
    public GsmContact(UserId userId, long id)
    {
        contactId = -1L;
        callType = CallType.FRING_VOICE_CALL;
        built = false;
        listeners = new ArrayList();
        notes = null;
        phoneEntries = new CopyOnWriteArrayList();
        phoneNumbers = new Vector();
        phoneTypes = new Vector();
        addressValues = new Vector();
        addressTypes = new Vector();
        visible = true;
        hasMobile = false;
        pendingSync = false;
        this.userId = userId;
        contactId = id;
    }



    /**
     * contactId stays -1, so equals compares this contact by userId, or by name when either side
     * has no userId.
     */
    public GsmContact(UserId userId, String name)
    {
        contactId = -1L;
        callType = CallType.FRING_VOICE_CALL;
        built = false;
        listeners = new ArrayList();
        notes = null;
        phoneEntries = new CopyOnWriteArrayList();
        phoneNumbers = new Vector();
        phoneTypes = new Vector();
        addressValues = new Vector();
        addressTypes = new Vector();
        visible = true;
        hasMobile = false;
        pendingSync = false;
        this.userId = userId;
        displayName = name;
    }



    /**
     * With checkLinked set, the user name is checked against the local contacts table through a
     * ContactDTO that carries only the userId. This is a database read on the calling thread.
     */
    public GsmContact(@NonNull UserId userId1, boolean checkLinked)
    {
        contactId = -1L;
        callType = CallType.FRING_VOICE_CALL;
        built = false;
        listeners = new ArrayList();
        notes = null;
        phoneEntries = new CopyOnWriteArrayList();
        phoneNumbers = new Vector();
        phoneTypes = new Vector();
        addressValues = new Vector();
        addressTypes = new Vector();
        visible = true;
        hasMobile = false;
        pendingSync = false;
        userId = userId1;
        if(checkLinked)
        {
            FringContactsTable fringcontactstable = (FringContactsTable)KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
            ContactDTO cotactDto = new ContactDTO();
            cotactDto.userId = userId1.getName();
            // linked is computed only when checkLinked is set; otherwise it stays false.
            linked = fringcontactstable.contactExists(cotactDto);
        }
    }



    /**
     * Marks the contact local and unsynced. contactId is still -1 at the call, so the user id is
     * built from "-1" under the phone-book service id.
     */
    public GsmContact(String name)
    {
        contactId = -1L;
        callType = CallType.FRING_VOICE_CALL;
        built = false;
        listeners = new ArrayList();
        notes = null;
        phoneEntries = new CopyOnWriteArrayList();
        phoneNumbers = new Vector();
        phoneTypes = new Vector();
        addressValues = new Vector();
        addressTypes = new Vector();
        visible = true;
        hasMobile = false;
        pendingSync = false;
        displayName = name;
        syncAccount = false;
        local = true;
        setUserIdFromContactId(contactId);
    }



    /**
     * The int id is widened into the long contactId. userId stays null, and local keeps its
     * default.
     */
    public GsmContact(String name, int id, boolean sync)
    {
        contactId = -1L;
        callType = CallType.FRING_VOICE_CALL;
        built = false;
        listeners = new ArrayList();
        notes = null;
        phoneEntries = new CopyOnWriteArrayList();
        phoneNumbers = new Vector();
        phoneTypes = new Vector();
        addressValues = new Vector();
        addressTypes = new Vector();
        visible = true;
        hasMobile = false;
        pendingSync = false;
        displayName = name;
        syncAccount = sync;
        contactId = id;
    }

    /**
     * Finds a contact in the provider by exact phone number or by exact display name. built is set
     * only after the switch, so an early return for missing permission or for no matching phone
     * rows leaves it false and a later build still runs.
     */
    public GsmContact(String searchTerm, @NonNull SearchMode searchMode)
    {
        contactId = -1L;
        callType = CallType.FRING_VOICE_CALL;
        built = false;
        listeners = new ArrayList();
        notes = null;
        phoneEntries = new CopyOnWriteArrayList();
        phoneNumbers = new Vector();
        phoneTypes = new Vector();
        addressValues = new Vector();
        addressTypes = new Vector();
        visible = true;
        hasMobile = false;
        pendingSync = false;
        // Without permission a PHONE search still keeps the term as one HOME entry with no user
        // id. A DISPLAY_NAME search leaves the contact empty.
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact::GSMContact no READ_CONTACTS permission");
            if(searchMode.equals(SearchMode.PHONE))
            {
                addPhoneNumber(searchTerm, PhoneType.HOME, false, null);
            }
            return;
        }
        switch (searchMode) {

            case PHONE:
            {
                // The selection compares data1 for equality, so a number stored with other
                // formatting in the address book does not match the term.
                Cursor cursor = KandyApplication.getInstance().contentResolver.query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "data1 = ?", new String[] {
                        searchTerm
                }, null);
                if (cursor == null)
                {
                    LogManager.logger.error("GSMCOntact::GSMContact got empty cursor");
                    return;
                }
                if (cursor.getCount() == 0)
                {
                    cursor.close();
                    LogManager.logger.error("GSMCOntact::GSMContact got empty cursor");
                    return;
                }
                int accountTypeIndex = cursor.getColumnIndex("account_type");
                // The loop stops on the first row from the sync account and leaves the cursor on
                // it. If no row matches, the cursor has run past the end and is moved back to the
                // first row, and syncAccount ends false.
                while (cursor.moveToNext())
                {
                    syncAccount = "com.rbbn.optus.smb.sync".equals(cursor.getString(accountTypeIndex));
                    if (syncAccount)
                    {
                        break;
                    }
                }
                if (!syncAccount)
                {
                    cursor.moveToFirst();
                }
                // The contact is always read by its contact id.
                int readMode = ReadMode.BY_CONTACT;
                switch (readMode)
                {
                    case ReadMode.BY_ID:
                        initFromCursor(cursor);
                        break;

                    case ReadMode.BY_SYNC:
                        initFromSyncCursor(cursor);
                        break;

                    case ReadMode.BY_FRING:
                        initFromFringCursor(cursor);
                        break;

                    case ReadMode.BY_CONTACT:
                    {
                        // The chosen row's contact_id becomes the native id. A sync raw contact
                        // under that id supplies the server user id and forces syncAccount true;
                        // otherwise the user id is built from the native id.
                        contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
                        String serverUserId = getFringServerUserIdForContact(contactId);
                        if (serverUserId != null)
                        {
                            syncAccount = true;
                            setUserIdFromServerId(serverUserId);
                            break;
                        }
                        setUserIdFromContactId(contactId);
                        break;
                    }

                    default:
                        break;
                }
                cursor.close();
                break;
            }

            case DISPLAY_NAME:
            {
                // Queries the aggregated contacts with an exact name match. loadFromCursor walks
                // every row, so when several contacts share the name the values of the last row
                // are the ones kept.
                Cursor cursor = KandyApplication.getInstance().contentResolver.query(android.provider.ContactsContract.Contacts.CONTENT_URI, null, "display_name = ?", new String[] {
                        searchTerm
                }, null);
                loadFromCursor(cursor);
                if (cursor != null)
                {
                    cursor.close();
                }
                break;
            }

            default:
                break;
        }
        built = true;
    }



    /**
     * Returns fringName, which only setFringName assigns. The name loaded from the provider is
     * read through getDisplayName2 or getName.
     */
    @Override
    public final String getDisplayName()
    {
        return fringName;
    }

    public final void setFringName(String fringName)
    {
        this.fringName = fringName;
    }

    public final String getNotes()
    {
        return notes;
    }

    public final void setNotes(String notes)
    {
        this.notes = notes;
    }

    /**
     * False when no number passes the country rules or the invite feature is off. When the
     * sub-brand invite feature is off, a missing comm connection allows the invite, and otherwise
     * the cached hint decides: no hint allows it, and a hint allows it only if it permits invites.
     * When that feature is on, the invite is always allowed.
     */
    public final boolean isInvitable()
    {
        if (getInvitableNumbers().isEmpty() || !FeatureConfig.getBoolean2("featureEnable_inviteToFring")) {
            return false;
        } else if (!FeatureConfig.getBoolean2("featureEnable_invite_subbrand_contact_to_fring")) {
            BuddyList commConnection = KandyApplication.getInstance().getCommConnection();
            if (commConnection == null) {
                return true;
            }
            AlienContact cachedHint = commConnection.getCachedHint(this);
            return cachedHint == null || cachedHint.isAllowInvite();
        } else {
            return true;
        }
    }

    /**
     * Returns the raw, unnormalized numbers in entry order. Each call re-reads both country lists
     * and the country table for every entry.
     */
    @NonNull
    public final ArrayList<String> getInvitableNumbers()
    {
        ArrayList numbers = new ArrayList();
        for (PhoneContactDetail phoneContactDetail : phoneEntries) {
            if (isCountryAllowed(phoneContactDetail.number)) {
                numbers.add(phoneContactDetail.number);
            }
        }
        return numbers;
    }

    /**
     * The deny list is checked first, and a number whose country cannot be found is never denied
     * by it.
     */
    public static boolean isCountryAllowed(@NonNull String number) {
        ArrayList<String> countryListArrayList;
        CountryTable.CountryInfo countryInfo = null;
        CountryTable countrytable =
                (CountryTable) KandyApplication.getInstance().getDataBase().getTable("COUNTRY");
        countryListArrayList = FeatureConfig.getStringList(
                        "featureDisable_invite_by_country_code");
        if (countryListArrayList.size() > 0) {
            countryInfo = countrytable.findCountryByNumber(number);
            if (countryInfo != null && countryListArrayList.contains(countryInfo.countryCode)) {
                return false;
            }
        }

        // A non-empty allow list admits only numbers whose country was found and is listed,
        // reusing the country found for the deny check. For example, with an empty deny list and
        // an allow list of one code, a number the country table cannot match returns false. With
        // both lists empty, every number returns true.
        countryListArrayList = FeatureConfig.getStringList(
                        "featureEnable_invite_by_country_code");
        if (countryListArrayList.size() > 0) {
            if (countryInfo == null) {
                countryInfo = countrytable.findCountryByNumber(number);
            }
            if (countryInfo == null || !countryListArrayList.contains(countryInfo.countryCode)) {
                return false;
            }
        }
        return true;
    }

    public GsmContact(@NonNull UserId userId)
    {
        this(userId, false);
    }

    /**
     * Chains to the (id, name) constructor and then sets the call type, account name and sync
     * flag.
     */
    public GsmContact(long id, String name, CallType type, String account, boolean sync)
    {
        this(id, name);
        callType = type;
        accountName = account;
        syncAccount = sync;
    }

    /**
     * Used for aggregated contact rows: display_name must exist or getColumnIndexOrThrow throws. A
     * server user id from a sync raw contact wins and marks the contact synced. Otherwise a user
     * id built from the native id is set only when none exists yet, so a userId given earlier
     * survives.
     */
    private void initFromCursor(@NonNull Cursor cursor)
    {
        displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
        contactId = cursor.getInt(cursor.getColumnIndex("_id"));
        String serverUserId = getFringServerUserIdForContact(contactId);
        if(serverUserId != null)
        {
            syncAccount = true;
            setUserIdFromServerId(serverUserId);
        } else
        if(userId == null)
        {
            setUserIdFromContactId(contactId);
        }
    }

    /**
     * Used for raw-contact rows. The row's own account type decides syncAccount. A sync row takes
     * its server id from the profile data row of that raw contact (_id); any other row gets a user
     * id built from contact_id.
     */
    private void initFromSyncCursor(@NonNull Cursor cursor)
    {
        displayName = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
        syncAccount = "com.rbbn.optus.smb.sync".equals(cursor.getString(cursor.getColumnIndex("account_type")));
        long rawContactId = cursor.getLong(cursor.getColumnIndex("_id"));
        contactId = cursor.getInt(cursor.getColumnIndex("contact_id"));
        if(syncAccount)
        {
            setUserIdFromServerId(getFringServerUserId(rawContactId));
        } else
        {
            setUserIdFromContactId(contactId);
        }
    }

    /**
     * Reads the server user id from data1 of a data row. When it is absent, the user id falls back
     * to the current contactId, which loadFromCursor has just set from this row's _id and replaces
     * with contact_id only after this call.
     */
    private void initFromFringCursor(@NonNull Cursor cursor)
    {
        String serverUserId = cursor.getString(cursor.getColumnIndex("data1"));
        LogManager.logger.debug((new StringBuilder()).append("ADG-8191: GSMContact:initFromContactFringDataCursor: userId:: ").append(serverUserId).toString());
        if(serverUserId != null)
        {
            syncAccount = true;
            setUserIdFromServerId(serverUserId);
        } else
        {
            setUserIdFromContactId(contactId);
        }
    }

    /**
     * Makes the next buildFromDatabase or buildFromUserId query the provider again.
     */
    public final void markUnbuilt()
    {
        built = false;
    }

    public final void setContactId(long contactId)
    {
        this.contactId = contactId;
    }

    /**
     * For example, contact 42 gets a user id named "42" under the phone-book service id, and
     * buildFromUserId maps that service back to a query on _id 42.
     */
    public final void setUserIdFromContactId(long contactId)
    {
        userId = new UserId(String.valueOf(contactId), TServiceId.EPBServiceId);
    }

    /**
     * If parsing throws CallException, the error is logged and the previous userId is kept.
     */
    public final void setUserIdFromServerId(String serverId)
    {
        try {
            this.userId = new UserId(serverId);
        }
        catch (CallException e)
        {
            LogManager.logger.error("GSMContact::setUserId failed to init from raw contact user id from db serverUserID");
        }
    }

    /**
     * Reads the cursor from its current position to its end, with later rows overwriting earlier
     * ones. For each row's contact it re-queries phones, emails, postal addresses when enabled,
     * and the structured name. The cursor is left open for the caller to close.
     */
    private void loadFromCursor(@Nullable Cursor cursor)
    {
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact::initFromCursor no READ_CONTACTS permission");
            return;
        }
        // The loader maps provider type codes to PhoneType and AddressType for the phone, email
        // and postal queries below.
        IContactsLoader contactsLoader = (new ExtensionsLoader()).getContactsLoader();
        int hasRows;
        if(cursor != null && cursor.getCount() > 0)
        {
            hasRows = 1;
        } else
        {
            hasRows = 0;
        }
        if(hasRows == 0)
        {
            LogManager.logger.error("GSMContact::initFromCursor cursor is empty");
            return;
        }
        while(cursor.moveToNext())
        {
            contactId = cursor.getLong(cursor.getColumnIndex("_id"));
            int _lookupIndex = cursor.getColumnIndex("lookup");
            if(_lookupIndex != -1)
            {
                String lookup = cursor.getString(_lookupIndex);
                if(lookup != null)
                {
                    lookupKey = lookup;
                }
            }
            String name = cursor.getString(cursor.getColumnIndexOrThrow("display_name"));
            // Column presence picks the helper: contact_id plus raw_contact_id means a data-table
            // row, contact_id alone a raw-contact row, and neither an aggregated contact row. For
            // the first two, contactId is then replaced by contact_id.
            int contactIdIndex = cursor.getColumnIndex("contact_id");
            int rawContactIdIndex = cursor.getColumnIndex("raw_contact_id");
            if(contactIdIndex >= 0)
            {
                if(rawContactIdIndex >= 0)
                {
                    initFromFringCursor(cursor);
                } else
                {
                    initFromSyncCursor(cursor);
                }
                contactId = cursor.getLong(contactIdIndex);
            } else
            {
                initFromCursor(cursor);
            }
            // An empty provider name falls back to the local contacts table, looked up by the
            // userId that the helper has just set.
            if(!TextUtils.isEmpty(name))
            {
                displayName = name;
            } else
            {
                displayName = getNativeContactName();
            }
            // has_phone_number "1" maps to true. Any other value, or a missing column, skips the
            // phone query and leaves phoneEntries as they were.
            int hasPhoneIndex = cursor.getColumnIndex("has_phone_number");
            String hasPhone;
            if(hasPhoneIndex != -1)
            {
                hasPhone = cursor.getString(hasPhoneIndex);
                if(hasPhone.equalsIgnoreCase("1"))
                {
                    hasPhone = "true";
                } else
                {
                    hasPhone = "false";
                }
            } else
            {
                hasPhone = "false";
            }
            if(Boolean.parseBoolean(hasPhone))
            {
                // Entries and the mobile flag are reset before the rebuild, so only this contact's
                // numbers remain. Numbers from the sync account pass checkExists true along with
                // the user id found for that number; other numbers get none. Duplicates are merged
                // by addPhoneNumber.
                phoneEntries.clear();
                hasMobile = false;
                Cursor phoneCursor = KandyApplication.getInstance().contentResolver.query(android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, (new StringBuilder()).append("contact_id = ").append(contactId).toString(), null, null);
                while(phoneCursor.moveToNext())
                {
                    String number = phoneCursor.getString(phoneCursor.getColumnIndex("data1"));
                    int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex("data2"));
                    boolean fromSyncAccount = "com.rbbn.optus.smb.sync".equals(phoneCursor.getString(phoneCursor.getColumnIndex("account_type")));
                    UserId fringUserId;
                    if(fromSyncAccount)
                    {
                        fringUserId = getFringUserId(contactId, number);
                    } else
                    {
                        fringUserId = null;
                    }
                    addPhoneNumber(number, contactsLoader.toPhoneType(phoneType), fromSyncAccount, fringUserId);
                }

                phoneCursor.close();
            }
            // phoneNumbers and phoneTypes hold email addresses and their types at matching
            // indexes. Both are cleared even when the email query returns null.
            Cursor emailCursor = queryContentResolver(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, (new StringBuilder()).append("contact_id = ").append(contactId).toString(), null, null);
            phoneNumbers.clear();
            phoneTypes.clear();
            if(emailCursor != null)
            {
                while(emailCursor.moveToNext())
                {
                    String email = emailCursor.getString(emailCursor.getColumnIndex("data1"));
                    int emailType = emailCursor.getInt(emailCursor.getColumnIndex("data2"));
                    AddressType emailAddressType = contactsLoader.toEmailType(emailType);
                    addPhoneNumberWithType(email, emailAddressType);
                }

                emailCursor.close();
            }
            // Postal addresses load only when the address feature is on, and their type codes go
            // through the same mapping as emails. With the flag off the address vectors keep any
            // earlier values.
            if(FeatureConfig.getBoolean2("featureShow_contactsAddress"))
            {
                Cursor postalCursor = queryContentResolver(android.provider.ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI, null, (new StringBuilder()).append("contact_id = ").append(contactId).toString(), null, null);
                addressValues.clear();
                addressTypes.clear();
                if(postalCursor != null)
                {
                    while(postalCursor.moveToNext())
                    {
                        String address = postalCursor.getString(postalCursor.getColumnIndex("data1"));
                        AddressType postalAddressType = contactsLoader.toEmailType(postalCursor.getInt(postalCursor.getColumnIndex("data2")));
                        addressValues.add(address);
                        addressTypes.add(postalAddressType);
                    }
                    postalCursor.close();
                }
            }
            // Only the first structured-name row is read, and the given, family and phonetic names
            // are overwritten with its values, nulls included.
            Cursor nameCursor = queryContentResolver(android.provider.ContactsContract.Data.CONTENT_URI, null, (new StringBuilder()).append("contact_id = ").append(contactId).append(" AND ").append("mimetype").append("=?").toString(), new String[] {
                    "vnd.android.cursor.item/name"
            }, null);
            if(nameCursor != null)
            {
                if(nameCursor.moveToNext())
                {
                    String given = nameCursor.getString(nameCursor.getColumnIndex("data2"));
                    String family = nameCursor.getString(nameCursor.getColumnIndex("data3"));
                    String phonetic = nameCursor.getString(nameCursor.getColumnIndex("phonetic_name"));
                    givenName = given;
                    familyName = family;
                    phoneticName = phonetic;
                }
                nameCursor.close();
            }
        }
    }

    /**
     * The task captures the current userId when it is created, so a contact with a user id is
     * rebuilt by user id and the id argument is not used.
     */
    public void loadAsync(long id, LoadCallback callback)
    {
        ContactLoadTask task = new ContactLoadTask(id);
        executeLoad(task, callback);
    }

    /**
     * AppConfig decides between AsyncTask's shared thread pool and plain execute, which runs on
     * AsyncTask's default executor. Either way the single callback is passed through to
     * onPostExecute.
     */
    protected static void executeLoad(@NonNull ContactLoadTask contactloadtask, LoadCallback loadcallback)
    {
        if(AppConfig.useThreadPoolExecutor)
        {
            contactloadtask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LoadCallback[] {
                    loadcallback
            });
            return;
        } else
        {
            contactloadtask.execute(new LoadCallback[] {
                    loadcallback
            });
            return;
        }
    }

    /**
     * Returns true at once when already built. Without permission it returns false and leaves
     * built unset, so a later call can try again.
     */
    public boolean buildFromDatabase(long contactId)
    {
        LogManager.logger.verbose((new StringBuilder()).append("GSMContact::buildFromDB contact id").append(contactId).toString());
        if(built)
        {
            return true;
        }
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact:buildFromDB no READ_CONTACTS permission");
            return false;
        }
        // A non-null cursor with no rows still counts as success: loadFromCursor returns early,
        // and this method sets built and returns true.
        Cursor cursor = queryContentResolver(android.provider.ContactsContract.Contacts.CONTENT_URI, null, (new StringBuilder()).append("_id=").append(contactId).toString(), null, null);
        if(cursor != null)
        {
            loadFromCursor(cursor);
            cursor.close();
            // The local profile record is refreshed only when a user id is known and profile image
            // or name sync is enabled.
            if(userId != null && (FeatureConfig.getBoolean2("feature_enable_profile_image_sync") || FeatureConfig.getBoolean2("feature_enable_profile_name_sync")))
            {
                refreshFringRecord();
            }
            built = true;
            return true;
        } else
        {
            LogManager.logger.error((new StringBuilder()).append("GSMContact::buildFromDB with native id failed to find contact for contactDBId =").append(contactId).toString());
            built = true;
            return false;
        }
    }

    /**
     * Keeps the previous record when the table has none for this userId, and returns whichever
     * record is now held, possibly null.
     */
    public UserProfile refreshFringRecord()
    {
        UserProfile userProfile = ((FringContactsTable)KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table")).getProfile(userId);
        if(userProfile != null)
        {
            fringRecord = userProfile;
        }
        return fringRecord;
    }

    /**
     * userId is replaced before any check, so it changes even when this returns false for missing
     * permission. Permission is checked before built, so without it even a built contact returns
     * false. The profile record is refreshed before the provider query.
     */
    public boolean buildFromUserId(@NonNull UserId userId)
    {
        this.userId = userId;
        LogManager.logger.verbose((new StringBuilder()).append("GSMCOntact:buildFromDB User id").append(userId).toString());
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact:buildFromDB no READ_CONTACTS permission");
            return false;
        }
        if(built)
        {
            LogManager.logger.info("GSMContact: buildFromDB no need to build");
            return true;
        }
        refreshFringRecord();
        Cursor cursor = null;
        Cursor cursor1;
        // The service id picks the query: phone-book ids use the user name as a contact _id, the
        // two EfringIn/EfringOut services treat the name as a phone number, and any other service
        // searches the sync profile data rows.
        if(userId.getServiceId() != TServiceId.EfringIn && userId.getServiceId() != TServiceId.EfringOut)
        {
            if(userId.getServiceId() == TServiceId.EPBServiceId)
            {
                cursor1 = queryContentResolver(android.provider.ContactsContract.Contacts.CONTENT_URI, null, "_id=?", new String[] {
                        userId.getName()
                }, null);
            } else
            {
                // The profile row is matched on the user name joined with ":" and the numeric
                // value of the EOFServiceId byte.
                cursor1 = queryFringDataByServerId(userId.getName() + ":" + (int) TServiceId.EOFServiceId.toByte());
            }
        } else
        {
            // If no native contact matches the number, cursor1 stays null and the build fails.
            long nativeId = getContactIdFromPhoneNumber(userId.getName());
            if(nativeId != -1L)
            {
                cursor1 = queryContentResolver(android.provider.ContactsContract.Contacts.CONTENT_URI, null, "_id=?", new String[] {
                        Long.toString(nativeId)
                }, null);
            } else
            {
                cursor1 = cursor;
            }
        }
        // built is set on failure as well, so later calls return true without querying until
        // markUnbuilt or reloadContact clears it.
        if(cursor1 != null && cursor1.getCount() > 0)
        {
            loadFromCursor(cursor1);
            if(cursor1 != null)
            {
                cursor1.close();
            }
            built = true;
            return true;
        }
        if(cursor1 != null)
        {
            cursor1.close();
        }
        LogManager.logger.info((new StringBuilder()).append("GSMContact::buildFromDB failed to find contact for userid =").append(userId.toString()).toString());
        built = true;
        return false;
    }

    /**
     * Finds data rows of the sync profile mimetype whose data1 equals the given server user id.
     * Returns null without permission or when the provider gives no cursor.
     */
    @Nullable
    private static Cursor queryFringDataByServerId(String serverUserId)
    {
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact:getNativeIDForFringServerUserID no READ_CONTACTS permission");
            return null;
        } else
        {
            return KandyApplication.getInstance().contentResolver.query(android.provider.ContactsContract.Data.CONTENT_URI, null, "mimetype=? AND data1=?", new String[] {
                    "vnd.android.cursor.item/vnd.com.rbbn.optus.smbsyncadapter.profile", serverUserId
            }, null);
        }
    }

    /**
     * Builds one placeholder per id and binds each UserId's toString. For example, three ids give
     * the selection data1 IN ( ?,?,? ). No mimetype is filtered, so data rows of any kind whose
     * data1 matches are returned.
     */
    @Nullable
    public static Cursor queryDataForUserIds(@Nullable List<UserId> userIds) {
        String where_string = "";
        String selection;

        if (!PermissionUtils.hasPermission("android.permission.READ_CONTACTS")) {
            LogManager.logger.error("GSMCOntact:getNativeIDForFringServerUserID no READ_CONTACTS permission");
            return null;
        }
        String[] selectionArgs = new String[userIds.size()];
        for (int i = 0; i < userIds.size(); i++) {
            where_string = (new StringBuilder()).append(where_string).append("?").toString();
            selectionArgs[i] = userIds.get(i).toString();
            if (i < userIds.size() - 1) {
                where_string = (new StringBuilder()).append(where_string).append(",").toString();
            }
        }
        selection = (new StringBuilder()).append("data1").append(" IN ( ").append(where_string).append(" )").toString();
        return KandyApplication.getInstance().contentResolver.query(android.provider.ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, null);
    }



    /**
     * True when at least one sync profile row carries the server user id. False without permission
     * or when the query gives no cursor.
     */
    public static boolean isFringUserInNativeDb(String serverUserId)
    {
        LogManager.logger.error((new StringBuilder()).append("GSMContact: isFringUserInNativeDB: ").append(serverUserId).toString());
        boolean found;
        Cursor cursor = queryFringDataByServerId(serverUserId);
        if(cursor != null)
        {
            if(cursor.getCount() > 0)
            {
                cursor.close();
                found = true;
            } else
            {
                cursor.close();
                found = false;
            }
        } else
        {
            return false;
        }
        return found;
    }

    /**
     * Returns the contact_id of the first matching profile row as a string, or null when there is
     * none or permission is missing.
     */
    public static String getNativeContactIdForFringUser(String fringServerUserID)
    {
        if (!PermissionUtils.hasPermission("android.permission.READ_CONTACTS")) {
            LogManager.logger.error("GSMCOntact:getNativeID no READ_CONTACTS permission");
            return null;
        }
        String id = null;
        Cursor cursor = KandyApplication.getInstance().contentResolver.query(
                android.provider.ContactsContract.Data.CONTENT_URI, null, "mimetype=? AND data1=?",
                new String[]{"vnd.android.cursor.item/vnd.com.rbbn.optus.smbsyncadapter.profile", fringServerUserID}, null
        );

        if (cursor.moveToNext()) {
            id = cursor.getString(cursor.getColumnIndex("contact_id"));
        }
        cursor.close();

        return id;
    }

    /**
     * Walks every row and keeps the last one's contact_id, or its _id when the cursor has no
     * contact_id column. Returns -1 without permission, with a null cursor or with no rows.
     */
    public static long getContactIdFromUri(@NonNull Uri contactLookupUri)
    {
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact:getContactIdFromUri no READ_CONTACTS permission");
            return -1L;
        }
        long contactId = -1L;
        Cursor cursor = queryContentResolver(contactLookupUri, null, null, null, null);
        if(cursor != null)
        {
            if(cursor.moveToFirst())
            {
                do
                {
                    int contactIdIndex = cursor.getColumnIndex("contact_id");
                    if(contactIdIndex >= 0)
                    {
                        contactId = cursor.getLong(contactIdIndex);
                    } else
                    {
                        contactId = cursor.getLong(cursor.getColumnIndex("_id"));
                    }
                } while(cursor.moveToNext());
            }

            cursor.close();
        }
        return contactId;
    }



    /**
     * Uses the provider's phone-number filter, which does its own number matching. When several
     * contacts match, the last row's _id wins. Returns -1 when none match or permission is
     * missing.
     */
    public static long getContactIdFromPhoneNumber(String phoneNumber)
    {
        long id = -1L;
        if (!PermissionUtils.hasPermission("android.permission.READ_CONTACTS")) {
            LogManager.logger.error("GSMCOntact:getContactIdFromPhoneNumber no READ_CONTACTS permission");
            return id;
        }
        Cursor phoneCursor;
        Uri uri = android.net.Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String proj1[] = new String[] {
                "display_name", "_id"
        };
        phoneCursor = queryContentResolver(uri, proj1, null, null, null);

        if (phoneCursor != null) {
                if (phoneCursor.moveToFirst()) {
                    do {
                        id = phoneCursor.getLong(phoneCursor.getColumnIndex("_id"));
                    } while (phoneCursor.moveToNext());
                }
                phoneCursor.close();
        }

        return id;
    }



    /**
     * Uses no instance state. It is protected so a subclass can change how resolveDisplayName
     * turns a user name into a native name. Empty input returns null without a query.
     */
    @Nullable
    protected String getNativeNameForNumber(String phoneNumber)
    {
        if(TextUtils.isEmpty(phoneNumber))
        {
            return null;
        } else
        {
            return queryNativeNameByNumber(phoneNumber);
        }
    }

    /**
     * Tries the native address book first and falls back to the local contacts table only when no
     * native name is found.
     */
    public static String getDisplayNameForNumber(String phoneNumber) {
        String name = null;

        if (TextUtils.isEmpty(phoneNumber)) {
            return name;
        }
        name = queryNativeNameByNumber(phoneNumber);
        if (name == null) {
            name = getAlienContactName(phoneNumber);
        }
        return name;
    }

    /**
     * Finds the first filter-lookup row whose number matches the normalized input under the rules
     * below and returns its display name, or null. The provider's filter URI gives candidates,
     * which are then checked more strictly.
     */
    @Nullable
    private static String queryNativeNameByNumber(@NonNull String phoneNumber)
    {
        String name;
        LogManager.logger.debug((new StringBuilder()).append("GSMContact:getGSMContactNameFromNAtiveAB: phoneNumber: ").append(phoneNumber).toString());
        name = null;
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact:getGSMContactNameFromNAtiveAB no READ_CONTACTS permission");
            return null;
        }
        String normalized = normalizeNumber(phoneNumber);
        Cursor cursor;
        Uri uri = android.net.Uri.withAppendedPath(android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(normalized));
        String projection[] = new String[] {
                "display_name", "_id", "number", "normalized_number"
        };
        cursor = queryContentResolver(uri, projection, null, null, null);

        if (cursor != null) {
                String international = null;
                // An international form is computed only for input starting with "+" or "0". Its
                // presence switches both branches to a strict comparison against that form.
                if (normalized.startsWith("+") || normalized.startsWith("0"))
                {
                    international = CallHelper.getInternationalNumber(normalized);
                }
                do
                {
                    if(!cursor.moveToNext())
                    {
                        break;
                    }
                    String normalizedNumber = cursor.getString(cursor.getColumnIndex("normalized_number"));
                    // With a normalized_number, a row matches its international form, or, when
                    // none was computed, the national format of the input. In both cases it also
                    // matches the input with a leading plus added.
                    if(normalizedNumber != null)
                    {
                        if(international != null)
                        {
                            if(normalizedNumber.equals(international))
                            {
                                name = cursor.getString(cursor.getColumnIndex("display_name"));
                                break;
                            }
                        } else
                        if(normalizedNumber.equals(CallHelper.formatNational(normalized)))
                        {
                            name = cursor.getString(cursor.getColumnIndex("display_name"));
                            break;
                        }
                        if(normalizedNumber.equals(CallHelper.addLeadingPlus(normalized)))
                        {
                            name = cursor.getString(cursor.getColumnIndex("display_name"));
                            break;
                        }
                    } else
                    {
                        // Without a normalized_number, the row's raw number is compared instead:
                        // against the international form when that is known, otherwise by exact
                        // equality or by its international form with whitespace removed against
                        // the national format. Rows with neither column are skipped.
                        String number = cursor.getString(cursor.getColumnIndex("number"));
                        if (number != null) {
                            if(international != null)
                            {
                                if(!CallHelper.getInternationalNumber(number).equals(international))
                                {
                                    continue;
                                }
                                name = cursor.getString(cursor.getColumnIndex("display_name"));
                                break;
                            }
                            if(number.equals(normalized))
                            {
                                name = cursor.getString(cursor.getColumnIndex("display_name"));
                                break;
                            }
                            if(CallHelper.getInternationalNumber(number).replaceAll("\\s+", "").equals(CallHelper.formatNational(normalized)))
                            {
                                name = cursor.getString(cursor.getColumnIndex("display_name"));
                                break;
                            }
                        }
                    }

                } while(true);
                cursor.close();
        }
        return name;
    }

    /**
     * Passes the number through the SDK's UserAddress and returns the result of its b() method. If
     * that throws SdkException the warning is logged and the input is returned unchanged.
     */
    public static String normalizeNumber(String number)
    {
        try
        {
            number = new com.ixroto.kandy.api.services.calls.UserAddress(number).b();
        }
        catch(com.ixroto.kandy.api.d.SdkException kandygeneralexception)
        {
            LogManager.logger.warn((new StringBuilder()).append("GSMContact:getGSMContactNameFromNAtiveAB:  ").append(kandygeneralexception.getLocalizedMessage()).append(" for number ").append(number).toString());
        }
        return number;
    }

    /**
     * Returns null when the database is not available or the local contacts table has no contact
     * for the number.
     */
    protected static String getAlienContactName(String phoneNumber)
    {
        LogManager.logger.debug("GSMContact::getAlienContactNameFromPhoneNumber");
        if(KandyApplication.getInstance().getDataBase() == null)
        {
            LogManager.logger.debug("GSMContact::getAlienContactNameFromPhoneNumber database is null so returning");
            return null;
        }
        GsmContact contact = ((FringContactsTable)KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table")).getContactByPhoneNumber(phoneNumber);
        if(contact != null)
        {
            return contact.displayName;
        } else
        {
            return null;
        }
    }

    /**
     * Returns the stored displayName without any of the fallbacks that getName applies.
     */
    @Nullable
    public final String getDisplayName2()
    {
        return displayName;
    }

    /**
     * Finds this contact's sync profile row whose data3 equals the given number and parses its
     * data1 into a UserId. Returns null when no row matches, parsing fails or permission is
     * missing.
     */
    @Nullable
    private static UserId getFringUserId(long contactId, String number)
    {
        String serverId;
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact:getFringUserID no READ_CONTACTS permission");
            return null;
        }
        Cursor cursor = KandyApplication.getInstance().contentResolver.query(android.provider.ContactsContract.Data.CONTENT_URI, null, (new StringBuilder()).append("mimetype=? AND contact_id=").append(contactId).append(" AND ").append("data3").append("=?").toString(), new String[] {
                "vnd.android.cursor.item/vnd.com.rbbn.optus.smbsyncadapter.profile", number
        }, null);
        if(cursor.moveToNext())
        {
            serverId = cursor.getString(cursor.getColumnIndex("data1"));
            LogManager.logger.debug((new StringBuilder()).append("ADG-8191: GSMContact:getFringUserID:  serverId: ").append(serverId).toString());
        } else
        {
            serverId = null;
        }
        if(cursor != null)
        {
            cursor.close();
        }
        if(serverId != null)
        {
            try
            {
                return new UserId(serverId);
            }
            catch(CallException callexception)
            {
                LogManager.logger.error("GSMContact::getFringUserID failed to parse user id");
            }
        }
        return null;
    }

    /**
     * Returns data1 of the first sync profile row under the raw contact, or null. The finally
     * block closes the cursor however the read ends.
     */
    @Nullable
    private static String getFringServerUserId(long rawContactId)
    {
        String serverId;
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact:getFringServerUserID no READ_CONTACTS permission");
            return null;
        }
        serverId = null;
        Cursor cursor = KandyApplication.getInstance().contentResolver.query(android.provider.ContactsContract.Data.CONTENT_URI, null, "mimetype=? AND raw_contact_id=?", new String[] {
                "vnd.android.cursor.item/vnd.com.rbbn.optus.smbsyncadapter.profile", String.valueOf(rawContactId)
        }, null);
        try
        {
            if(cursor.moveToNext())
            {
                serverId = cursor.getString(cursor.getColumnIndex("data1"));
                LogManager.logger.debug((new StringBuilder()).append("ADG-8191: GSMContact:getFringServerUserID: rawContactId: ").append(rawContactId).append(" serverId:").append(serverId).toString());
            }
        }
        finally
        {
            cursor.close();
        }
        return serverId;
    }

    /**
     * Takes the first raw contact of this contact that belongs to the sync account and returns the
     * server user id from its profile row. Any exception is printed and yields null.
     */
    @Nullable
    private static String getFringServerUserIdForContact(long contactId)
    {
        String serverId;
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact:getFringSErverUserIdForContact no READ_CONTACTS permission");
            return null;
        }
        serverId = null;
        Cursor cursor = null;
        try
        {
            cursor = KandyApplication.getInstance().contentResolver.query(android.provider.ContactsContract.RawContacts.CONTENT_URI, new String[] {
                    "account_type", "_id"
            }, "contact_id=? AND account_type=?", new String[] {
                    Long.toString(contactId), "com.rbbn.optus.smb.sync"
            }, null);
            if(cursor != null && cursor.getCount() > 0)
            {
                cursor.moveToNext();
                serverId = getFringServerUserId(cursor.getLong(cursor.getColumnIndex("_id")));
                cursor.close();
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            if(cursor != null)
            {
                cursor.close();
            }
        }
        return serverId;
    }

    public final void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    /**
     * Reads the name from the local contacts table by userId rather than from the provider.
     */
    @Nullable
    public final String getNativeContactName()
    {
        ContactsTable contactstable = (ContactsTable)KandyApplication.getInstance().getDataBase().getTable("Contacts_Table_v1");
        return contactstable.getDisplayName(userId);
    }

    public final void setLookupKey(String lookupKey)
    {
        this.lookupKey = lookupKey;
    }

    public final String getLookupKey()
    {
        return lookupKey;
    }

    /**
     * Empty numbers and the literal "undefined" are ignored. Duplicates are found by comparing
     * normalized forms, so "555-0100" is not added after "5550100" is already present.
     */
    public final void addPhoneNumber(String phoneNumber, PhoneType phoneType, boolean checkExists, UserId userId)
    {
        if(!TextUtils.isEmpty(phoneNumber) && !TextUtils.equals("undefined",phoneNumber))
        {
            String normalized = normalizePhoneNumber(phoneNumber);
            for (PhoneContactDetail phoneContactDetail : phoneEntries) {
                // An existing entry whose number normalizes to the same form is not added twice.
                // With checkExists it is marked as a user and takes the given userId; otherwise it
                // is left unchanged.
                if (normalized.equals(normalizePhoneNumber(phoneContactDetail.number))) {
                    if (checkExists) {
                        phoneContactDetail.appUser = true;
                        phoneContactDetail.appUserId = userId;
                    }
                    return;
                }
            }
            // The number is classified by its normalized form, but the entry stores it as given.
            // Only this method sets hasMobile true, and loadFromCursor resets it before reloading.
            PreviewHost previewHost = DialPlanFactory.createNumber(normalized);
            if (DialPlanFactory.NumberType.MOBILE.equals(previewHost.getCallback())) {
                hasMobile = true;
            }
            phoneEntries.add(new PhoneContactDetail(phoneNumber, phoneType, checkExists, userId, previewHost));
            return;
        }
    }

    /**
     * Anything containing "@" is returned untouched as an address. Other input has every character
     * outside the class of +, #, * and digits removed. Null returns null.
     */
    @Nullable
    public static String normalizePhoneNumber(@Nullable String number)
    {
        if(number == null)
        {
            return null;
        }
        if(number.contains("@"))
        {
            return number;
        } else
        {
            return number.replaceAll("[^[\\+#*0-9]]", "");
        }
    }

    /**
     * The format is userId:displayName,given family|nickname| followed by each phone entry and
     * then each email, all separated by spaces.
     */
    @Override
    @NonNull
    public String toString()
    {
        String text =  (new StringBuilder()).append(userId).append(":").append(displayName).append(",").append(givenName).append(" ").append(familyName).append("|").append(nickname).append("|").toString();
        for(int i = 0; i < phoneEntries.size(); i++)
        {
            text = (new StringBuilder()).append(text).append(String.valueOf(phoneEntries.get(i))).append(" ").toString();
        }

        for(int j = 0; j < phoneNumbers.size(); j++)
        {
            text = (new StringBuilder()).append(text).append(phoneNumbers.get(j)).append(" ").toString();
        }

        return text;
    }

    /**
     * Returns the live list. Being copy-on-write, it can be iterated while other code adds
     * entries, without a ConcurrentModificationException.
     */
    public final CopyOnWriteArrayList<PhoneContactDetail> getPhoneEntries()
    {
        return phoneEntries;
    }

    public final boolean hasPhoneEntries()
    {
        return phoneEntries.size() > 0;
    }

    /**
     * Appends to the two parallel vectors together so that an email and its type keep the same
     * index.
     */
    public final void addPhoneNumberWithType(String phoneNumber, AddressType type)
    {
        phoneNumbers.add(phoneNumber);
        phoneTypes.add(type);
    }

    @NonNull
    public final Vector<String> getAddressValues()
    {
        return addressValues;
    }

    @NonNull
    public final Vector<AddressType> getAddressTypes()
    {
        return  addressTypes;
    }

    @NonNull
    public final Vector<String> getPhoneNumbers()
    {
        return  phoneNumbers;
    }

    public final String getGivenName()
    {
        return givenName;
    }

    public final void setGivenName(String givenName)
    {
        this.givenName = givenName;
    }

    public final void setPhoneticName(String phoneticName)
    {
        this.phoneticName = phoneticName;
    }

    public final String getPhoneticName()
    {
        return  phoneticName;
    }

    public final void setSyncAccount(boolean syncAccount)
    {
        this.syncAccount = syncAccount;
    }

    public final String getFamilyName()
    {
        return  familyName;
    }

    public final void setFamilyName(String familyName)
    {
        this.familyName = familyName;
    }

    public final void setNickname(String nickname)
    {
        this.nickname = nickname;
    }

    public final String getNickname()
    {
        return nickname;
    }

    public final boolean hasUserId()
    {
        return userId != null;
    }

    /**
     * The test-call user takes voice calls only: no chat, no text.
     */
    public final boolean isVoiceUser()
    {
        return userId != null && userId.getName().equalsIgnoreCase(UserProfileRecord.testUserId);
    }

    public final boolean isVisible()
    {
        return visible;
    }

    public final void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public final String getAltName()
    {
        return altName;
    }

    public final void setAltName(String altName)
    {
        this.altName = altName;
    }

    public final boolean isLinked()
    {
        return  linked;
    }

    /**
     * True when any entry's number makes InvalidNumberFilter raise an alert. This is a different
     * test from hasMobileAddress, which reports the flag set by addPhoneNumber.
     */
    public final boolean hasMobilePhone()
    {
        for (PhoneContactDetail phoneContactDetail : phoneEntries) {
            boolean shouldAlert = InvalidNumberFilter.shouldAlertInvalidNumber(
                    phoneContactDetail.number);
            if (shouldAlert) {
                return true;
            }
        }

        return false;
    }

    /**
     * A user id that names the number under the EOFServiceId service matches directly. Otherwise
     * the number must belong to an app-user phone entry, as found by findPhoneEntryByNumber.
     */
    public boolean matchesUser(String number)
    {
        if(userId.getName().equals(number) && userId.getServiceId() == TServiceId.EOFServiceId)
        {
            return true;
        }
        PhoneContactDetail phoneContactDetail = findPhoneEntryByNumber(number);
        if(phoneContactDetail == null)
        {
            return false;
        } else
        {
            return phoneContactDetail.appUser;
        }
    }

    /**
     * Reports whether the contact comes from the sync account, not live presence;
     * hasSelectedNumber depends on it.
     */
    @Override
    public boolean isOnline()
    {
        return syncAccount;
    }

    /**
     * When both contacts have a native id, only the ids are compared. Otherwise userIds are
     * compared when both exist, and then names through getName, which can run provider lookups and
     * change displayName.
     */
    @Override
    public boolean equals(@Nullable Object obj)
    {
        if(obj == null)
        {
            return false;
        }
        if(!(obj instanceof GsmContact))
        {
            return false;
        }
        GsmContact other = (GsmContact)obj;
        if(contactId == -1L || other.contactId == -1L)
        {
            if(userId != null && other.userId != null)
            {
                return userId.equals(other.userId);
            }
            if(getName() != null && other.getName() != null)
            {
                return getName().equals(other.getName());
            } else
            {
                return false;
            }
        } else
        {
            return contactId == other.contactId;
        }
    }

    @Override
    public final String getStatus()
    {
        return extraName;
    }

    /**
     * Resolves the name with every fallback enabled: the contact cache, provider lookups and the
     * number.
     */
    @Override
    @Nullable
    public String getName()
    {
        return resolveDisplayName(true, true, true);
    }

    /**
     * A name from the cache, the profile record or the number is stored in displayName, so later
     * calls return it at once. A native or sync profile name is returned without being stored, so
     * it is looked up again on each call.
     */
    @Nullable
    public final String resolveDisplayName(boolean useContactCache, boolean fallBackToNumber, boolean allowLookups)
    {
        boolean noName;
        String syncProfileName;
        String cachedName;
        noName = TextUtils.isEmpty(displayName);
        syncProfileName = null;
        // Runs the fallbacks when displayName is empty, or when the contact isn't blocked and
        // contactId is below -1. The && binds tighter than ||, so a blocked contact with a name
        // skips them. useContactCache consults the native contact cache, allowLookups allows
        // building and provider lookups, and fallBackToNumber allows falling back to the number.
        if(noName || !isBlocked() && contactId < -1L)
        {
            if(useContactCache)
            {
                ContactsManager.ContactBuildMode buildMode;
                if(allowLookups)
                {
                    buildMode = ContactsManager.ContactBuildMode.IF_NOT_BUILT;
                } else
                {
                    buildMode = ContactsManager.ContactBuildMode.NONE;
                }
                cachedName = ContactsManager.getContactByNativeId(contactId, buildMode).displayName;
            } else
            {
                cachedName = null;
            }
            // For example, with an empty displayName, no cached or native name, no profile name
            // and fallBackToNumber set, displayName becomes the display form of the normalized
            // user name.
            if(cachedName != null)
            {
                displayName = cachedName;
                return displayName;
            }
            if(userId != null)
            {
                if(allowLookups)
                {
                    String nativeName = getNativeNameForNumber(userId.getName());
                    if(!TextUtils.isEmpty(nativeName))
                    {
                        return nativeName;
                    }
                    String userIdText = userId.toString();
                    if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
                    {
                        LogManager.logger.error("GSMCOntact:getContactNameForFringServerUserID no READ_CONTACTS permission");
                    } else
                    {
                        Cursor cursor = KandyApplication.getInstance().contentResolver.query(android.provider.ContactsContract.Data.CONTENT_URI, null, "mimetype=? AND data1=?", new String[] {
                                "vnd.android.cursor.item/vnd.com.rbbn.optus.smbsyncadapter.profile", userIdText
                        }, null);
                        if(cursor != null && cursor.moveToNext())
                        {
                            syncProfileName = cursor.getString(cursor.getColumnIndex("display_name"));
                            cursor.close();
                        } else
                        if(cursor != null)
                        {
                            cursor.close();
                        }
                    }
                    if(!TextUtils.isEmpty(syncProfileName))
                    {
                        return syncProfileName;
                    }
                }
                // The profile record's name is used only when name sync is enabled and that name
                // is not empty; the number fallback is tried only when it is not used.
                if(FeatureConfig.getBoolean2("feature_enable_profile_name_sync") && fringRecord != null && !TextUtils.isEmpty(fringRecord.getUserProfileName()))
                {
                    displayName = fringRecord.getUserProfileName();
                } else
                if(fallBackToNumber)
                {
                    displayName = normalizeNumber(userId.getName());
                    displayName = CallHelper.getDisplayNumber(displayName);
                }
            }
        }
        return displayName;
    }

    @Override
    @NonNull
    public final PresenceStatus getSender()
    {
        return PresenceStatus.EFringOutHasCredit;
    }

    /**
     * A contact without a user id is never blocked.
     */
    @Override
    public boolean isBlocked() {
        if(userId != null)
        {
            return userId.isRestricted();
        } else
        {
            return false;
        }
    }

    @Override
    public final UserId getUserId()
    {
        return userId;
    }

    @Nullable
    public Bitmap getThumbnail()
    {
        return null;
    }

    @Nullable
    public Bitmap getFullPhoto()
    {
        return null;
    }

    @Override
    public final Bitmap getPhoto()
    {
        return photo;
    }

    @Override
    public final Bitmap getSmallImage()
    {
        return photo;
    }

    /**
     * Listeners are kept once each, compared with equals.
     */
    @Override
    public final void addListener(BuddyListener arg)
    {
        if(!listeners.contains(arg))
        {
            listeners.add(arg);
        }
    }

    /**
     * Clears built so that the asynchronous build queries again, using the current contactId, or
     * the userId when one is set.
     */
    public final void reloadContact(LoadCallback callback)
    {
        built = false;
        loadAsync(contactId, callback);
    }

    public final long getContactId()
    {
        return contactId;
    }

    /**
     * Both -1 and 0 count as having no native id.
     */
    public final boolean hasContactId()
    {
        return contactId > 0L;
    }

    public final boolean isLocal()
    {
        return local;
    }

    public final CallType getCallType()
    {
        return callType;
    }

    public final void setCallType(CallType callType1)
    {
        callType = callType1;
    }

    public final String getAccountName()
    {
        return accountName;
    }

    public final void setAccountName(String accountName)
    {
        this.accountName = accountName;
    }

    /**
     * Returns a new vector of the app-user entries, so changing it does not alter the contact.
     */
    @NonNull
    public final Vector<PhoneContactDetail> getSelectedPhoneEntries()
    {
        Vector entries = new Vector();
        if(phoneEntries != null)
        {
            for (PhoneContactDetail phoneContactDetail : phoneEntries) {
                if (phoneContactDetail.appUser) {
                    entries.add(phoneContactDetail);
                }
            }
        }
        return entries;
    }

    /**
     * Compares the raw stored numbers exactly, with no normalization.
     */
    @Nullable
    public final PhoneContactDetail findPhoneEntry(@NonNull String number)
    {
        if(phoneEntries != null)
        {
            for (PhoneContactDetail detail : phoneEntries) {
                if (number.equals(detail.number)) {
                    return detail;
                }
            }
        }
        return null;
    }

    /**
     * Null input or input shorter than two characters returns null. Only app-user entries are
     * checked: the input's international digits are compared with the entry's user id name passed
     * through the SDK, and, when main-DID display is on, also with the entry's own number. An
     * SdkException skips that entry.
     */
    @Nullable
    public final PhoneContactDetail findPhoneEntryByNumber(@Nullable String number)
    {
        if(number == null || number != null && number.length() < 2)
        {
            LogManager.logger.warn("GSMContact::getFringPhoneContactDetailByUserID got invalid number . why?");
            return null;
        }
        String internationalDigits = CallHelper.getInternationalNumberDigits(number);
        if(phoneEntries != null)
        {
            for (PhoneContactDetail phoneContactDetail : phoneEntries) {
                if (phoneContactDetail.appUser) {
                    try {
                        if (internationalDigits.equals(
                                new com.ixroto.kandy.api.services.calls.UserAddress(phoneContactDetail.getUserId().getName()).b())) {
                            return phoneContactDetail;
                        }

                        if (FeatureConfig.getBoolean2("featureShow_main_did_as_number") && internationalDigits.equals(
                                CallHelper.getInternationalNumberDigits(phoneContactDetail.number))) {
                            return phoneContactDetail;
                        }
                    }
                    catch (com.ixroto.kandy.api.d.SdkException e) {
                        LogManager.logger.error(
                                (new StringBuilder()).append("GSMContact::getFringPhoneContactDetailByUserID ")
                                        .append(e.getLocalizedMessage()).toString());
                    }
                }
            }

        }
        return null;
    }

    /**
     * Builds the contacts content URI from the current id even when it is -1.
     */
    public final Uri getContactUri() {
        return Uri.withAppendedPath(
                android.provider.ContactsContract.Contacts.CONTENT_URI,
                String.valueOf(contactId)
        );
    }

    /**
     * Returns data1 of the first phone data row marked primary for this contact, or null when none
     * is marked primary or permission is missing.
     */
    @Nullable
    public final String getPrimaryPhoneNumber()
    {
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact::getPrimaryPhoneNumber no READ_CONTACTS permission");
            return null;
        }
        long currentId = contactId;
        String projection[] = new String[] {
                "data1"
        };
        String number = null;

        Cursor cursor = KandyApplication
                .getInstance()
                .contentResolver
                .query(
                        android.provider.ContactsContract.Data.CONTENT_URI,
                        projection,
                        (new StringBuilder())
                                .append("contact_id=?")
                                .append(" AND ")
                                .append("mimetype")
                                .append("=? AND ")
                                .append("is_primary=1").toString(), new String[] {
                                String.valueOf(currentId),
                                "vnd.android.cursor.item/phone_v2"
                        },
                        null
                );

        if (cursor.moveToFirst()) {
            number = cursor.getString(
                    cursor.getColumnIndex(android.provider.ContactsContract.Data.DATA1)
            );
        }

        cursor.close();

        return number;
    }

    /**
     * Builds the same kind of primary-row query through the condition classes: the contact id, the
     * email mimetype and is_primary=1, ANDed. It returns the first row's address, or null.
     */
    @Nullable
    public final String getPrimaryEmail()
    {
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact::getPrimaryEmail no READ_CONTACTS permission");
            return null;
        }
        long currentId = contactId;
        String projection[] = new String[] {
                "data1"
        };
        SimpleCondition scName = new SimpleCondition(ComparisonOperator.EQUALS, "contact_id",
                String.valueOf(currentId));
        SimpleCondition sc1EmailType = new SimpleCondition(ComparisonOperator.LIKE, "mimetype",
                "vnd.android.cursor.item/email_v2");
        SimpleCondition sc2Primary = new SimpleCondition(ComparisonOperator.EQUALS, "is_primary",
                "1");

        CompoundCondition cc = new CompoundCondition(LogicalOperator.AND, scName, sc1EmailType,
                sc2Primary);
        String selection = cc.toExpression();
        String[] selectionArgs = null;
        String sortOrder = null;

        String email = null;
        Cursor cursor = queryContentResolver(
                android.provider.ContactsContract.Data.CONTENT_URI, projection, selection,
                selectionArgs, sortOrder
        );
        if(cursor != null)
        {
            if (cursor.moveToFirst()) {
                email = cursor.getString(
                        cursor.getColumnIndex(android.provider.ContactsContract.Data.DATA1)
                );
            }
            cursor.close();
        }

        return email;
    }

    /**
     * The compiled pattern is searched in each contact's getName, which may run lookups for every
     * contact. Contacts with a null name never match. An empty text matches every other contact,
     * and the result is always a new Vector.
     */
    @NonNull
    public static Collection<GsmContact> filterByName(@NonNull Collection<GsmContact> collections,
            String text)
    {
        Pattern pattern = null;
        if(!TextUtils.isEmpty(text))
        {
            try {
                // "\\b" anchors the match at a word start.
                // The text is used as a regex, so "jo" matches "Mary Jones" but not "Bojo".
                pattern = Pattern.compile((new StringBuilder()).append("\\b").append(text).toString(), Pattern.CASE_INSENSITIVE);
            }
            catch (PatternSyntaxException e) {
                LogManager.logger.warn(
                        (new StringBuilder()).append("GSMContact::filter failed to compile pattern ").append(text)
                                .toString());
                pattern = Pattern.compile((new StringBuilder()).append("\\b").append(Pattern.quote(text)).toString(), Pattern.CASE_INSENSITIVE);
            }
        }
        Collection matches = new Vector();

        for (GsmContact gsmContact : collections) {

            String displayName = gsmContact.getName();
            boolean modifiedFilter = displayName == null ? false
                    : pattern == null || pattern.matcher(displayName).find();

            if (modifiedFilter) {
                matches.add(gsmContact);
            }
        }
        return matches;
    }

    /**
     * An IllegalArgumentException from the provider is logged and turned into a null cursor, so
     * callers must handle null. Other exceptions are passed on to the caller.
     */
    public static Cursor queryContentResolver(@NonNull Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder)
    {
        Cursor cursor = null;
        try {
            cursor = KandyApplication.getInstance().contentResolver.query(uri, projection, selection,
                    selectionArgs, sortOrder);
        }
        catch (IllegalArgumentException illegalargumentexception) {
            LogManager.logger.warn(
                    (new StringBuilder()).append("GSMContact:queryContentResolver failed ").append(
                            illegalargumentexception).toString());
        }
        return cursor;
    }

    /**
     * Any domain part is dropped before the lookup, so "12345@host" is looked up as "12345". The
     * first matching row's type code is mapped to a PhoneType. Null is returned without
     * permission, for a null user id, or when nothing matches.
     */
    @Nullable
    public static PhoneType getPhoneTypeForUser(@Nullable UserId userId)
    {
        if (!PermissionUtils.hasPermission("android.permission.READ_CONTACTS")) {
            LogManager.logger.error("GSMCOntact::getNumberTypeDescription no READ_CONTACTS permission");
            return null;
        }
        if (userId == null) {
            return null;
        }
        IContactsLoader contactLoader = new ExtensionsLoader().getContactsLoader();
        String userName = userId.getName();
        Cursor phoneCursor;
        if (userName.contains("@")) {
            userName = userName.split("@")[0];
        }
        Uri uri = android.net.Uri.withAppendedPath(
                android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(userName));
        String proj1[] = new String[] {
                "type"
        };
        phoneCursor = queryContentResolver(uri, proj1, null, null, null);
        if (phoneCursor != null) {
            if (!phoneCursor.moveToFirst()) {
                    if (phoneCursor != null) {
                        phoneCursor.close();
                    }
                    return null;
            }
            int type = phoneCursor.getInt(phoneCursor.getColumnIndex("type"));
            phoneCursor.close();

            return contactLoader.toPhoneType(type);
        }
        return null;
    }

    /**
     * Builds one insert into the data table for the raw contact, setting the tagName column to 3
     * and dataTypeField to the value. Without WRITE_CONTACTS it returns null, so a caller adding
     * the result to a batch must check for that.
     */
    public static ContentProviderOperation buildDataInsertOp(String rawContactId,
            String mimeTypeValue, String tagName, String dataTypeField, String dataValue)
    {
        if (PermissionUtils.hasPermission("android.permission.WRITE_CONTACTS")) {
            return ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValue("raw_contact_id", rawContactId)
                    .withValue("mimetype", mimeTypeValue)
                    .withValue(tagName, 3)
                    .withValue(dataTypeField, dataValue)
                    .build();
        } else {
            LogManager.logger.error("GSMCOntact:getDataInsertOp no WRITE_CONTACTS permission");
            return null;
        }
    }

    /**
     * Same as above for a structured-name row, with the value written into the tagName column.
     */
    public static ContentProviderOperation buildNameInsertOp(String rawContactId, String tagName,
            String dataValue)
    {
        if (PermissionUtils.hasPermission("android.permission.WRITE_CONTACTS")) {
            return ContentProviderOperation
                    .newInsert(android.provider.ContactsContract.Data.CONTENT_URI)
                    .withValue("raw_contact_id", rawContactId)
                    .withValue("mimetype", "vnd.android.cursor.item/name")
                    .withValue(tagName, dataValue).build();
        } else {
            LogManager.logger.error("GSMCOntact:getNameInsertOp no WRITE_CONTACTS permission");
            return null;
        }
    }

    /**
     * Inserts one raw contact with a null account type and name, which the provider keeps as a
     * local contact. After a successful batch, the path of the first result URI, minus its first
     * 14 characters, is returned. On RemoteException or OperationApplicationException the result
     * stays null.
     */
    @Nullable
    public static String createNewContact()
    {
        if (!PermissionUtils.hasPermission("android.permission.WRITE_CONTACTS")) {
            LogManager.logger.error("GSMCOntact:createNewContact no WRITE_CONTACTS permission");
            return null;
        }
        String uriPath = null;

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(
                ContentProviderOperation.newInsert(android.provider.ContactsContract.RawContacts.CONTENT_URI)
                        .withValue("account_type", null)
                        .withValue("account_name", null)
                        .build());

        try {
            ContentProviderResult[] result = KandyApplication.getInstance().contentResolver.applyBatch(
                    "com.android.contacts", ops);
            if (result != null && result[0] != null) {
                Uri uri = result[0].uri;
                uriPath = uri.getPath();
                uriPath = uriPath.substring(14);
            }
        }
        catch (RemoteException remoteexception) {
            LogManager.logger.warn(
                    (new StringBuilder())
                            .append("GSMContact -> createNewContact: Faild to run insert batch. RemoteException: ")
                            .append(remoteexception).toString()
            );
            remoteexception.printStackTrace();
        }
        catch (OperationApplicationException operationapplicationexception) {
            LogManager.logger.warn(
                    (new StringBuilder())
                            .append("GSMContact -> createNewContact: Faild to run insert batch. OperationApplicationException: ")
                            .append(operationapplicationexception).toString()
            );
            operationapplicationexception.printStackTrace();
        }

        return uriPath;
    }

    public final void setUserId(UserId userId)
    {
        this.userId = userId;
    }

    /**
     * Only contacts from the sync account can have a selected number. The comparison ignores case
     * and is made against the raw numbers of app-user entries.
     */
    public final boolean hasSelectedNumber(@Nullable String number)
    {
        if(number == null)
        {
            return false;
        }
        if(number != null && isOnline())
        {
            for (PhoneContactDetail phoneContactDetail : getSelectedPhoneEntries()) {
                if (number.equalsIgnoreCase(phoneContactDetail.number)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the entry list with a fresh one and drops "undefined" numbers. The detail objects
     * are shared with the caller's list. A null list leaves the contact with no entries.
     */
    public final void setPhoneNumbers(@Nullable ArrayList<PhoneContactDetail> list, UserId id)
    {
        if(list != null)
        {
            phoneEntries = new CopyOnWriteArrayList<>();
            for (PhoneContactDetail phoneContactDetail : list) {
                if (!TextUtils.equals("undefined", phoneContactDetail.number)) {
                    phoneEntries.add(phoneContactDetail);
                }
            }
            return;
        }
        LogManager.logger.error("GSMContact:: setPhoneNumbers:: phoneNumbers = null userId: " + id);
        phoneEntries = new CopyOnWriteArrayList<>();
    }

    /**
     * With the phonetic feature off, names are compared through StringHelper. With it on, a
     * contact that has a phonetic name sorts before one that has none, and equal or absent
     * phonetic names fall back to comparing the names with the default-locale Collator.
     */
    private static int compareContacts(@NonNull GsmContact contact, @NonNull GsmContact other)
    {
        Collator collator = Collator.getInstance();
        if (!FeatureConfig.getBoolean2("featureEnable_address_book_phonetic_alphabet")) {
            return StringHelper.compareIgnoreCaseNonZero(contact.getName(), other.getName());
        }
        int order;
        if (contact.phoneticName == null && other.phoneticName == null) {
            return collator.compare(contact.getName(), other.getName());
        }
        if (contact.phoneticName == null) {
            order = 1;
        } else if (other.phoneticName == null) {
            order = -1;
        } else {
            order = collator.compare(contact.phoneticName, other.phoneticName);
        }
        if (order == 0) {
            return collator.compare(contact.getName(), other.getName());
        }
        return order;
    }

    public static final boolean isUndefinedNumber(String number)
    {
        return TextUtils.equals("undefined", number);
    }

    /**
     * Set by addPhoneNumber when the dial plan classifies a number as mobile.
     */
    public final boolean hasMobileAddress()
    {
        return hasMobile;
    }

    /**
     * Resolves a lookup key to the current contact _id. A negative id, an SQLiteException or no
     * row leaves the result at -1, and the cursor is closed in every case.
     */
    public static long findContactIdByLookup(String lookupKey)
    {
        if(!PermissionUtils.hasPermission("android.permission.READ_CONTACTS"))
        {
            LogManager.logger.error("GSMCOntact::findContactIdByLookup no READ_CONTACTS permission");
            return -1L;
        }
        long contactId = -1L;
        Cursor cursor = null;
        try
        {
            Uri uri = android.net.Uri.withAppendedPath(android.provider.ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
            String projection[] = new String[] {
                    "_id"
            };
            cursor = queryContentResolver(uri, projection, null, null, null);
            if(cursor != null && cursor.moveToFirst())
            {
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                if(id >= 0L)
                {
                    contactId = id;
                }
            }
        }
        catch(SQLiteException sqliteexception)
        {
            LogManager.logger.warn(
                    (new StringBuilder()).append("GSMContact:findContactIdByLookup: cannot find contact with ").append(
                            lookupKey).append(" lookup").toString());
        }
        finally
        {
            if(cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return contactId;
    }

    public final UserProfile getFringRecord()
    {
        return  fringRecord;
    }

    public final void setFringRecord(UserProfile userProfile)
    {
        fringRecord = userProfile;
    }

    protected boolean dirty;
    protected String alias;
    @Nullable
    protected String displayName;
    public static int ID_BASE;
    public static int ID_SECONDARY;
    /**
     * -1 marks a contact with no native id; a value of 0 or less also makes hasContactId false.
     */
    protected long contactId;
    protected CallType callType = CallType.FRING_VOICE_CALL;
    /**
     * Guards both build methods. It is written on the worker thread when ContactLoadTask runs a
     * build.
     */
    protected boolean built;
    @NonNull
    private ArrayList<BuddyListener> listeners;
    private String fringName;
    private String notes;
    /**
     * Phone entries, deduplicated by normalized number in addPhoneNumber. Copy-on-write, so
     * readers can iterate while a load appends.
     */
    protected CopyOnWriteArrayList<PhoneContactDetail> phoneEntries;
    /**
     * Despite its name, this vector and phoneTypes hold email addresses and their types at
     * matching indexes.
     */
    @NonNull
    private Vector<String> phoneNumbers;
    @NonNull
    private Vector<AddressType> phoneTypes;
    /**
     * Postal addresses and their types at matching indexes, filled only when the address feature
     * is on.
     */
    @NonNull
    private Vector<String> addressValues;
    @NonNull
    private Vector<AddressType> addressTypes;
    protected UserId userId;
    protected String extraName;
    protected String accountName;
    /**
     * True when the contact comes from the sync account. It drives isOnline and hasSelectedNumber.
     */
    protected boolean syncAccount;
    protected boolean local;
    private Bitmap photo;
    private DidDTO profile;
    private String lookupKey;
    private String givenName;
    private String phoneticName;
    private String familyName;
    private String nickname;
    private boolean visible;
    private String altName;
    /**
     * Set only by the checkLinked constructor from the local contacts table.
     */
    private boolean linked;
    private boolean hasMobile;
    private boolean pendingSync;
    /**
     * Local profile record read by refreshFringRecord. resolveDisplayName takes a name from it
     * when name sync is on.
     */
    protected UserProfile fringRecord;

    static
    {
        ID_BASE = 100;
        ID_SECONDARY = 101;
    }

    /**
     * Int constants for the read modes used by the PHONE search. getValues lists all four in
     * order.
     */
    public static final class ReadMode
    {
        /**
         * Returns a clone, so callers cannot change the shared array.
         */
        public static int[] getValues()
        {
            return VALUES.clone();
        }

        public static final int BY_ID = 1;
        public static final int BY_SYNC = 2;
        public static final int BY_FRING = 3;
        public static final int BY_CONTACT = 4;
        private static final int VALUES[];

        protected ReadMode()
        {
        }

        static
        {
            int ai[] = new int[4];
            ai[0] = 1;
            ai[1] = 2;
            ai[2] = 3;
            ai[3] = 4;
            VALUES = ai;
        }
    }

    /**
     * Called once a background load has finished, on the main thread through AsyncTask's
     * onPostExecute.
     */
    public static interface LoadCallback
    {

        public abstract void onLoaded();
    }

    /**
     * An inner task tied to one contact. Its build writes that contact's fields on a worker
     * thread, and the callback runs afterwards on the main thread.
     */
    protected final class ContactLoadTask
            extends AsyncTask<LoadCallback, Void, LoadCallback>
    {

        /**
         * Captures the contact's userId now, so a userId set after this point does not change
         * which build runs.
         */
        public ContactLoadTask(long l)
        {
            contactId = l;
            userId = GsmContact.this.userId;
        }

        /**
         * A captured userId selects buildFromUserId, and otherwise the native id is used. Only the
         * first callback in the array is passed on.
         */
        @Override
        protected final LoadCallback doInBackground(LoadCallback aloadcallback[])
        {
            if (userId != null)
            {
                buildFromUserId(userId);
            } else
            {
                buildFromDatabase(contactId);
            }
            return aloadcallback[0];
        }

        /**
         * A null callback is allowed and simply skipped.
         */
        @Override
        protected final void onPostExecute(@Nullable LoadCallback loadcallback)
        {
            if(loadcallback != null)
            {
                loadcallback.onLoaded();
            }
        }

        private long contactId;
        private UserId userId;
    }

    /**
     * Call kinds with stable int codes for storage. fromInt and toInt convert between the two.
     */
    public enum CallType {
        FRING_VOICE_CALL(0),
        FRING_VIDEO_CALL(1),
        FRING_CHAT(2),
        FRING_GROUP_CALL(3),
        FRING_OUT_CALL(4),
        GSM_VOICE_CALL(5),
        EMAIL(6),
        TEXT_OUT(7);

        private int mValue;

        CallType(int value) {
            mValue = value;
        }

        /**
         * Unknown codes fall back to FRING_VOICE_CALL; for example, fromInt(9) returns
         * FRING_VOICE_CALL because no constant carries 9.
         */
        @NonNull
        public static CallType fromInt(final int i)
        {
            CallType callType1 = FRING_VOICE_CALL;
            for (CallType type : values()) {
                if (type.mValue == i) {
                    callType1 = type;
                    break;
                }
            }
            return callType1;
        }

        public final int toInt()
        {
            return mValue;
        }
    }

    public enum SearchMode {
        DISPLAY_NAME,
        PHONE
    }

    /**
     * Each constant's toString returns its fixed English label.
     */
    public enum AddressType {
        GENERAL("General"),
        HOME("Home"),
        WORK("Work");

        private final String name;

        AddressType(String name1) {
            name = name1;
        }

        @Override
        public final String toString()
        {
            return name;
        }
    }

    /**
     * Phone kinds with int codes, mapped to and from the SDK's PhoneNumberType and to localized
     * labels.
     */
    public enum PhoneType {
        HOME(1),
        MOBILE(2),
        WORK(3),
        FAX_WORK(4),
        FAX_HOME(5),
        PAGER(6),
        OTHER(7),
        CAR(9),
        COMPANY_MAIN(10),
        WORK_MOBILE(17),
        WORK_PAGER(18),
        PHONE(19),
        CUSTOM(0);

        private int mValue;

        PhoneType(int mValue) {
            this.mValue = mValue;
        }

        /**
         * Several kinds collapse onto another SDK type: PAGER maps to WORK_PAGER, COMPANY_MAIN to
         * WORK_MOBILE and CUSTOM to OTHER, so converting to the SDK type and back does not always
         * give the same kind.
         */
        public static com.ixroto.kandy.api.services.addressbook.PhoneNumberType fromType(PhoneType phoneType)
        {
            switch (phoneType) {
                case HOME:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.HOME;
                case MOBILE:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.MOBILE;
                case WORK:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.WORK;
                case FAX_WORK:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.FAX_WORK;
                case FAX_HOME:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.FAX_HOME;
                case PAGER:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.WORK_PAGER;
                case OTHER:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.OTHER;
                case CAR:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.CAR;
                case COMPANY_MAIN:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.WORK_MOBILE;
                case WORK_MOBILE:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.WORK_MOBILE;
                case WORK_PAGER:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.WORK_PAGER;
                case CUSTOM:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.OTHER;
                case PHONE:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.PHONE;
                default:
                    return com.ixroto.kandy.api.services.addressbook.PhoneNumberType.HOME;
            }
        }

        /**
         * UNKNOWN, CALLBACK and any other unlisted SDK type become HOME.
         */
        public static PhoneType fromKandyType(com.ixroto.kandy.api.services.addressbook.PhoneNumberType phoneNumberType)
        {
            switch (phoneNumberType) {
                case UNKNOWN:
                    return HOME;
                case MOBILE:
                    return MOBILE;
                case WORK:
                    return WORK;
                case FAX_WORK:
                    return FAX_WORK;
                case FAX_HOME:
                    return FAX_HOME;
                case OTHER:
                    return OTHER;
                case CALLBACK:
                    return HOME;
                case CAR:
                    return CAR;
                case WORK_MOBILE:
                    return WORK_MOBILE;
                case WORK_PAGER:
                    return WORK_PAGER;
                case HOME:
                    return HOME;
                case PHONE:
                    return PHONE;
                default:
                    return HOME;
            }
        }

        /**
         * Reads the label from string resources through the application context, so it follows the
         * device language and needs the application instance to exist.
         */
        @Override
        public final String toString()
        {
            Context context = KandyApplication.getInstance().getAppContext();
                switch (this) {
                    case HOME:
                        return context.getString(R.string.phone_type_home);
                    case MOBILE:
                        return context.getString(R.string.phone_type_mobile);
                    case WORK:
                        return context.getString(R.string.phone_type_work);
                    case FAX_WORK:
                        return context.getString(R.string.phone_type_fax_work);
                    case FAX_HOME:
                        return context.getString(R.string.phone_type_fax_home);
                    case PAGER:
                        return context.getString(R.string.phone_type_pager);
                    case OTHER:
                        return context.getString(R.string.phone_type_other);
                    case CAR:
                        return context.getString(R.string.phone_type_car);
                    case COMPANY_MAIN:
                        return context.getString(R.string.phone_type_company_main);
                    case WORK_MOBILE:
                        return context.getString(R.string.phone_type_work_mobile);
                    case WORK_PAGER:
                        return context.getString(R.string.phone_type_work_pager);
                    case CUSTOM:
                        return context.getString(R.string.phone_type_custom);
                    case PHONE:
                        return context.getString(R.string.phone_type_voip_number);
                    default:
                        return context.getString(R.string.phone_type_other);
                }
        }

        /**
         * Unknown codes fall back to OTHER; for example, fromInt(8) returns OTHER because no
         * constant carries 8.
         */
        @NonNull
        public static PhoneType fromInt(int i)
        {
            PhoneType phoneType = OTHER;
            for (PhoneType type : values()) {
                if (type.mValue == i) {
                    phoneType = type;
                    break;
                }
            }
            return phoneType;
        }

        public final int toInt()
        {
            return mValue;
        }
    }



}
