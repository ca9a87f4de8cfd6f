/*
 * Stores contacts from several sources in one SQLite table, one row per user id and source, and
 * keeps their phone numbers in a separate phones table linked by this table's row id. Callers see
 * each row under a negative device contact id, -(rowId + 1), and every lookup or delete by device
 * id reverses that mapping. Writes come from replaceContactsByType, which syncs one whole source
 * inside a single transaction, and from single-contact inserts, profile saves and column updates.
 * Reads turn rows into ContactDTO objects and then into AlienContact, GsmContact or UserProfile
 * objects for the rest of the app.
 */
package com.talsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.AlienContact;
import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.UserProfile;
import com.talsatix.comm.answer.CallException;
import com.talsatix.log.LogManager;
import com.talsatix.config.FeatureConfig;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.dto.AlienContactPhoneDTO;
import com.talsatix.dto.ContactDTO;
import com.talsatix.dto.ContactDTO.ContactSource;
import com.talsatix.dto.ContactDTO.ContactSubBrand;
import com.talsatix.helpers.ContactLookupHelper;
import com.talsatix.query.ComparisonOperator;
import com.talsatix.query.SimpleCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Uses the inherited query, rawQuery, deleteById and database accessors. Only some methods are
 * synchronized; readers such as getContactsByType and contactExists do not take this object's
 * lock.
 */
public final class FringContactsTable extends BaseTable {

    public FringContactsTable(DatabaseHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    @NonNull
    public final String getTableName() {
        // The same literal name is written into the raw SQL strings below, so renaming the table
        // means changing those strings as well.
        return "Fring_Contacts_Table";
    }

    @Override
    @NonNull
    protected final String getTableColumns() {
        // Column meanings as insertRow and readContact use them: data_1 display name, data_2
        // source enum text, data_3 numeric id as text, data_4 incoming flag (1/0), data_5 sub
        // brand, data_6 active flag as text, data_7 visible flag (1/0), data_8 custom phone,
        // contact_image_url the DTO label, contact_description the nickname, and contact_data the
        // photo URI.
        return "user_id TEXT,data_1 TEXT, data_2 TEXT, data_3 TEXT, data_4 TEXT, contact_image_url TEXT, contact_description TEXT, contact_data TEXT, data_5 TEXT,data_6 TEXT,data_7 TEXT,data_8 TEXT";
    }

    @Override
    @NonNull
    protected final String[] getUpgradeColumns(int oldVersion) {
        // Returns the same five ADD COLUMN clauses whatever oldVersion is. Each clause adds one of
        // the later columns that getTableColumns also declares.
        return new String[]{
                " ADD COLUMN contact_data text",
                " ADD COLUMN data_5 text",
                " ADD COLUMN data_6 text",
                " ADD COLUMN data_7 text",
                " ADD COLUMN data_8 text"
        };
    }


    //*******************************************************************************
    // will insert new contacts that do not exist. It will update contacts that do exist.
    // 1. we read the existing contacts.
    // 2. for each record either insert or update its phone numbers.
    // 3. each time there is an update or insert we create a string representing the row-Id.
    // 4. we delete all records that are not in the string.
    // THIS SHOULD BE ATOMIC!!! MUST BE DONE IN TRANSACTION OR FAIL IN THIS METHOD
    //********************************************************************************

    public final synchronized boolean replaceContactsByType(@Nullable ArrayList<ContactDTO> dtoArray,
                                                            @NonNull ContactSource contactSource) {
        // Syncs one source. For example, if rows 3 (user a) and 7 (user b) hold this source and
        // the DTOs are a and c, then a is updated and keeps id 3, c is inserted as, say, row 9,
        // the keep list becomes "(3,9)", and row 7 is deleted. Rows of other sources are never
        // touched.
        LogManager.debug("FringContactsTable:insertNewAlienContactsByType initialized");
        boolean ret;
        HashMap<String, Long> fringContactsHashMap;

        // we fill the hash map with all fring contacts rowId
        String findExistingContactsSelection = "data_2 = ? ";
        // Matches on the enum's toString, the same form that insertRow writes into data_2.
        String[] findExistingContactsSelectionArgs = {contactSource.toString()};

        Cursor cursor = null;
        fringContactsHashMap = new HashMap<>();
        long rowId = -1;

        cursor = query("Fring_Contacts_Table", null,
                findExistingContactsSelection, findExistingContactsSelectionArgs, null);
        if (cursor == null) {
            // A failed query leaves the map null instead of empty.
            fringContactsHashMap = null;
        } else {
            while (cursor.moveToNext()) {
                rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                String userId = cursor.getString(cursor.getColumnIndex("user_id"));
                // Keyed by user_id within this source only. If two rows share a user id, the row
                // read last wins.
                fringContactsHashMap.put(userId, rowId);
            }
            cursor.close();
        }


        // Collects the ids of the rows to keep as a parenthesised, comma-separated SQL list for
        // the NOT IN delete below.
        StringBuilder rawRowsToStayStringBuilder = new StringBuilder("(");
        SQLiteDatabase db = getDatabase();
        long id;

        // A null or empty list returns true without deleting anything, so the existing rows of
        // this source stay as they are.
        if (dtoArray == null || dtoArray.size() == 0) {
            ret = true;
            LogManager.debug("FringContactsTable:insertNewAlienContactsByType doing nothing since dtoArray is empty");
        } else {
            // Everything from here to the delete shares one transaction, so the
            // insert/update/delete cycle either lands completely or not at all.
            db.beginTransaction();
            try {
                // contacts exist. we need to decide if we update or insert them.
                for (int i = 0; i < dtoArray.size(); i++) {
                    // Reset for each DTO so that a failed insert or an update that matched no row
                    // records -1.
                    id = -1;


                    if (dtoArray.get(i).userId == null) {
                        // records without a user id are skipped
                    } else {

                        if (fringContactsHashMap.containsKey(dtoArray.get(i).userId)) {
                            // this record exists.
                            if (this.insertContactWithPhones_update(dtoArray.get(i), fringContactsHashMap.get(dtoArray.get(i).userId), db) > 0)
                            {
                                id = fringContactsHashMap.get(dtoArray.get(i).userId);
                            }
                        } else {
                            // Returns the new row id, or -1 if the row insert or its phone/events
                            // steps failed.
                            id = this.insertContactWithPhones(dtoArray.get(i), db);
                        }

                        // id would be either -1 if the insert failed or the rowid
                        if (rawRowsToStayStringBuilder.length() > 1) {
                            rawRowsToStayStringBuilder.append(',');
                        }
                        // The first id is written directly after "(", and later ids get a leading
                        // comma because the builder is then longer than one character.
                        rawRowsToStayStringBuilder.append(id);

                    }
                }

                rawRowsToStayStringBuilder.append(')');


                // delete all rows of this source that were neither inserted nor updated
                this.deleteById("data_2 = '" + contactSource.toString() + "' AND _id NOT IN " + rawRowsToStayStringBuilder);
                // Without this call, endTransaction rolls back every insert, update and the
                // delete.
                db.setTransactionSuccessful();
                ret = true;
            } catch (Exception e) {
                // Any exception inside the loop or the delete lands here, so the whole sync is
                // rolled back and reported as false.
                ret = false;
                LogManager.error("FringContactsTable:insertNewAlienContactsByType failed to update the table");
            } finally {
                db.endTransaction();
            }
        }

        return ret;
    }

    /**
     * Inserts the contact row, links its phone numbers through the new row id, then updates the
     * events table with the negated row id. Both steps must succeed. On failure the row and its
     * phones are removed through deleteContact. For example, row 9 becomes device id -10, which
     * deleteContact maps back to row 9.
     */
    private synchronized long insertContactWithPhones(@NonNull ContactDTO newContact, SQLiteDatabase db) {
        LogManager.debug("FringContactsTable:insertWithMultiplePhones FringContactDTO " + newContact);
        long id = -1;
        boolean insertFlag = false;
        try {
            id = this.insertRow(newContact);
            if (id == -1) {
                LogManager.debug("FringContactsTable:insertWithMultiplePhones failed to update table");
                // Nothing was written, so no cleanup is needed.
                return -1;
            }

            KandyApplication.getInstance().getDataBase().getTable("Alien_Contacts_Phones_Table");
            AlienContactPhoneDTO newPhone = new AlienContactPhoneDTO();
            newPhone.userId = newContact.userId;
            newPhone.phoneNumbers = newContact.phoneNumbers;
            // The phones table stores the owning contact's row id as text.
            newPhone.contactRowId = Long.toString(id);

            insertFlag = AlienContactsPhonesTable.insertPhones(newPhone, db);
            // Success, and with it the kept row, requires both the phone insert and the events
            // update.
            insertFlag = removeContactPhones(-id, newContact.userId) && insertFlag;
        } catch (Exception e) {
            LogManager.debug("FringContactsTable:insertWithMultiplePhones failed to update table");
        }
        // The ContactsManager notification is sent only after a complete insert. A user id that
        // fails to parse is only logged and does not undo the insert.
        if (insertFlag) {
            try {
                ContactsManager.handleSingleContactUpdate(new UserId(newContact.userId));
            } catch (CallException e) {
                LogManager.warn("FringContactsTable: insertWithMultiplePhones: faled to parse user id: " + e.getLocalizedMessage());
            }

            return id;
        }
        // deleteContact expects a device contact id, derived here from the row id
        this.deleteContact(-(id + 1));
        return -1;
    }

    /**
     * Passes the id and user id to the events table's updateContactId and returns its boolean.
     * Both callers pass a negated row id.
     */
    private static boolean removeContactPhones(long contactRowId, String newUserId) {
        EventsTable eventsTable = (EventsTable) KandyApplication.getInstance().getDataBase().getTable(EventsTable.eventsTable);
        return eventsTable.updateContactId(contactRowId, newUserId);

    }

    /**
     * Maps a DTO onto one new row. When the sub brand is null, data_5 is left NULL. The active
     * flag is written as the text "true" or "false", which readContact accepts together with "1".
     */
    private long insertRow(@NonNull ContactDTO dto) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("contact_image_url", dto.label);
        contentValues.put("user_id", dto.userId);
        contentValues.put("data_1", dto.displayName);
        contentValues.put("data_2", dto.source.toString());
        contentValues.put("data_3", dto.id);
        contentValues.put("data_4", dto.incoming ? 1 : 0);
        contentValues.put("contact_description", dto.nickname);
        contentValues.put("contact_data", dto.photoUri);

        if (dto.getSubBrand() != null) {
            contentValues.put("data_5", dto.getSubBrand().toString());
        }
        contentValues.put("data_6", String.valueOf(dto.isActive()));
        contentValues.put("data_7", dto.isVisible() ? 1 : 0);
        contentValues.put("data_8", dto.getCustomPhone());

        SQLiteDatabase db = this.getDatabase();
        long id = -1;
        try {
            // insertOrThrow raises SQLException on a failed insert. The exception is caught here
            // so that callers only see -1.
            id = db.insertOrThrow("Fring_Contacts_Table", null, contentValues);
        } catch (SQLException e) {
            LogManager.error("FringContactsTable:insertRow SQLException " + e);
        }
        return id;
    }


    /**
     * Returns the number of rows updated, or -1 on an SQL error. Only user_id, data_1 and data_2
     * are written, so phones are the only other data this method refreshes.
     */
    private synchronized int insertContactWithPhones_update(@NonNull ContactDTO contactDTO,
                                                            long contactRowId, @NonNull SQLiteDatabase db) {
        LogManager.error("FringContactsTable:updateContact  FringContactDTO: " + contactDTO + "rowId: " + contactRowId);
        int rc;

        // Matches by user id within the contact's source, not by contactRowId, so the same user's
        // rows of other sources stay theirs. Only the name changes (user id and source are the
        // ones matched); the other columns keep their values.
        String whereClause = "user_id=? AND data_2=?";
        String[] whereArgs = new String[] { contactDTO.userId, contactDTO.source.toString() };
        ContentValues cv = new ContentValues();
        cv.put("user_id", contactDTO.userId);
        cv.put("data_1", contactDTO.displayName);
        cv.put("data_2", contactDTO.source.toString());

        rc = -1;
        try {
            // A result of 0 means no row matched; the phone and events steps below still run in
            // that case.
            rc = db.update("Fring_Contacts_Table", cv, whereClause, whereArgs);
        } catch (SQLException e) {
            LogManager.error("FringContactsTable:updateContact SQLException " + e);
            return -1;
        }
        if (rc < 0) {
            return -1;
        }

        KandyApplication.getInstance().getDataBase().getTable("Alien_Contacts_Phones_Table");
        // contactRowId might be -1 in this case we must find it.
        // if its a good row id keep it
        long goodRowId = -1;
        // A negative row id triggers a lookup by user id alone, across all sources, that takes the
        // first row returned. goodRowId stays -1 if no row is found or the cursor is null.
        if (contactRowId >= 0) {
            goodRowId = contactRowId;
        } else {
            // read from dataBase
            Cursor cursor = query("Fring_Contacts_Table", null,
                    "user_id= ?", new String[] { contactDTO.userId }, null);
            if (cursor != null) {
                if ( cursor.moveToFirst() ) {
                    goodRowId = cursor.getLong(cursor.getColumnIndex("_id"));
                    cursor.close();
                } else {
                    cursor.close();
                }
            }
        }

        AlienContactPhoneDTO newPhone = new AlienContactPhoneDTO();
        newPhone.userId = contactDTO.userId;
        newPhone.phoneNumbers = contactDTO.phoneNumbers;
        newPhone.contactRowId = Long.toString(goodRowId);
        // A null phone list leaves the stored phones untouched, while a non-null list is passed to
        // updatePhones for the resolved row.
        if (newPhone.phoneNumbers != null) {
            AlienContactsPhonesTable.updatePhones(newPhone, db);
        }

        // Uses the row id that was passed in, not goodRowId, and its result does not affect the
        // return value.
        removeContactPhones(-contactRowId, contactDTO.userId);
        return rc;
    }

    /**
     * Returns true when an insert was attempted, even if that insert failed, and false when a row
     * with a LIKE-matching user id already existed in any source.
     */
    public final synchronized boolean addContactIfAbsent(@NonNull ContactDTO newContact) {
        if (!contactExists(newContact)) {
            SQLiteDatabase db = this.getDatabase();
            this.insertContactWithPhones(newContact, db);
            return true;
        }
        return false;
    }

    public final boolean contactExists(@NonNull ContactDTO newContact) {
        // The match is a LIKE comparison built by SimpleCondition, and a row of any source counts.
        // saveProfile reuses this check.
        String sel = new SimpleCondition(ComparisonOperator.LIKE, "user_id", newContact.userId).toExpression();
        Cursor cursor = query("Fring_Contacts_Table", null, sel, null, null);
        boolean ret;
        if (cursor == null) {
            LogManager.error("FringContactsTable:isExist SQLException cursor is null ");
            ret = false;
        } else {
            // Only the row count matters here; the cursor is closed before the result is returned.
            int count = cursor.getCount();
            cursor.close();
            ret = count > 0;
        }

        return ret;
    }

    /** Number of rows matching the where clause; 0 when the query fails. */
    public final int countRows(String where) {
        // Only _id is fetched because only the count is used. The where string is passed without
        // arguments, so any values must already be embedded in it.
        Cursor cursor = query("Fring_Contacts_Table", new String[] { "_id" }, where, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Nullable
    public final Cursor queryByDeviceContactId(long deviceContactId) {
        // Reverses the device id mapping; for example, device id -6 selects row "5".
        String id = Long.toString(-deviceContactId - 1);
        Cursor cursor = query("Fring_Contacts_Table", null,
                "_id= ?", new String[] { id }, null);
        return cursor;
    }

    @Nullable
    public final GsmContact getContactByPhoneNumber(String phoneNumber) {

        // quotes are doubled so the number stays inside the SQL string literal
        String inQuery = "SELECT * FROM Alien_Contacts_Phones_Table JOIN Fring_Contacts_Table ON contact_row_id = Fring_Contacts_Table._id WHERE phone_number = '"
                + String.valueOf(phoneNumber).replace("'", "''") + "'";

        // Joins each phone to its contact through contact_row_id and returns the first contact
        // whose number is an exact match.
        Cursor cursor = rawQuery(inQuery);
        if (cursor == null)
            return null;
        UserId useridEntry = null;
        AlienContact alienContact = null;

        if (cursor.moveToFirst()) {
            String userId = cursor.getString(cursor.getColumnIndex("user_id"));
            String displayName = cursor.getString(cursor.getColumnIndex("data_1"));
            // Converted to the device id form; for example, _id 4 becomes -5.
            int fringServerContactId = cursor.getInt(cursor.getColumnIndex("_id")) + 1;
            fringServerContactId = -fringServerContactId;
            // If the user id cannot be parsed, the contact is still returned, with a null user id.
            try {
                useridEntry = new UserId(userId);
            } catch (CallException cex) {
                LogManager.error("FringContactsTable:getContactFromPhoneNumber  failed to create userid from phone number " + cex);
                cex.printStackTrace();
            }

            alienContact = new AlienContact(displayName, fringServerContactId);
            alienContact.setUserId(useridEntry);
            cursor.close();
            return alienContact;
        }
        cursor.close();
        return null;
    }

    public final boolean hasAlienContact(@NonNull UserId userId) {
        // Substring match: the user name wrapped in % matches any user_id that contains it. Rows
        // from the GSM source are excluded.
        Cursor cursor = query("Fring_Contacts_Table", null,
                "user_id LIKE ? AND data_2 != ?", new String[] { "%" + userId.getName() + "%", ContactSource.GSM.toString() }, null);
        if (cursor == null) {
            return false;
        } else {
            if (cursor.moveToFirst()) {
                cursor.close();
                return true;
            } else {
                cursor.close();
                return false;
            }
        }
    }

    @Nullable
    public final Cursor queryByUserId(@NonNull UserId userId) {
        Cursor cursor = query("Fring_Contacts_Table", null,
                "user_id= ?", new String[] { userId.toString() }, null);
        return cursor;
    }

    public final synchronized long getDeviceContactId(@NonNull UserId userId) {
        // Row 12 gives -13. When there is no row or the query fails, the result is -1.
        Cursor cursor = queryByUserId(userId);
        long contactId;
        if (cursor == null) {
            contactId = -1;
        } else {
            if (cursor.moveToFirst()) {
                long parsedId = cursor.getLong(cursor.getColumnIndex("_id"));
                cursor.close();
                return -(parsedId + 1L);
            } else {
                LogManager.error("FringContactsTable:getDeviceContactIdFromUserId  failed to create device contact id from user id  ");
                cursor.close();
                contactId = -1;
            }
        }

        return contactId;
    }

    @NonNull
    public final synchronized ArrayList<GsmContact> getContacts(boolean isWithCompatriots) {
        ContactSource[] sources;
        // true passes no sources and false passes only ALIEN. getContactsByType reads an empty
        // source list as every source except COMPATRIOT.
        if (isWithCompatriots) {
            sources = new ContactSource[0];
        } else {
            sources = new ContactSource[] { ContactSource.ALIEN };
        }
        return getContactsByType(null, ContactSource.list(sources));
    }

    /**
     * @param name         if null not take into consideration.
     * @param contactTypes a list of the allowed source types.
     * @return filtered list of contactSources.
     */
    @NonNull
    public final ArrayList<GsmContact> getContactsByType(final String name, @NonNull final List<ContactSource> contactTypes) {
        LogManager.debug("FringContactsTable:getContactsByType: filter: " + name + " sources: " + contactTypes);
        final ArrayList<GsmContact> appContacts = new ArrayList<GsmContact>();
        // read fring contacts
        Cursor cursor = null;
        long time = System.currentTimeMillis();

        // Builds one clause per source, joined with OR, and each clause carries the name filter.
        // For sources ALIEN and GSM with name "an", the result is (data_2='ALIEN' AND name match)
        // OR (data_2='GSM' AND name match). The name matches at the start of data_1 ("Anna") or at
        // the start of any later word ("Mary Ann").
        StringBuilder selectionQuery = new StringBuilder();
        // quotes in the filter are doubled so it stays inside the SQL string literals
        String escapedName = name != null ? name.replace("'", "''") : null;

        for (int i = 0; i < contactTypes.size(); i++) {
            selectionQuery.append(String.format("Fring_Contacts_Table.data_2 = '%s'",
                    contactTypes.get(i).toString()));

            if (!TextUtils.isEmpty(name)) {
                selectionQuery.append(String.format(" AND (Fring_Contacts_Table.data_1 LIKE '%s' OR Fring_Contacts_Table.data_1 LIKE '%s')",
                        escapedName + "%",
                        "% " + escapedName + "%"));
            }
            if (i < contactTypes.size() - 1) {
                selectionQuery.append(" OR ");
            }
        }

        // With no sources given, every source other than COMPATRIOT is selected, with the same
        // name filter applied.
        if (contactTypes.isEmpty()) {
            selectionQuery.append(String.format("Fring_Contacts_Table.data_2 != '%s'", ContactSource.COMPATRIOT.toString()));
            if (!TextUtils.isEmpty(name)) {
                selectionQuery.append(String.format(" AND (Fring_Contacts_Table.data_1 LIKE '%s' OR Fring_Contacts_Table.data_1 LIKE '%s')",
                        escapedName + "%",
                        "% " + escapedName + "%"));
            }
        }

        // This path runs only with a non-empty name and the feature flag enabled. It joins phones
        // on user_id so that the name text can also match phone numbers.
        boolean isLengthySearch = !TextUtils.isEmpty(name) && FeatureConfig.getBoolean("featureEnable_search_contacts_by_did_number");
        if (isLengthySearch) {
            String query = "SELECT Fring_Contacts_Table._id, Fring_Contacts_Table.user_id, Fring_Contacts_Table.data_1, Fring_Contacts_Table.data_2, Fring_Contacts_Table.data_3, Fring_Contacts_Table.data_4, Fring_Contacts_Table.contact_image_url, Fring_Contacts_Table.contact_description, Fring_Contacts_Table.contact_data, Fring_Contacts_Table.data_5, Fring_Contacts_Table.data_6, Fring_Contacts_Table.data_7, Fring_Contacts_Table.data_8 FROM Fring_Contacts_Table Fring_Contacts_Table LEFT JOIN Alien_Contacts_Phones_Table Alien_Contacts_Phones_Table ON Fring_Contacts_Table.user_id=Alien_Contacts_Phones_Table.user_id WHERE ";
            if (!TextUtils.isEmpty(name)) {
                // Appended after the whole selection. Because AND binds tighter than OR, a
                // phone-number match selects a row whatever its source.
                selectionQuery.append(String.format(" OR (Alien_Contacts_Phones_Table.phone_number LIKE '%s' OR Alien_Contacts_Phones_Table.phone_number LIKE '%s')",
                        escapedName + "%",
                        "% " + escapedName + "%"));
            }

            query += selectionQuery.toString();
            query += " ORDER BY Fring_Contacts_Table.data_1 COLLATE NOCASE ASC";

            cursor = rawQuery(query);
        } else {
            // Without the flag, only this table is queried, ordered by display name without regard
            // to case.
            cursor = query("Fring_Contacts_Table", null, selectionQuery.toString(), null, "Fring_Contacts_Table.data_1 COLLATE NOCASE ASC");
        }


        if (cursor != null) {
            ContactDTO alienContactDTO;
            AlienContactsPhonesTable phones = (AlienContactsPhonesTable) KandyApplication.getInstance().getDataBase().getTable("Alien_Contacts_Phones_Table");
            // All phones are loaded once, keyed by contact row id, instead of running one query
            // per contact.
            HashMap<Integer, ArrayList<PhoneContactDetail>> phonesHashMap = phones.getAllPhonesByContactId();
            while (cursor.moveToNext()) {
                alienContactDTO = readContact(cursor);

                int rowId = cursor.getInt(cursor.getColumnIndex("_id"));
                // Device ids are negative. Row 5 becomes -6, the value that deleteContact and
                // queryByDeviceContactId map back to row 5.
                int deviceContactId = -(rowId + 1);

                UserId userId = parseUserId(alienContactDTO.userId);
                // Rows whose user id does not parse are left out of the result.
                if (userId == null) {
                    LogManager.debug("FringContactsTable:getContactsByType: filter: " + name + " sources: " + contactTypes + " USER ID IS NULL IGNOR THIS RECORD: " + alienContactDTO.userId);
                    continue;

                }
                AlienContact alienContact = new AlienContact(alienContactDTO.getName(), deviceContactId, alienContactDTO.incoming);
                alienContact.setUserId(userId);
                alienContact.setData(alienContactDTO.photoUri);
                alienContact.setSyncAccount(alienContactDTO.incoming);

                // The display name is taken from data_1 first, then the nickname, and finally the
                // user id's name, so it is never left empty.
                if (!TextUtils.isEmpty(alienContactDTO.displayName)) {
                    alienContact.setDisplayName(alienContactDTO.displayName);
                } else if (!TextUtils.isEmpty(alienContactDTO.nickname)) {
                    alienContact.setDisplayName(alienContactDTO.nickname);
                } else {
                    alienContact.setDisplayName(userId.getName());
                }
                alienContact.setNickname(alienContactDTO.nickname);
                alienContact.setSourceType(alienContactDTO.source);
                alienContact.setSubBrandType(alienContactDTO.getSubBrand());
                alienContact.setAllowInvite(alienContactDTO.isActive());
                alienContact.setVisible(alienContactDTO.isVisible());
                // For HIDDEN_CONTACTS the data_3 id replaces the negative device id.
                if (alienContactDTO.source.equals(ContactSource.HIDDEN_CONTACTS)) {
                    alienContact.setDeviceContactId(alienContactDTO.id);
                }
                alienContact.setImageUrl(alienContactDTO.label);
                // The argument is null when the contact has no phone rows.
                alienContact.setPhoneNumbers(phonesHashMap.get(rowId), userId);

                UserProfile profile = new UserProfile(userId);
                // The profile is read from the same cursor row, so the cursor must still point at
                // it here.
                FringContactsTable.readProfile(profile, cursor);
                alienContact.setFringRecord(profile);
                alienContact.markBuilt();
                appContacts.add(alienContact);
            }
            time = System.currentTimeMillis() - time;
            LogManager.debug("FringContactsTable:getContactsByType time=" + time);
            cursor.close();
        }
        return appContacts;
    }

    @Nullable
    private static UserId parseUserId(@Nullable String userIdStr) {
        UserId userId = null;
        try {
            // A user id without ":" has no service part and is built with TServiceId.EOFServiceId.
            // Any exception, including one from a null string, results in null.
            if (userIdStr != null && userIdStr.indexOf(":") < 0) {
                // user ids without a service part get the EOF service id
                userId = new UserId(userIdStr, TServiceId.EOFServiceId);
            } else {
                userId = new UserId(userIdStr);
            }
        } catch (Exception e) {
            LogManager.error("FringContactsTable:getAllAlienContacts()  failed to create userid from userid string  ");
            e.printStackTrace();
        }

        return userId;
    }

    @NonNull
    private static ContactDTO readContact(@NonNull Cursor cursor) {
        ContactDTO dto = new ContactDTO();

        dto.nickname = cursor.getString(cursor.getColumnIndex("contact_description"));
        dto.label = cursor.getString(cursor.getColumnIndex("contact_image_url"));
        dto.userId = cursor.getString(cursor.getColumnIndex("user_id"));
        dto.displayName = cursor.getString(cursor.getColumnIndex("data_1"));

        String type = cursor.getString(cursor.getColumnIndex("data_2"));
        // valueOf requires data_2 to hold an exact ContactSource constant name, which insertRow
        // and saveProfile write.
        dto.source = ContactSource.valueOf(type);
        dto.incoming = cursor.getInt(cursor.getColumnIndex("data_4")) == 1;
        dto.setSubBrand(ContactSubBrand.fromInt(cursor.getInt(cursor.getColumnIndex("data_5"))));
        String active = cursor.getString(cursor.getColumnIndex("data_6"));
        // Accepts "true", the form insertRow writes, and also "1".
        dto.setActive("true".equals(active) || "1".equals(active));
        dto.setVisible(cursor.getInt(cursor.getColumnIndex("data_7")) == 1);
        dto.setCustomPhone(cursor.getString(cursor.getColumnIndex("data_8")));
        dto.photoUri = cursor.getString(cursor.getColumnIndex("contact_data"));


        // Rows with an empty source are treated as INCOMING_EVENT.
        if (TextUtils.isEmpty(type)) {
            dto.source = ContactDTO.ContactSource.INCOMING_EVENT;
        }

        // data_3 is stored as text. An empty or NULL value gives -1, and non-numeric text throws
        // NumberFormatException.
        String dataVal = cursor.getString(cursor.getColumnIndex("data_3"));
        if (!TextUtils.isEmpty(dataVal)) {
            dto.id = Long.parseLong(dataVal);
        } else {
            dto.id = -1;
        }

        return dto;
    }

    public final void deleteContact(long deviceContactId) {
        // Device id -6 maps to row 5. The row is deleted first, then the phone rows that point to
        // it.
        long rowId = -deviceContactId - 1;
        String where = "_id = " + rowId;
        this.deleteById(where);
        AlienContactsPhonesTable phonesTable = (AlienContactsPhonesTable) KandyApplication.getInstance().getDataBase().getTable("Alien_Contacts_Phones_Table");
        phonesTable.deleteByContactRowId(rowId);
    }

    public final synchronized void fillContactMaps(@NonNull ArrayList<Map<String, String>> appContacts) {
        // Covers ALIEN contacts only, since getContacts(false) requests that one source, and gives
        // one map per contact.
        final ArrayList<GsmContact> gsmCs = this.getContacts(false);
        for (int i = 0; i < gsmCs.size(); i++) {
            long contactId = gsmCs.get(i).getContactId();
            gsmCs.get(i).buildFromDatabase(contactId);
            String name = gsmCs.get(i).getDisplayName();
            String phone = null;
            int phoneType = 0;
            // Only the first phone entry is used. With no phones, the map gets a null phone and
            // type 0.
            if (gsmCs.get(i).getPhoneEntries() != null && !gsmCs.get(i).getPhoneEntries().isEmpty()) {
                phone = gsmCs.get(i).getPhoneEntries().get(0).number;
                phoneType = gsmCs.get(i).getPhoneEntries().get(0).type.toInt();
            }

            Map<String, String> nextEntry = ContactLookupHelper.buildContactMap(name, phone, phoneType, contactId);
            appContacts.add(nextEntry);
        }
    }

    @Nullable
    public final UserProfile getProfile(@Nullable UserId userId) {
        // For a non-null user id the result is never null: when no row matches, the profile holds
        // only the user id.
        if (userId == null) {
            return null;
        }
        UserProfile profile = new UserProfile(userId);
        SimpleCondition userConditions = new SimpleCondition(ComparisonOperator.LIKE, "user_id", userId.toString());
        String selection = userConditions.toExpression();

        Cursor cursor = null;


        try {
            cursor = query("Fring_Contacts_Table", null, selection, null, null);

            // Only the first LIKE-matching row is read, whatever its source.
            if (cursor != null && cursor.moveToNext()) {
                readProfile(profile, cursor);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return profile;
    }

    public static void readProfile(@NonNull UserProfile profile, @NonNull Cursor cursor) {
        // The feature flag decides whether the profile name comes from data_1 or from
        // contact_description.
        if (FeatureConfig.getBoolean("feature_enable_get_contact_name_from_user_name_parameter")) {
            profile.setUserProfileName(cursor.getString(cursor.getColumnIndex("data_1")));
        } else {
            profile.setUserProfileName(cursor.getString(cursor.getColumnIndex("contact_description")));
        }
        profile.setProfileImageServerId(cursor.getString(cursor.getColumnIndex("contact_data")));
        String uri = cursor.getString(cursor.getColumnIndex("contact_image_url"));
        try {
            // Empty URIs are skipped. A parse error is logged and leaves the image URI unset.
            if (!TextUtils.isEmpty(uri)) {
                profile.setImageUri(Uri.parse(uri));
            }
        } catch (Exception e) {
            LogManager.error("FringContactTable:queryProfileInfo(...) error : " + e);
        }

        profile.setContactSubCategory(cursor.getString(cursor.getColumnIndex("data_8")));
    }

    /**
     * Returns the number of updated rows when the user exists. On insert it returns the new row id
     * cast to int, not a count. It returns -1 on SQLException.
     */
    public final int saveProfile(@NonNull UserProfile profile) {
        String whereClause = null;
        String[] whereArgs = null;
        String userIdString = null;

        if (profile.getUserId() != null) {
            userIdString = profile.getUserId().toString();
            whereClause = "user_id=?";
            whereArgs = new String[] { userIdString };
        }

        SQLiteDatabase db = this.getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("contact_description", profile.getUserProfileName());
        cv.put("contact_data", profile.getProfileImageServerId());
        // Every save sets data_4 to 1, the column that readContact reads as incoming.
        cv.put("data_4", 1);
        if (profile.getImageUri() != null) {
            cv.put("contact_image_url", profile.getImageUri().toString());
        }
        int rc;
        try {
            ContactDTO contactDTO = new ContactDTO();
            contactDTO.userId = profile.getUserId().toString();
            // Existence is checked with a LIKE match, but the update uses user_id equality, so a
            // LIKE-only match can update 0 rows.
            if (contactExists(contactDTO)) {
                LogManager.info("FringContactsTable:insertOrUpdateUserProfile:  updating");
                rc = db.update("Fring_Contacts_Table", cv, whereClause, whereArgs);
                LogManager.info("FringContactsTable: insertOrUpdateUserProfile: updated rows: " + rc);
            } else {
                LogManager.info("FringContactsTable:insertOrUpdateUserProfile:  inserting ");
                // Profiles saved for unknown users are stored as GSM rows with only the profile
                // columns filled in.
                cv.put("data_2", ContactSource.GSM.toString());
                cv.put("user_id", userIdString);
                rc = (int) db.insertOrThrow("Fring_Contacts_Table", null, cv);
                LogManager.info("FringContactsTable: insertOrUpdateUserProfile: inserted rows: " + rc);
            }
        } catch (SQLException e) {
            LogManager.error("FringContactsTable:insertOrUpdateUserProfile SQLException " + e);
            return -1;
        }

        return rc;
    }

    public final int updateSource(@Nullable UserId userId, @NonNull ContactSource contactSource) {
        String sel = null;
        String[] selArgs = null;
        // A null user id leaves the selection null, so the new source is written to every row.
        if (userId != null) {
            sel = "user_id=?";
            selArgs = new String[] { userId.toString() };
        }

        SQLiteDatabase db = this.getDatabase();
        ContentValues cv = new ContentValues();
        cv.put("data_2", contactSource.toString());

        int rc;
        try {
            LogManager.info("FringContactsTable:insertOrUpdateUserProfile:  updating");
            rc = db.update("Fring_Contacts_Table", cv, sel, selArgs);
        } catch (SQLException e) {
            LogManager.error("FringContactsTable:insertOrUpdateUserProfile SQLException " + e);
            return -1;
        }
        return rc;
    }

    public final int resetNewFlag(@Nullable UserId userId) {
        String sel = null;
        String[] selArgs = null;
        // As in updateSource, a null user id clears the flag on all rows.
        if (userId != null) {
            sel = "user_id=?";
            selArgs = new String[] { userId.toString() };
        }
        SQLiteDatabase db = this.getDatabase();
        ContentValues cv = new ContentValues();
        // The boolean false is stored as 0, which readContact reads as not incoming.
        cv.put("data_4", false);

        int rc;
        try {
            LogManager.info("FringContactsTable:insertOrUpdateUserProfile:  updating");
            rc = db.update("Fring_Contacts_Table", cv, sel, selArgs);
        } catch (SQLException e) {
            LogManager.error("FringContactsTable:insertOrUpdateUserProfile SQLException " + e);
            return -1;
        }
        return rc;
    }

    @NonNull
    public final ArrayList<GsmContact> getContactsByName(final String name) {
        final ArrayList<GsmContact> appContacts = new ArrayList<GsmContact>();
        StringBuilder query = new StringBuilder();
        // Only rows with a non-empty custom phone in data_8 qualify.
        query.append("data_8 IS NOT NULL AND data_8 != ''");
        String[] queryArgs = null;

        SQLiteDatabase db = this.getReadableDatabase();

        if (!TextUtils.isEmpty(name)) {
            query.append(" AND (UPPER(data_1) LIKE ? OR UPPER(data_1) LIKE ?)");
            // Matches the name at the start of data_1 or after a space, the same pattern
            // getContactsByType uses, but here as bound arguments. The name itself is not
            // uppercased.
            queryArgs = new String[] { name + "%", "% " + name + "%" };
        }

        // Uses the readable database and Android's LOCALIZED collation to sort by display name.
        Cursor cursor = db.query("Fring_Contacts_Table", null, query.toString(), queryArgs, null, null, "data_1 COLLATE LOCALIZED");
        if (cursor != null) {
            ContactDTO alienContactDTO;
            while (cursor.moveToNext()) {
                alienContactDTO = readContact(cursor);
                if (TextUtils.isEmpty(alienContactDTO.userId))
                    continue;
                GsmContact gsmContact = null;
                try {
                    // Contacts are resolved by user id. If the user id fails to parse, a contact
                    // is built from the stored id, but only when that id is positive; otherwise
                    // the row is skipped.
                    gsmContact = ContactFactory.resolveContact(new UserId(alienContactDTO.userId), null);
                    gsmContact.setDisplayName(alienContactDTO.getName());
                    gsmContact.setContactId(alienContactDTO.id);
                    appContacts.add(gsmContact);
                } catch (CallException e1) {
                    LogManager.warn("FringContactsTable:loadContactsBySubType: " + e1.getLocalizedMessage());
                    if (alienContactDTO.id > 0) {
                        gsmContact = ContactFactory.createContact(alienContactDTO.id);
                        gsmContact.buildFromDatabase(alienContactDTO.id);
                        appContacts.add(gsmContact);
                    }
                }
            }
            cursor.close();
        }
        return appContacts;
    }

}
