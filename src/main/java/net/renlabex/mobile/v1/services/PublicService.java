/*
 * Fetches public shouts from a source the subclass chooses, stores each one through storeShout,
 * then broadcasts a reload tagged PUBLIC_FEED followed by the table's size. One cursor from
 * getCursorId serves both the fetch and putEventExtra, so the eventId in the broadcast names the
 * same request that was fetched. Subclasses can also turn storing or broadcasting off through the
 * two boolean hooks, which default to true.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dao.PublicShoutDao;
import net.renlabex.mobile.v1.db.dto.PublicShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public abstract class PublicService extends ShoutService<PublicShout> {
    private static final String TAG = PublicService.class.getSimpleName();

    public PublicService() {
        super(TAG);
    }

    public PublicService(String name) {
        super(name);
    }

    @Override
    protected Class<PublicShout> getShoutClass() {
        return PublicShout.class;
    }

    @Override
    protected void handleShouts() {
        // Read once before the fetch. The broadcast reuses this value rather than reading again
        // after new rows were stored.
        String id = getCursorId();
        try {
            List<PublicShout> shouts = fetchShouts(id);
            // A null list, or storing turned off, skips saving. The broadcasts below still run.
            if (shouldStoreResults() && shouts != null) {
                for (PublicShout shout : shouts) {
                    storeShout(shout);
                }
            }
        } catch (IOException e) {
            // IO failures are only logged. DataException also posts the API error message.
            // HttpException raises the unauthorized broadcast or posts the HTTP error message.
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
        } catch (DataException e) {
            sendMessage(R.string.renlabex_api_error, 0);
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
        } catch (HttpException e) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
            if (e.isUnauthorized()) {
                sendUnauthorizedBroadcast();
            } else {
                sendMessage(R.string.msg_http_error, 0);
            }
        }
        // These run after success and after each caught failure, so listeners always receive a
        // reload and a size.
        broadcastFeedUpdate(id);
        reportFeedSize();
    }

    protected void broadcastFeedUpdate(String id) {
        if (shouldBroadcast()) {
            final Intent intent = new Intent(getReloadAction());
            intent.putExtras(getExtras());
            intent.putExtra("addedRows", getAddedRowCount());
            // PopularService uses the same reload action with POPULAR_FEED, so this tag tells
            // receivers which feed changed.
            intent.putExtra("addedRowsFeed", "PUBLIC_FEED");
            // Only the presence of scrollTop is checked. The forwarded value is always TRUE.
            if (getIntent().hasExtra("scrollTop"))
                intent.putExtra("scrollTop", Boolean.TRUE);
            putEventExtra(intent, id);
            LocalBroadcastManager.getInstance(PublicService.this).sendBroadcast(intent);
        }
    }

    /**
     * Returns the public-shout row count, or -1 if counting throws SQLException. In that case
     * neither the size broadcast nor fullscreeninfinite is sent.
     */
    protected long reportFeedSize() {
        PublicShoutDao dao = getDatabase().getPublicShoutDao();
        long size = -1;
        try {
            size = dao.countOf();
            final Intent intent = new Intent("NEWS_FEED_SIZE_AFTER_UPDATE");
            intent.putExtra("NEWS_FEED_SIZE_AFTER_UPDATE", size);
            LocalBroadcastManager.getInstance(PublicService.this).sendBroadcast(intent);

            final Intent infiniteIntent = new Intent("fullscreeninfinite");
            LocalBroadcastManager.getInstance(this).sendBroadcast(infiniteIntent);
        } catch (SQLException ignore) {

        }
        return size;
    }

    protected abstract List<PublicShout> fetchShouts(String id) throws DataException, IOException,
            HttpException;

    protected boolean shouldStoreResults() {
        return true;
    }

    protected boolean shouldBroadcast() {
        return true;
    }

    protected abstract void putEventExtra(Intent intent, String id);

    abstract String getCursorId();

    protected abstract String getReloadAction();

}
