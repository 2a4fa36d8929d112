/*
 * Marks one notification as read on the backend, deletes its stored state row when the backend
 * accepts, and removes it from the status bar. The intent must carry "action", "object" and
 * "notificationId" extras; object and action identify both the stored row and the system
 * notification.
 */
package net.renlabex.mobile.notifications.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.sql.SQLException;

import net.renlabex.mobile.v1.api.NotificationApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.NotificationStateDao;

public class MarkAsReadIntentService extends IntentService
{
    private static final String TAG = "MarkAsReadIS";

    public MarkAsReadIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String mAction = intent.getStringExtra("action");
        String mObject = intent.getStringExtra("object");
        String notificationId = intent.getStringExtra("notificationId");

        try {
            boolean success = NotificationApi.markAsRead(notificationId);
            if (success) {
                NotificationStateDao notificationDao = DB.imageInfoDao().notificationStateDao();
                // Only a backend success removes the local row, so a failed call leaves the stored
                // state in place.
                notificationDao.delete(notificationDao.findByObjectAndAction(mObject, mAction));
            }
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(
                    NOTIFICATION_SERVICE
            );
            // Cancelling runs whether or not the backend succeeded, using the same object.action
            // hash the listener notified under. It is skipped only when an exception is thrown
            // above.
            notificationManager.cancel(RenlabexGcmListenerService.notificationKey(mObject, mAction));
        } catch (IOException ioex) {
            Log.e(TAG, "Hubo un error al ejecutar el mark as read: " + ioex.toString());
        } catch (SQLException sqlex) {
            Log.e(
                    TAG,
                    "Sql exception al ejecutar el delete con data: " + mObject + "," + mAction
                        + " stacktrace: " + sqlex.toString()
            );
        }
    }
}
