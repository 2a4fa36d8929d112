package net.renlabex.mobile.v1.sends.loader;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.cursor.QueryCursorLoader;
import net.renlabex.mobile.v1.db.dto.PublicShout;

/**
 * Cursor loader over PublicShout rows selected by the given prepared query. All behaviour comes
 * from QueryCursorLoader.
 */
public class PublicShoutLoader extends QueryCursorLoader<PublicShout> {

    public PublicShoutLoader(Context context, ObservableDao<PublicShout, ?> dao, PreparedQuery<PublicShout> preparedQuery) {
        super(context, dao, preparedQuery);
    }
}
