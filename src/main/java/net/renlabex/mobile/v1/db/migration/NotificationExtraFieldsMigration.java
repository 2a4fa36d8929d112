/*
 * Schema step from version 16 to 17: adds the nullable TEXT columns notificationIcon and
 * notificationCopy to the notification table. Each ALTER has its own RuntimeException catch, so if
 * adding the first column fails the second is still added.
 */
package net.renlabex.mobile.v1.db.migration;

import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.DB;

public class NotificationExtraFieldsMigration extends Migration {
    private static final String tag = NotificationExtraFieldsMigration.class.getSimpleName();

    @Override
    protected void migrate(ConnectionSource connectionSource) {
        try {

            // Verbose log marking that this step started.
            Log.v(tag, "Tear up migration Notification extra fields");

            try {
                DB.getInstance().getNotificationDao().executeRaw("ALTER TABLE `notification` ADD COLUMN `notificationIcon` TEXT DEFAULT NULL;");
            }catch(RuntimeException e){
                e.printStackTrace();
            }
            try {
                DB.getInstance().getNotificationDao().executeRaw("ALTER TABLE `notification` ADD COLUMN `notificationCopy` TEXT DEFAULT NULL;");
            }catch(RuntimeException e){
                e.printStackTrace();
            }


        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getFromVersion() {
        return 16;
    }

    @Override
    protected int getToVersion() {
        return 17;
    }
}
