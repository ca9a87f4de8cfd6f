/*
 * Mirrors app users into the Android address book as raw contacts of a dedicated sync account. The
 * constructor registers that account, turns on contacts sync for it and makes its contacts
 * visible. loadPhoneNumbers reads native phone rows into a map from normalized number to contact
 * id to NativeContact. addNewContacts matches ContactHint details against that map and, through
 * addContact, queues insert operations in pendingOperations, which commit applies as one batch and
 * then clears. deleteAllContacts queues a delete of all sync-account raw contacts for the next
 * commit, while clearHints runs such a delete right away.
 */
package com.talsatix.contacts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.log.LogManager;
import com.talsatix.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class NativeContactsSyncHandler
{
    private static Pattern nonDigitPattern = Pattern.compile("\\D");

    /**
     * Cleared by commit when a full sync is requested.
     */
    @NonNull
    HashSet<String>                         syncedKeys = new HashSet<>();

    /**
     * Operations wait here until commit. Data rows refer to their raw-contact insert by its index
     * in this list, so the list must be applied as one batch and in order.
     */
    @NonNull
    ArrayList<ContentProviderOperation>     pendingOperations = new ArrayList<>();

    /**
     * Registers the sync account named after the app, enables automatic contacts sync for it and
     * makes its contacts visible; addContact writes raw contacts under this same account name and
     * type.
     */
    public NativeContactsSyncHandler()
    {
        Account account = new Account(KandyApplication.instance().getContext().getString(R.string.app_name), "com.rbbn.optus.smb.sync");
        final AccountManager accountManager = AccountManager.get(KandyApplication.instance().getContext());
        // addAccountExplicitly returns false if the account already exists; the result is not
        // checked.
        accountManager.addAccountExplicitly(account, "Acme", null);

        // tells the Contacts Provider to enable contacts sync for the account
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

        setAccountContactsVisibility(KandyApplication.instance().getContext(), account);
    }

    /**
     * Sets the visibility for the sync account in the native AB
     */
    private void setAccountContactsVisibility(Context context, Account account)
    {
        // Without WRITE_CONTACTS only an error is logged and the settings row is not written.
        if(!PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS))
        {
            LogManager.logger.error("NativeContactsSyncHandler:setAccountContactsVisibility no WRITE_CONTACTS permission");
            return;
        }
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
        values.put(ContactsContract.Settings.ACCOUNT_TYPE, "com.rbbn.optus.smb.sync");
        // UNGROUPED_VISIBLE makes raw contacts that belong to no group show in contact lists.
        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);

        context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
    }

    /**
     * Loads all contacts from native AB with phone numbers, keyed by normalized number and native contact id
     */
    @NonNull
    public static HashMap<String, HashMap<Long, NativeContact>> loadPhoneNumbers()
    {
        // The outer key is the normalized number and the inner key is the aggregate contact id. A
        // number shared by several contacts yields several entries, and the same number twice on
        // one contact keeps only the last row in _ID order.
        HashMap<String, HashMap<Long, NativeContact>> contacts = new HashMap<>();
        // Without READ_CONTACTS the empty map is returned.
        if(!PermissionUtils.hasPermission(Manifest.permission.READ_CONTACTS))
        {
            LogManager.logger.error("NativeContactsSyncHandler:loadPhoneNumbers no READ_CONTACTS permission");
            return contacts;
        }
        // Load all phone numbers except sync account
        Cursor cursor = KandyApplication.instance().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                null,
                "( " + ContactsContract.RawContacts.ACCOUNT_TYPE + " IS NULL OR " + ContactsContract.RawContacts.ACCOUNT_TYPE + "<>? ) AND " + ContactsContract.CommonDataKinds.Phone.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'" +
                         " OR " + ContactsContract.CommonDataKinds.Email.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'" +
                         " OR " + ContactsContract.CommonDataKinds.StructuredPostal.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE + "'" +
                         " OR " + ContactsContract.Data.MIMETYPE + "='" + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "'",
                new String[]{"com.rbbn.optus.smb.sync"}, ContactsContract.Data._ID);

        if (cursor != null)
        {
            final int mimeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
            // CONTACT_ID is the aggregate contact id; it becomes nativeId and the inner map key.
            final int idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
            final int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            final int numberTypeIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
            final int displayNameColumnNum = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            // getColumnIndex gives -1 for an absent column, which is why the lookup key is read
            // only when the index is non-negative.
            final int lookUpColumnNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY);

            // A row that throws is skipped and reading goes on. An IllegalStateException from the
            // cursor ends the loop but keeps the rows read so far, and the cursor is closed in
            // every case.
            try
            {
                while (cursor.moveToNext())
                {
                    try
                    {
                        final long contactId = cursor.getLong(idIndex);

                        // AND binds tighter than OR in the selection, so the sync-account
                        // exclusion covers only phone rows. Email, postal and name rows come back
                        // from all accounts and are dropped here, leaving only phone rows from
                        // outside the sync account.
                        if (!cursor.getString(mimeIndex).equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE))
                            continue;

                        String number = cursor.getString(numberIndex);
                        int numberType = cursor.getInt(numberTypeIndex);

                        // Numbers are keyed by their normalized form, so differently formatted
                        // copies of one number fall under one key; the NativeContact stores that
                        // normalized form.
                        String normalized = com.talsatix.GsmContact.normalizePhoneNumber(number);
                        HashMap<Long, NativeContact> map = contacts.get(normalized);

                        if (map == null)
                        {
                            map = new HashMap<>();
                            contacts.put(normalized, map);
                        }

                        // Data rows carry the aggregate contact's display name.
                        String displayName = cursor.getString(displayNameColumnNum);
                        try
                        {
                            NativeContact contact = new NativeContact(displayName, normalized, numberType, contactId);
                            if (lookUpColumnNum >= 0)
                                contact.lookupKey = cursor.getString(lookUpColumnNum);

                            map.put(contactId, contact);
                        }
                        catch (Exception exc)
                        {
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
            catch (IllegalStateException ex)
            {
            }
            finally
            {
                cursor.close();
            }
        }
        return contacts;
    }


    /**
     * Applies every queued operation in one batch and empties the queue. Without WRITE_CONTACTS it
     * returns first and the queue is kept. If applyBatch throws, the error is logged and the
     * queued operations are still discarded.
     */
    public final void commit(boolean bPerformFullSync) {
        if(!PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS))
        {
            LogManager.logger.error("NativeContactsSyncHandler:saveSyncContacts no WRITE_CONTACTS permission");
            return;
        }
        try {
            KandyApplication.instance().getContentResolver().applyBatch(ContactsContract.AUTHORITY, pendingOperations);
        }
        catch (Exception e) {
            LogManager.logger.error("NativeContactsSyncHandler::addContact failed  " + e);
        }
        pendingOperations.clear();

        // A full sync also forgets syncedKeys.
        if(bPerformFullSync)
            syncedKeys.clear();
    }
    /**
     * Queues the operations that add one raw contact to the sync account, with a data row set per hint.
     */
    private void addContact(@NonNull final Context ctx, @NonNull HashMap<String, PendingContact> hintsoAddForContact)
    {
        // Without WRITE_CONTACTS nothing is queued for this contact.
        if(!PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS))
        {
            LogManager.logger.error("NativeContactsSyncHandler:addContact no WRITE_CONTACTS permission");
            return;
        }
        LogManager.logger.debug("ADG-8191: NativeContactsSyncHandl:addContact: context: " + ctx + " hintsoAddForContact: " + hintsoAddForContact);
        // This is the index the raw-contact insert will take in the queue. Each data row's back
        // reference uses it so the provider fills in the new raw contact id. With 5 operations
        // already queued, the insert sits at 5 and every row below refers to 5.
        int nextNativeId = pendingOperations.size();

        pendingOperations.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.rbbn.optus.smb.sync")
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, ctx.getString(R.string.app_name))
                .build());

        // Each matched hint adds its rows to the same raw contact, so a contact matched by two
        // numbers gets one raw contact holding both, with one name row per hint.
        for (final PendingContact pendingContact : hintsoAddForContact.values())
        {
            String displayName= pendingContact.displayName;
            LogManager.logger.debug("NativeContactsSyncHandler:addContact displayName="+displayName);

            ContactHint hint = pendingContact.hint;

            String addressBookContactDetail = hint.getAddressBookDetail();
            int    nativeType = pendingContact.nativeType;
            UserId userId = hint.getUserId();

            // A name containing "@" is not written as a structured name.
            if (displayName != null && !displayName.contains("@"))
            {
                pendingOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, nextNativeId)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                        .build());
            }

            if (addressBookContactDetail != null)
            {
                // A detail containing "@" becomes an email row; anything else becomes a phone row
                // with the native number type.
                if (addressBookContactDetail.contains("@"))
                {
                    pendingOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, nextNativeId)
                            .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, addressBookContactDetail)
                            .build());
                }
                else
                {
                    pendingOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, nextNativeId)
                            .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, addressBookContactDetail)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, nativeType)
                            .build());
                }
            }

            // A custom profile row links the raw contact to the app user: the user id goes in
            // DATA1, DATA2 is empty and the address-book detail goes in DATA3.
            pendingOperations.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, nextNativeId)
                    .withValue(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.rbbn.optus.smbsyncadapter.profile")
                    .withValue(ContactsContract.Data.DATA1, userId.toString())
                    .withValue(ContactsContract.Data.DATA2, "")
                    .withValue(ContactsContract.Data.DATA3, addressBookContactDetail)
                    .build());
        }

        // The batch is flushed only after all rows of a contact are queued, so no back reference
        // is split from its raw-contact insert; more than 400 queued operations triggers the
        // flush.
        if (pendingOperations.size() > 400)
        {
            commit(false);
        }
    }

    /**
     * Queues a delete of every raw contact whose account type is the sync type.
     * CALLER_IS_SYNCADAPTER makes the provider remove them outright instead of only marking them
     * deleted.
     */
    private static void addDeleteAllOperation(@NonNull ArrayList<android.content.ContentProviderOperation> pendingOperations)
    {
        final String[] whereArg = new String[] { "com.rbbn.optus.smb.sync" };
        pendingOperations.add(android.content.ContentProviderOperation.newDelete(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
                .withSelection(ContactsContract.RawContacts.ACCOUNT_TYPE + "=?", whereArg)
                .build());
    }

    /**
     * Deletes all sync-account raw contacts at once, in a batch of its own that is independent of
     * any handler's queue; a failure is only logged.
     */
    public static void clearHints()
    {
        if(!PermissionUtils.hasPermission(Manifest.permission.WRITE_CONTACTS))
        {
            LogManager.logger.error("NativeContactsSyncHandler:clearHints no WRITE_CONTACTS permission");
            return;
        }
        LogManager.logger.debug("NativeContactsSyncHandler:clearHints");
        final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
        addDeleteAllOperation(pendingOperations);
        try
        {
            KandyApplication.instance().getContentResolver().applyBatch(ContactsContract.AUTHORITY, pendingOperations);
        }
        catch (Exception ex)
        {
            LogManager.logger.error("NativeContactsSyncHandler::clearHints failed to clearHints " + ex);
        }
    }

    /**
     * Matches each hint's address-book detail against the map from loadPhoneNumbers, groups the
     * matches by native contact id and updates cached GsmContacts. It then queues one raw contact
     * per matched native contact, and any operations not flushed at 400 stay queued until commit.
     */
    public final void addNewContacts(@NonNull CopyOnWriteArrayList<ContactHint> newHints, @NonNull HashMap<String, HashMap<Long, NativeContact>> contactsInNative)
    {
        LogManager.logger.debug("ADG-8191: NativeContactsSyncHandl:addNewAcmeContactsToNativeAB: newHints: " + newHints);
        // Holds keys of display name plus normalized number already used, so two native contacts
        // with the same name and number are mirrored only once.
        HashSet<String> addedNativeHints = new HashSet<>();
        // Maps a native contact id to the hints matched for it, keyed by address-book detail.
        HashMap<Long, HashMap<String, PendingContact>> hintsToAddPerContact = new HashMap<>();

        for (ContactHint hint : newHints)
        {
            String hintPhone = hint.getAddressBookDetail();
            String userName  = hint.getUserId().getName();

            // Hints without a detail or a user name are skipped.
            if (hintPhone == null || hintPhone.length() == 0 || userName == null || userName.length() == 0)
            {
                LogManager.logger.verbose("NativeContactSyncHandler:updateNativeAddressBook got empty adressBookContactDetail for " + hint.getUserId());
                continue;
            }

            // The map is keyed by normalized numbers, so a hint matches only when its detail is
            // already in that normalized form.
            HashMap<Long, NativeContact> nativeContactsForHint = contactsInNative.get(hint.getAddressBookDetail());
            if (nativeContactsForHint == null)
            {
                LogManager.logger.debug("NativeContactsSyncHandler:addNewAcmeContactsToNativeAB didnt find for " + hint.getAddressBookDetail());
                continue;
            }
            LogManager.logger.debug("NativeContactsSyncHandler:addNewAcmeContactsToNativeAB hint.getAdressBookContactDetail()=" + hint.getAddressBookDetail());

            for (NativeContact contact : nativeContactsForHint.values())
            {
                String  contactDetail = GsmContact.normalizePhoneNumber(contact.contactDetail);
                // Dedup key: a contact "Ann" with number "123" gives "Ann123".
                String  uid = contact.displayName + contactDetail;

                if (addedNativeHints.contains(uid))
                {
                    continue;
                }

                HashMap<String, PendingContact> hintsoAddForContact = hintsToAddPerContact.get(contact.nativeId);

                // A new map is stored in hintsToAddPerContact only once a hint is actually added
                // to it.
                if (hintsoAddForContact == null)
                {
                    hintsoAddForContact = new HashMap<>();
                }
                // A hint is added at most once per native contact, and only when its detail equals
                // the contact's normalized number.
                if (!hintsoAddForContact.containsKey(hint.getAddressBookDetail()) && hint.getAddressBookDetail().equals(GsmContact.normalizePhoneNumber(contact.contactDetail)))
                {
                    addedNativeHints.add(uid);
                    PendingContact pendingContact = new PendingContact();
                    pendingContact.displayName = contact.displayName;
                    pendingContact.nativeType = contact.type;
                    pendingContact.hint = hint;

                    LogManager.logger.debug("NativeContactsSyncHandler:addNewAcmeContactsToNativeAB hint.mContactProfileName=" + pendingContact.displayName + " nativeHint.mType=" + pendingContact.nativeType);
                    hintsoAddForContact.put(hint.getAddressBookDetail(), pendingContact);
                    hintsToAddPerContact.put(contact.nativeId, hintsoAddForContact);

                    // A cached contact with this native id is marked as synced, takes the native
                    // name and the hint's user name under EOFServiceId, and is put back in the
                    // cache.
                    GsmContact buddy = ContactsCache.getInstance().getByDbId(contact.nativeId);
                    if (buddy != null)
                    {
                        buddy.setSyncAccount(true);
                        buddy.setDisplayName(contact.displayName);
                        buddy.setUserId(new UserId(userName, TServiceId.EOFServiceId));
                        ContactsCache.getInstance().put(buddy);
                    }
                }
                else
                {
                    LogManager.logger.debug("NativeContactsSyncHandler:addNewAcmeContactsToNativeAB already added=" + hintsoAddForContact.containsKey(hint.getAddressBookDetail()) + "GSMContact.getCleanPhoneNumber(contact.contactDetail)=" + GsmContact.normalizePhoneNumber(contact.contactDetail) + " contact.contactDetail=" + contact.contactDetail + "hint.getAdressBookContactDetail()=" + hint.getAddressBookDetail());
                }
            }
        }
        // addContact may commit part of the queue when it grows past 400; whatever remains waits
        // for the caller's commit.
        for (HashMap<String, PendingContact> hintsoAddForContact : hintsToAddPerContact.values())
        {
            addContact(KandyApplication.instance().getContext(), hintsoAddForContact);
        }
    }

    /**
     * Only queues the delete. It runs on the next commit, in queue order relative to the inserts
     * queued around it.
     */
    public final void deleteAllContacts()
    {
        addDeleteAllOperation(pendingOperations);
    }

    /**
     * One native phone row: contactDetail holds the normalized number, type holds the native phone
     * type and nativeId holds the aggregate contact id.
     */
    public static final class NativeContact
    {
        public NativeContact(String displayName, String number, int type, long nativeId)
        {
            this.displayName = displayName;
            this.contactDetail = number;
            this.type = type;
            this.nativeId = nativeId;
        }

        public String   displayName;
        String          contactDetail;
        /**
         * Set only when the cursor has a lookup-key column; otherwise null.
         */
        String          lookupKey;
        int             type;
        long            nativeId;

        public final String getLookupKey()
        {
            return lookupKey;
        }

        public final long getNativeId()
        {
            return nativeId;
        }

        @Override
        public final String toString()
        {
            return "name=" + displayName + " ,contactDetail=" + contactDetail + " ,type=" + type + " ,nativeId=" + nativeId;
        }
    }

    /**
     * Hint waiting to be written to the native address book, with the native contact's name and number type
     */
    private final class PendingContact
    {
        public ContactHint hint;
        public String displayName;
        public int nativeType;
    }

}
