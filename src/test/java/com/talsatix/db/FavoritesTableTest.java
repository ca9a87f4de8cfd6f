package com.talsatix.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.talsatix.GsmContact;
import com.talsatix.KandyApplication;
import com.talsatix.TServiceId;
import com.talsatix.UserId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;

/** Favorites synced into the app DB; a sync without a stored favorite drops it. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTableTest {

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
        table.updateFavorites(favorites("bob@standin.test"), true);
        List<GsmContact> stored = table.getFavorites(null);
        assertEquals(1, stored.size());
        assertEquals("bob@standin.test", stored.get(0).getUserId().getName());
    }
}
