/*
 * Data access for NotificationState rows keyed by Long, to look one up by its object and action
 * pair and to clear the table.
 */
package net.renlabex.mobile.v1.db.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dto.NotificationState;

public class NotificationStateDao extends ObservableDao<NotificationState, Long> {

    public NotificationStateDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, NotificationState.class);
    }

    public NotificationState findByObjectAndAction(String object, String action) {

        NotificationState state = null;

        try {
            QueryBuilder<NotificationState, Long> builder = queryBuilder();
            // Both columns must match; if several rows share the pair, queryForFirst returns just
            // one, and a failed query yields null.
            builder.where().eq("object", object).and().eq("action", action);
            state = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return state;

    }

    public void deleteAll() {
        try {
            // Clears the table through TableUtils on the connection source instead of a delete
            // builder; errors are printed only.
            TableUtils.clearTable(connectionSource, NotificationState.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}
