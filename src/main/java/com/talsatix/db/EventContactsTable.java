/*
 * Defines the event contacts table's columns and upgrade clauses, and extends insert: before a
 * group participant's row is stored, a participant whose contact has no device id but does have
 * phone entries is first added to the contacts table, and that contact is marked unbuilt when the
 * add succeeds.
 */
package com.talsatix.db;

import android.database.SQLException;
import android.support.annotation.NonNull;

import com.talsatix.GroupParticipant;
import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.contacts.ContactsManager;
import com.talsatix.dto.ContactDTO;

public final class EventContactsTable extends BaseTable
{
	public EventContactsTable(DatabaseHelper dbHelper) {
		super(dbHelper);
	}

	@NonNull
	@Override
	public final String getTableName() {
		return "Event_Contacts_Table";
	}

	@NonNull
	@Override
	protected final String getTableColumns() {
		return  "user_Id TEXT, " +
				"event_id TEXT , " +
				"cached_display_name TEXT , " +
				"data_1 TEXT, " +
				"data_2 TEXT, " +
				"data_3 TEXT, " +
				"data_4 TEXT, " +
				"cached_phone_number TEXT " ;
	}

	@NonNull
	@Override
	protected final String[] getUpgradeColumns(int oldVersion)
	{
		// Every oldVersion gets the same four ADD COLUMN clauses; the argument is not read.
		return new String[]{" ADD COLUMN data_1 text",
		                    " ADD COLUMN data_2 text",
		                    " ADD COLUMN data_3 text",
		                    " ADD COLUMN data_4 text"};
	}

	@Override
	public final long insert(@NonNull DbRecord record) throws SQLException, IllegalStateException
	{
		FringContactsTable fringContactsTable = (FringContactsTable)KandyApplication.getInstance().getDataBase().getTable("Fring_Contacts_Table");
		GroupParticipant groupParticipant = (GroupParticipant)record;
		GsmContact contact = ContactsManager.getContactByUserId(groupParticipant.getUserId(), ContactsManager.ContactBuildMode.IF_NOT_BUILT);
		// Only a negative contact id with phone entries triggers the add, while super.insert runs
		// in every case; the record must be a GroupParticipant for the cast above to succeed.
		if(contact.getContactId()<0 && contact.getPhoneEntries().size() >0){
			if(fringContactsTable.addContactIfAbsent(new ContactDTO(groupParticipant.getProfileName(), groupParticipant.getUserId( ))))
				contact.markUnbuilt();
		}

		return super.insert(record);

	}

}
