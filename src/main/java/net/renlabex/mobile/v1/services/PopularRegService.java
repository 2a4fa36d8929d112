/*
 * Replaces the stored popular shouts with the server's recent list instead of merging into them.
 * Its own handleShouts does not use the cursor, fetchShouts, putEventExtra or the feed-size report
 * from PopularService. After the fetch it sends one reload broadcast tagged POPULAR_FEED.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.PopularShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.PopularShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public class PopularRegService extends PopularService {

    private static final String TAG = PopularRegService.class.getSimpleName();

    public PopularRegService() {
        super(TAG);
    }

    public PopularRegService(String name) {
        super(name);
    }

    @Override
    protected Class<PopularShout> getShoutClass() {
        return PopularShout.class;
    }

    @Override
    protected void handleShouts() {
        // Error handling matches PopularService. IO failures are only logged, DataException also
        // posts the API error message, and HttpException raises the unauthorized broadcast or
        // posts the HTTP error message.
        try {
            // The fetch runs before the delete, so a failed fetch leaves the stored shouts as they
            // were.
            List<PopularShout> recentShouts = fetchRecentShouts();
            if (recentShouts != null && shouldStoreResults()) {
                // A non-null but empty list still clears the table and leaves it empty.
                DB.imageInfoDao().getPopularShoutDao().deleteAll();
                for (PopularShout shout : recentShouts) {
                    storeShout(shout);
                }
            }
        } catch (IOException e) {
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

        // Runs after success and after each caught failure alike, so listeners always get a
        // reload. No size broadcast follows.
        broadcastUpdate();
    }

    private void broadcastUpdate() {
        if (shouldBroadcast()) {
            final Intent intent = new Intent(getReloadAction());
            // Extras are null-checked here. Unlike PopularService.broadcastFeedUpdate, no
            // scrollTop or eventId is added.
            if (getExtras() != null)
                intent.putExtras(getExtras());
            // addedRows is whatever getAddedRowCount reports after the stores above.
            intent.putExtra("addedRows", getAddedRowCount());
            intent.putExtra("addedRowsFeed", "POPULAR_FEED");
            LocalBroadcastManager.getInstance(PopularRegService.this).sendBroadcast(intent);
        }
    }

    @Override
    String getCursorId() {
        return null;
    }

    @Override
    protected List<PopularShout> fetchShouts(String id) throws DataException, IOException, HttpException {
        Log.d(TAG, "Fetch Shouts called regular");
        // The id is passed straight through as the API argument. handleShouts above does not call
        // this method.
        return (PopularShoutApi.getPopularShouts(id));
    }

    protected List<PopularShout> fetchRecentShouts() throws DataException, IOException, HttpException {
        // The period is read from the app's period_recent string resource.
        return PopularShoutApi.getPopularShouts(App.getInstance().getString(R.string.period_recent));
    }

    @Override
    protected boolean shouldBroadcast() {
        return true;
    }

    @Override
    protected String getReloadAction() {
        return "SHOUTS_RELOAD";
    }

    @Override
    protected void putEventExtra(Intent intent, String id) {
        Log.d(TAG, "complete broadcast intent");
        if (id != null)
            intent.putExtra("eventId", id);
        else
            intent.putExtra("eventId", "-1");
    }
}
