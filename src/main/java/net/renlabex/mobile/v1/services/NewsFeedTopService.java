/*
 * Refreshes the top of the news feed by always loading the first page from NewsFeedApi and storing
 * each shout. When every store succeeded and the table already had rows, it calls
 * deleteCreatedBefore with the created value of the page's last shout. Error handling follows the
 * base pattern, and every run ends with the reload and size broadcasts.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.db.dao.NewsFeedShoutDao;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public class NewsFeedTopService extends NewsFeedService {

    public NewsFeedTopService() {
        super(NewsFeedTopService.TAG);
    }

    private static final String TAG = NewsFeedTopService.class.getSimpleName();

    @Override
    protected void handleShouts() {
        String eventId = getLastEventId();
        try {
            List<NewsFeedShout> fromService = fetchShouts(eventId);
            if (fromService != null && fromService.size() > 0) {
                NewsFeedShoutDao newsFeedShoutDao = getDatabase().getNewsFeedShoutDao();
                // Deletion is allowed only if the table already had rows; a count failure leaves
                // it off, so an empty or unreadable table is never trimmed.
                boolean enableDeletion = false;
                long sizeBeforeTransaction = 0;
                try {
                    sizeBeforeTransaction = newsFeedShoutDao.countOf();
                    enableDeletion = sizeBeforeTransaction > 0;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                boolean storedAll = true;
                for (NewsFeedShout u : fromService) {
                    if (!storeShout(u)) {
                        storedAll = false;
                    }
                }
                // Trimming needs both a complete store and earlier rows. For example, 20 shouts
                // all stored over 50 existing rows trims by the 20th shout's created value, while
                // a single failed store keeps everything.
                if (storedAll && enableDeletion) {
                    NewsFeedShout lastReceivedShout = fromService.get(fromService.size() - 1);
                    newsFeedShoutDao.deleteCreatedBefore(lastReceivedShout.getCreated());
                }
            }
        } catch (IOException e) {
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
        broadcastUpdate(eventId);
        countAndBroadcastSize();
    }

    @Override
    protected List<NewsFeedShout> fetchShouts(String lastTopEventId) throws DataException, IOException, HttpException {
        // The argument is ignored, and getLastEventId returns null here anyway.
        return NewsFeedApi.getNewsFeed();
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
        // Always null, so putEventId writes "-1" on every broadcast from this service.
        return null;
    }

}
