/*
 * Declared as the step from version 15 to 16. It creates the NotificationState table, and a
 * creation failure is printed and swallowed.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.dto.NotificationState;

public class NotificationStateMigration extends Migration {
    @Override
    protected void migrate(ConnectionSource connectionSource) {
        try {
            // The table name and columns come from NotificationState's own annotations.
            TableUtils.createTable(connectionSource, NotificationState.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getFromVersion() {
        return 15;
    }

    @Override
    protected int getToVersion() {
        return 16;
    }
}
