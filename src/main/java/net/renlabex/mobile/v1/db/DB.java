/*
 * Opens the app's SQLite database through OrmLite, creating its tables on a fresh install and
 * handing version upgrades to an ordered chain of migrations. One process-wide instance comes from
 * getInstance. Callers reach each table through DAOs that are built on first use and cached in
 * fields; close releases the connection and drops several of those caches so they are rebuilt
 * later. A shout can be stored in six separate tables (news feed, user, popular, trending, public,
 * hashtag), so updateShout and updateShoutSize look up the same id in each table and apply a
 * ShoutModifier to every copy they find. countReplies counts the stored replies of one comment.
 */
package net.renlabex.mobile.v1.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dao.HashtagShoutDao;
import net.renlabex.mobile.v1.db.dao.NewsFeedShoutDao;
import net.renlabex.mobile.v1.db.dao.NotificationDao;
import net.renlabex.mobile.v1.db.dao.NotificationStateDao;
import net.renlabex.mobile.v1.db.dao.PopularShoutDao;
import net.renlabex.mobile.v1.db.dao.PublicShoutDao;
import net.renlabex.mobile.v1.db.dao.TrendingShoutDao;
import net.renlabex.mobile.v1.db.dao.UserInfoDao;
import net.renlabex.mobile.v1.db.dao.UserShoutDao;
import net.renlabex.mobile.v1.db.migration.AddIsCuttingMigration;
import net.renlabex.mobile.v1.db.migration.AddOgLinkImageMigration;
import net.renlabex.mobile.v1.db.migration.AttachmentFullUrlMigration;
import net.renlabex.mobile.v1.db.migration.AttachmentPictureSizeMigration;
import net.renlabex.mobile.v1.db.migration.AttachmentPictureSizeTypeMigration;
import net.renlabex.mobile.v1.db.migration.CanCommentBackfillMigration;
import net.renlabex.mobile.v1.db.migration.CanCommentColumnMigration;
import net.renlabex.mobile.v1.db.migration.CommentTablesMigration;
import net.renlabex.mobile.v1.db.migration.CreatePublicShoutMigration;
import net.renlabex.mobile.v1.db.migration.CreateRangeMigration;
import net.renlabex.mobile.v1.db.migration.ImageInfoMigration;
import net.renlabex.mobile.v1.db.migration.MigrationRunner;
import net.renlabex.mobile.v1.db.migration.NotificationCommentPreviewMigration;
import net.renlabex.mobile.v1.db.migration.NotificationExtraFieldsMigration;
import net.renlabex.mobile.v1.db.migration.NotificationStateMigration;
import net.renlabex.mobile.v1.db.migration.NotificationTableMigration;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.db.dto.Attachment;
import net.renlabex.mobile.v1.db.dto.Avatar;
import net.renlabex.mobile.v1.db.dto.Comment;
import net.renlabex.mobile.v1.db.dto.HashtagShout;
import net.renlabex.mobile.v1.db.dto.ImageInfo;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.db.dto.Notification;
import net.renlabex.mobile.v1.db.dto.NotificationState;
import net.renlabex.mobile.v1.db.dto.Owner;
import net.renlabex.mobile.v1.db.dto.PopularShout;
import net.renlabex.mobile.v1.db.dto.PublicShout;
import net.renlabex.mobile.v1.db.dto.Range;
import net.renlabex.mobile.v1.db.dto.Reply;
import net.renlabex.mobile.v1.db.dto.TrendingShout;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.db.dto.UserInfoAvatar;
import net.renlabex.mobile.v1.db.dto.UserShout;
import net.renlabex.mobile.v1.db.dto.UserStats;
import net.renlabex.mobile.v1.shout2.ShoutModifier;
import net.renlabex.mobile.v1.utils.ValidationException;

/**
 * Extends OrmLite's Android helper, so the framework calls onCreate when the file has no schema
 * and calls onUpgrade when the stored version is below the one passed to super.
 */
public class DB extends OrmLiteSqliteOpenHelper {
	/**
	 * Custom DAO classes built on demand by the getters below; each one stays null until it is
	 * first built successfully.
	 */
	private UserShoutDao userShoutDao;
	private UserInfoDao userInfoDao;
	private PublicShoutDao publicShoutDao;
	private PopularShoutDao popularShoutDao;
	private TrendingShoutDao trendingShoutDao;
	private NewsFeedShoutDao newsFeedShoutDao;
	private HashtagShoutDao hashtagShoutDao;
	private NotificationDao notificationDao;
	private NotificationStateDao notificationStateDao;
	/**
	 * Generic OrmLite DAOs that wrap SQLException in RuntimeException; the second type argument is
	 * the id type, so Comment and Reply rows are keyed by String.
	 */
	private RuntimeExceptionDao<Owner, Integer> ownerDao;
	private RuntimeExceptionDao<Attachment, Integer> attachmentDao;
	private RuntimeExceptionDao<Avatar, Integer> avatarDao;
	private RuntimeExceptionDao<UserInfoAvatar, Integer> userInfoAvatarDao;
	private RuntimeExceptionDao<UserStats, Integer> userStatsDao;
	private RuntimeExceptionDao<Comment, String> commentDao;
	private RuntimeExceptionDao<Reply, String> replyDao;
	private RuntimeExceptionDao<ImageInfo, Integer> imageInfoDao;
	private RuntimeExceptionDao<Range, Integer> rangeDao;

	/**
	 * Holds the ordered migrations that onUpgrade applies; it is filled once in the constructor.
	 */
	private MigrationRunner migrationRunner;

	public DB(Context context) {
		// The file name and schema version 18 are fixed here. Raising the version is what makes
		// the framework call onUpgrade on existing installs. A different file name would open an
		// empty file and go through onCreate.
		super(context, "taringanew.11122014.db", null, 18);

		// The runner receives the migrations in the order they are added here, so inserting one in
		// the middle changes the sequence it works through.
		migrationRunner = new MigrationRunner();
		migrationRunner.addMigration(new AddIsCuttingMigration());
		migrationRunner.addMigration(new CanCommentColumnMigration());
		migrationRunner.addMigration(new CanCommentBackfillMigration());
		migrationRunner.addMigration(new AttachmentFullUrlMigration());
		migrationRunner.addMigration(new AttachmentPictureSizeTypeMigration());
		migrationRunner.addMigration(new AttachmentPictureSizeMigration());
		migrationRunner.addMigration(new CommentTablesMigration());
		migrationRunner.addMigration(new ImageInfoMigration());
		migrationRunner.addMigration(new CreatePublicShoutMigration());
		migrationRunner.addMigration(new CreateRangeMigration());
		migrationRunner.addMigration(new AddOgLinkImageMigration());
		migrationRunner.addMigration(new NotificationTableMigration());
		migrationRunner.addMigration(new NotificationStateMigration());
        migrationRunner.addMigration(new NotificationExtraFieldsMigration());
        migrationRunner.addMigration(new NotificationCommentPreviewMigration());
	}

	/**
	 * Runs only for a database with no schema yet, so a fresh install gets the current tables
	 * directly and no migration runs. Any SQLException is logged and rethrown unchecked, so
	 * opening the helper fails instead of continuing.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		RenlabexLog.logStart("DB", "onCreate");

		try {
			// Eighteen tables are created. A table added here reaches only new installs; upgraded
			// installs get it only through a migration.
			TableUtils.createTable(connectionSource, TrendingShout.class);
			TableUtils.createTable(connectionSource, PopularShout.class);
			TableUtils.createTable(connectionSource, UserShout.class);
			TableUtils.createTable(connectionSource, NewsFeedShout.class);
			TableUtils.createTable(connectionSource, PublicShout.class);
			TableUtils.createTable(connectionSource, HashtagShout.class);
			TableUtils.createTable(connectionSource, NotificationState.class);
			TableUtils.createTable(connectionSource, Owner.class);
			TableUtils.createTable(connectionSource, Avatar.class);
			TableUtils.createTable(connectionSource, Attachment.class);
			TableUtils.createTable(connectionSource, UserInfo.class);
			TableUtils.createTable(connectionSource, UserStats.class);
			TableUtils.createTable(connectionSource, UserInfoAvatar.class);
			TableUtils.createTable(connectionSource, Comment.class);
			TableUtils.createTable(connectionSource, Reply.class);
			TableUtils.createTable(connectionSource, ImageInfo.class);
			TableUtils.createTable(connectionSource, Range.class);
			TableUtils.createTable(connectionSource, Notification.class);
		} catch (java.sql.SQLException e) {
			RenlabexLog.errorWithDetail("DB", "onCreate", e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Passes the whole version span to the runner, for example oldVersion 15 and newVersion 18.
	 * Which migrations run for that span is decided inside MigrationRunner.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		RenlabexLog.logStart("DB", "onUpgrade");
		migrationRunner.migrateRange(connectionSource, oldVersion, newVersion);
	}

	/**
	 * Built on first call and then cached. If the constructor throws SQLException, the stack trace
	 * is printed and null is returned, and the next call tries again, so callers can receive null.
	 */
	public UserShoutDao getUserShoutDao() {
		if (null == userShoutDao) {
			try {
				userShoutDao = new UserShoutDao(getConnectionSource());
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

		return userShoutDao;
	}
	
	/**
	 * Same lazy build-and-cache rule as getUserShoutDao, including the null result when building
	 * fails.
	 */
	public UserInfoDao getUserInfoDao() {
		if (null == userInfoDao) {
			try {
				userInfoDao = new UserInfoDao(getConnectionSource());
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

		return userInfoDao;
	}
	
	public PublicShoutDao getPublicShoutDao() {
		if (null == publicShoutDao) {
			try {
				publicShoutDao = new PublicShoutDao(getConnectionSource());
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

		return publicShoutDao;
	}
	
	public NewsFeedShoutDao getNewsFeedShoutDao() {
		if (null == newsFeedShoutDao) {
			try {
				newsFeedShoutDao = new NewsFeedShoutDao(getConnectionSource());
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

		return newsFeedShoutDao;
	}
	
	public PopularShoutDao getPopularShoutDao() {
		if (null == popularShoutDao) {
			try {
				popularShoutDao = new PopularShoutDao(getConnectionSource());
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

		return popularShoutDao;
	}
	
	public TrendingShoutDao getTrendingShoutDao() {
		if (null == trendingShoutDao) {
			try {
				trendingShoutDao = new TrendingShoutDao(getConnectionSource());
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

		return trendingShoutDao;
	}

	public HashtagShoutDao getHashtagShoutDao() {
		if (null == hashtagShoutDao) {
			try {
				hashtagShoutDao = new HashtagShoutDao(getConnectionSource());
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

		return hashtagShoutDao;
	}

	public NotificationDao getNotificationDao() {
		if (null == notificationDao) {
			try {
				notificationDao = new NotificationDao(getConnectionSource());
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

		return notificationDao;
	}

	/**
	 * Named without the get prefix, but it follows the same lazy rule and null-on-failure result
	 * as the getters above.
	 */
	public NotificationStateDao notificationStateDao() {
		if (null == notificationStateDao) {
			try {
				notificationStateDao = new NotificationStateDao(getConnectionSource());
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			}
		}

		return notificationStateDao;
	}

	/**
	 * Uses the helper's getRuntimeExceptionDao, which throws an unchecked exception on failure
	 * instead of returning null. The result is kept in a field so later calls skip the lookup.
	 */
	public RuntimeExceptionDao<Owner, Integer> ownerDao() {
		if (null == ownerDao) {
			ownerDao = getRuntimeExceptionDao(Owner.class);
		}

		return ownerDao;
	}

	public RuntimeExceptionDao<Avatar, Integer> getAvatarDao() {
		if (null == avatarDao) {
			avatarDao = getRuntimeExceptionDao(Avatar.class);
		}

		return avatarDao;
	}

	public RuntimeExceptionDao<UserInfoAvatar, Integer> getUserInfoAvatarDao() {
		if (null == userInfoAvatarDao) {
			userInfoAvatarDao = getRuntimeExceptionDao(UserInfoAvatar.class);
		}

		return userInfoAvatarDao;
	}

	public RuntimeExceptionDao<UserStats, Integer> getUserStatsDao() {
		if (null == userStatsDao) {
			userStatsDao = getRuntimeExceptionDao(UserStats.class);
		}

		return userStatsDao;
	}

	public RuntimeExceptionDao<Attachment, Integer> getAttachmentDao() {
		if (null == attachmentDao) {
			attachmentDao = getRuntimeExceptionDao(Attachment.class);
		}

		return attachmentDao;
	}
	
	public RuntimeExceptionDao<Comment, String> getCommentDao() {
		if (null == commentDao) {
			commentDao = getRuntimeExceptionDao(Comment.class);
		}

		return commentDao;
	}
	
	public RuntimeExceptionDao<Reply, String> getReplyDao() {
		if (null == replyDao) {
			replyDao = getRuntimeExceptionDao(Reply.class);
		}

		return replyDao;
	}

	public RuntimeExceptionDao<Range, Integer> getRangeDao() {
		if (null == rangeDao) {
			rangeDao = getRuntimeExceptionDao(Range.class);
		}

		return rangeDao;
	}

	/**
	 * Closes the underlying connection first, then nulls the listed cached DAOs so their getters
	 * build new ones on next use. Fields not listed here keep their existing instance.
	 */
	@Override
	public void close() {
		super.close();

		userShoutDao = null;
		popularShoutDao = null;
		trendingShoutDao = null;
		hashtagShoutDao = null;
		commentDao = null;
		replyDao = null;
		attachmentDao = null;
		imageInfoDao = null;
		publicShoutDao = null;
		rangeDao = null;
	}

	/**
	 * Process-wide helper shared by every static and instance caller in this class.
	 */
	private static DB instance;

	/**
	 * Created once through OpenHelperManager with the application context from App. Later calls
	 * return the same object, even after close, because this field is never reset.
	 */
	public static DB getInstance() {
		if (null == instance) {
			instance = OpenHelperManager.getHelper(App.getInstance(), DB.class);
		}

		return instance;
	}

	/**
	 * The same helper as getInstance.
	 */
	public static DB imageInfoDao() {
		return getInstance();
	}
	
	
	/**
	 * Returns OrmLite's DAO for any shout subclass, keyed by String id. For example,
	 * getShoutDao(PopularShout.class) works on the same table as getPopularShoutDao.
	 */
	public <T extends AbstractShout> RuntimeExceptionDao<T, String> getShoutDao(Class<T> shout) {
		return getRuntimeExceptionDao(shout);
	}
	
	/**
	 * Applies modifier to every stored copy of one shout. Each of the six shout tables is queried
	 * by its id column; a table without that id is skipped. The six updates run one after another
	 * with no surrounding transaction, so an SQLException from a later table leaves the earlier
	 * tables already changed.
	 */
	public void updateShout(Boolean isValid, String itemId, String value, ShoutModifier modifier)throws ValidationException, SQLException {
        // The DAOs come from the shared instance, not from this object. A DAO that failed to build
        // is null here, which makes its query throw.
        NewsFeedShoutDao newsDao = getInstance().getNewsFeedShoutDao();
        UserShoutDao userDao = getInstance().getUserShoutDao();
        PopularShoutDao popularDao = getInstance().getPopularShoutDao();
        TrendingShoutDao trendingDao = getInstance().getTrendingShoutDao();
        PublicShoutDao publicDao = getInstance().getPublicShoutDao();
        HashtagShoutDao hashDao = getInstance().getHashtagShoutDao();
        
        // isValid is unboxed, so a null value throws NullPointerException. A false isValid or a
        // null itemId raises ValidationException before any table is read.
        if (isValid && itemId != null) {

            // queryForFirst returns at most one row, so only the first matching row in each table
            // is changed.
            NewsFeedShout newsShout = newsDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (newsShout != null) {
                // The object that modifier returns is the one saved, so a modifier may change the
                // row in place or return a different instance.
                newsShout = modifier.modify(newsShout, value);
                newsDao.update(newsShout);
            }
            UserShout userShout = userDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (userShout != null) {
                userShout = modifier.modify(userShout, value);
                userDao.update(userShout);
            }
            PopularShout popShout = popularDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (popShout != null) {
                popShout = modifier.modify(popShout, value);
                popularDao.update(popShout);
            }
            TrendingShout trendShout = trendingDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (trendShout != null) {
                trendShout = modifier.modify(trendShout, value);
                trendingDao.update(trendShout);
            }
            PublicShout publicShout = publicDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (publicShout != null) {
                publicShout = modifier.modify(publicShout, value);
                publicDao.update(publicShout);
            }
            HashtagShout hashShout = hashDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (hashShout != null) {
                hashShout = modifier.modify(hashShout, value);
                hashDao.update(hashShout);
            }

        } else {
            throw new ValidationException();
        }
	}

	/**
	 * Counts Reply rows whose comment_id equals itemId; for example, three replies stored for
	 * comment c1 give 3. Any exception, whether from building the query or from counting, is
	 * logged as a warning and 0 is returned, so 0 can also mean the count failed.
	 */
	public Long countReplies(String itemId) {
		Long countResult = 0L;
		try {
			// setCountOf turns the query into a COUNT query, which countOf needs in order to
			// accept the prepared query.
			PreparedQuery<Reply> preparedQuery = getReplyDao().queryBuilder().setCountOf(true).where().eq("comment_id", itemId).prepare();
			countResult = getReplyDao().countOf(preparedQuery);
		} catch (Exception e) {
			// The item id goes into the log tag, and the throwable supplies the message and stack
			// trace.
			Log.w("replys errorcomment_id " + itemId, e);
		}

		return countResult;
	}

	/**
	 * Works like updateShout, but each copy first goes through modifier with value, then through
	 * modifier2 with modifierId. The row is written with a single update after both. modifier2
	 * sees the result of modifier, so swapping the two calls can change what is stored.
	 */
	public void updateShoutSize(Boolean isValid, String itemId,
										  String value, String modifierId,
										  ShoutModifier modifier, ShoutModifier modifier2)
																throws ValidationException, SQLException {
        // As in updateShout, the DAOs are taken from the shared instance, and a DAO that failed to
        // build is null and makes its query throw.
        NewsFeedShoutDao newsDao = getInstance().getNewsFeedShoutDao();
        UserShoutDao userDao = getInstance().getUserShoutDao();
        PopularShoutDao popularDao = getInstance().getPopularShoutDao();
        TrendingShoutDao trendingDao = getInstance().getTrendingShoutDao();
        PublicShoutDao publicDao = getInstance().getPublicShoutDao();
        HashtagShoutDao hashDao = getInstance().getHashtagShoutDao();

        // Same rules as updateShout: a null isValid fails on unboxing, and a false isValid or a
        // null itemId throws ValidationException before any table is touched.
        if (isValid && itemId != null) {
            // The six tables are visited in the same order as in updateShout, each with at most
            // one matching row changed.
            NewsFeedShout newsShout = newsDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (newsShout != null) {
                newsShout = modifier.modify(newsShout, value);
                newsShout = modifier2.modify(newsShout, modifierId);
                newsDao.update(newsShout);
            }
            UserShout userShout = userDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (userShout != null) {
                userShout = modifier.modify(userShout, value);
                userShout = modifier2.modify(userShout, modifierId);
                userDao.update(userShout);
            }
            PopularShout popShout = popularDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (popShout != null) {
                popShout = modifier.modify(popShout, value);
                popShout = modifier2.modify(popShout, modifierId);
                popularDao.update(popShout);
            }
            TrendingShout trendShout = trendingDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (trendShout != null) {
                trendShout = modifier.modify(trendShout, value);
                trendShout = modifier2.modify(trendShout, modifierId);
                trendingDao.update(trendShout);
            }
            PublicShout publicShout = publicDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (publicShout != null) {
                publicShout = modifier.modify(publicShout, value);
                publicShout = modifier2.modify(publicShout, modifierId);
                publicDao.update(publicShout);
            }
            HashtagShout hashShout = hashDao.queryBuilder().where().eq("id", itemId).queryForFirst();
            if (hashShout != null) {
                hashShout = modifier.modify(hashShout, value);
                hashShout = modifier2.modify(hashShout, modifierId);
                hashDao.update(hashShout);
            }
        } else {
            // Unlike updateShout, this method logs the failure before throwing.
            RenlabexLog.debugIfEnabled("DB", "runShoutModificator Error");
            throw new ValidationException();
        }
    }
}
