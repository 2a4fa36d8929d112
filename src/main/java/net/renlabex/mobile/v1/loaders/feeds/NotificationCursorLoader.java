package net.renlabex.mobile.v1.loaders.feeds;

import android.content.Context;

import com.j256.ormlite.stmt.PreparedQuery;

import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.cursor.QueryCursorLoader;
import net.renlabex.mobile.v1.db.dto.Notification;

/**
 * Cursor loader over Notification rows selected by the given prepared query. All behaviour comes
 * from QueryCursorLoader.
 */
public class NotificationCursorLoader extends QueryCursorLoader<Notification> {

    public NotificationCursorLoader(Context context, ObservableDao<Notification, ?> dao, PreparedQuery<Notification> preparedQuery) {
        super(context, dao, preparedQuery);
    }
}
