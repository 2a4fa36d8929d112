/*
 * Fetches a batch of notifications from a source the subclass chooses, saves each one, then tells
 * local listeners that the feed changed and how many rows the notification table now holds.
 * NotificationService.onHandleIntent resets the added-row count and copies the request extras
 * before it calls processIntent, so each broadcast reports only the rows that were new in that
 * request. Subclasses supply the cursor id, the fetch, the reload action and the event extra. The
 * same cursor id flows from getCursorId into fetchNotifications and later into putEventExtra.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dao.NotificationDao;
import net.renlabex.mobile.v1.db.dto.Notification;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

import org.json.JSONException;

public abstract class NotificationAbstractService extends NotificationService<Notification> {
    private static final String TAG = NotificationAbstractService.class.getSimpleName();

    public NotificationAbstractService() {
        super(TAG);
    }

    public NotificationAbstractService(String name) {
        super(name);
    }

    @Override
    protected void processIntent() {
        // The cursor is read once and reused for the broadcast, so the eventId names the cursor
        // the fetch actually used, even if saving changed the table.
        String id = getCursorId();
        try {
            List<Notification> items = fetchNotifications(id);
            // A null list, or a subclass that turns storing off, skips saving. storeNotification
            // catches its own exceptions and adds to the count only for ids not already in the
            // table.
            if (shouldStoreResults() && items != null) {
                for (Notification item : items) {
                    storeNotification(item);
                }
            }
        } catch (IOException | JSONException e) {
            // IO and JSON failures are only logged. No user message is sent for them.
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
        } catch (DataException e) {
            sendMessage(R.string.renlabex_api_error, 0);
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
        } catch (HttpException e) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
            // An unauthorized response raises the shared unauthorized broadcast instead of the
            // generic HTTP error message.
            if (e.isUnauthorized()) {
                sendUnauthorizedBroadcast();
            } else {
                sendMessage(R.string.msg_http_error, 0);
            }
        }
        // Both of these run after success and after each caught failure, so listeners still get a
        // reload and a size even when the fetch fails.
        broadcastFeedUpdate(id);
        reportFeedSize();
    }

    protected void broadcastFeedUpdate(String id) {
        if (shouldBroadcast()) {
            final Intent intent = new Intent(getReloadAction());
            intent.putExtras(getExtras());
            // addedRows is the number of notifications new in this request. For example, 5 fetched
            // of which 2 were already stored gives 3.
            intent.putExtra("addedRows", getAddedCount());
            intent.putExtra("addedRowsFeed", "NOTIFICATIONS_FEED");
            // Only the presence of scrollTop in the incoming intent is checked. The forwarded
            // value is always TRUE.
            if (getCurrentIntent().hasExtra("scrollTop"))
                intent.putExtra("scrollTop", Boolean.TRUE);
            putEventExtra(intent, id);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Returns the notification row count, or -1 when counting throws SQLException. In that case no
     * size broadcast goes out.
     */
    protected long reportFeedSize() {
        NotificationDao dao = getDatabase().getNotificationDao();
        long size = -1;
        try {
            size = dao.countOf();
            final Intent intent = new Intent("NEWS_FEED_SIZE_AFTER_UPDATE");
            intent.putExtra("NEWS_FEED_SIZE_AFTER_UPDATE", size);
            LocalBroadcastManager.getInstance(NotificationAbstractService.this).sendBroadcast(intent);
        } catch (SQLException ignore) {

        }
        return size;
    }

    protected abstract List<Notification> fetchNotifications(String id) throws DataException, IOException,
            HttpException, JSONException;

    protected boolean shouldStoreResults() {
        return true;
    }

    protected boolean shouldBroadcast() {
        return true;
    }

    protected abstract void putEventExtra(Intent intent, String id);

    abstract String getCursorId();

    protected abstract String getReloadAction();

}
