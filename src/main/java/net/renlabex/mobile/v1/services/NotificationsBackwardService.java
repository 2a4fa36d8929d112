/*
 * Fetches notifications relative to the newest stored one through the API's since-id call and
 * merges them into the table. With an empty table there is no cursor, so nothing is fetched or
 * saved. The reload broadcast still goes out, with addedRows 0 and eventId "-1".
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.v1.api.NotificationApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.Notification;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

import org.json.JSONException;

public class NotificationsBackwardService extends NotificationAbstractService {
    private static final String TAG = NotificationsBackwardService.class.getSimpleName();
    public NotificationsBackwardService() {
        super(TAG);
    }

    @Override
    protected List<Notification> fetchNotifications(String id) throws DataException, IOException,
            HttpException, JSONException {
        List<Notification> notifications = null;
        // A null cursor means the table is empty. Returning null makes processIntent skip storing.
        if (id != null) {
            Log.d("Fetch notifications", id);
            notifications = NotificationApi.getNotificationsSinceId(id);

        }
        return notifications;
    }

    @Override
    protected String getReloadAction() {
        return "NOTIFICATIONS_RELOAD";
    }

    @Override
    protected void putEventExtra(Intent intent, String id) {
        // eventId echoes the cursor used for the fetch, or "-1" when there was none.
        if (id != null)
            intent.putExtra("eventId", id);
        else
            intent.putExtra("eventId", "-1");
    }

    @Override
    String getCursorId() {
        // The id of the newest stored notification is the cursor.
        Notification notification = DB.imageInfoDao().getNotificationDao().findNewest();
        return notification != null ? notification.getId() : null;
    }

}
