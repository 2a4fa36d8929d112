package net.renlabex.mobile.v1.loaders.shouts;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.cursor.QueryCursorLoader;
import net.renlabex.mobile.v1.db.dto.TrendingShout;

/**
 * Cursor loader over TrendingShout rows selected by the given prepared query. All behaviour comes
 * from QueryCursorLoader.
 */
public class ShoutCursorLoader extends QueryCursorLoader<TrendingShout> {

    public ShoutCursorLoader(Context context, ObservableDao<TrendingShout, ?> dao, PreparedQuery<TrendingShout> preparedQuery) {
        super(context, dao, preparedQuery);
    }
}
