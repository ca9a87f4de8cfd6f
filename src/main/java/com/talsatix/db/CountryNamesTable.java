/*
 * Declares the COUNTRY_NAMES table of localized country names; each row is tagged with a locale
 * and tied to a COUNTRY row through COL_COUNTRY_REF.
 */
package com.talsatix.db;

import android.support.annotation.NonNull;

public final class CountryNamesTable extends BaseTable
{
	public CountryNamesTable(DatabaseHelper databaseHelper)
	{
		super(databaseHelper);
	}

	// ++ Table interface.
	@Override
	@NonNull
	public final String getTableName()
	{
		return "COUNTRY_NAMES";
	}

	@Override
	@NonNull
	protected final String getTableColumns()
	{
		return "COL_LOCALE TEXT, COL_NAME TEXT, COL_COUNTRY_REF LONG";
	}
	// -- end
}
