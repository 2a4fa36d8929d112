/*
 * Data access for PublicShout rows that adds a single-row lookup over non-deleted rows and a way
 * to empty the table, on top of ShoutDao's filtered queries.
 */
package net.renlabex.mobile.v1.db.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dto.PublicShout;

public class PublicShoutDao extends ShoutDao<PublicShout> {

    private static final String TAG = PublicShoutDao.class.getSimpleName();

    public PublicShoutDao(ConnectionSource connectionSource) throws SQLException {

        super(connectionSource, PublicShout.class);
    }

    public PublicShout findNewest() {
        PublicShout shout = null;
        try {
            QueryBuilder<PublicShout, String> builder = queryBuilder();
            Where<PublicShout, String> where = builder.where();
            where.eq("deleted", false);

            // Ascending order with a limit of one, so this returns the non-deleted row with the
            // smallest created value; null on no match or on a printed failure.
            builder.orderBy("created", true);
            builder.limit(Long.valueOf(1));

            shout = builder.queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return shout;
    }

    public void deleteAll() {
        try {
            // No where clause, so every row goes; errors are printed and logged.
            delete(deleteBuilder().prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            RenlabexLog.errorIfEnabled(TAG, e.getMessage());
        }
    }

}
