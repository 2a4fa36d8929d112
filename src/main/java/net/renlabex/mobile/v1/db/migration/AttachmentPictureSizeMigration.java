/*
 * Schema step from version 8 to 9: adds a nullable TEXT column attachmentPictureSize to the
 * trendingshout, popularshout, usershout, newsfeedshout and hashtagshout tables. Each table's
 * ALTER is wrapped separately, so an SQLException on one table is printed and the next table is
 * still tried.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.DB;

public class AttachmentPictureSizeMigration extends Migration {
    private static final String tag = AttachmentPictureSizeMigration.class.getSimpleName();

    @Override
    protected void migrate(ConnectionSource connectionSource) {

        try {
            DB.getInstance().getTrendingShoutDao().executeRaw("ALTER TABLE `trendingshout` ADD COLUMN attachmentPictureSize TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        //Shout
        try {
            DB.getInstance().getPopularShoutDao().executeRaw("ALTER TABLE `popularshout` ADD COLUMN attachmentPictureSize  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
        //User Shout
        try {
            DB.getInstance().getUserShoutDao().executeRaw("ALTER TABLE `usershout` ADD COLUMN attachmentPictureSize  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        try {
            DB.getInstance().getNewsFeedShoutDao().executeRaw("ALTER TABLE `newsfeedshout` ADD COLUMN attachmentPictureSize  TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }

        try {
            DB.getInstance().getHashtagShoutDao().executeRaw("ALTER TABLE `hashtagshout` ADD COLUMN attachmentPictureSize TEXT DEFAULT NULL;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * When MigrationRunner walks an upgrade from 6 to 9, it offers the steps 6 to 7, 7 to 8 and 8
     * to 9 in turn, so this runs last, after AttachmentPictureSizeTypeMigration.
     */
    protected int getFromVersion() {
        return 8;
    }

    protected int getToVersion() {
        return 9;
    }
}
