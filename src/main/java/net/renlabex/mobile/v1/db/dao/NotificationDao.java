/*
 * Data access for Notification rows keyed by Integer, with helpers to empty the table and to read
 * rows ordered by the created column. Unlike the shout DAOs there is no deleted filter, so every
 * stored notification takes part. Query failures are printed and turn into a null result.
 */
package net.renlabex.mobile.v1.db.dao;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dto.Notification;

public class NotificationDao extends ObservableDao<Notification, Integer> {

    private static final String TAG = NotificationDao.class.getSimpleName();

    public NotificationDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Notification.class);
    }

    public void deleteAll() {
        try {
            delete(deleteBuilder().prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            RenlabexLog.errorIfEnabled(TAG, e.getMessage());
        }
    }

    public Notification findOldest() {
        Notification notification = null;
        try {
            QueryBuilder<Notification, Integer> builder = queryBuilder();

            // Descending order, so this returns the row with the largest created value, or null.
            builder.orderBy("created", false);
            builder.limit(Long.valueOf(1));

            notification = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return notification;
    }

    public Notification findNewest() {
        Notification notification = null;
        try {
            QueryBuilder<Notification, Integer> builder = queryBuilder();

            // Ascending order, so this returns the row with the smallest created value, or null.
            builder.orderBy("created", true);
            builder.limit(Long.valueOf(1));

            notification = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return notification;
    }

    public PreparedQuery<Notification> buildOldestQuery() {
        PreparedQuery<Notification> query = null;
        try {
            QueryBuilder<Notification, Integer> builder = queryBuilder();

            // All rows, largest created first, with no limit; the prepared query is null if
            // building it fails.
            builder.orderBy("created", false);

            query = builder.prepare();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query;
    }

}
