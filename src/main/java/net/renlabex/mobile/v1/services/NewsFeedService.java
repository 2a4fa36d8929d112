/*
 * Shared template for the news feed services. handleShouts reads an event id chosen by the
 * subclass, asks the subclass to fetch shouts relative to it, and stores each one through the
 * inherited storeShout. It then always sends a reload broadcast and a size broadcast. Subclasses
 * supply the id lookup, the fetch, the reload action and how the id goes onto the broadcast, and
 * may override the hooks that turn storing or broadcasting off.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dao.NewsFeedShoutDao;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public abstract class NewsFeedService extends ShoutService<NewsFeedShout> {

    private static final String TAG = NewsFeedService.class.getSimpleName();

    /**
     * Package-private, so only services in this package can implement it; subclasses return null
     * when no reference event exists.
     */
    abstract String getLastEventId();

    /**
     * Receives the value of getLastEventId, which may be null; returning null is allowed and
     * stores nothing.
     */
    protected abstract List<NewsFeedShout> fetchShouts(String lastEventId) throws DataException, IOException, HttpException;

    protected abstract void putEventId(Intent intent, String eventId);

    protected abstract String getReloadAction();

    public NewsFeedService() {
        super(NewsFeedService.TAG);
    }

    public NewsFeedService(String name) {
        super(name);
    }

    @Override
    protected Class<NewsFeedShout> getShoutClass() {
        return NewsFeedShout.class;
    }

    @Override
    protected void handleShouts() {
        String eventId = getLastEventId();
        try {
            List<NewsFeedShout> shouts = fetchShouts(eventId);
            // When isNotifyEnabled returns false, the fetch still happens but nothing is stored.
            if (isNotifyEnabled()) {
                if (shouts != null) {
                    for (NewsFeedShout u : shouts) {
                        storeShout(u);
                    }
                }
            }
        } catch (IOException e) {
            // IO errors are only logged, while data errors also send a message and HTTP errors
            // send either the unauthorized broadcast or a message.
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
        } catch (DataException e1) {
            sendMessage(R.string.renlabex_api_error, 0);
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e1.getMessage());
        } catch (HttpException e2) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e2.getMessage());
            if (e2.isUnauthorized()) {
                sendUnauthorizedBroadcast();
            } else {
                sendMessage(R.string.msg_http_error, 0);
            }
        }
        // Both broadcasts run after the try/catch, so listeners hear back after every attempt,
        // including failed ones.
        broadcastUpdate(eventId);
        countAndBroadcastSize();
    }

    /**
     * Sends getExtras plus the added-row count and the "NEWS_FEED" tag. scrollTop is added only
     * if the started intent had it, and the subclass adds any event id.
     */
    protected void broadcastUpdate(String eventId) {
        if (isBroadcastEnabled()) {
            String action = getReloadAction();
            Intent i = new Intent(action);
            i.putExtras(getExtras());
            i.putExtra("addedRows", getAddedRowCount());
            i.putExtra("addedRowsFeed", "NEWS_FEED");
            if (getIntent().hasExtra("scrollTop")) {
                i.putExtra("scrollTop", Boolean.TRUE);
            }
            putEventId(i, eventId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    protected long countAndBroadcastSize() {
        NewsFeedShoutDao dao = getDatabase().getNewsFeedShoutDao();
        // Stays -1 when counting fails, and in that case neither broadcast below is sent.
        long sizeAfterUpdate = -1;
        try {
            sizeAfterUpdate = dao.countOf();
            Intent i = new Intent("NEWS_FEED_SIZE_AFTER_UPDATE");
            i.putExtra("NEWS_FEED_SIZE_AFTER_UPDATE", sizeAfterUpdate);
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            // A second broadcast, "fullscreeninfinite", carries no extras and is always sent after
            // the size broadcast.
            i = new Intent("fullscreeninfinite");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        } catch (SQLException e) {
            // No broadcast for this.
        }
        return sizeAfterUpdate;
    }

    /**
     * Both hooks default to true; a subclass can override them to fetch without storing or to
     * store without the reload broadcast.
     */
    protected boolean isNotifyEnabled() {
        return true;
    }

    protected boolean isBroadcastEnabled() {
        return true;
    }

}
