package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.j256.ormlite.stmt.QueryBuilder;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dao.NotificationDao;
import net.renlabex.mobile.v1.db.dto.Notification;

/**
 * This class models a generic notification processor service
 * It retrieves notifications from the server
 * and stores them in a single table in the database
 * the main responsible of retrieving the objects from the server
 * will be the sub classes
 *
 * @param <T> the notification type
 */
public abstract class NotificationService<T extends Notification> extends AbstractIntentService {
    private static final String TAG = NotificationService.class.getSimpleName();
    //stores bundle information from the current intent
    private Bundle extras;
    private int addedCount;
    private Intent currentIntent;

    public NotificationService() {
        super(TAG);
        addedCount = 0;
    }

    public NotificationService(String name) {
        super(name);
        addedCount = 0;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Per-request state is reset first. addedCount returns to 0 and extras become a fresh
        // Bundle, so counts and extras from an earlier intent never reach this broadcast.
        setAddedCount(0);
        setCurrentIntent(intent);
        setExtras(new Bundle());
        // A null intent, or one without extras, leaves extras empty but non-null.
        if (intent != null && intent.getExtras() != null) {
            getExtras().putAll(intent.getExtras());
        }
        processIntent();
    }

    /**
     * called each time the service is requested and is responsible for processing information into the db
     */
    protected abstract void processIntent();

    /**
     * Null entries are skipped and return false. Any exception is logged and not rethrown, so one
     * bad entry does not stop the rest of the batch.
     */
    protected boolean storeNotification(T entry) {
        boolean isNew = false;
        if (entry != null) {
            try {
                NotificationDao dao = getDatabase().getNotificationDao();
                // The user info is stored before the notification row.
                UserInfoService.storeUserInfo(getDatabase(), entry.getUserInfo());

                QueryBuilder<Notification, Integer> queryBuilder;
                queryBuilder = dao.queryBuilder();
                // Matches on the server id column "id", not the local key _id.
                queryBuilder.where().eq("id", entry.getId());
                Notification oldEntry = queryBuilder.queryForFirst();
                if (oldEntry != null) { // This an existing entry

                    // Keep the stored ids on the new entry
                    entry.set_id(oldEntry.get_id());
                    entry.setId(oldEntry.getId());

                    Log.v(TAG, "Old copy : " + oldEntry.getNotificationCopy()
                            + "  new copy " + entry.getNotificationCopy());

                    oldEntry.setViewed(oldEntry.getViewed());
                    oldEntry.setNotificationCopy(entry.getNotificationCopy());
                    oldEntry.setNotificationIcon(entry.getNotificationIcon());


                } else { // This is a new entry
                    isNew = true;
                    // Only rows that did not exist before are counted; the total becomes addedRows
                    // in the broadcast.
                    incrementAddedCount();
                }
                // An existing notification carries the copied _id, so createOrUpdate overwrites
                // that row instead of adding a second one.
                dao.createOrUpdate(entry);
                RenlabexLog.debugWithDetail(TAG, "storeNotification", "saved notification(" +
                        entry.getId() + ")");
            } catch (Exception e) {
                RenlabexLog.debugWithDetail(TAG, "storeNotification", "Notification error " + e.getMessage());
            }
        }
        return isNew;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    public Intent getCurrentIntent() {
        return currentIntent;
    }

    public void setCurrentIntent(Intent currentIntent) {
        this.currentIntent = currentIntent;
    }

    public int getAddedCount() {
        return addedCount;
    }

    public void setAddedCount(int addedCount) {
        this.addedCount = addedCount;
    }

    public void incrementAddedCount() {
        this.addedCount++;
    }
}
