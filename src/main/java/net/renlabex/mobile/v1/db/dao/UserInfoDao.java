/*
 * Data access for UserInfo rows keyed by Integer, adding nothing beyond what ObservableDao
 * provides.
 */
package net.renlabex.mobile.v1.db.dao;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.cursor.ObservableDao;
import net.renlabex.mobile.v1.db.dto.UserInfo;

public class UserInfoDao extends ObservableDao<UserInfo, Integer> {

    public UserInfoDao(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, UserInfo.class);
    }

}
