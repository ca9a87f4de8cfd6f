/*
 * Writes a non-user contact's phones through AlienContactsPhonesTable's static insert and update
 * on the app's writable database and reads them back by contact id.
 */
package com.talsatix.db;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.PhoneContactDetail;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.dto.AlienContactPhoneDTO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashSet;

/** Phone numbers of a synced contact that is not an app user. */
@RunWith(RobolectricTestRunner.class)
public class AlienContactsPhonesTableTest {

    /**
     * Builds a DTO for contact row "7" with each given number as a MOBILE entry.
     */
    private static AlienContactPhoneDTO contact(String... numbers) {
        AlienContactPhoneDTO dto = new AlienContactPhoneDTO();
        dto.contactRowId = "7";
        dto.userId = new UserId("ann@standin.test", TServiceId.EOFServiceId).toString();
        dto.phoneNumbers = new ArrayList<>();
        for (String number : numbers) {
            dto.phoneNumbers.add(new PhoneContactDetail(number, GsmContact.PhoneType.MOBILE, false, null));
        }
        return dto;
    }

    @Test
    public void updateKeepsEachOfTheContactsNumbers() {
        AlienContactsPhonesTable table = (AlienContactsPhonesTable) KandyApplication.getInstance().getDataBase().getTable("Alien_Contacts_Phones_Table");
        SQLiteDatabase db = KandyApplication.getInstance().getDataBase().getWritableDatabase();
        AlienContactsPhonesTable.insertPhones(contact("2025550141"), db);
        // The update repeats the inserted number and adds one more; both must be found afterwards.
        AlienContactsPhonesTable.updatePhones(contact("2025550141", "2025550142"), db);
        // Numbers are collected in a set, so the count of 2 checks distinct numbers, and a
        // repeated row for the first number would not change it.
        HashSet<String> stored = new HashSet<>();
        for (PhoneContactDetail phone : table.getPhonesByContactId(7)) {
            stored.add(phone.number);
        }
        assertEquals(2, stored.size());
    }
}
