/*
 * Keeps the local favorites table and mirrors additions and removals through the SDK's address
 * book service. addContact and deleteContact call the service first and change the table only from
 * its success reply. addContact writes through updateFavorites, which chooses update or insert by
 * comparing data_2 user ids with the rows getFavorites returns. The data_4 value, also kept as the
 * contact's notes, links a row to its service entry and is what deleteContact deletes by. Write
 * methods then call notifyFavoritesChanged, while the query helpers either rebuild GsmContact
 * objects or just count matching rows.
 */
package com.talsatix.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.talsatix.ContactFactory;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.UserId;
import com.talsatix.addressbook.AddressBookUpdater;
import com.talsatix.comm.answer.CallException;
import com.talsatix.util.AppConfig;
import com.talsatix.helpers.CallActionHelper;
import com.talsatix.log.LogManager;
import com.talsatix.query.ComparisonOperator;
import com.talsatix.query.CompoundCondition;
import com.talsatix.query.LogicalOperator;
import com.talsatix.query.SimpleCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class FavoritesTable extends BaseTable
{

	/**
	 * Completion hook for the asynchronous add and delete; success is false when the service
	 * request fails or the local delete hits an SQL error.
	 */
	public interface ResultCallback
	{
		void onResult(boolean success);
	}

	public FavoritesTable(DatabaseHelper dbHelper) {
		super(dbHelper);
	}

	@NonNull
	@Override
	public final String getTableName() {
		return "Favorites_Table";
	}

	@NonNull
	@Override
	protected final String getTableColumns() {
		// data_1 holds the display name, data_2 the user id string, data_3 the contact lookup key
		// and data_4 the service entry value; getFavorites treats a userNativeId below -1 as a
		// user without a device contact.
		return  "userNativeId TEXT, " +
				"ContactDetail TEXT, " +
				"data_1 TEXT, " +
				"data_2 TEXT, " +
				"data_3 TEXT, " +
				"data_4 TEXT, " +
				"ContactDetailAction INTEGER";
	}

	@NonNull
	@Override
	protected final String[] getUpgradeColumns(int oldVersion)
	{
		// The same four ADD COLUMN clauses are returned whatever oldVersion is.
		return new String[]{" ADD COLUMN data_1 text",
		                    " ADD COLUMN data_2 text",
		                    " ADD COLUMN data_3 text",
		                    " ADD COLUMN data_4 text"};
	}

	/**
	 * Returns true as soon as the request is sent; the real outcome reaches callback, which both
	 * reply paths call, so it must not be null.
	 */
	public boolean addContact(@NonNull final GsmContact contact, final ResultCallback callback){
		com.ixroto.kandy.api.services.a.PersonalContactRequest request = new com.ixroto.kandy.api.services.a.PersonalContactRequest();
		for(PhoneContactDetail phoneContactDetail : contact.getPhoneEntries()){
			request.a(new com.ixroto.kandy.api.services.a.ContactPhoneNumber(phoneContactDetail.number,GsmContact.PhoneType.fromType(phoneContactDetail.type)));
		}
		request.a(contact.getName());
		request.b(AddressBookUpdater.AddressBookType.PERSONAL_AB.toString());
		if(contact.getUserId() != null){
			try
			{
				request.a(new com.ixroto.kandy.api.services.calls.UserAddress(contact.getUserId().getName()));
			} catch (com.ixroto.kandy.api.d.SdkException e)
			{
				// A failure to build the user address is only logged, and the request still goes
				// out without it.
				LogManager.debug("FavoriteTable:addContact failed to create KAndyRecord " + " contact=" + contact );
			}
		}
		LogManager.debug("FavoriteTable:addContact param= " + request  + " contact=" + contact);
		// The table is written only in the success reply; a failed request leaves it unchanged.
		com.ixroto.kandy.api.KandySdk.getServices().getAddressBook().a(request, new com.ixroto.kandy.api.services.a.StoredContactCallback()
		{
			@Override
			public void a(com.ixroto.kandy.api.services.a.StoredContact contactDetails)
			{
				LogManager.debug("FavoriteTable:addContact success " + contactDetails);
				ContentValues cv = new ContentValues();
				HashMap<UserId, ContentValues> map = new HashMap<>();
				// data_2 carries the user id string, which updateFavorites matches against stored
				// favorites so an existing row is updated instead of duplicated.
				cv.put("data_2", contact.getUserId() != null ? contact.getUserId().toString() : null);
				cv.put("data_1", contact.getName());
				cv.put("data_4", contactDetails.d());
				cv.put("userNativeId", contact.getContactId());
				cv.put("ContactDetailAction", contact.getCallType().toInt()); // the action picked for it, which its row (and the widget's) performs
				cv.put("ContactDetail", contact.getAccountName());
				// Keeping the reply value both in data_4 and as the contact's notes lets
				// deleteContact later find the service entry and the local row by the same value.
				contact.setNotes( contactDetails.d());
				map.put(contact.getUserId(), cv);
				// removeWhereRemoved is false, so adding this single entry never deletes other
				// favorites.
				updateFavorites(map, false);
				callback.onResult(true);
			}

			@Override
			public void a(int i, String s)
			{
				LogManager.error("FavoriteTable:addContact failed " + s);

				callback.onResult(false);
			}
		});
		return true;

	}

	/**
	 *
	 * @param map map of user ids to the values to store for them
	 * @param removeWhereRemoved remove stored favorites whose user id is not in the map
	 * @return always true
	 */
	public boolean updateFavorites(HashMap<UserId, ContentValues> map,boolean removeWhereRemoved ){
		// Stored favorites are read before the transaction and compared against each value set. A
		// value set updates an existing row when a stored user id equals its data_2 ignoring case;
		// otherwise it is inserted. A value set without data_2 is always inserted.
		LogManager.debug("FavoriteTable:updateFavorites");
		// Read before the transaction opens, so the update-or-insert choice below depends on the
		// rows present on entry, not on rows inserted earlier in this loop.
		final ArrayList<GsmContact> favList = getFavorites(null);
		final SQLiteDatabase db = getDatabase();
		db.beginTransaction();


        for(ContentValues contentValues : map.values()){

			boolean insert = true;
			String user = contentValues.getAsString("data_2");
			for(GsmContact fav: favList){
				final UserId favUserId = fav.getUserId();

				// Example: a value set with data_2 "ABC" matches a stored user id whose string is
				// "abc", so it goes to the update branch.
				if(user != null && favUserId != null && user.equalsIgnoreCase(favUserId.toString())){
					insert = false ;
					break;
				}
			}
			if(!insert){
				try
				{

					// An SQL error on one value set is only logged and the loop continues, so the
					// remaining value sets are still written.
					db.update(getTableName(), contentValues, "data_2" + "=?", new String[]{contentValues.getAsString(
							"data_2")});
				} catch (SQLException e)
				{
					LogManager.error("FavoriteTable:updateFavorites failed " + e);
				}
			} else{
				try
				{
					db.insert(getTableName(), null,
							contentValues);
				} catch (SQLException e)
				{
					LogManager.error("FavoriteTable:updateFavorites failed " + e);
				}
			}

		}

		// A stored favorite is removed when its UserId is not a key of map; HashMap lookup uses
		// UserId's equals and hashCode.
		if(removeWhereRemoved){
			ArrayList<GsmContact> removeThase = new ArrayList<>();
			for(GsmContact fav: favList) {
				if (!map.containsKey(fav.getUserId())){
					removeThase.add(fav);
				}
			}

			// Skipped when nothing is missing, which keeps an empty IN () list from being built.
			if(removeThase.size()>0){
				String[] args = new String[removeThase.size()];
				int index = 0;
				// With two favorites to remove the loop builds "data_2 IN (?,?,", and trimming the
				// last comma then appending ")" gives "data_2 IN (?,?)", with args holding their
				// user id strings in the same order.
				String where =  "data_2" +" IN (";
				for(GsmContact fav: removeThase) {
					args[index] = String.valueOf(fav.getUserId());
					where = where +"?,";
					index++;
				}
				where =  where.substring(0,where.length()-1);
				where = where + ")";

				LogManager.debug("FavoriteTable:updateFavorites remove remote that weherereomved " + args);
				delete2(db,where,args);
			}

		}
		// Marking success before endTransaction commits every insert, update and delete together,
		// and the refresh is sent only after that commit.
		db.setTransactionSuccessful();
		db.endTransaction();
		notifyFavoritesChanged();
		LogManager.debug("FavoriteTable:updateFavorites finished");

		return true;

	}

	/**
	 * Asks the comm connection to refresh when the application has one; without a connection the
	 * change stays only in the table.
	 */
	private static void notifyFavoritesChanged()
	{
		if( KandyApplication.getInstance().getCommConnection() != null )
			KandyApplication.getInstance().getCommConnection().refresh();
	}

	/**
	 * Only a row matching the user id, account name and action together is rewritten, and the new
	 * values also set native id, name and lookup key; getUserId() must not be null, since its
	 * string is read twice.
	 */
	public boolean updateContact(@NonNull GsmContact contact)
	{

		final SQLiteDatabase db = getDatabase();

		ContentValues cv = new ContentValues();
		cv.put("userNativeId", contact.getContactId());
		cv.put("ContactDetailAction", contact.getCallType().toInt());
		cv.put("ContactDetail", contact.getAccountName());
		cv.put("data_1", contact.getName());
		cv.put("data_2", contact.getUserId().toString());
		cv.put("data_3", contact.getLookupKey());

		final String selectionFavorite = "data_2" + "=?"
										 + " AND " + "ContactDetail" + "=?"
										 + " AND " + "ContactDetailAction" + "=? ";
		String params [] = {contact.getUserId().toString(), contact.getAccountName(),contact.getCallType().toInt()+""};
		int row = 0;
		try
		{
			row = db.update(getTableName(), cv, selectionFavorite, params);
			// The refresh is sent whenever the update runs without an SQL error, even when no row
			// matched.
			notifyFavoritesChanged();
		} catch (SQLException e)
		{
			LogManager.warning("FavoritesTable:updateContct " + "SQLException " + e);
			return false;
		}
		return row >0;

	}

	/**
	 * Runs deleteContact off the calling thread; AppConfig.useThreadPoolExecutor chooses
	 * AsyncTask's shared thread pool over its default serial executor.
	 */
	public void deleteContactAsync(@NonNull final GsmContact contact, @NonNull final ResultCallback callback){
		final AsyncTask<Void, Void, Void> mAsyncTask = new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{
				deleteContact(contact,callback);
				return null;
			}

			// Nothing happens on completion; the result goes to callback from inside
			// deleteContact.
			@Override
			protected void onPostExecute(Void aVoid)
			{
			}
		};

		if (AppConfig.useThreadPoolExecutor)
		{
			mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			mAsyncTask.execute();
		}
	}

	/**
	 * As deleteContact with a ResultCallback; the listener hears success with the contact's user id
	 * or an error.
	 */
	public void deleteContact(final GsmContact contact, final DatabaseAsyncActionListener listener){
		// Success reports String.valueOf of the user id, so a null id arrives as "null"; the error
		// code is always -1.
		deleteContact(contact, new ResultCallback() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					listener.dbActionCompletedSuccess(String.valueOf(contact.getUserId()));
				} else {
					listener.dbActionCompletedError(-1, "failed to delete favorite " + contact.getUserId());
				}
			}
		});
	}

	public void deleteContact(final GsmContact contact, final ResultCallback callback){
		LogManager.debug("FavoritesTable:deleteContact " + " contact.getServerID()=" + contact.getNotes() + " contact=" + contact);
		// When notes are missing they are recovered from data_4 of the first row whose data_2
		// equals the user id, and the contact's notes are set to that result even when no row is
		// found, leaving null.
		if(contact.getNotes()==null){
			// Query for the favorite that matches the given user id
			final UserId contactUserId = contact.getUserId();
			final String selectionFavorite = "data_2" + "=?";
			final String[] selectionArgsFavorite = (contactUserId != null)
					? new String[]{contactUserId.toString()}
					: new String[0];

			String notes = null;
			Cursor fringEventsCursor = query(getTableName(),
											 null,
											 selectionFavorite,
											 selectionArgsFavorite,
											 null);

			if(fringEventsCursor!= null ){
				if(fringEventsCursor.moveToFirst()){
					notes = fringEventsCursor.getString(fringEventsCursor.getColumnIndex("data_4"));
				}
				fringEventsCursor.close();
			}
			contact.setNotes(notes);
		}

		// The service delete goes first; the local row is removed only in its success reply, by
		// data_4 equal to the notes, so both sides are matched by the same value.
		com.ixroto.kandy.api.KandySdk.getServices().getAddressBook().a(contact.getNotes() , new com.ixroto.kandy.api.services.d.v()
		{
			@Override
			public void a()
			{
				SQLiteDatabase db = getDatabase();
				int rowsAffected = 0;
				try {
					String deleteCondition = "data_4" + "=?";
					String deleteConditionArgs[] = {contact.getNotes()};
					rowsAffected = db.delete(getTableName(), deleteCondition,deleteConditionArgs);
				} catch (SQLException e) {
					LogManager.warning("FavoritesTable:deleteContact "  + "SQLException " + e);
					callback.onResult(false);
					return;
				}

				LogManager.debug("FavoritesTable:deleteContact " + " rowsAffected=" + rowsAffected);
				// Success is reported even when no row matched, and callback runs before the
				// refresh is sent.
				callback.onResult(true);
				notifyFavoritesChanged();

			}

			@Override
			public void a(int i, String s) {
				// A failed service request leaves the local row in place.
				LogManager.warning("FavoritesTable:deleteContact onRequestFailed " + s + ". Response code: " + i);
				callback.onResult(false);
			}
		});

	}

	/**
	 * Delete a favorite object by action
	 *
	 * @param contactId    - the contact ID in the device Contact Book
	 * @param callType     - the action we want to delete
	 *
	 * @return true if we delete an object
	 */
	public boolean deleteContactAction(long contactId, @NonNull GsmContact.CallType callType)
	{
		final SQLiteDatabase db = getDatabase();

		// Both values go into the condition's expression, so delete below receives no separate
		// arguments.
		CompoundCondition compoundCondition = new CompoundCondition(LogicalOperator.AND,
																	new SimpleCondition(ComparisonOperator.EQUALS, "userNativeId", String.valueOf(contactId)),
																	new SimpleCondition(ComparisonOperator.EQUALS, "ContactDetailAction", String.valueOf(callType.toInt())));

		int rowsAffected;
		try
		{
			rowsAffected = db.delete(getTableName(), compoundCondition.toExpression(), null);

			notifyFavoritesChanged();


		} catch (SQLException e)
		{
			LogManager.warning("FavoritesTable:deleteContactAction "  + "SQLException " + e);
			return false;
		}

		// Widgets refresh only after a delete without SQL error, because the catch returns before
		// this point.
		CallActionHelper.updateWidgets();

		return rowsAffected > 0;
	}

	/**
	 * Get a list of the favorites stored inside the favorites table
	 *
	 * @param contacts ids of the contacts known locally; may be null
	 * @return An array that holds the contacts who are in the favorites table
	 */
	@NonNull
	public ArrayList<GsmContact> getFavorites(@Nullable HashSet<Integer> contacts) {

		// Query for all favorites
		Cursor fringEventsCursor = query(getTableName(),
									null,
									null,
									null,
									null);

		// Convert each cursor into gsm contact object
		ArrayList<GsmContact> contactList = new  ArrayList<GsmContact>();
		// A null cursor yields an empty list, never null.
		if(fringEventsCursor == null){
			return contactList;
		}

		while (fringEventsCursor.moveToNext())
		{
			GsmContact contact = null;

			// Obtain the user native Id
			long userId = fringEventsCursor.getLong(fringEventsCursor.getColumnIndex("userNativeId"));
			UserId fringUserId = null;

			// Read fring user Id
			{
				String userIdString = null;
				// Rows whose data_2 can't be turned into a UserId are skipped entirely by the
				// continue statements below.
				try {
					userIdString = fringEventsCursor.getString(fringEventsCursor.getColumnIndex("data_2"));
					if(userIdString != null){
						fringUserId = new UserId(userIdString);
					}
				} catch (NumberFormatException exception){
					LogManager.warning("FavoritesTable:getFavorites "  + "SQLException " + exception);
					continue;
				} catch (CallException e){
					LogManager.warning("FavoritesTable:getFavorites "  + "SQLException " + e);
					e.printStackTrace();
					continue;
				}
			}

			//Means that this is a fring user not from the contacts list
			if (userId < -1){
				// A native id below -1 marks a user without a device contact: createContact gets
				// true as its last argument, and the parsed user id is set even when it is null.
				contact = ContactFactory.createContact(userId, fringEventsCursor.getString(fringEventsCursor.getColumnIndex("data_1")),
													   GsmContact.CallType.fromInt(fringEventsCursor.getInt(fringEventsCursor.getColumnIndex("ContactDetailAction"))),
													   fringEventsCursor.getString(fringEventsCursor.getColumnIndex("ContactDetail")),
													   true);
				contact.setUserId(fringUserId);
				contactList.add(contact);

			} else {
				// default favorites
				LogManager.debug("FavoritesTable  ");
				boolean localContact = false;
				if(contacts != null){
					// Other rows are passed true only when contacts holds their native id; the
					// long is cast to int for the lookup, so 42L checks 42, and a null set gives
					// false for every row.
					localContact = contacts.contains((int)userId);
				}
				GsmContact tmp = ContactFactory.createContact(userId, fringEventsCursor.getString(fringEventsCursor.getColumnIndex("data_1")),
														  GsmContact.CallType.fromInt(fringEventsCursor.getInt(fringEventsCursor.getColumnIndex("ContactDetailAction"))),
														  fringEventsCursor.getString(fringEventsCursor.getColumnIndex("ContactDetail")),
														  localContact);
				contact = tmp;

					// A null data_2 keeps whatever user id createContact gave the contact.
					if (fringUserId != null){
						contact.setUserId(fringUserId);
					}
				// Only rows with a device contact get their lookup key from data_3.
				contact.setLookupKey(fringEventsCursor.getString(fringEventsCursor.getColumnIndex("data_3")));


					contactList.add(contact);

			}
			// Every listed contact, of either kind, gets data_4 as its notes.
			contact.setNotes(fringEventsCursor.getString(fringEventsCursor.getColumnIndex("data_4")));

		}
		fringEventsCursor.close();
		return contactList;
	}

	/**
	 * Test if there is a contact according to the given ID inside the favorites table
	 *
	 * @param contactId - the contact native ID
	 *
	 * @return true if the contact is in the table
	 */
	public boolean hasFavorite(long contactId) {

		// Query for favorite according to id

		Cursor fringEventsCursor = query(getTableName(),
									null,
									"userNativeId" + "=" + String.valueOf(contactId),
									null,
									null);

		// A null cursor counts as no favorite; otherwise any matching row makes the result true.
		if (fringEventsCursor == null) {
			return false;
		} else {
		    int rowCount = fringEventsCursor.getCount();
			fringEventsCursor.close();
			return rowCount > 0;
		}
	}

	/**
	 * Matches rows whose data_2 starts with the user's name and a colon: name "abc" gives the
	 * pattern "abc:%", so any stored id with that prefix counts; userId must not be null.
	 */
	public boolean hasFavoriteForUserId(UserId userId)
	{
		// Query for favorite according to user id

		Cursor fringEventsCursor = query(getTableName(),
										  null,
										  "data_2" + " LIKE ?",
										  new String[]{userId.getName() + ":%"},
										  null);

		if (fringEventsCursor == null)
		{
			return false;
		}
		else
		{
			int rowCount = fringEventsCursor.getCount();
			fringEventsCursor.close();
			return rowCount > 0;
		}
	}
/**
	 * Test if there is a contact according to the given ID inside the favorites table
	 *
	 * @param contactId - the contact native ID
	 * @param selectionDetail - favorite detail to check
	 *
	 * @return true if the contact is in the table
	 */
    public boolean hasFavoriteByDetail(long contactId, String selectionDetail) {


	    // ContactDetail is compared with LIKE, so % and _ in selectionDetail act as wildcards;
	    // both conditions are embedded in the expression and no arguments are bound.
	    SimpleCondition sCondition = new SimpleCondition(ComparisonOperator.LIKE,
                "ContactDetail", selectionDetail);

        SimpleCondition sCondition2 = new SimpleCondition(ComparisonOperator.EQUALS,
	                                                      "userNativeId", String.valueOf(contactId));

	    CompoundCondition cCondition = new CompoundCondition(LogicalOperator.AND, sCondition, sCondition2);

		boolean bResult;
		//Query for favorite according to id
		Cursor fringEventsCursor = query(getTableName(),
                                    null,
                                    cCondition.toExpression(),
                                    null,
                                    null);

		if (fringEventsCursor == null) {
			bResult = false;
		} else {
			long count;

			count = fringEventsCursor.getCount();
			bResult = count > 0;
			fringEventsCursor.close();
		}
		return bResult;
	}

	public boolean isActionInFavorites(@Nullable GsmContact contact, @NonNull GsmContact.CallType actionType)
	{
		boolean bResult;

		// A null contact returns true without querying the table.
		if (contact == null)
		{
			LogManager.debug("FringEventTable :: isActionInFavoritesForContact  contact is null ");
			return true;
		}

		//Query for favorite according to id
		Cursor fringEventsCursor = query(getTableName(),
										  null,
										  new CompoundCondition(LogicalOperator.AND,
																new SimpleCondition(ComparisonOperator.EQUALS, "userNativeId", "?"),
																new SimpleCondition(ComparisonOperator.EQUALS, "ContactDetailAction", "?"),
																new SimpleCondition(ComparisonOperator.EQUALS, "ContactDetail", "?")).toExpression(),
										  new String[]{String.valueOf(contact.getContactId()), String.valueOf(actionType.toInt()), contact.getAccountName()},
										  null);

		// Each condition is given "?" as its value, and the argument array lists contact id,
		// action and account name in the same order as the conditions, so the two must stay
		// aligned; a null cursor means not found.
		if (fringEventsCursor == null)
		{
			bResult = false;
		}
		else
		{
			long count;

			count = fringEventsCursor.getCount();
			bResult = count > 0;
			fringEventsCursor.close();
		}
		return bResult;
	}

	/**
	 * Update cached favorites name in the favorites table from given {@link GsmContact} hash table
	 *
	 * @param contactHashMap   Given GsmContact hash table to build based on
	 *
	 * @return                 "true" on success
	 */
	public boolean updateCachedNames(@Nullable HashMap<Long, GsmContact> contactHashMap){
		// A null map or a null cursor returns false before any transaction starts.
		if (contactHashMap == null) return false;

		// Query for all favorites
		final Cursor favoritesCursor = query(getTableName(),
									null,
									null,
									null,
									null);

		if (favoritesCursor == null) return false;

		final SQLiteDatabase sqLiteDatabase = getDatabase();
		boolean bResult = false;
		int rowsUpdated = 0;
		sqLiteDatabase.beginTransaction();

		String whereClause = "userNativeId";
		whereClause += " = ?";

		try
		{
			GsmContact contact;

			while (favoritesCursor.moveToNext()){

				long savedUserId = favoritesCursor.getLong(favoritesCursor.getColumnIndex("userNativeId"));
				String lookupKey = favoritesCursor.getString(favoritesCursor.getColumnIndex("data_3"));
				// A row's current id is its stored native id unless the lookup key resolves to a
				// non-negative contact id, which replaces it; a row stored as 12 whose key now
				// resolves to 40 is looked up in contactHashMap as 40.
				long currentUserId = savedUserId;
				if (lookupKey != null)
				{
					long contactId = GsmContact.findContactIdByLookup(lookupKey);
					if (contactId >=0)
					{
						currentUserId = contactId;
					}
				}

				contact = contactHashMap.get(currentUserId);
				if (contact != null){

					String cachedDisplayName = contact.getName();

					// Contacts missing from the map, or with a null name, leave their row
					// unchanged.
					if (cachedDisplayName != null){
						ContentValues cv = new ContentValues();
						cv.put("data_1", cachedDisplayName);
						// The row is still found by its saved id, so writing userNativeId moves it
						// to the current id along with the new name: saved 12 and current 40
						// rewrites the row from 12 to 40.
						cv.put("userNativeId",currentUserId);
						String sqlWhereParams[] = {Long.toString(savedUserId)};
						rowsUpdated += sqLiteDatabase.update(getTableName(), cv, whereClause, sqlWhereParams);
					}
				}
			}
			sqLiteDatabase.setTransactionSuccessful();
			// The result is true only when at least one row changed, and only then is the refresh
			// sent below.
			bResult = rowsUpdated > 0;

		}
		catch (Exception exception)
		{
			// Any exception skips setTransactionSuccessful, so endTransaction in the finally block
			// rolls back every update of this pass and false is returned.
			LogManager.debug("FringEventTable : failed to update cached name column from GsmContact hash ");
		}
		finally
		{
			// Close the cursor
			if (favoritesCursor != null)
				if (!favoritesCursor.isClosed())
					favoritesCursor.close();

			// End the transaction

			if (sqLiteDatabase != null)
				if (sqLiteDatabase.inTransaction())
					sqLiteDatabase.endTransaction();
		}
		if(bResult){
			notifyFavoritesChanged();
		}

		return bResult;
	}
}
