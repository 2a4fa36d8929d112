package net.renlabex.mobile.v1.db.dto;

import android.util.Pair;

import java.util.List;

/**
 * first holds the user info and second holds that user's shouts. The getters below only rename
 * Pair's fields.
 */
public class UserProfile extends Pair<UserInfo, List<UserShout>> {
    /**
     * Constructor for a Pair.
     *
     * @param first  the first object in the Pair
     * @param second the second object in the pair
     */
    public UserProfile(UserInfo first, List<UserShout> second) {
        super(first, second);
    }

    public UserInfo getUserInfo() {
        return this.first;
    }

    public List<UserShout> getUserShouts() {
        return this.second;
    }
}
