/*
 * Fetches notifications keyed on the id of the oldest saved notification, or the default list when
 * nothing is stored, and merges them through NotificationAbstractService. Its reload broadcast
 * carries no eventId.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.v1.api.NotificationApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.Notification;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

import org.json.JSONException;

public class NotificationForwardService extends NotificationAbstractService {
    private static final String TAG = NotificationForwardService.class.getSimpleName();

    public NotificationForwardService() {
        super(TAG);
    }

    @Override
    protected List<Notification> fetchNotifications(String id) throws DataException, IOException, HttpException, JSONException {
        // With a stored cursor, the max-id API call is used with it. A null cursor, meaning an
        // empty table, falls back to the plain notification list.
        if(id != null)
            return NotificationApi.getNotificationsMaxId(id);
        else
            return NotificationApi.getNotifications();

    }

    @Override
    protected String getReloadAction() {
        return "NOTIFICATIONS_RELOAD";
    }

    /**
     * Left empty, so this service's reload broadcast has no eventId extra at all.
     */
    @Override
    protected void putEventExtra(Intent intent, String id) {
    }

    @Override
    String getCursorId() {
        // The result of findOldest supplies the cursor. The cursor is null when the table has no
        // rows.
        Notification notification = DB.imageInfoDao().getNotificationDao().findOldest();
        return notification != null ? notification.getId() : null;
    }

}
