/*
 * Declared as the step from version 1 to 2. It adds an isCutting boolean column to the
 * newsfeedshout table with raw SQL run through NewsFeedShoutDao.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.NewsFeedShoutDao;

/**
 * This migration is used to add isCutting field to NewsFeedShout table.
 */
public class AddIsCuttingMigration extends Migration {

    private static final String TAG = AddIsCuttingMigration.class.getSimpleName();

    @Override
    protected int getFromVersion() {
        return 1;
    }

    @Override
    protected int getToVersion() {
        return 2;
    }

    @Override
    protected void migrate(ConnectionSource connectionSource) {
        NewsFeedShoutDao dao = DB.getInstance().getNewsFeedShoutDao();
        try {
            // DEFAULT 0 gives existing rows a false value. An SQLException is printed and
            // swallowed, so the step still returns normally.
            dao.executeRaw("ALTER TABLE `newsfeedshout` ADD COLUMN isCutting BOOLEAN DEFAULT 0;");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
