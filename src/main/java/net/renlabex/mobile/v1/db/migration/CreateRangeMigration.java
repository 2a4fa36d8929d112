/*
 * Declared as the step from version 12 to 13. It creates the table for Range, then adds a range_id
 * column to userinfo so that user rows can point at a range.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.Range;

public class CreateRangeMigration extends Migration {

    private static final String TAG = CreatePublicShoutMigration.class.getSimpleName();

    @Override
    protected int getFromVersion() {
        return 12;
    }

    @Override
    protected int getToVersion() {
        return 13;
    }

    @Override
    protected void migrate(ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Range.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            // This runs even if createTable failed, because each step has its own try block.
            // DEFAULT NULL leaves every existing user without a range.
            DB.getInstance().getUserInfoDao().executeRaw(
                    "ALTER TABLE `userinfo` ADD COLUMN 'range_id' INTEGER DEFAULT " +
                            "NULL;");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
