/*
 * Data access for UserShout rows, where a user's shouts are found by owner or reshouter id. It
 * adds deleting a user's shouts and overrides the image lookup and position search so both narrow
 * to one user, given as userId or as a userNick resolved through the owner DAO reached via DB.
 * getImageShouts prefers userId, while indexOfShout runs only when userNick is set and then
 * requires both ids to match.
 */
package net.renlabex.mobile.v1.db.dao;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Owner;
import net.renlabex.mobile.v1.db.dto.UserShout;
import net.renlabex.mobile.v1.utils.DisplayUtils;

public class UserShoutDao extends ShoutDao<UserShout> {

    private static final String TAG = UserShoutDao.class.getSimpleName();

    public UserShoutDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, UserShout.class);
    }

    /**
     * Removes every row whose owner_id equals ownerId; rows where the user is only the reshouter
     * stay. Errors are printed and logged.
     */
    public void deleteByOwnerId(String ownerId) {
        Log.d(TAG, "Deleting user shouts: " + ownerId);
        try {
            DeleteBuilder<UserShout, String> builder = deleteBuilder();
            builder.where().eq("owner_id", ownerId);
            delete(builder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            RenlabexLog.errorIfEnabled(TAG, e.getMessage());
        }
    }


    /**
     * Non-deleted image and image_gif shouts of one user, largest created first; extras must be
     * non-null since its keys are read directly. userId wins over userNick. Example: userId "42"
     * gives deleted = false AND ((type = 'image' OR type = 'image_gif') AND (owner_id = '42' OR
     * reshouter_id = '42')).
     */
    @Nullable
    @Override
    public List<AbstractShout> getImageShouts(Bundle extras) {

        List<AbstractShout> shouts = null;

        try {
            QueryBuilder<UserShout, String> builder = queryBuilder();
            // The deleted clause is joined by and(2) with the single and(a, b) clause built
            // in whichever branch runs.
            Where<UserShout, String> where = builder.where();
            where.eq("deleted", false);

            String userId = extras.getString("userId");
            String userNick = extras.getString("userNick");

            Log.d(TAG, "UserId: " + userId);
            Log.d(TAG, "UserNick: " + userNick);

            if (!TextUtils.isEmpty(userId)) {

                where.and(
                        where.or(
                                where.eq("type", "image"),
                                where.eq("type", "image_gif")
                        ),
                        where.or(
                                where.eq("owner_id", userId),
                                where.eq("reshouter_id", userId)
                        )
                );
            } else if (!TextUtils.isEmpty(userNick)) {

                // Only the first Owner returned for the nick is used; the nick passes through
                // DisplayUtils.stripAtSigns first.
                List<Owner> list = DB.imageInfoDao().ownerDao().queryForEq("nick", DisplayUtils.stripAtSigns(userNick));
                if (list != null && list.size() > 0) {

                    where.and(
                            where.or(
                                    where.eq("type", "image"),
                                    where.eq("type", "image_gif")
                            ),
                            where.or(
                                    where.eq("owner_id", list.get(0).getId()),
                                    where.eq("reshouter_id", list.get(0).getId())
                            )
                    );
                } else {
                    // unknown nick: match no owner
                    where.and(
                            where.or(
                                    where.eq("type", "image"),
                                    where.eq("type", "image_gif")
                            ),
                            where.eq("owner_id", "0")
                    );

                }
            }

            where.and(2);
            builder.orderBy("created", false);
            // The raw cast returns the UserShout list as List<AbstractShout>; an SQLException
            // leaves null.
            shouts = (List) builder.query();

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return shouts;

    }

    /**
     * Finds shoutId's position among this user's shouts, largest created first, deleted ones
     * included. Nothing is queried unless userNick is non-empty, so userId alone returns -1; args
     * must be non-null.
     */
    @Override
    public int indexOfShout(@NonNull String shoutId, Bundle args) {
        List<UserShout> shouts = null;
        try {
            QueryBuilder<UserShout, String> queryBuilder = queryBuilder();
            Where<UserShout, String> where = queryBuilder.where();
            String userId = args.getString("userId");
            String userNick = args.getString("userNick");
            Log.d(TAG, "UserId: " + userId);
            Log.d(TAG, "UserNick: " + userNick);
            if (!TextUtils.isEmpty(userNick)) {

                List<Owner> list = DB.imageInfoDao().ownerDao().queryForEq("nick", DisplayUtils.stripAtSigns(userNick));
                // A row must match userId as owner or reshouter and also the nick's first owner id
                // in either role. Example: userId "42" and a nick resolving to "42" give (owner_id
                // = '42' OR reshouter_id = '42') AND (owner_id = '42' OR reshouter_id = '42'); an
                // unknown nick swaps the second part for owner_id = '0'.
                if (list != null && list.size() > 0) {

                    where.and(
                            where.or(
                                    where.eq("owner_id", userId),
                                    where.eq("reshouter_id", userId)
                            ),
                            where.or(
                                    where.eq("owner_id", list.get(0).getId()),
                                    where.eq("reshouter_id", list.get(0).getId())
                            )
                    );
                } else {
                    where.and(
                            where.or(
                                    where.eq("owner_id", userId),
                                    where.eq("reshouter_id", userId)
                            ),
                            where.eq("owner_id", "0")
                    );

                }

                queryBuilder.orderBy("created", false);
                shouts = queryBuilder.query();
            }
        } catch (SQLException sqle) {
        }
        // A failed query is dropped silently, so shouts stays null and -1 comes back the same as
        // for a missing id.
        if (shouts != null) {
            for (int i = 0; i < shouts.size(); i++) {
                if (shouts.get(i).getId().equals(shoutId))
                    return i;
            }
        } else
            return -1;
        return -1;
    }
}
