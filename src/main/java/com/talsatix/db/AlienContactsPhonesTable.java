package com.talsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.talsatix.GsmContact;
import com.talsatix.PhoneContactDetail;
import com.talsatix.UserId;
import com.talsatix.comm.answer.CallException;
import com.talsatix.dto.AlienContactPhoneDTO;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * <p/>
 * Table manage all "Alien Contacts Phones Table"
 */
public final class AlienContactsPhonesTable extends BaseTable {

    // Fields name of "Alien Contacts Phones Table"
    public static final String CONTACT_ROW_ID = "contact_row_id";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String PHONE_TYPE = "phone_type";
    public static final String USER_ID = "user_id";
    /**
     * DATA_1 stores the fring-user flag as 1 or 0; readers treat any value above 0 as true.
     */
    private static final String DATA_1 = "data_1";
    private static final String DATA_2 = "data_2";
    private static final String DATA_3 = "data_3";
    private static final String TABLE_NAME = "Alien_Contacts_Phones_Table";

    //constructor
    public AlienContactsPhonesTable(DatabaseHelper dbHalper) {
        super(dbHalper);
    }

    /**
     * insert all phone numbers of contact, in case of multiple numbers
     * @param dto              AlienContactPhoneDTO
     * @return                 boolean if success or failure
     */
    public static boolean insertPhones(@NonNull AlienContactPhoneDTO dto, @NonNull SQLiteDatabase db)  {
        // Writes one row per phone number, all sharing dto.contactRowId and dto.userId. An empty
        // list inserts nothing and returns true. A thrown exception or a failed insert returns
        // false, and rows already inserted in this call stay.
        LogManager.logger.info("AlienContactsPhonesTable: insertWithMultiplePhones dto: " + dto + ", user: " + dto.userId);
        ContentValues contentValues;

        for (PhoneContactDetail phoneDetail : dto.phoneNumbers) {
            contentValues = new ContentValues();
            contentValues.put(CONTACT_ROW_ID, dto.contactRowId);
            contentValues.put(PHONE_NUMBER, phoneDetail.number);
            boolean isFringUser = phoneDetail.isFringUser();
            contentValues.put(DATA_1, isFringUser ? 1 : 0);
            contentValues.put(USER_ID, dto.userId);
            try {
                if (db.insert(TABLE_NAME, null, contentValues) == -1) {
                    LogManager.logger.error("AlienContactsPhonesTable:insert failed");
                    return false;
                }
            } catch (Exception e1) {
                LogManager.logger.error("AlienContactsPhonesTable:insert SQLException " + e1);
                return false;
            }
        }
        return true;
    }

    /**
     * update all phone numbers of contact using userId, in case of multiple numbers
     *
     * @param dto              AlienContactPhoneDTO
     * @return                 boolean if success or failure
     */
    public static boolean updatePhones(@NonNull AlienContactPhoneDTO dto, @NonNull SQLiteDatabase db) {
        // The rows whose user_id equals dto.userId are deleted, then each number is inserted as
        // its own row, so with numbers A and B the user ends with one row for A and one for B.
        int affecterRawCount;
        ContentValues contentValues;
        try {
            // userId goes in as a bound argument, not into the SQL text.
            affecterRawCount = db.delete(TABLE_NAME, USER_ID + "=?", new String[]{dto.userId});
            LogManager.logger.info("AlienContactsPhonesTable:updateWithMultiplePhones affecterRawCount " + affecterRawCount);
        } catch (Exception e1) {
            LogManager.logger.error("AlienContactsPhonesTable:updateWithMultiplePhones SQLException " + e1);
            return false;
        }
        for (PhoneContactDetail phoneDetailHolder : dto.phoneNumbers) {
            contentValues = new ContentValues();
            contentValues.put(CONTACT_ROW_ID, dto.contactRowId);
            contentValues.put(PHONE_NUMBER, phoneDetailHolder.number);
            boolean isFringUser = phoneDetailHolder.isFringUser();
            contentValues.put(DATA_1, isFringUser ? 1 : 0);
            contentValues.put(USER_ID, dto.userId);
            try {
                if (db.insert(TABLE_NAME, null, contentValues) == -1) {
                    LogManager.logger.error("AlienContactsPhonesTable:updateWithMultiplePhones insert failed");
                    return false;
                }
            } catch (Exception e1) {
                LogManager.logger.error("AlienContactsPhonesTable:updateWithMultiplePhones SQLException " + e1);
                return false;
            }
        }
        return true;
    }

    /**
     * delete all phone numbers of contact using contact row Id
     * @param contactRowId     the contact row id whose phone numbers are deleted
     * @return int, the number of affected rows
     */
    public final int deleteByContactRowId(long contactRowId) {
        // The id is quoted because contact_row_id is declared TEXT, so stored ids compare as text.
        return deleteById(CONTACT_ROW_ID + " = \'" + contactRowId + "\'");
    }

    /**
     * get all phoneNumbers of contact using contact row Id
     * @param contactRowId     int
     * @return                 List<PhoneContactDetail> of phoneNumbers of contact
     */
    @NonNull
    public final ArrayList<PhoneContactDetail> getPhonesByContactId(int contactRowId){
        // SQLite gives the unquoted literal the column's TEXT affinity, so 5 matches a stored '5'.
        String selectQuery = "SELECT * FROM " + TABLE_NAME + " WHERE " + CONTACT_ROW_ID + "=" + Integer.toString(contactRowId);
        Cursor c = getDatabase().rawQuery(selectQuery, null);
        ArrayList<PhoneContactDetail> phoneNumbers = new ArrayList<>();

        if (c.moveToFirst()) {
            while (!c.isAfterLast()) {
                String phoneNumber = c.getString(c.getColumnIndex(PHONE_NUMBER));
                String fringUserStr = c.getString(c.getColumnIndex(DATA_1));
                // An empty or null DATA_1 counts as false. A non-numeric value throws
                // NumberFormatException out of this method.
                boolean isFringUser = !TextUtils.isEmpty(fringUserStr) && Integer.parseInt(fringUserStr) > 0 ? true : false;
                String userId = c.getString(c.getColumnIndex(USER_ID));
                PhoneContactDetail phoneDetailHolder = null;
                try {
                    // The phone type comes from the flag, fring users as PHONE and others as
                    // MOBILE. The PHONE_TYPE column is not read.
                    phoneDetailHolder = new PhoneContactDetail(phoneNumber,
                            isFringUser ? GsmContact.PhoneType.PHONE : GsmContact.PhoneType.MOBILE,
                            isFringUser, new UserId(userId));

                } catch (CallException e) {
                    // A row whose detail cannot be built is logged and left out of the result.
                    e.printStackTrace();
                    LogManager.logger.error("AlienContactsPhonesTable:getPhonesFromContactId" + e.getStackTrace().toString());
                }
                if (phoneDetailHolder != null) {
                    phoneNumbers.add(phoneDetailHolder);
                }
                c.moveToNext();
            }
        }
        c.close();
        return phoneNumbers;
    }

    /**
     * get all phone numbers of all contacts
     *
     * @return HashMap<int, ArrayList<PhoneContactDetail>>
     */
    @NonNull
    public final HashMap<Integer, ArrayList<PhoneContactDetail>> getAllPhonesByContactId () {
        // Groups every row by contact_row_id. Contacts with no rows have no key, and each list
        // keeps cursor order.
        String selectQuery = "SELECT * FROM " + TABLE_NAME;
        Cursor c = getDatabase().rawQuery(selectQuery, null);
        HashMap<Integer, ArrayList<PhoneContactDetail>> contactPhones = new HashMap<>();

        if (c.moveToFirst()) {
            // Column indexes are looked up once, before the loop, instead of per row.
            int columnIndexPhoneNumber = c.getColumnIndex(PHONE_NUMBER);
            int columnIndexMobileNumber = c.getColumnIndex(DATA_1);

            int columnIndexContactRowId = c.getColumnIndex(CONTACT_ROW_ID);

            int columnIndexUserId = c.getColumnIndex(USER_ID);

            String phoneNumber, agilityNumber, isFringUserRes, userId;
            boolean isFringUser;
            int contactRowId;

            while (!c.isAfterLast()) {
                phoneNumber = c.getString(columnIndexPhoneNumber);
                agilityNumber = c.getString(columnIndexMobileNumber);
                // getInt converts the TEXT value stored in contact_row_id.
                contactRowId = c.getInt(columnIndexContactRowId);
                userId = c.getString(columnIndexUserId);

                isFringUserRes = agilityNumber;
                isFringUser =  !TextUtils.isEmpty(isFringUserRes) && Integer.parseInt(isFringUserRes) > 0 ? true : false;

                PhoneContactDetail phoneContactDetail = null;
                try {
                    phoneContactDetail = new PhoneContactDetail(phoneNumber, isFringUser ? GsmContact.PhoneType.PHONE : GsmContact.PhoneType.MOBILE,
                            isFringUser, new UserId(userId));

                } catch (CallException e) {
                    e.printStackTrace();
                    LogManager.logger.error("AlienContactsPhonesTable:getPhonesFromContactId" + e.getStackTrace().toString());
                }
                if (phoneContactDetail != null) {
                    // Creates the list the first time a contact_row_id is seen.
                    ArrayList<PhoneContactDetail> phoneNumbers = contactPhones.get(contactRowId);
                    if (phoneNumbers == null) {
                        phoneNumbers = new ArrayList<>();
                        contactPhones.put(contactRowId, phoneNumbers);
                    }
                    phoneNumbers.add(phoneContactDetail);

                }
                c.moveToNext();
            }
        }
        c.close();
        return contactPhones;
    }


    @Override
    @NonNull
    public final String getTableName() {
        return TABLE_NAME;
    }

    @Override
    @NonNull
    protected final String getTableColumns() {
        // These columns follow the _id primary key that getSchema prepends.
        return CONTACT_ROW_ID + " TEXT," +
                PHONE_NUMBER + " TEXT, " +
                PHONE_TYPE + " TEXT, " +
                USER_ID + " TEXT, " +
                DATA_1 + " TEXT, " +
                DATA_2 + " TEXT" +
                DATA_3 + " TEXT";
    }

}
