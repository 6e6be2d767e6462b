/*
 * Builds the database through DB.getWritableDatabase on the Robolectric application and checks it
 * with SQL queries. It looks for each expected table in sqlite_master. It then counts rows with
 * the count helper and compares those counts with the lengths of the string-array resources the
 * rows are seeded from. It also checks that the stored icon indexes stay within the Constants icon
 * arrays.
 */
package com.sellevan.pregnancy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** A fresh pregnancy.db: every table, SETT's single row, SPR and LIST seeded from the arrays. */
@RunWith(RobolectricTestRunner.class)
public class DbTest {

    /**
     * Reads column 0 of the first row, so it fits aggregate queries such as COUNT(*), which always
     * return exactly one row.
     */
    private static int count(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void freshDatabaseHoldsAllTablesAndTheSeededLists() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DB(context).getWritableDatabase();
        Set<String> tables = new HashSet<>();
        // Extra tables in sqlite_master do not matter, because each expected name is only checked
        // for membership.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        for (String t : new String[]{"BUDGET", "SETT", "NOTIFI", "DIARY", "POLL", "SPR", "CONTRA", "KICK", "KEGEL",
                "LIST", "LIKE_MUSIC", "BABY_NAMES", "BOOKMARK", "ART_LIKE", "LIKE_FORUM", "LIKE_POST", "FORUM",
                "FORUM_NOTIFI", "LOG_NOTIFI"})
            assertTrue(t, tables.contains(t));

        assertEquals(1, count(db, "SELECT COUNT(*) FROM SETT"));
        // The two arrays pair by index: VID 1 with R.array.pill, 2 with symp, and so on up to 7
        // with budget. VID 6 is not checked here.
        int[] vids = {1, 2, 3, 4, 5, 7};
        int[] arrays = {R.array.pill, R.array.symp, R.array.event, R.array.mood, R.array.sport, R.array.budget};
        for (int i = 0; i < vids.length; i++)
            assertEquals(context.getResources().getStringArray(arrays[i]).length,
                    count(db, "SELECT COUNT(*) FROM SPR WHERE VID=" + vids[i]));
        // Icons index Constants.icons (symptoms), icons2 (moods) and icons3 (sport).
        assertEquals(0, count(db, "SELECT COUNT(*) FROM SPR WHERE VID=2 AND ICON >= " + Constants.icons.length));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM SPR WHERE VID=4 AND ICON >= " + Constants.icons2.length));
        assertEquals(0, count(db, "SELECT COUNT(*) FROM SPR WHERE VID=5 AND ICON >= " + Constants.icons3.length));

        assertEquals(context.getResources().getStringArray(R.array.list).length, count(db, "SELECT COUNT(*) FROM LIST"));
        // KAT groups the seeded checklist items, and it must take exactly four distinct values.
        assertEquals(4, count(db, "SELECT COUNT(DISTINCT KAT) FROM LIST"));
        // SEL must be 0 on every seeded item, so nothing starts selected.
        assertEquals(0, count(db, "SELECT COUNT(*) FROM LIST WHERE SEL <> 0"));
    }
}
