/*
 * Data access for PopularShout rows that replaces two ShoutDao lookups: image shouts are matched
 * on literal type strings and returned unsorted, and a shout's position is found across the whole
 * table. Both swallow SQLException, printing it and returning null or -1.
 */
package net.renlabex.mobile.v1.db.dao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.PopularShout;

public class PopularShoutDao extends ShoutDao<PopularShout> {

    private static final String TAG = PopularShoutDao.class.getSimpleName();

    public PopularShoutDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, PopularShout.class);
    }

    public void deleteAll() {
        try {
            // Empties the table with an unconditioned delete; failures are printed and logged.
            delete(deleteBuilder().prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            RenlabexLog.errorIfEnabled(TAG, e.getMessage());
        }
    }

    @Nullable
    @Override
    public List<AbstractShout> getImageShouts(Bundle extras) {
        List<AbstractShout> shouts = null;
        try {
            QueryBuilder<PopularShout, String> builder = queryBuilder();
            // The and() joins the deleted clause with the or() of the two type clauses.
            Where<PopularShout, String> where = builder.where();
            where.and(
                    where.eq("deleted", false),
                    where.or(
                            where.eq("type", "image"),
                            where.eq("type", "image_gif")
                    )
            );
            // No orderBy, so the list comes back in whatever order the database returns; extras is
            // not read. The raw cast widens the list to AbstractShout.
            shouts = (List) builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return shouts;
    }

    @Override
    public int indexOfShout(String shoutId, Bundle args) {
        Log.d(TAG, "Get Shout position from shoutDAO");
        List<PopularShout> popularShouts = null;
        try {
            QueryBuilder<PopularShout, String> queryBuilder = queryBuilder();
            // Reads every row, deleted ones included, unsorted, so the index is a position in that
            // database order.
            popularShouts = queryBuilder.query();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        if (popularShouts != null) {
            for (int i = 0; i < popularShouts.size(); i++) {
                // Linear scan; the first row whose id equals shoutId gives the index, and -1 means
                // not found or a failed query.
                if (popularShouts.get(i).getId().equals(shoutId))
                    return i;
            }
        } else
            return -1;

        return -1;
    }

}
