/*
 * Maps one row of a user's counters, which a profile refers to and loads with itself.
 */
package net.renlabex.mobile.v1.db.dto;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A user's counters, keyed by the user's id.
 */
@DatabaseTable(tableName = "userstats")
public class UserStats {

    @DatabaseField(id = true)
    private int id;

    /**
     * Boxed, so a counter that was never given is null rather than 0.
     */
    @DatabaseField
    private Integer followers;

    @DatabaseField
    private Integer followings;

    @DatabaseField
    private Integer shouts;

    public Integer getFollowers() {
        return followers;
    }

    public Integer getFollowings() {
        return followings;
    }

    public Integer getShouts() {
        return shouts;
    }
}
