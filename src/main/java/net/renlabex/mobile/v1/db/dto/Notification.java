/*
 * Maps one notification row for ORMLite: plain string columns hold the server's data, and a
 * foreign link to the stored profile is loaded with each row. Reading a notification also reads
 * its user, so the UserInfo row has to exist first or the link comes back empty. Local and server
 * ids are kept apart so rows can be keyed before the server id matters.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One entry of the user's notification list, filled by NotificationParser. _id is the local key
 * and id the server's. The user it is about is stored in userinfo before the notification.
 */
@DatabaseTable(tableName = "notification")
public class Notification {

    /**
     * Local key filled in by ORMLite when the row is created; it stays null on a notification that
     * has not been stored yet.
     */
    @DatabaseField(generatedId = true)
    private Integer _id;

    /**
     * The server's id, kept as a plain column with no uniqueness rule, so storing the same server
     * notification twice gives two rows.
     */
    @DatabaseField
    private String id;

    @DatabaseField
    private String action;

    @DatabaseField
    private String type;

    @DatabaseField
    private String viewed;

    @DatabaseField
    private String who;

    @DatabaseField
    private String created;

    @DatabaseField(canBeNull = true)
    private String notificationIcon;

    @DatabaseField(canBeNull = true)
    private String notificationCopy;

    /**
     * Only the user's id is stored in this column; foreignAutoRefresh runs a lookup on the
     * userinfo table for every notification read, filling the whole profile.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    private UserInfo userInfo;

    @DatabaseField
    private String shoutId;

    @DatabaseField
    private String shoutImage;

    @DatabaseField(canBeNull = true)
    private String commentPreview;

    /**
     * ORMLite builds each row read from the table through this no-argument constructor and then
     * sets the fields.
     */
    public Notification() {
    }

    public Integer get_id() {
        return _id;
    }

    /**
     * Normally left to ORMLite; setting it by hand picks which local row an update refers to.
     */
    public void set_id(Integer _id) {
        this._id = _id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getViewed() {
        return viewed;
    }

    public void setViewed(String viewed) {
        this.viewed = viewed;
    }

    public void setWho(String who) {
        this.who = who;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getNotificationIcon() {
        return notificationIcon;
    }

    public void setNotificationIcon(String notificationIcon) {
        this.notificationIcon = notificationIcon;
    }

    public String getNotificationCopy() {
        return notificationCopy;
    }

    public void setNotificationCopy(String notificationCopy) {
        this.notificationCopy = notificationCopy;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public String getShoutId() {
        return shoutId;
    }

    public void setShoutId(String shoutId) {
        this.shoutId = shoutId;
    }

    public String getShoutImage() {
        return shoutImage;
    }

    public void setShoutImage(String shoutImage) {
        this.shoutImage = shoutImage;
    }

    public String getCommentPreview() {
        return commentPreview;
    }

    public void setCommentPreview(String commentPreview) {
        this.commentPreview = commentPreview;
    }
}
