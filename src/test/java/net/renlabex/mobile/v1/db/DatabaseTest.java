/*
 * Robolectric tests of the app's SQLite database, each starting from a reset host. The first test
 * writes a version 1 database file with no tables. It then checks that opening the database
 * through DB upgrades it to version 18 with the listed tables. The second test stores three shouts
 * and checks that a deleted reshout is left out of one user's image shouts and out of the filtered
 * query.
 */
package net.renlabex.mobile.v1.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import net.renlabex.mobile.AppHost;
import net.renlabex.mobile.v1.db.dao.UserShoutDao;
import net.renlabex.mobile.v1.db.dto.Owner;
import net.renlabex.mobile.v1.db.dto.UserShout;
import net.renlabex.mobile.v1.json.GsonProvider;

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
            // The empty callbacks leave the file at version 1 with no tables at all, the state the
            // migrations must start from.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase().close();

        // The test relies on DB opening the same file name, so SQLiteOpenHelper finds version 1
        // and runs DB's upgrade path up to 18.
        SQLiteDatabase db = DB.getInstance().getWritableDatabase();
        assertEquals(18, db.getVersion());
        Set<String> tables = new HashSet<>();
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[] {"table"});
        while (c.moveToNext()) tables.add(c.getString(0));
        c.close();
        // Only these seven tables are checked; others may exist too.
        for (String t : new String[] {"comment", "reply", "imageinfo", "publicshout", "range", "notification", "notificationstate"}) {
            assertTrue(t + " in " + tables, tables.contains(t));
        }
    }

    @Test
    public void aDeletedReshoutStaysOutOfTheUsersListAndPictures() throws Exception {
        Owner ana = GsonProvider.getGson().fromJson("{\"id\":7,\"nick\":\"ana\"}", Owner.class);
        Owner bob = GsonProvider.getGson().fromJson("{\"id\":8,\"nick\":\"bob\"}", Owner.class);
        UserShoutDao dao = DB.getInstance().getUserShoutDao();
        // Shout 1 is ana's image, shout 2 is bob's GIF reshouted by ana and then deleted, and
        // shout 3 is ana's GIF.
        for (int i = 1; i <= 3; i++) {
            UserShout shout = new UserShout();
            shout.setId(String.valueOf(i));
            shout.setType(i == 1 ? "image" : "image_gif");
            shout.setOwner(i == 2 ? bob : ana);
            // ana reshouted bob's GIF, which is deleted since
            shout.setReshouter(i == 2 ? ana : null);
            shout.setDeleted(i == 2);
            dao.create(shout);
        }
        Bundle user = new Bundle();
        user.putString("userId", "7");
        // For user 7 (ana) both lookups give 2, namely shouts 1 and 3, because reshout 2 is
        // deleted.
        assertEquals(2, dao.getImageShouts(user).size());
        assertEquals(2, dao.query(dao.buildFilteredQuery(user)).size());
    }
}
