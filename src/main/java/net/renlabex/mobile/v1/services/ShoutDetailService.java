/*
 * Refreshes one stored shout from the API, using the shout type and id from the intent extras. If
 * a shout comes back, its body, comment permission and counters are copied onto the stored row; a
 * null result instead marks the stored row as deleted. Either way, a SHOUT_DETAIL_RELOAD broadcast
 * then carries the original extras. Without a type, or when the fetch throws a DataException or
 * IOException, nothing is stored and no broadcast is sent.
 */
package net.renlabex.mobile.v1.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.media.ShoutType;
import net.renlabex.mobile.v1.utils.DataException;

public class ShoutDetailService extends IntentService {

    private static final String TAG = ShoutDetailService.class.getSimpleName();

    public ShoutDetailService() {
        super(TAG);
    }

    public ShoutDetailService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            AbstractShout shout = null;
            // The type arrives as a serializable extra and is cast back to ShoutType; its shout
            // class chooses both the API model and the DAO.
            ShoutType type = (ShoutType) intent.getExtras().get("FRAGMENT_ENUM");
            final String shoutId = intent.getExtras().getString("id");

            if (type != null) {
                shout = ShoutApi.getShout(
                    shoutId,
                    type.getShoutClass()
                );

                if (shout != null) {
                    updateShout(shout, type);
                } else {
                    // A null shout from the API means the shout is gone remotely, so the cached
                    // copy is flagged instead of removed.
                    markShoutDeleted(shoutId, type);
                }

                broadcastReload(intent.getExtras());
            }
        } catch (DataException |IOException ignored) {
        }
    }

    private void broadcastReload(Bundle bundle) {
        Intent intent = new Intent("SHOUT_DETAIL_RELOAD");

        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(ShoutDetailService.this).sendBroadcast(intent);
    }

    private <T extends AbstractShout> void markShoutDeleted(String shoutId, ShoutType type) {
        try {
            // The DAO is chosen by the type's shout class and cast to the generic type without a
            // check.
            RuntimeExceptionDao<T, String> shoutDao = (RuntimeExceptionDao<T, String>) DB
                .imageInfoDao()
                .getShoutDao(type.getShoutClass());
            List<T> shouts = shoutDao.queryForEq("id", shoutId);
            T shout;

            // With no stored row nothing happens; only the first matching row is flagged.
            if (shouts.size() > 0) {
                shout = shouts.get(0);
                shout.setDeleted(true);

                shoutDao.createOrUpdate(shout);

                RenlabexLog.debugWithDetail(
                    ShoutDetailService.TAG,
                    "storeShout",
                    "Shour marked as deleted (" + shout.getId() + ")"
                );
            }
        } catch (Exception e) {
            // Errors are only logged at debug level, so the reload broadcast still goes out.
            RenlabexLog.debugWithDetail(
                ShoutDetailService.TAG,
                "storeShout",
                "Shout error " + e.getMessage()
            );
        }
    }

    /**
     * The DAO is picked by the fetched shout's runtime class; if no row with this id exists,
     * nothing is inserted.
     */
    protected <T extends AbstractShout> void updateShout(T shout, ShoutType type) {
        if (shout != null) {
            // update the stored shout
            try {
                RuntimeExceptionDao<T, String> shoutDao =
                    (RuntimeExceptionDao<T, String>) DB
                        .imageInfoDao()
                        .getShoutDao(shout.getClass());
                QueryBuilder<T, String> shoutBuilder = shoutDao.queryBuilder();
                Where<T, String> shoutWhere = shoutBuilder.where();

                shoutWhere.eq("id", shout.getId());

                T result = shoutBuilder.queryForFirst();

                // Only body, comment permission and the like, reply and forward counts are copied;
                // every other stored field keeps its value.
                if (result != null) {
                    result.setBody(shout.getBody());
                    result.setCanComment(shout.isCanComment());
                    result.setLikes(shout.getLikes());
                    result.setReplies(shout.getReplies());
                    result.setForwards(shout.getForwards());

                    shoutDao.createOrUpdate(result);
                }

                // Logged even when no stored row matched and nothing changed.
                RenlabexLog.debugWithDetail(
                    ShoutDetailService.TAG,
                    "updateShout",
                    "update shout (" + shout.getId() + ")"
                );
            } catch (Exception e) {
                RenlabexLog.debugWithDetail(
                    ShoutDetailService.TAG,
                    "updateShout",
                    "shout error " + e.getMessage()
                );
            }
        }
    }
}
