/*
 * Schema step from version 9 to 10: creates the tables mapped by Comment and Reply with ORMLite
 * TableUtils on the given connection source. Each creation is caught separately, so a failure on
 * one still lets the other be attempted.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.dto.Comment;
import net.renlabex.mobile.v1.db.dto.Reply;

public class CommentTablesMigration extends Migration {
    private static final String tag = CommentTablesMigration.class.getSimpleName();

    @Override
    protected void migrate(ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Comment.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            TableUtils.createTable(connectionSource, Reply.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected int getFromVersion() {
        return 9;
    }

    @Override
    protected int getToVersion() {
        return 10;
    }
}
