/*
 * Shared flow for paged trending feeds. handleShouts asks the subclass for a page number, fetches
 * that page and stores each shout. It then sends a feed broadcast that uses the page number as
 * event id. After that it sends two further broadcasts: "NEWS_FEED_SIZE_AFTER_UPDATE" with the
 * total number of stored trending rows, then "fullscreeninfinite". Subclasses supply the page
 * number, the fetch, the broadcast action and the event-id encoding.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.db.dao.TrendingShoutDao;
import net.renlabex.mobile.v1.db.dto.TrendingShout;
import net.renlabex.mobile.v1.utils.DataException;
import net.renlabex.mobile.v1.exceptions.HttpException;

abstract public class TrendingService extends ShoutService<TrendingShout> {
    private static final String TAG = TrendingService.class.getSimpleName();

    public TrendingService() {
        super(TAG);
    }

    public TrendingService(String tag) {
        super(tag);
    }

    protected Class<TrendingShout> getShoutClass() {
        return TrendingShout.class;
    }

    @Override
    protected void handleShouts() {
        List<TrendingShout> shouts;
        // Read once and used both for the fetch and as the broadcast event id.
        String pageNumber = getPageNumber();
        try {
            shouts = fetchShouts(pageNumber);
            // A null list skips storing, but the broadcasts below still go out.
            if (shouldStore() && shouts != null) {
                for(TrendingShout shout : shouts) {
                    storeShout(shout);
                }
            }
        }
        catch (IOException exception) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", exception.getMessage());
        }
        catch (DataException exception) {
            sendMessage(R.string.renlabex_api_error, 0);
            RenlabexLog.errorWithDetail(TAG, "handleIntent", exception.getMessage());
        }
        catch (HttpException exception) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", exception.getMessage());
            if(exception.isUnauthorized()) {
                sendUnauthorizedBroadcast();
            }
            else {
                sendMessage(R.string.msg_http_error, 0);
            }
        }
        // The feed broadcast goes out before the size broadcasts, and both run even after a fetch
        // error.
        sendFeedBroadcast(pageNumber);
        broadcastFeedSize();
    }

    protected void sendFeedBroadcast(String pageNumber) {
        if(shouldBroadcast()) {
            Intent broadcast = new Intent(getBroadcastAction());
            broadcast.putExtras(getExtras());
            broadcast.putExtra("addedRows", getAddedRowCount());
            broadcast.putExtra("addedRowsFeed", "TRENDING_FEED");
            // Only the presence of "scrollTop" is checked. The copied extras already hold its
            // original value, and this line replaces it with true.
            if(getIntent().hasExtra("scrollTop"))
                broadcast.putExtra("scrollTop", Boolean.TRUE);
            putEventId(broadcast,pageNumber);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    /**
     * Counts every stored trending row, not only this page's rows. If countOf throws, neither
     * broadcast is sent and -1 is returned.
     */
    protected long broadcastFeedSize() {
        TrendingShoutDao shoutDao = getDatabase().getTrendingShoutDao();
        long count = -1;
        try {
            count = shoutDao.countOf();
            Intent sizeIntent = new Intent("NEWS_FEED_SIZE_AFTER_UPDATE");
            sizeIntent.putExtra("NEWS_FEED_SIZE_AFTER_UPDATE", count);
            LocalBroadcastManager.getInstance(this).sendBroadcast(sizeIntent);
            Intent reloadIntent = new Intent("fullscreeninfinite");
            LocalBroadcastManager.getInstance(this).sendBroadcast(reloadIntent);
        } catch (SQLException e) {

        }

        return count;
    }

    /**
     * Package-private, so subclasses must sit in this package.
     */
    abstract String getPageNumber();

    abstract protected List<TrendingShout> fetchShouts(String pageNumber) throws DataException,
            IOException, HttpException;

    protected boolean shouldStore() {
        return true;
    }

    protected boolean shouldBroadcast() {
        return true;
    }

    abstract protected void putEventId(Intent intent, String eventId);

    abstract protected String getBroadcastAction();


}
