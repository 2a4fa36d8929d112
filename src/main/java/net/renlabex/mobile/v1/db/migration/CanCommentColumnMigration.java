/*
 * Schema step from version 4 to 5: adds a BOOLEAN column canComment with default 1 to the
 * trendingshout, popularshout, usershout, newsfeedshout and hashtagshout tables. Each ALTER is
 * caught on its own, so one table failing, for example because the column already exists, still
 * lets the rest be altered.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.DB;

public class CanCommentColumnMigration extends Migration {
    private static final String tag = CanCommentColumnMigration.class.getSimpleName();

    @Override
    protected void migrate(ConnectionSource connectionSource) {

        try {
            DB.getInstance().getTrendingShoutDao().executeRaw("ALTER TABLE `trendingshout` ADD COLUMN canComment BOOLEAN DEFAULT 1;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        //Shout
        try {
            DB.getInstance().getPopularShoutDao().executeRaw("ALTER TABLE `popularshout` ADD COLUMN canComment BOOLEAN DEFAULT 1;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        //User Shout
        try {
            DB.getInstance().getUserShoutDao().executeRaw("ALTER TABLE `usershout` ADD COLUMN canComment BOOLEAN DEFAULT 1;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        try {
            DB.getInstance().getNewsFeedShoutDao().executeRaw("ALTER TABLE `newsfeedshout` ADD COLUMN canComment BOOLEAN DEFAULT 1;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        try {
            DB.getInstance().getHashtagShoutDao().executeRaw("ALTER TABLE `hashtagshout` ADD COLUMN canComment BOOLEAN DEFAULT 1;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * The 5 to 6 step, CanCommentBackfillMigration, then sets canComment to 1 on every row of
     * these tables.
     */
    protected int getFromVersion() {
        return 4;
    }

    protected int getToVersion() {
        return 5;
    }
}
