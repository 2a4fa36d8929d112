/*
 * Data access for NewsFeedShout rows on top of ShoutDao's filtered queries, adding bulk deletes
 * and single-row lookups by creation time. The lookups skip rows flagged deleted and order by the
 * created column as stored, so their results depend on how that column sorts. Every method catches
 * SQLException itself, so callers get nothing or null back rather than an exception.
 */
package net.renlabex.mobile.v1.db.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;

public class NewsFeedShoutDao extends ShoutDao<NewsFeedShout> {

    private static final String TAG = NewsFeedShoutDao.class.getSimpleName();

    public NewsFeedShoutDao(ConnectionSource connectionSource) throws SQLException {

        super(connectionSource, NewsFeedShout.class);
    }

    public void deleteAll() {
        try {
            // No where clause, so every news feed row is removed; failures are printed and logged.
            delete(deleteBuilder().prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            RenlabexLog.errorIfEnabled(TAG, e.getMessage());
        }
    }

    /**
     * Deletes rows whose created is less than the given value, so a row equal to it stays.
     * Failures are logged, not thrown.
     */
    public void deleteCreatedBefore(String created) {
        try {
            DeleteBuilder<NewsFeedShout, String> builder = deleteBuilder();
            builder.where().lt("created", created);
            delete(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            RenlabexLog.errorIfEnabled(TAG, e.getMessage());
        }
    }

    public NewsFeedShout findOldest() {
        NewsFeedShout shout = null;
        try {
            QueryBuilder<NewsFeedShout, String> builder = queryBuilder();
            Where<NewsFeedShout, String> where = builder.where();
            where.eq("deleted", false);

            // False means descending, so with a limit of one this picks the non-deleted row with
            // the largest created value; null comes back when no row matches or the query fails,
            // and the failure is only printed.
            builder.orderBy("created", false);
            builder.limit(Long.valueOf(1));

            shout = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return shout;
    }

    /**
     * Sorts created ascending, so this returns the non-deleted row with the smallest created
     * value (of rows created in one second, the last stored), or null.
     */
    public NewsFeedShout findNewest() {
        NewsFeedShout shout = null;
        try {
            QueryBuilder<NewsFeedShout, String> builder = queryBuilder();
            Where<NewsFeedShout, String> where = builder.where();
            where.eq("deleted", false);

            builder.orderBy("created", true);
            // Breaks ties among equal created values by taking the highest _id first.
            builder.orderBy("_id", false);
            builder.limit(Long.valueOf(1));

            shout = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return shout;
    }

}
