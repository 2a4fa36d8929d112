/*
 * Schema step from version 17 to 18: logs at verbose level, then adds a nullable TEXT column
 * commentPreview to the notification table. A RuntimeException from the ALTER is printed and
 * swallowed, so the upgrade continues.
 */
package net.renlabex.mobile.v1.db.migration;

import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.DB;

public class NotificationCommentPreviewMigration extends Migration {
    private static final String tag = NotificationCommentPreviewMigration.class.getSimpleName();

    @Override
    protected void migrate(ConnectionSource connectionSource) {
        try {
            Log.v(tag, "Tear up migration Notification comment");
            try {
                DB.getInstance().getNotificationDao().executeRaw("ALTER TABLE `notification` ADD COLUMN `commentPreview` TEXT DEFAULT NULL;");
            }catch(RuntimeException e){
                e.printStackTrace();
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows NotificationExtraFieldsMigration (16 to 17) in a multi-step upgrade.
     */
    protected int getFromVersion() {
        return 17;
    }
    protected int getToVersion() {
        return 18;
    }
}
