package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * How many push notifications for one object and action are shown but not yet read, so the next
 * one can say how many there are.
 */
@DatabaseTable(tableName = "notificationstate")
public class NotificationState {

    @DatabaseField(generatedId = true)
    private Long id;

    @DatabaseField
    private String object;

    @DatabaseField
    private String action;

    @DatabaseField
    private int unreadCount;

    public NotificationState() {
    }

    public void setObject(String object) {
        this.object = object;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }
}
