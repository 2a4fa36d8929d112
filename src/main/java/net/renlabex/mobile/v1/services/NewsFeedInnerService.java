/*
 * Pages the news feed from the newest stored event through getNewsFeedMaxId and stores each
 * returned shout through storeShout. It replaces the base handleShouts with its own fetch, store
 * and error handling, without the isNotifyEnabled check. It fetches nothing when the table is
 * empty. After every attempt it broadcasts "SHOUTS_RELOAD" with an "eventId" extra and reports the
 * table size.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.NewsFeedShoutDao;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public class NewsFeedInnerService extends NewsFeedService {

    public NewsFeedInnerService() {
        super(NewsFeedInnerService.TAG);
    }

    private static final String TAG = NewsFeedInnerService.class.getSimpleName();

    @Override
    protected void handleShouts() {
        String eventId = getLastEventId();
        try {
            List<NewsFeedShout> shouts = fetchShouts(eventId);
            // The DAO comes from this service's own helper via getDatabase, while getLastEventId
            // reads through DB.getInstance().
            NewsFeedShoutDao newsFeedShoutDao = getDatabase().getNewsFeedShoutDao();
            if (shouts != null && shouts.size() > 0) {
                long sizeBeforeTransaction = 1;
                try {
                    sizeBeforeTransaction = newsFeedShoutDao.countOf();
                } catch (SQLException e) {
                }
                boolean storedAll = true;
                for (NewsFeedShout u : shouts) {
                    if (!storeShout(u)) {
                        storedAll = false;
                    }
                }

            }
        } catch (IOException e) {
            // IO errors are only logged. Data errors and non-unauthorized HTTP errors also send a
            // user message, and an unauthorized error sends the unauthorized broadcast instead.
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
        // Runs after the catches, so listeners are told to reload and get the new size even when
        // fetching failed. The id sent is the newest one from before the fetch, or "-1" when there
        // was none.
        broadcastUpdate(eventId);
        countAndBroadcastSize();
    }

    @Override
    protected List<NewsFeedShout> fetchShouts(String lastMaxEventId) throws DataException, IOException, HttpException {
        // Null when nothing is stored, so an empty table never triggers a fetch in this service.
        return lastMaxEventId != null ? NewsFeedApi.getNewsFeedMaxId(lastMaxEventId) : null;
    }

    @Override
    protected void putEventId(Intent i, String eventId) {
        if (eventId != null) {
            i.putExtra("eventId", eventId);
        } else {
            i.putExtra("eventId", "-1");
        }
    }

    @Override
    protected String getReloadAction() {
        return "SHOUTS_RELOAD";
    }

    @Override
    String getLastEventId() {
        NewsFeedShoutDao dao = DB.getInstance().getNewsFeedShoutDao();
        NewsFeedShout newest = dao.findNewest();
        return newest != null ? newest.getEventId() : null;
    }

}
