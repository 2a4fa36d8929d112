/*
 * Schema step from version 6 to 7: adds a nullable TEXT column attachmentFullUrl to the five shout
 * tables through their DAOs' raw SQL. Each ALTER runs in its own try, so a failure on one table,
 * such as the column already existing, is printed and the other tables are still altered. The
 * connectionSource argument is not used.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.DB;

public class AttachmentFullUrlMigration extends Migration {
    private static final String tag = AttachmentFullUrlMigration.class.getSimpleName();

    @Override
    protected void migrate(ConnectionSource connectionSource) {

        try {
            DB.getInstance().getTrendingShoutDao().executeRaw("ALTER TABLE `trendingshout` ADD COLUMN attachmentFullUrl  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        //Shout
        try {
            DB.getInstance().getPopularShoutDao().executeRaw("ALTER TABLE `popularshout` ADD COLUMN attachmentFullUrl  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        try {
            DB.getInstance().getUserShoutDao().executeRaw("ALTER TABLE `usershout` ADD COLUMN attachmentFullUrl  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        try {
            DB.getInstance().getNewsFeedShoutDao().executeRaw("ALTER TABLE `newsfeedshout` ADD COLUMN attachmentFullUrl  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        try {
            DB.getInstance().getHashtagShoutDao().executeRaw("ALTER TABLE `hashtagshout` ADD COLUMN attachmentFullUrl  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Migration.migrateIfMatches compares these values exactly, so this runs only for the 6 to 7
     * step.
     */
    protected int getFromVersion() {
        return 6;
    }

    protected int getToVersion() {
        return 7;
    }
}
