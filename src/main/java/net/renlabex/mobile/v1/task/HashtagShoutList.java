/*
 * Binds the QueryCursorLoader base to HashtagShout entries, passing the context, data access
 * object and prepared query through its constructor and adding nothing else.
 */
package net.renlabex.mobile.v1.task;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.cursor.QueryCursorLoader;
import net.renlabex.mobile.v1.db.dto.HashtagShout;

public class HashtagShoutList extends QueryCursorLoader<HashtagShout> {

    public HashtagShoutList(Context context, ObservableDao<HashtagShout, ?> dao, PreparedQuery<HashtagShout> preparedQuery) {
        super(context, dao,preparedQuery);
    }
}
