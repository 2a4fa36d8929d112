/*
 * Maps a profile for ORMLite, with avatar, stats and range as foreign rows that are read back
 * together with the profile. Only the annotated fields reach the table; the following flag and the
 * liked-shout map are changed in place by callers.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.HashMap;

/**
 * A user's profile. Avatar, stats and range are stored in their own tables before the profile
 * row (UserInfoService.storeUserInfo) and loaded with it. The liked shouts are kept in memory only.
 */
@DatabaseTable(tableName = "userinfo")
public class UserInfo {

    /**
     * A given key, not a generated one, so the row takes the server's user id and storing the same
     * user again refers to the same row.
     */
    @DatabaseField(id = true)
    private Integer id;

    @DatabaseField
    private String nick;

    @DatabaseField
    private String name;

    @DatabaseField
    private String last_name;

    /**
     * Boxed, so getFollowing returns null when the flag was never set or stored, even though the
     * setter only takes a primitive.
     */
    @DatabaseField
    private Boolean following;

    /**
     * Each of these three foreign fields costs one extra query per profile read, because of
     * foreignAutoRefresh.
     */
    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    private UserInfoAvatar avatar;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    private UserStats userStats;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true)
    private Range range;

    /**
     * Has no DatabaseField, so a profile read from the table has null here until setLikedShouts is
     * called.
     */
    private HashMap<String, Boolean> likedShouts;

    public Integer getId() {
        return id;
    }

    public String getNick() {
        return nick;
    }

    public String getName() {
        return name;
    }

    public String getLast_name() {
        return last_name;
    }

    public Boolean getFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public UserInfoAvatar getAvatar() {
        return avatar;
    }

    public UserStats getUserStats() {
        return userStats;
    }

    public void setUserStats(UserStats userStats) {
        this.userStats = userStats;
    }

    public Range getRange() {
        return range;
    }

    public HashMap<String, Boolean> getLikedShouts() {
        return likedShouts;
    }

    public void setLikedShouts(HashMap<String, Boolean> likedShouts) {
        this.likedShouts = likedShouts;
    }
}
