/*
 * Data access for TrendingShout rows that overrides ShoutDao's image lookup and position search
 * with unsorted reads, and adds a delete-all and an id lookup that wraps its result in a list.
 * SQLException is printed and swallowed in each query method, leaving null, -1 or an empty list.
 */
package net.renlabex.mobile.v1.db.dao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.TrendingShout;

public class TrendingShoutDao extends ShoutDao<TrendingShout> {

    private static final String TAG = TrendingShoutDao.class.getSimpleName();

    public TrendingShoutDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, TrendingShout.class);
    }

    public void deleteAll() {
        try {
            // An unconditioned delete removes every row; failures are printed and logged.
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
            QueryBuilder<TrendingShout, String> builder = queryBuilder();
            Where<TrendingShout, String> where = builder.where();
            where.and(
                    where.eq("deleted", false),
                    where.or(
                            where.eq("type", "image"),
                            where.eq("type", "image_gif")
                    )
            );
            // Non-deleted rows of type image or image_gif in database order; extras is ignored.
            shouts = (List) builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return shouts;
    }

    @Override
    public int indexOfShout(String shoutId, Bundle args) {
        Log.d(TAG, "Get Shout position from shoutDAO");
        List<TrendingShout> trendingShouts = null;
        try {
            // All rows, deleted ones included, with no sort, so the index follows database order.
            trendingShouts = queryBuilder().query();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

        if (trendingShouts != null) {
            for (int i = 0; i < trendingShouts.size(); i++) {
                if (trendingShouts.get(i).getId().equals(shoutId))
                    return i;
            }
        } else
            return -1;

        return -1;
    }

    /**
     * queryForFirst returns null when nothing matches, so the list then holds one null element; it
     * stays empty only when the query throws. The deleted flag is not checked.
     */
    public List<AbstractShout> findById(String id) {
        List<AbstractShout> shouts = new ArrayList<>();
        try {
            QueryBuilder<TrendingShout, String> builder = queryBuilder();
            builder.where().eq("id", id);
            shouts.add(builder.queryForFirst());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return shouts;
    }

}
