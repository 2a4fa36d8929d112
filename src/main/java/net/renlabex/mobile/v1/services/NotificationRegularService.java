/*
 * Fetches the default notification list on every request, with no cursor, and merges it into the
 * stored notifications through the shared flow in NotificationAbstractService.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.v1.api.NotificationApi;
import net.renlabex.mobile.v1.db.dto.Notification;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

import org.json.JSONException;

public class NotificationRegularService extends NotificationAbstractService {
    private static final String TAG = NotificationRegularService.class.getSimpleName();

    public NotificationRegularService() {
        super(TAG);
    }

    @Override
    protected List<Notification> fetchNotifications(String id) throws DataException, IOException, HttpException, JSONException {
        // The id argument is ignored here. It is always null anyway, because getCursorId returns
        // null.
        return NotificationApi.getNotifications();

    }

    @Override
    protected String getReloadAction() {
        return "NOTIFICATIONS_RELOAD";
    }

    @Override
    protected void putEventExtra(Intent intent, String id) {
        // Since this service's cursor is always null, its broadcast always carries eventId "-1".
        if (id != null)
            intent.putExtra("eventId", id);
        else
            intent.putExtra("eventId", "-1");
    }

    @Override
    String getCursorId() {
        // With no cursor, each request is a fresh fetch of the default list.
        return null;
    }

}
