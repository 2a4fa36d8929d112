/*
 * Shared queries for the shout tables, each a DAO keyed by a String id over a subclass of
 * AbstractShout. The filtered query builders turn a Bundle of optional filters (hashtag, userId,
 * userNick) into one where clause over non-deleted rows, which callers prepare once and run later;
 * the userNick path first resolves the nick to an owner id through the owner DAO reached via DB.
 * The other methods read image shouts and find a shout's position in the table. SQLException is
 * caught in each method and printed, so failures surface as null or -1.
 */
package net.renlabex.mobile.v1.db.dao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Owner;
import net.renlabex.mobile.v1.model.ShoutType;
import net.renlabex.mobile.v1.utils.DisplayUtils;

public abstract class ShoutDao<T extends AbstractShout> extends ObservableDao<T, String> {

    private static final String TAG = ShoutDao.class.getSimpleName();

    public ShoutDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public PreparedQuery<T> buildFilteredQuery(Bundle extras) {
        PreparedQuery<T> query = null;
        try {
            QueryBuilder<T, String> builder = queryBuilder();
            Where<T, String> where = builder.where();
            where.eq("deleted", false);
            // Each bare and() must be followed by exactly one clause or prepare() fails. An or()
            // is joined afterwards by and(2), as a bare and() would take only its first clause.
            if (extras != null) {
                // hashtag is matched exactly; a null or empty value skips the clause, and null
                // extras leaves only the deleted filter.
                String hashtag = extras.getString("hashtag");

                if (!TextUtils.isEmpty(hashtag)) {
                    where.and();
                    where.eq("hashtag", hashtag);
                }

                String userId = extras.getString("userId");
                String userNick = extras.getString("userNick");
                // userId wins over userNick when both are set. Example: hashtag "x" and userId
                // "42" give (deleted = false AND hashtag = 'x') AND (owner_id = '42' OR
                // reshouter_id = '42').
                if (!TextUtils.isEmpty(userId)) {
                    where.or(
                            where.eq("owner_id", userId),
                            where.eq("reshouter_id", userId)
                    );
                    where.and(2);
                } else if (!TextUtils.isEmpty(userNick)) {
                    // The nick goes through DisplayUtils.stripAtSigns before the lookup; when
                    // several owners match, only the first row's id is used.
                    List<Owner> list = DB.imageInfoDao().ownerDao().queryForEq("nick", DisplayUtils.stripAtSigns(userNick));
                    if (list != null && list.size() > 0) {
                        where.or(
                                where.eq("owner_id", list.get(0).getId()),
                                where.eq("reshouter_id", list.get(0).getId())
                        );
                        where.and(2);
                    } else {
                        // unknown nick: match no owner
                        where.and();
                        where.eq("owner_id", "0");
                    }
                }
            }
            // Descending on created, so the largest created value comes first.
            builder.orderBy("created", false);
            query = builder.prepare();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Same filters and clause order as buildFilteredQuery, but without orderBy, so row order is
     * left to the database; keep both in step when changing a filter.
     */
    public PreparedQuery<T> buildFilteredQueryUnsorted(Bundle extras) {
        PreparedQuery<T> query = null;
        try {
            QueryBuilder<T, String> builder = queryBuilder();
            Where<T, String> where = builder.where();
            where.eq("deleted", false);
            if (extras != null) {
                String hashtag = extras.getString("hashtag");

                if (!TextUtils.isEmpty(hashtag)) {
                    where.and();
                    where.eq("hashtag", hashtag);
                }

                String userId = extras.getString("userId");
                String userNick = extras.getString("userNick");
                if (!TextUtils.isEmpty(userId)) {
                    where.or(
                            where.eq("owner_id", userId),
                            where.eq("reshouter_id", userId)
                    );
                    where.and(2);
                } else if (!TextUtils.isEmpty(userNick)) {
                    List<Owner> list = DB.imageInfoDao().ownerDao().queryForEq("nick", DisplayUtils.stripAtSigns(userNick));
                    if (list != null && list.size() > 0) {
                        where.or(
                                where.eq("owner_id", list.get(0).getId()),
                                where.eq("reshouter_id", list.get(0).getId())
                        );
                        where.and(2);
                    } else {
                        // unknown nick: match no owner
                        where.and();
                        where.eq("owner_id", "0");
                    }
                }
            }
            query = builder.prepare();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Matches id without a deleted filter, sorts created ascending and keeps at most one row, so
     * with several matches the one with the smallest created value wins.
     */
    public PreparedQuery<T> buildByIdQuery(String id) {
        PreparedQuery<T> query = null;
        try {
            QueryBuilder<T, String> builder = queryBuilder();
            builder.where().eq("id", id);

            builder.orderBy("created", true);
            builder.limit(Long.valueOf(1));

            query = builder.prepare();

        } catch (SQLException e) {
            e.printStackTrace();
        }
        return query;
    }

    /**
     * Non-deleted shouts whose type is the PICTURE or GIF key, largest created first; extras is
     * ignored here and null is returned when the query fails.
     */
    @Nullable
    public List<AbstractShout> getImageShouts(Bundle extras) {

        Log.d(TAG, "Get image shouts from SHOUT DAO");

        List<AbstractShout> shouts = null;
        try {
            QueryBuilder<T, String> builder = queryBuilder();
            Where<T, String> where = builder.where();
            where.and(
                    where.eq("deleted", false),
                    where.or(
                            where.eq("type", ShoutType.PICTURE.getKey()),
                            where.eq("type", ShoutType.GIF.getKey())
                    )
            );
            builder.orderBy("created", false);
            // Raw cast: the typed List<T> is handed back as List<AbstractShout>.
            shouts = (List) builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return shouts;

    }

    /**
     * Returns the position of shoutId among all rows, deleted included, sorted created descending;
     * args is not read, and -1 means absent or a failed query.
     */
    public int indexOfShout(String shoutId, Bundle args) {
        List<T> shouts = null;
        try {
            QueryBuilder<T, String> queryBuilder = queryBuilder();
            queryBuilder.orderBy("created", false);
            shouts = queryBuilder.query();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }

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
