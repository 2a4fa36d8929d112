package net.renlabex.mobile.v1.loaders.shouts;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.cursor.QueryCursorLoader;
import net.renlabex.mobile.v1.db.dto.UserShout;

/**
 * Cursor loader over UserShout rows selected by the given prepared query. All behaviour comes
 * from QueryCursorLoader.
 */
public class UserShoutLoader extends QueryCursorLoader<UserShout> {

    public UserShoutLoader(Context context, ObservableDao<UserShout, ?> dao, PreparedQuery<UserShout> preparedQuery) {
        super(context, dao, preparedQuery);
    }
}
