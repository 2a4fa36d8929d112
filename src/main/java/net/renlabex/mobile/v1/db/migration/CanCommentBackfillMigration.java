/*
 * Data step from version 5 to 6: sets canComment to 1 on every row of the five shout tables. It
 * runs just after CanCommentColumnMigration (4 to 5), which adds the column these updates write.
 */
package net.renlabex.mobile.v1.db.migration;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.HashtagShoutDao;
import net.renlabex.mobile.v1.db.dao.NewsFeedShoutDao;
import net.renlabex.mobile.v1.db.dao.PopularShoutDao;
import net.renlabex.mobile.v1.db.dao.TrendingShoutDao;
import net.renlabex.mobile.v1.db.dao.UserShoutDao;

public class CanCommentBackfillMigration extends Migration {
    private static final String tag = CanCommentBackfillMigration.class.getSimpleName();

    @Override
    protected void migrate(ConnectionSource connectionSource) {

        TrendingShoutDao trendingShoutDao = DB.getInstance().getTrendingShoutDao();
        PopularShoutDao popularShoutDao = DB.getInstance().getPopularShoutDao();
        UserShoutDao userShoutDao = DB.getInstance().getUserShoutDao();
        NewsFeedShoutDao newsFeedShoutDao = DB.getInstance().getNewsFeedShoutDao();
        HashtagShoutDao hashtagShoutDao = DB.getInstance().getHashtagShoutDao();


        // All five updates share one try, so an SQLException on one table skips the tables after
        // it. Updates that already ran are not undone by this code.
        try {
            trendingShoutDao.executeRaw("update `trendingshout` set canComment = 1;");
            //Shout
            popularShoutDao.executeRaw("update `popularshout` set canComment = 1;");
            //User Shout
            userShoutDao.executeRaw("update `usershout` set canComment = 1;");
            newsFeedShoutDao.executeRaw("update `newsfeedshout` set canComment = 1;");
            hashtagShoutDao.executeRaw("update `hashtagshout` set canComment = 1;");
        } catch (SQLException e1) {
            e1.printStackTrace();
        }
    }

    protected int getFromVersion() {
        return 5;
    }

    protected int getToVersion() {
        return 6;
    }
}
