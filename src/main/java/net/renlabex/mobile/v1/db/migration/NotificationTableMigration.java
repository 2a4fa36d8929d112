/*
 * Schema step from version 14 to 15: logs at verbose level, then creates the table mapped by
 * Notification with ORMLite TableUtils. An SQLException is printed and the upgrade continues.
 * Later steps (16 to 17, 17 to 18) add columns to this table.
 */
package net.renlabex.mobile.v1.db.migration;

import android.util.Log;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.dto.Notification;

public class NotificationTableMigration extends Migration {
    private static final String tag = NotificationTableMigration.class.getSimpleName();

    @Override
    protected void migrate(ConnectionSource connectionSource) {
        try {

            Log.v(tag, "Tear up migration Notification");
            TableUtils.createTable(connectionSource, Notification.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }


    }

    @Override
    protected int getFromVersion() {
        return 14;
    }

    @Override
    protected int getToVersion() {
        return 15;
    }
}
