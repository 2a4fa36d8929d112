/*
 * Schema step from version 7 to 8: adds a nullable TEXT column attachmentPictureSizeType to the
 * trendingshout, popularshout, usershout, newsfeedshout and hashtagshout tables. Each ALTER is
 * caught on its own, so one table failing does not stop the others.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.DB;

public class AttachmentPictureSizeTypeMigration extends Migration {
    private static final String tag = AttachmentPictureSizeTypeMigration.class.getSimpleName();

    @Override
    protected void migrate(ConnectionSource connectionSource) {

        try {
            DB.getInstance().getTrendingShoutDao().executeRaw("ALTER TABLE `trendingshout` ADD COLUMN attachmentPictureSizeType TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        //Shout
        try {
            DB.getInstance().getPopularShoutDao().executeRaw("ALTER TABLE `popularshout` ADD COLUMN attachmentPictureSizeType  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        //User Shout
        try {
            DB.getInstance().getUserShoutDao().executeRaw("ALTER TABLE `usershout` ADD COLUMN attachmentPictureSizeType  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        try {
            DB.getInstance().getNewsFeedShoutDao().executeRaw("ALTER TABLE `newsfeedshout` ADD COLUMN attachmentPictureSizeType  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        try {
            DB.getInstance().getHashtagShoutDao().executeRaw("ALTER TABLE `hashtagshout` ADD COLUMN attachmentPictureSizeType  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Sits between AttachmentFullUrlMigration (6 to 7) and AttachmentPictureSizeMigration (8 to 9)
     * when a multi-step upgrade walks through these versions.
     */
    protected int getFromVersion() {
        return 7;
    }

    protected int getToVersion() {
        return 8;
    }
}
