/*
 * Looks up countries in the COUNTRY table, joining COUNTRY_NAMES for localized names.
 * searchCountries works out a display language from the saved preference, the device locale and
 * feature configuration. It then returns an open cursor of countries whose localized name starts
 * with the filter. findCountryByNumber strips an international dialing prefix and matches the
 * leading digits against ITL_PHONE_PREFIX. The static lookupPhonePrefix gets this table from the
 * application's DatabaseHelper and maps a two-letter code to its phone prefix.
 */
package com.talsatix.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.talsatix.KandyApplication;
import com.talsatix.config.FeatureConfig;
import com.talsatix.log.LogManager;

import java.util.Locale;

public final class CountryTable extends BaseTable
{
	public CountryTable(DatabaseHelper databaseHelper)
	{
		super(databaseHelper);
	}

	@Nullable
	public final Cursor searchCountries(String countrySearchFilter)
	{
		SQLiteDatabase db = getReadableDatabase();

		StringBuilder query = new StringBuilder()
				.append("SELECT ")
				.append("a._id,")
				.append("TWO_LETTER_CODE,")
				.append("ITL_PHONE_PREFIX,")
				.append("COL_NAME")
				.append(" FROM COUNTRY ")
				.append("a LEFT JOIN ")
				.append("COUNTRY_NAMES ")
				.append("b ON ")
				.append("a._id=b.COL_COUNTRY_REF ")
				.append("WHERE COL_LOCALE=? AND COL_NAME LIKE ? ORDER BY COL_NAME");
		
		Cursor cursor = null;
		try
		{
			// The saved choice defaults to automatic, which means following the device language.
			String selectedLanguage = KandyApplication.getInstance().getStartPreferences().getString("USER_SELECTED_LANGUAGE","automatic");
			
			if ("automatic".equalsIgnoreCase(selectedLanguage)) {
				// In automatic mode the device language must appear in the configured supported
				// list; otherwise the configured default language is used.
				selectedLanguage = Locale.getDefault().getLanguage();
				boolean isSupported = false;
				for (String language : FeatureConfig.getStringList("supportedLangugaes")) {
					if (selectedLanguage.equalsIgnoreCase(language)) {
						isSupported = true;
						break;
					}
				}
				
				if (!isSupported)
					selectedLanguage = FeatureConfig.getString("localize_defaultLanguageISO");
			} else if (!isSupportedLocale(selectedLanguage)) {
				// An explicit choice is checked against the locales actually present in
				// COUNTRY_NAMES rather than against the configured list.
				selectedLanguage = FeatureConfig.getString("localize_defaultLanguageISO");
			}
			
			// Final guard: the chosen language must have rows in COUNTRY_NAMES, otherwise en is
			// used. A device language that is in the configured list but absent from the table
			// therefore still ends up as en.
			final String currentLocale = isSupportedLocale(selectedLanguage) ? selectedLanguage : "en";

			// The filter becomes a prefix pattern, so Ger matches names starting with Ger, and a
			// null filter becomes the literal text null%. The returned cursor stays open and the
			// caller must close it.
			cursor = db.rawQuery(query.toString(), new String[] {currentLocale, countrySearchFilter + "%"});
		}
		catch (Exception e)
		{
			LogManager.logger.error("Error while searching for a searchFilter from DB." +
					" Original # = " + countrySearchFilter +
					" Exception=" + e.toString());
			e.printStackTrace();
			cursor = null;
		}

		return cursor;
	}
	
	/**
	 * True when at least one COUNTRY_NAMES row carries the given locale; a fresh query runs on
	 * every call.
	 */
	private boolean isSupportedLocale(String isoCode) {
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cur;
		
		StringBuilder query = new StringBuilder()
				.append("SELECT * FROM ")
				.append("COUNTRY_NAMES WHERE COL_LOCALE=?");
		
		cur = db.rawQuery(query.toString(), new String[] {isoCode});
		
		if (cur == null)
			return false;
		
		if (cur.getCount() == 0) {
			cur.close();
			return false;
		} else {
			cur.close();
			return true;
		}
	}

	// ++ Table interface.
	@Override
	@NonNull
	public final String getTableName()
	{
		return "COUNTRY";
	}

	@Override
	@NonNull
	protected final String getTableColumns()
	{
		return "TWO_LETTER_CODE TEXT, ITL_PHONE_PREFIX TEXT, FULL_CODE TEXT";
	}
	// -- end

	
	@Nullable
	public final CountryInfo findCountryByNumber(@NonNull String phone)
	{
		String phoneNumberWithoutPlus;
		/*
		 * Firstly check for phone number with international format.
		 */
			
		if (TextUtils.isEmpty(phone))
		{
			return null;
		}

		// Only numbers in international form are handled: a leading +, 011 or 00 is removed. Any
		// other number returns null without touching the database.
		boolean startedWithPlus = phone.startsWith("+");
		boolean started00 = phone.startsWith("00");
		boolean started011 = phone.startsWith("011");
		if (startedWithPlus)
		{
			phoneNumberWithoutPlus = phone.substring(1);
		}
		else if (started011)
		{
				phoneNumberWithoutPlus = phone.substring(3);
		}
		else if (started00)
		{
			phoneNumberWithoutPlus = phone.substring(2);
		}
		else
		{
			return null;
		}

		SQLiteDatabase db = getReadableDatabase();

		try
		{
			Cursor cursor = null;
			int substringStart = 0;
			// Try the longest prefix first (up to 4 digits), then shorter ones
			int substringEnd = Math.min(phoneNumberWithoutPlus.length(), 4);
			// Example: +4930123 becomes 4930123, and the queries try 4930, 493, 49 and 4 in turn,
			// stopping at the first prefix found in the table. An empty remainder, as for the
			// input +, skips the loop and returns null.
			for (; substringEnd > 0; --substringEnd)
			{
				cursor = db.rawQuery(
						"SELECT * FROM COUNTRY WHERE ITL_PHONE_PREFIX = ?",
						new String[] { phoneNumberWithoutPlus.substring(substringStart,
								substringEnd) });
				// When several countries share a prefix, the last row of the result is the one
				// returned.
				if (cursor.moveToLast())
				{
					CountryInfo country = new CountryInfo(
							cursor.getString(cursor.getColumnIndex("ITL_PHONE_PREFIX")),
							cursor.getString(cursor.getColumnIndex("TWO_LETTER_CODE")));
					cursor.close();
					return country;
				}
				else
				{
					cursor.close();
				}
			}

			if (cursor != null)
			{
				cursor.close();
			}

			return null;
		}
		catch (Exception e)
		{
			LogManager.logger.error("getCountry Error while searching for a searchFilter from DB." +
					" Original # = " + phoneNumberWithoutPlus +
					" Exception=" + e.toString());
			e.printStackTrace();

			return null;
		}
	}

	@Nullable
	private String getPhonePrefixForCode(String CountryCode)
	{
		// Get the underlying database for reading
		SQLiteDatabase db = getReadableDatabase();
		final String query = "SELECT ITL_PHONE_PREFIX FROM COUNTRY WHERE TWO_LETTER_CODE = ?";
		

		Cursor cursor = null;

		try
		{
			// Returns the prefix from the first row with this two-letter code. It returns null
			// when there is no such row or the query fails.
			cursor = db.rawQuery(query, new String[] {CountryCode});

			if (cursor.moveToFirst())
			{
				String prefix = cursor.getString(cursor.getColumnIndex("ITL_PHONE_PREFIX"));
				cursor.close();
				return prefix;
			}
			else
			{
				cursor.close();
				if (cursor != null)
				{
					cursor.close();
				}
				return null;
			}
		}
		catch (Exception e)
		{
			LogManager.logger.error("getPhonePrefixFromTwoLetterCode Exception=" + e.toString());
			e.printStackTrace();
			return null;
		}
	}

    @Nullable
	public static String lookupPhonePrefix(String CountryCode)
	{
		// Load the country prefix
		DatabaseHelper dbHelper = KandyApplication.getInstance().getDataBase();
		// Without a database helper, the configured default prefix is returned and no query is
		// made.
		if (dbHelper == null)
		{
			LogManager.logger.debug("CountrysTable:getPrefixFromCountryLetters db is null returning default");
			return FeatureConfig.getString("default_country_phone_prefix");
		}

		CountryTable table = (CountryTable) dbHelper.getTable("COUNTRY");

		if (table == null)
		{
			// A missing COUNTRY table triggers one reload and one retry; if the table is still
			// missing, the result is null.
			KandyApplication.getInstance().getDataBase().reloadCountriesTable();
			//TODO: Error handling
			table = (CountryTable) dbHelper.getTable("COUNTRY");
			if (table == null)
			{
				return null;
			}
		}

		return table.getPhonePrefixForCode(CountryCode);
	}

	/**
	 * Holds a match from findCountryByNumber: the prefix as stored in ITL_PHONE_PREFIX and the
	 * two-letter country code.
	 */
	public static final class CountryInfo
	{
		public String phonePrefix;
		public String countryCode;

		public CountryInfo(String prefix, String code)
		{
			phonePrefix = prefix;
			countryCode = code;
		}
	}
}
