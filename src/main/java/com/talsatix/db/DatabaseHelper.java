/*
 * Creates, upgrades and reaches the app's SQLite database through one shared instance that holds a
 * fixed, ordered list of table objects, each giving its name, create statement and per-version
 * alter statements. Creation builds every table in list order and then fills the country tables
 * from a bundled raw file. Upgrades walk version thresholds from newest to oldest, so an old
 * database passes through several blocks in one call. The static helpers run each statement alone
 * and log SQL failures instead of throwing, so one failed statement never stops the rest.
 */
package com.talsatix.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.R;
import com.talsatix.contacts.db.phones.EventsTable;
import com.talsatix.query.migration.DatabaseMigration;
import com.talsatix.event.EventTable;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Vector;

import static com.talsatix.log.LogManager.logger;

public final class DatabaseHelper extends SQLiteOpenHelper
{
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, which picks the
	 * steps in onUpgrade below.
	 */
	private static final int DATABASE_VERSION = 26;

	@Nullable
	private static DatabaseHelper instance;

	/**
	 * Filled once in the constructor; its order is the order tables are created, altered and
	 * dropped in every loop below.
	 */
	@NonNull
    private Vector<DbTable> tables = new Vector<>(1);

	@Override
	public final void onConfigure(@NonNull SQLiteDatabase db)
	{
		// Foreign keys are off by default in SQLite and must be enabled per connection, before the
		// sticker item table's reference to the package table is enforced.
		db.setForeignKeyConstraintsEnabled(true);
		super.onConfigure(db);
	}

    private DatabaseHelper(Context context, String name)
    {
        super(context, name, null, DATABASE_VERSION);

		logger.info("SessionDataBase:SessionDataBase Version " + DATABASE_VERSION);

		// Packages come before items because items declare a foreign key to Sticker_Package_Table.
		tables.add(new StickerPackageTable(this));
		tables.add(new StickerItemTable(this));

		tables.add(new LegacyContactsTable(this));
        tables.add(new SelfTable(this));
		tables.add(new InvitationPromptsTable(this));
		tables.add(new EventsTable(this));
		tables.add(new CountryTable(this));
		tables.add(new CountryNamesTable(this));
		tables.add(new FavoritesTable(this));

		tables.add(new EventContactsTable(this));
		tables.add(new GroupsTable(this));
		tables.add(new ContactCallServiceTable(this));
		tables.add(new FringContactsTable(this));
		tables.add(new AlienContactsPhonesTable(this));

        tables.add(new ContactsTable(this));


		tables.add(new DidTable(this));

		tables.add(new ContactDidTable(this));

		tables.add(new ContactsPrefsTable(this));
    }

    @Nullable
	public static DatabaseHelper getInstance(Context context, String name)
	{
		// Created lazily without locking; once an instance exists, later calls return it and
		// ignore the context and name passed in.
		if(instance == null)
		{
			instance = new DatabaseHelper(context, name);
		}
		return instance;
	}

    @Override
    public final void onCreate(@NonNull SQLiteDatabase db)
    {

		logger.verbose("SessionDataBase: onCreate");

		for(int i = 0; i< tables.size(); i++)
		{
			logger.verbose("SessionDataBase: onCreate " + tables.get(i));
			createTable(db, tables.get(i));
		}
		logger.info("SessionDataBase: started to load db ");
        // Countries load only after every table exists, since rows go into COUNTRY and
        // COUNTRY_NAMES.
        loadCountries(db);
		logger.info("SessionDataBase: end to load db ");
    }

	@Override
	public final void onUpgrade(@NonNull SQLiteDatabase db, int currVersion, int newVerison)
	{
		logger.verbose("SessionDataBase: onUpgrade");
		// Blocks are independent and not else-chained: for an old version 22 database, the events
		// alter (below 26), the Did tables (below 24) and the migration (below 23) all run, in
		// that order.
		if(currVersion < 26){
			for(int i = 0; i < tables.size(); i++){
				if(tables.get(i).getTableName().equals(EventsTable.eventsTable)){
					alterTable(db, tables.get(i), currVersion);
				}
			}
		}
		// version 24 add did and contact did table changes.
		if (currVersion < 24)
		{
			for (int i = 0; i< tables.size(); i++ )
			{
				if (tables.get(i).getTableName().equals("Did_Table") || tables.get(i).getTableName().equals("Contact_Did_Table"))
				{
					createTable(db, tables.get(i));
				}
			}
		}

		// A version 22 or older database reaches this migration; 23 and newer skip it.
		if (currVersion < 23)
			DatabaseMigration.migrate(this, db);


		if(currVersion < 21)
		{
			for (int i = 0; i < tables.size(); i++)
			{
				if (tables.get(i).getTableName().equals("Sticker_Package_Table") || tables.get(i).getTableName().equals("Sticker_Item_Table"))
				{
					createTable(db, tables.get(i));
				}
			}
		}
		if (currVersion < 21)
		{
			for (int i = 0; i < tables.size(); i++)
			{
				if (tables.get(i) instanceof GroupsTable)
					createTable(db, tables.get(i));
				else if (tables.get(i) instanceof EventTable)
					alterTable(db, tables.get(i), currVersion);
			}
		}

		if (currVersion < 20)
		{
			for (int i = 0; i < tables.size(); i++)
			{
				if (tables.get(i).getTableName().equals("Fring_Contacts_Table"))
					alterTable(db, tables.get(i), currVersion);
			}
		}


		if (currVersion < 19)
		{
			for (int i = 0; i < tables.size(); i++)
			{
				if (tables.get(i).getTableName().equals("contacts_prefs"))
					createTable(db, tables.get(i));
			}
		}

		// The outer range already implies the inner check; versions 13 to 17 get fresh country
		// tables here, dropped first so reloaded rows are not duplicated.
		if (currVersion < 18 && currVersion >= 13)
		{
			if (currVersion < 18)
			{
				for (int i = 0; i < tables.size(); i++)
				{
					if (tables.get(i).getTableName().equals("COUNTRY") || tables.get(i).getTableName().equals("COUNTRY_NAMES"))
					{
						dropTable(db, tables.get(i));
						createTable(db, tables.get(i));
					}
				}
				loadCountries(db);
			}
		}

		// Example: version 15 reaches the upgradeForVersion16Updates branch, 13 reaches the
		// alter-everything branch, and 14 or anything below 13 takes the final else, which clears
		// data tables and reloads countries again.
		if (currVersion < 18)
		{
			if (currVersion >= 16)
			{
				if (currVersion < 18)
				{
					for (int i = 0; i < tables.size(); i++)
					{
						if (tables.get(i).getTableName().equals("Contacts_Table_v1"))
						{
							dropTable(db, tables.get(i));
							createTable(db, tables.get(i));
						}
					}
				}
			}
			else if (currVersion == 15)
			{
				upgradeForVersion16Updates(db);
			}
			else if (currVersion == 13)// upgraded version for the new clients
			{
				logger.debug("SessionDataBase: upgradeForNewClients");

				// For version 13 the Fring contacts table is created and then every table gets its
				// version 13 alter statements, all in one transaction.
				db.beginTransaction();
				for (int i = 0; i < tables.size(); i++)
				{
					if (tables.get(i).getTableName().equals("Fring_Contacts_Table"))
						createTable(db, tables.get(i));

					alterTable(db, tables.get(i), currVersion);
				}
				db.setTransactionSuccessful();
				db.endTransaction();
				logger.debug("SessionDataBase: upgradeForNewClients finished");

				// Version 13 also needs the version 16 changes, so it chains into the same step
				// used for version 15.
				upgradeForVersion16Updates(db);
			}
			else
			{
				recreateTables(db);

				for (int i = 0; i < tables.size(); i++)
				{
					if (tables.get(i).getTableName().equals("COUNTRY") || tables.get(i).getTableName().equals("COUNTRY_NAMES"))
					{
						dropTable(db, tables.get(i));
						createTable(db, tables.get(i));
					}
				}


				logger.info("SessionDataBase: started to load db ");
				loadCountries(db);
				logger.info("SessionDataBase: end to load db ");

			}
		}
	}

	private void upgradeForVersion16Updates(@NonNull SQLiteDatabase db){

		logger.debug("SessionDataBase: upgradeForVersion16Updates");

		SharedPreferences.Editor edit = KandyApplication.getInstance().getStartPreferences().edit();
		// The flag is written with commit so it is stored before the table work below runs.
		edit.putBoolean("frings_events_table_needs_update", true);
		edit.commit();


		for(int i=0;i<tables.size();i++)
		{
			if(tables.get(i).getTableName().equals("Alien_Contacts_Phones_Table"))
			{
				createTable(db,tables.get(i));
				// Only the first table with this name is created.
				break;
			}
		}
		logger.debug("SessionDataBase: upgradeForVersion16Updates done");
	}


    public final void reloadCountriesTable()
    {
		logger.verbose("SessionDataBase:reloadCountriesTable");

        SQLiteDatabase db = getWritableDatabase();

        for(int i=0;i<tables.size();i++)
        {
            if(tables.get(i).getTableName().equals("COUNTRY"))
            {
				// COUNTRY_NAMES rows store COUNTRY row ids, so names are dropped before COUNTRY
				// and created after it, then both are refilled.
				DbTable names = getTable("COUNTRY_NAMES");
				if (names != null)
					dropTable(db, names);
                dropTable(db, tables.get(i));
                createTable(db, tables.get(i));
				if (names != null)
					createTable(db, names);
				loadCountries(db);
                break;
            }
        }
    }

    // Drops the given table.
	private static void dropTable(@NonNull SQLiteDatabase db, @NonNull DbTable t)
	{
		try
		{
			// Runs whatever statement getKeyColumn returns; a failure is logged and the caller
			// continues with the next step.
			db.execSQL(t.getKeyColumn());
		}
		catch (SQLException ex)
		{
			logger.warning("SessionDataBase:deleteTAble failed " + t.getTableName() + " " + ex);
		}
	}

    private static void createTable(@NonNull SQLiteDatabase db, @NonNull DbTable t)
    {
		try
		{
			// A failure here, for example when the table already exists, is only logged.
			db.execSQL(t.getSchema());
		}
		catch (SQLException ex)
		{
			logger.warning("SessionDataBase:createTable failed " + t.getTableName() + " " + ex);
		}
    }

    private static void alterTable(@NonNull SQLiteDatabase db, @NonNull DbTable t, int currVerison)
    {
        // A null list means this table has nothing to change for that version; each statement runs
        // on its own so one failing does not skip the others.
        Vector<String> columnList = t.getColumnValues(currVerison);
		if(columnList != null)
		{
			Iterator<String> columns = columnList.iterator();
			while(columns.hasNext())
			{
				try {
					db.execSQL(columns.next());
				}
				catch (SQLException ex)
				{
					logger.warning("SessionDataBase:alterTable failed " + t.getTableName() + " " + ex);
				}
			}
		}
    }

	public final void resetTables(){
		// Uses the writable database outside onUpgrade, so rows in every table other than the
		// phones and country tables are lost.
		SQLiteDatabase dbHandler = getWritableDatabase();
		recreateTables(dbHandler);
	}

	/**
	 * ! Attention on change here.
	 * Drops and recreates every table except Phones_Table, COUNTRY and COUNTRY_NAMES.
	 * Executed during {@link com.talsatix.db.DatabaseHelper#onUpgrade(SQLiteDatabase, int, int)} and {@link #resetTables()}.
	 *
	 * @param db writeableDb
	 */
	private void recreateTables(@NonNull SQLiteDatabase db)
	{
		long start = System.currentTimeMillis();
		logger.info("SessionDataBase: Cleanning DB");

		for (int i = 0; i < tables.size(); i++)
		{
			if (!tables.get(i).getTableName().equals("Phones_Table")
					&& !tables.get(i).getTableName().equals("COUNTRY")
					&& !tables.get(i).getTableName().equals("COUNTRY_NAMES"))
			{
				dropTable(db, tables.get(i));
				createTable(db, tables.get(i));
			}
		}
		logger.info("Finished Cleanning DB(" + (System.currentTimeMillis() - start) + " ms.)");
	}

	public final void recreateTable(@NonNull SQLiteDatabase db, String id)
	{
		logger.info("SessionDataBase: Cleanning DB");
		for (int i = 0; i < tables.size(); i++)
		{
			if (tables.get(i).getTableName().equals(id))
			{
				try
				{
					// Nothing happens for a table that reports it is not ready; a matching name
					// that is not ready leaves the table untouched.
					if(tables.get(i).isReady())
					{
						db.execSQL(tables.get(i).getKeyColumn());
						db.execSQL(tables.get(i).getSchema());
					}
				}
				catch (SQLException ex)
				{
					logger.warning("Failed to create table mTables.get(i).getName() " + ex);
				}
			}
		}
		logger.info("Finished creating table");
	}

    @Nullable
	public final DbTable getTable(String name)
	{
		DbTable result = null;
		for(int i=0;i<tables.size();i++)
		{
			 result = tables.get(i);
			// Linear search by exact name; returns null when no table matches.
			if (result.getTableName().equals(name))
			{
				return result;
			}
		}

		return null;
	}

	private static void loadCountries(@NonNull SQLiteDatabase db)
	{
		// All country rows go in one transaction: any exception skips setTransactionSuccessful, so
		// endTransaction rolls back every insert from this call.
		db.beginTransaction();

		DataInputStream in = null;
		InputStreamReader isr = null;
		BufferedReader br = null;

		try
		{
			in = new DataInputStream(KandyApplication.getInstance().getAppContext().getResources().openRawResource(R.raw.phone_codes));
			isr = new InputStreamReader(in, "ISO8859_1");
			br = new BufferedReader(isr);

			// The first line lists locales separated by commas; empty entries are dropped, and a
			// null line from an empty file throws and rolls back.
			String locals_str = br.readLine();
			Vector<String> locals = new Vector<>();
			String[] tmpLocals = locals_str.split(",");

			for (String curLocal : tmpLocals)
			{
				if (!TextUtils.isEmpty(curLocal))
				{
					locals.add(curLocal);
				}
			}

			locals_str = br.readLine();

			ContentValues ct = new ContentValues();
			ContentValues cntct = new ContentValues();

			while (locals_str != null)
			{
				// Each later line holds the two-letter code, full code and phone prefix, then one
				// name per locale in header order: with three locales, names come from fields 3, 4
				// and 5. A shorter line throws and rolls back everything.
				String[] strLine = locals_str.split(",");

				ct.clear();
				ct.put("TWO_LETTER_CODE", strLine[0].toUpperCase());
				ct.put("FULL_CODE", strLine[1]);
				ct.put("ITL_PHONE_PREFIX", strLine[2]);

				// The returned row id links each name row to its country.
				long countryId = db.insert("COUNTRY", null, ct);
				ct.clear();

				int localID = 0;

				for (String local : locals)
				{
					// cntct is not cleared, but every loop sets all three keys, so no value
					// carries over from the previous row.
					cntct.put("COL_COUNTRY_REF", countryId);
					cntct.put("COL_LOCALE", local);
					cntct.put("COL_NAME", strLine[3 + localID]);
					localID++;
					db.insert("COUNTRY_NAMES", null, cntct);
				}

				locals_str = br.readLine();
			}

			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{//Catch exception if any
			logger.error("Error while paring countries file" + e.toString());
			e.printStackTrace();
		}
		finally
		{
			// Ends the transaction before closing readers, so it finishes even if closing throws.
			db.endTransaction();
			try
			{

				if (br != null)
				{
					br.close();
				}
				if (isr != null)
				{
					isr.close();
				}
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
