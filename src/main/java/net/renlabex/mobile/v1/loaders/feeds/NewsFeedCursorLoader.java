package net.renlabex.mobile.v1.loaders.feeds;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.cursor.QueryCursorLoader;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;

/**
 * Cursor loader over NewsFeedShout rows selected by the given prepared query. All behaviour comes
 * from QueryCursorLoader.
 */
public class NewsFeedCursorLoader extends QueryCursorLoader<NewsFeedShout> {

    public NewsFeedCursorLoader(Context context, ObservableDao<NewsFeedShout, ?> dao, PreparedQuery<NewsFeedShout> preparedQuery) {
        super(context, dao, preparedQuery);
    }
}
