/*
 * Declared as the step from version 11 to 12. It creates the publicshout table from the
 * PublicShout mapping.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.dto.PublicShout;

/**
 * This migration is used to introduce PublicShout entity
 */
public class CreatePublicShoutMigration extends Migration {

    private static final String TAG = CreatePublicShoutMigration.class.getSimpleName();

    @Override
    protected int getFromVersion() {
        return 11;
    }

    @Override
    protected int getToVersion() {
        return 12;
    }

    @Override
    protected void migrate(ConnectionSource connectionSource) {
        try {
            // createTable builds the table from the annotations on PublicShout and its inherited
            // AbstractShout fields. An SQLException is printed and not rethrown.
            TableUtils.createTable(connectionSource, PublicShout.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
