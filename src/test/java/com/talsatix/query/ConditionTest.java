/*
 * Builds an AND of two equality conditions, checks the SQL text it renders, then runs that text on
 * an in-memory SQLite table with one bound argument.
 */
package com.talsatix.query;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The favourites lookup selects by a condition whose "?" values come as query arguments. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConditionTest {

    @Test
    public void placeholdersBindAndLiteralsAreQuoted() {
        String where = new CompoundCondition(LogicalOperator.AND,
                new SimpleCondition(ComparisonOperator.EQUALS, "userNativeId", "?"),
                new SimpleCondition(ComparisonOperator.EQUALS, "ContactDetail", "O'Brien")).toExpression();
        // The apostrophe in the literal is doubled inside single quotes, while the "?" stays bare
        // so SQLite binds it.
        assertEquals(" (userNativeId = ?) AND (ContactDetail = 'O''Brien') ", where);

        // A null path gives a database held in memory only.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE fav (userNativeId INTEGER, ContactDetail TEXT)");
        // Both rows share the name, so only the bound id can tell them apart.
        db.execSQL("INSERT INTO fav VALUES (7, 'O''Brien'), (8, 'O''Brien')");
        Cursor c = db.query("fav", null, where, new String[]{"7"}, null, null, null);
        // One row proves the quoted literal matched and the argument "7" filled the placeholder.
        assertEquals(1, c.getCount());
        c.close();
        db.close();
    }
}
