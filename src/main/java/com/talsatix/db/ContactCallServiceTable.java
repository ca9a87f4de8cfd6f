/*
 * Keeps, for each pair of native contact and contact detail, the service type to use for it.
 * saveContactService first updates the row that matches both key values and inserts only when
 * nothing matched, so one call both creates and changes an entry. getContactServices reads all
 * rows of one contact back into a map keyed by contact detail. CallServiceEntry carries one row
 * between the two.
 */
package com.talsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.talsatix.KandyApplication;
import com.talsatix.TServiceId;
import com.talsatix.log.LogManager;

import java.util.HashMap;

public final class ContactCallServiceTable extends BaseTable {

	
	/**
	 * Mutable holder for one row: the contact id, the detail text and its service type.
	 */
	public static final class CallServiceEntry
	{
		public long contactId; //native contact id
	    public String contactDetail;
	    public TServiceId serviceType;
	    
	    public CallServiceEntry(long id, String cd, TServiceId st)
	    {
	    	contactId = id;
	    	contactDetail = cd;
	    	serviceType = st;
	    }
	}
	
	/**
     * @param dbHelper instance of the {@linkplain DatabaseHelper}.
     */
    public ContactCallServiceTable(DatabaseHelper dbHelper) {
        super(dbHelper);
    }

    @Override
    @NonNull
    public final String getTableName() {
        return "CONTACT_CALL_SERVICE";
    }

    @Override
    @NonNull
    protected final String getTableColumns() {
        // The composite primary key allows one row per contact and detail, so an insert for an
        // existing pair fails and changes have to go through update.
        return	COL_NATIVE_CONTACT_ID + " LONG, "  + COL_CONTACT_DETAIL + " TEXT, " + DATA_1 + " TEXT, " + DATA_2 + " TEXT, " + DATA_3 + " TEXT, " + DATA_4
        		+ " TEXT, " + COL_SERVICE_TYPE + " SHORT " +",PRIMARY KEY (" + COL_NATIVE_CONTACT_ID + ","+ COL_CONTACT_DETAIL +")";
    }

    @Override
    @NonNull
    public final String getSchema() {
        // _id is declared as a plain column ahead of the table's columns, and the primary key
        // stays the composite one.
        final String statement = "CREATE TABLE " + getTableName() + " ( "
				+"_id INTEGER,"
				+ getTableColumns() 
				+ " ); ";
        LogManager.logger.debug("Creating table: " + statement);
        return statement;
    }

    @Override
    @NonNull
    protected final String[] getUpgradeColumns(final int version) {
        // The version argument is not used, so the same four data columns are added on any
        // upgrade.
        return new String[] {
    				" ADD COLUMN " + DATA_1 + " text", 
    				" ADD COLUMN " + DATA_2 + " text", 
    				" ADD COLUMN " + DATA_3 + " text", 
    				" ADD COLUMN " + DATA_4 + " text",
    				};
    }

    public final static String  COL_NATIVE_CONTACT_ID           = "COL_NATIVE_CONTACT_ID";
	public final static String  COL_CONTACT_DETAIL              = "COL_CONTACT_DETAIL";
	public final static String  DATA_1                          = "data_1";
	public final static String  DATA_2                          = "data_2";
	public final static String  DATA_3                          = "data_3";
	public final static String  DATA_4                          = "data_4";
	public final static String  COL_SERVICE_TYPE                = "COL_SERVICE_TYPE";
    
    
    public final boolean saveContactService(final @NonNull CallServiceEntry callServiceEntry) {
        final SQLiteDatabase writableDatabase = getDatabase();
        final ContentValues cv = new ContentValues();
        cv.put(COL_NATIVE_CONTACT_ID, callServiceEntry.contactId);
        cv.put(COL_CONTACT_DETAIL, callServiceEntry.contactDetail);
		// The service type is stored as its byte code and decoded with fromByte when read back.
		cv.put(COL_SERVICE_TYPE, callServiceEntry.serviceType.toByte());
        int nbUpdated;
        try {
        	nbUpdated = writableDatabase.update(getTableName(), cv, 
        			COL_NATIVE_CONTACT_ID + "=? AND " + COL_CONTACT_DETAIL + "=?", 
        			new String[] { Long.toString(callServiceEntry.contactId), callServiceEntry.contactDetail });
	    } catch (SQLException e) {
	    	// A failed update leaves the table as it is and reports that nothing was saved.
			LogManager.logger.warn("ContactPreferedCall:addContct SQLException " + e);
			return false;
	    }
		
		//if there was nothing to update
		if (nbUpdated == 0) {
	        long row = -1;
	        try {
	        	row = writableDatabase.insert(getTableName(), null, cv);
		    } catch (SQLException e) {
				LogManager.logger.warn("ContactPreferedCall:addContct SQLException " + e);
		    }
	        return row != -1;
		}
		return true;
	}
    
    @NonNull
    public final HashMap<String, CallServiceEntry> getContactServices(long contactid)
    {
    	Cursor c = query( getTableName(),
    			null,
    			COL_NATIVE_CONTACT_ID + "=?", 
    			new String[] { Long.toString(contactid) },
    			null );
    	
    	HashMap<String, CallServiceEntry> resultMap = new HashMap<String, CallServiceEntry>();
    	// A null cursor gives an empty map rather than null.
    	if (c==null)
    	{
    		return resultMap;
    	}
    	    	
    	final int detailIdx = c.getColumnIndex(COL_CONTACT_DETAIL);
    	final int serviceIdx = c.getColumnIndex(COL_SERVICE_TYPE);
    	
    	while (c.moveToNext())
    	{
    		// Because detail is part of the primary key, each detail appears once per contact, so
    		// no entry is overwritten; the contact id comes from the argument rather than the row.
    		resultMap.put(c.getString(detailIdx), new CallServiceEntry(contactid, c.getString(detailIdx), TServiceId.fromByte((byte)c.getShort(serviceIdx))));
    	}
    	
    	if (c!=null)
    	{
    		c.close();
    	}
    	
    	return resultMap;
    }
}
