package com.talsatix.db;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.KandyApplication;
import com.talsatix.ProfileManager;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.comm.subscription.CommLookup;
import com.talsatix.dto.ContactRowDTO;
import com.talsatix.dto.DidDTO;
import com.talsatix.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This table is used to update and retrieve contact and DID details
 */
public final class ContactDidTable extends BaseTable{
    
    /**
     * @param dbHelper instance of the {@linkplain DatabaseHelper}.
     */
    public ContactDidTable(DatabaseHelper dbHelper) {
        super(dbHelper);
    }
    
    /**
     * The comm connection, when there is one, hears of every change. Profile DID mappings are
     * refreshed only when notifyDIDMapping is true.
     */
    private static void notifyChanged(final boolean notifyDIDMapping){
        if(KandyApplication.getInstance().getCommConnection() != null)
        	KandyApplication.getInstance().getCommConnection().clear();
		if (notifyDIDMapping)
			ProfileManager.getInstance().updateDidMappings();
    }

    private static boolean insertDid(@NonNull final ContactRowDTO contact, @NonNull final SQLiteDatabase writableDatabase) {
    	long rowId;
    	try {
    		rowId = writableDatabase.insert(TABLE_NAME, null, contact.toContentValues());
    	} catch (SQLException e) {
    		LogManager.logger.warn("ContactDidTable:addDid SQLException " + e);
    		return false;
    	}
    	LogManager.logger.warn("ContactDidTable.addDid() rawId : "+rowId);
    	// insert reports failure as -1, so true means a row was written.
    	return rowId != -1;
    }

    private static boolean updateDid(@NonNull final ContactRowDTO contact, @NonNull final SQLiteDatabase writableDatabase) {
    	int rowsAffected;
    	try {
	    	// A row matches on any one of user id, native id, lookup key or phone number, so one
	    	// contact can update several rows. String.valueOf binds a null field as the text
	    	// "null".
	    	String conditionClause =    CONTACT_USER_ID + "= ?" +
						" OR " + CONTACT_NATIVE_ID + " = " + contact.nativeId +
						" OR " + CONTACT_LOOKUP_KEY + " = ?" +
			            " OR " + PHONE_NUMBER  + " = ?";
	    	String[] conditionArgs = new String[] { String.valueOf(contact.userId),
	    			String.valueOf(contact.lookupKey), String.valueOf(contact.phoneNumber) };
	    	// Empty content values return false without touching the database, which sends callers
	    	// on to an insert.
	    	if (contact.toContentValues().size() > 0)
	    		rowsAffected = writableDatabase.update(TABLE_NAME, contact.toContentValues(), conditionClause, conditionArgs);
	    	else
	    		return false;
    	} catch (SQLException e) {
    		LogManager.logger.warn("ContactDidTable:updateDid SQLException " + e);
    		return false;
    	}
    	LogManager.logger.debug("ContactDidTable.updateDid() contact : "+contact.userId +", did : " +   contact.did + " rowsAffected : " + rowsAffected);
    	return rowsAffected > 0;
    }

    /**
     * Return all the dids written in ContactDidTable
     *
     * @return List of DIDs from ContactDidTable
     */
    public final @NonNull List<ContactRowDTO> getAllDids() {
        final List<ContactRowDTO> allDidsArrayList = new ArrayList<ContactRowDTO>();
        final Cursor didsCursor = query(TABLE_NAME, null, null, null, null);
        if (didsCursor != null) {
            while (didsCursor.moveToNext()) {
                allDidsArrayList.add(ContactRowDTO.fromCursor(didsCursor));
            }
            didsCursor.close();
        }
        return allDidsArrayList;
    }

    /**
     * Delete DID from Contact_Did_Table.
     * IMPORTANT <br/>
     * When a DID (pstn Number) is deleted from the Did_Table, the ContactDidTable's raws which use this DID will be deleted
     *
     * @param contact entry to be deleted
     */
    public final int deleteDid(@NonNull final ContactRowDTO contact){
		// Deletes rows matching either the user id or the native id. The DID mapping refresh runs
		// even when nothing was deleted.
		int deleted = deleteById(CONTACT_USER_ID + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(contact.userId)) + " OR " +
				CONTACT_NATIVE_ID + " = " + contact.nativeId);
		notifyChanged(true);
		return deleted;
    }
    
    /**
     * Returns the contacts mapped to the DIDs of the current account. <br/>
     * 
     * @return Hashmap with Did Table values with mapping contact. 
     */
    public final @NonNull HashMap<ContactRowDTO, DidDTO> getContactDidMap(){
    	
    	// Only DIDs registered to the current account are returned, and each contact read is also
    	// subscribed with CommLookup. Query errors reach the caller after the cursor is closed.
    	final HashMap<ContactRowDTO, DidDTO> contactDidMap = new HashMap<ContactRowDTO, DidDTO>();
    	// The account key is the username under EOFServiceId, matched against Did_Table.userId.
    	String theAccount = new UserId(KandyApplication.getInstance().getUsername(),TServiceId.EOFServiceId).toString();
        final String mappedDidsForAccountQuery = "SELECT * FROM " + TABLE_NAME + " a" + " INNER JOIN Did_Table b" + " ON" + " a." + DID + "=" + "b.did" + " WHERE b.userId=?";
    	LogManager.logger.debug("ContactDidTable.getContactDidMap()");
    	Cursor rawQuery = null;
		try {		
			SQLiteDatabase readableDatabase = getReadableDatabase();
			rawQuery = readableDatabase.rawQuery(mappedDidsForAccountQuery, new String[] { theAccount });		
			if(rawQuery != null) {
				while(rawQuery.moveToNext()){
					DidDTO didDto = new DidDTO(rawQuery);
					ContactRowDTO contactDto = ContactRowDTO.fromCursor(rawQuery);
                    CommLookup.getInstance().indexContact(contactDto);
	    				contactDidMap.put(contactDto, didDto);
				}
	    	}
		} finally {
			if (rawQuery != null && !rawQuery.isClosed()) {
				rawQuery.close();
			}
		}
		LogManager.logger.debug("ContactDidTable.getContactDidMap() return contactDidMap : "+contactDidMap);
		// Every call notifies the comm connection, including calls from replaceAll.
		notifyChanged(false);
		return contactDidMap;
    }
	
	/****************************************************************************************************************************************************
	 *  REPLACE CONTACT DID TABLE
	 ****************************************************************************************************************************************************/

	/**
     * Makes ContactDidTable consistent with the given contact list.
     * We remove all values in TABLE_NAME which are not in listContact,
     * then update or insert every entry of listContact.
     * @param listContact
     *
     */
	public final void replaceAll(@Nullable final List<ContactRowDTO> listContact) {
		// Stale mappings are deleted one at a time outside the transaction, each with its own
		// notification. The updates and inserts that follow run in a single transaction.
		// Membership is decided by ContactRowDTO equality.
		ContactRowDTO contact;									// loop variable
		HashMap<ContactRowDTO, DidDTO> registereContactMap = getContactDidMap();  // did registered in Did Table for account and mapped to contact in Contact Table
		
		Set<ContactRowDTO> set = registereContactMap.keySet();
		for (Iterator<ContactRowDTO> i = set.iterator(); i.hasNext();) {
			contact = i.next();
			if(listContact == null || !listContact.contains(contact)) {			// remove registered not in list of contacts
				deleteDid(contact);
			}	
		}
		SQLiteDatabase writableDatabase = getDatabase();
		writableDatabase.beginTransaction();
		for (Iterator<ContactRowDTO> i = (listContact != null ? listContact : new ArrayList<ContactRowDTO>()).iterator(); i.hasNext();) {
			contact = i.next();
            // The update is tried first. The contact is inserted only when no row matched, and a
            // failed insert is ignored.
            if(!updateDid(contact, writableDatabase)){
            	insertDid(contact, writableDatabase);
            }			
		}
		writableDatabase.setTransactionSuccessful();
        writableDatabase.endTransaction();
        // These run only after the transaction has committed.
        CommLookup.getInstance().load();
        notifyChanged(false);
	}	
	/****************************************************************************************************************************************************
	 * UPDATE DID 
     ****************************************************************************************************************************************************/
    /**
     *  Update Contact Did Table for that particular entry. If it could not update (did is not present) then insert the entry into ContactDidTable<br/>
     * 
     * @param contact the contact to set the did
     * @param did the did to be set
     */
	public final void saveDid(final ContactRowDTO contact, final DidDTO did) {
		// The caller's contact has its did field overwritten. The update runs first and the insert
		// only if no row changed. Null input logs a warning from both branches. A notification
		// follows only a successful write.
		boolean isRegistered = false;

    	// Updates and if the resulted update is not successful add it
    	if(did != null && did.did != null) {
    		if(contact != null && contact.userId != null){
    			LogManager.logger.debug("DidTable.updateDid() contact : " + contact + ", did : " + did);
    			SQLiteDatabase writableDatabase = getDatabase();
    			contact.did = did.did;	
    			isRegistered = updateDid(contact, writableDatabase);
		    	if(isRegistered)
		    		notifyChanged(true);
    		}
    		else{
    			LogManager.logger.warn("ContactDidTable.updateDid() cannot update ContactDidTable with empty contact");
    		}
    	}
    	else {
    		LogManager.logger.warn("ContactDidTable.updateDid() cannot update ContactDidTable with empty DID");
    	}
    	if(!isRegistered){
    		SQLiteDatabase writableDatabase = getDatabase();
			if(did != null && did.did != null) {
		    	if(contact != null && contact.userId != null){
		    		contact.did = did.did;
		    		boolean inserted = insertDid(contact, writableDatabase);
		    		if(inserted)
		    			notifyChanged(true);
		    	}
		    	else{
		    		LogManager.logger.warn("ContactDidTable.addDid() cannot add item to ContactDidTable with empty contact");
		    	}
	    	}
	    	else {
	    		LogManager.logger.warn("ContactDidTable.addDid() cannot add item to ContactDidTable with empty DID");
	    	}
    	}
   	}

    @Override
    @NonNull
    public final String getTableName() {
        return TABLE_NAME;
    }

    @Override
    @NonNull
    protected final String getTableColumns() {
        // Deleting a Did_Table row removes the rows here that map to it through the cascade.
        // SQLite applies the cascade only when foreign key enforcement is on for the connection.
        return CONTACT_NATIVE_ID + " INTEGER, " + CONTACT_USER_ID + " TEXT, " + CONTACT_LOOKUP_KEY + " TEXT, " + DID + " INTEGER, " + DATA_1 + " TEXT, " + DATA_2 + " TEXT, " + DATA_3 + " TEXT, " + DATA_4
                + " TEXT, " + PHONE_NUMBER + " TEXT" + ", FOREIGN KEY(" + DID + ")" + " REFERENCES Did_Table" + "(" + DID + ") ON DELETE CASCADE";
    }

    public final static String TABLE_NAME = "Contact_Did_Table";

    public final static String CONTACT_NATIVE_ID 	= "contactNativeId";
    public final static String CONTACT_USER_ID 		= "contactUserId";
    public final static String CONTACT_LOOKUP_KEY 	= "contactLookupKey";
    public final static String DID 					= "did";				// DID that is mapped to contact
    public final static String DATA_1 				= "data_1";
    public final static String DATA_2 				= "data_2";
    public final static String DATA_3 				= "data_3";
    public final static String DATA_4 				= "data_4";
    public final static String PHONE_NUMBER 		= "phoneNumber";		

}
