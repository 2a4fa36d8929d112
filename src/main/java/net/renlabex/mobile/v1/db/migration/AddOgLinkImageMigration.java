/*
 * Declared as the step from version 13 to 14. It adds a nullable ogLinkImage text column to each
 * of the six shout tables. Every ALTER runs as raw SQL through the attachment DAO, which serves
 * here only to execute statements, and each ALTER sits in its own try block.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;

import net.renlabex.mobile.v1.db.DB;

/**
 * This migration is used to add ogLinkImage field to every shout table
 */
public class AddOgLinkImageMigration extends Migration {

    private static final String TAG = AddOgLinkImageMigration.class.getSimpleName();

    @Override
    protected int getFromVersion() {
        return 13;
    }

    @Override
    protected int getToVersion() {
        return 14;
    }

    @Override
    protected void migrate(ConnectionSource connectionSource) {
        try {
            // A RuntimeException from one table is printed and swallowed, so the remaining tables
            // are still altered. Existing rows get NULL for the new column.
            DB.getInstance().getAttachmentDao().executeRaw("ALTER TABLE `hashtagshout` ADD COLUMN `ogLinkImage` TEXT " +
                    "DEFAULT NULL;");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            DB.getInstance().getAttachmentDao().executeRaw("ALTER TABLE `newsfeedshout` ADD COLUMN `ogLinkImage` TEXT " +
                    "DEFAULT NULL;");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            DB.getInstance().getAttachmentDao().executeRaw("ALTER TABLE `popularshout` ADD COLUMN `ogLinkImage` TEXT " +
                    "DEFAULT NULL;");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            DB.getInstance().getAttachmentDao().executeRaw("ALTER TABLE `publicshout` ADD COLUMN `ogLinkImage` TEXT " +
                    "DEFAULT NULL;");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            DB.getInstance().getAttachmentDao().executeRaw("ALTER TABLE `trendingshout` ADD COLUMN `ogLinkImage` TEXT " +
                    "DEFAULT NULL;");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            // usershout is the last table; the method returns normally even if every ALTER failed.
            DB.getInstance().getAttachmentDao().executeRaw("ALTER TABLE `usershout` ADD COLUMN `ogLinkImage` TEXT " +
                    "DEFAULT NULL;");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
