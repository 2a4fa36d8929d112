/*
 * Data access for HashtagShout rows, inheriting the shared shout queries from ShoutDao and adding
 * only a way to empty the table.
 */
package net.renlabex.mobile.v1.db.dao;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dto.HashtagShout;

public class HashtagShoutDao extends ShoutDao<HashtagShout> {

    private static final String TAG = HashtagShoutDao.class.getSimpleName();

    public HashtagShoutDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, HashtagShout.class);
    }

    public void deleteAll() {
        try {
            // A delete builder with no where clause matches every row; an SQLException is printed
            // and logged, never thrown.
            delete(deleteBuilder().prepare());
        } catch (SQLException e) {
            e.printStackTrace();
            RenlabexLog.errorIfEnabled(TAG, e.getMessage());
        }
    }

}
