package net.renlabex.mobile.v1.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

import net.renlabex.mobile.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void freshProcess() {
        AppHost.reset();
    }

    @Test
    public void migrationsTakeAnEmptyFirstVersionDatabaseToTheCurrentTables() {
        // the database file as the first version left it: no tables yet
        new SQLiteOpenHelper(RuntimeEnvironment.getApplication(), "taringanew.11122014.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase().close();

        SQLiteDatabase db = DB.getInstance().getWritableDatabase();
        assertEquals(18, db.getVersion());
        Set<String> tables = new HashSet<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] {"table"});
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        for (String t : new String[] {"comment", "reply", "imageinfo", "publicshout", "range", "notification", "notificationstate"}) {
            assertTrue(t + " in " + tables, tables.contains(t));
        }
    }
}
