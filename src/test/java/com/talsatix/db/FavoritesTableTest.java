/*
 * Exercises FavoritesTable.updateFavorites and getFavorites on the app database, and the name
 * order that ContactsManager.NAME_COMPARATOR gives favorites.
 */
package com.talsatix.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.TServiceId;
import com.talsatix.UserId;
import com.talsatix.contacts.ContactsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/** Favorites synced into the app DB; a sync without a stored favorite drops it. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTableTest {

    /**
     * Builds the sync input keyed by UserId, with the id string under data_2, the name under
     * data_1 and a fixed userNativeId of -7 for each entry.
     */
    public static HashMap<UserId, ContentValues> favorites(String... names) {
        HashMap<UserId, ContentValues> map = new HashMap<>();
        for (String name : names) {
            UserId id = new UserId(name, TServiceId.EOFServiceId);
            ContentValues cv = new ContentValues();
            cv.put("data_2", id.toString());
            cv.put("data_1", name);
            cv.put("userNativeId", -7);
            map.put(id, cv);
        }
        return map;
    }

    @Test
    public void syncStoresFavoritesAndRemovesTheDroppedOnes() {
        FavoritesTable table = (FavoritesTable) KandyApplication.getInstance().getDataBase().getTable("Favorites_Table");
        table.updateFavorites(favorites("ann@standin.test", "bob@standin.test"), false);
        // The first sync adds both. The second, with true and only bob, is expected to leave just
        // bob, so true makes the sync drop stored favorites missing from the map.
        table.updateFavorites(favorites("bob@standin.test"), true);
        List<GsmContact> stored = table.getFavorites(null);
        assertEquals(1, stored.size());
        assertEquals("bob@standin.test", stored.get(0).getUserId().getName());
    }

    /** The favorites list puts Latin names first, then other scripts, then empty names. */
    @Test
    public void favoritesListLatinNamesBeforeOtherScriptsAndEmptyNamesLast() {
        // A TreeSet drops any element its comparator ranks equal to one already present, so all
        // three names must compare as distinct for the list to hold three.
        TreeSet<GsmContact> sorted = new TreeSet<>(ContactsManager.NAME_COMPARATOR);
        for (String name : new String[]{"", "\u042e\u0440\u0438\u0439", "Ann"}) {
            GsmContact contact = new GsmContact();
            contact.setFringName(name);
            sorted.add(contact);
        }
        List<String> names = new ArrayList<>();
        for (GsmContact contact : sorted) {
            names.add(contact.getDisplayName());
        }
        assertEquals(Arrays.asList("Ann", "\u042e\u0440\u0438\u0439", ""), names);
    }
}
