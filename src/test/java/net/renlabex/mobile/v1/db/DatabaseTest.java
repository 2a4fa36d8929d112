package net.renlabex.mobile.v1.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

import net.renlabex.mobile.AppHost;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.TrendingShout;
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

    @Test
    public void aShoutComesBackWithItsOwnerAndAttachment() throws Exception {
        TrendingShout shout = GsonProvider.getGson().fromJson("{\"id\":\"77\",\"body\":\"hola\",\"created\":\"2026-12-16T10:00:00+0000\","
                + "\"owner\":{\"id\":5,\"nick\":\"ana\",\"name\":\"Ana\",\"last_name\":\"Paz\",\"avatar\":{\"big\":\"http://a/b.png\",\"medium\":\"http://a/m.png\"}},"
                + "\"attachment\":{\"url\":\"http://a/foto.jpg\",\"type\":\"image\",\"imageinfo\":{\"width\":640,\"height\":480}}}", TrendingShout.class);
        // stored as ShoutService stores a fetched shout: the avatar under its owner's id, the owner, the shout
        shout.getOwner().getAvatar().setId(shout.getOwner().getId());
        DB.getInstance().getAvatarDao().createOrUpdate(shout.getOwner().getAvatar());
        DB.getInstance().ownerDao().createOrUpdate(shout.getOwner());
        DB.getInstance().getTrendingShoutDao().create(shout);

        AppHost.reset();
        AbstractShout stored = DB.getInstance().getTrendingShoutDao().findById("77").get(0);
        assertEquals("hola", stored.getBody());
        assertEquals("ana", stored.getOwner().getNick());
        assertEquals("http://a/m.png", stored.getOwner().getAvatar().getMedium());
        assertEquals("http://a/foto.jpg", stored.getAttachment().getUrl());
        assertEquals(640, stored.getAttachment().getImageinfo().getWidth());
    }
}
