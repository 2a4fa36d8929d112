package net.renlabex.mobile.v1.sends.loader;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.cursor.QueryCursorLoader;
import net.renlabex.mobile.v1.db.dto.PopularShout;

/**
 * Cursor loader over PopularShout rows selected by the given prepared query. All behaviour comes
 * from QueryCursorLoader.
 */
public class PopularShoutLoader extends QueryCursorLoader<PopularShout> {

    public PopularShoutLoader(Context context, ObservableDao<PopularShout, ?> dao, PreparedQuery<PopularShout> preparedQuery) {
        super(context, dao, preparedQuery);
    }
}
