/*
 * Replaces all stored public shouts with the list from PublicShoutApi.fetchPublicShouts rather
 * than merging, then sends a single reload broadcast tagged PUBLIC_FEED. Its own handleShouts
 * skips the cursor, fetchShouts, putEventExtra and the feed-size report of PublicService.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.PublicShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.PublicShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public class PublicServiceRegular extends PublicService {
    private static final String TAG = PublicServiceRegular.class.getSimpleName();

    public PublicServiceRegular() {
        super(TAG);
    }

    public PublicServiceRegular(String name) {
        super(name);
    }

    @Override
    protected Class<PublicShout> getShoutClass() {
        return PublicShout.class;
    }

    @Override
    String getCursorId() {
        return null;
    }

    @Override
    protected void handleShouts() {
        try {
            // The fetch runs before the delete, so a failed fetch keeps the old rows.
            List<PublicShout> recenttShouts = fetchLatestShouts();
            if (recenttShouts != null && shouldStoreResults()) {
                // A non-null but empty list still clears the table and leaves it empty.
                DB.imageInfoDao().getPublicShoutDao().deleteAll();
                for (PublicShout shout : recenttShouts) {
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

        // Sent after success and after caught failures alike.
        broadcastUpdate();
    }

    private void broadcastUpdate() {
            if (shouldBroadcast()) {
                final Intent intent = new Intent(getReloadAction());
                // Extras are null-checked here. No scrollTop or eventId is added, unlike
                // PublicService.broadcastFeedUpdate.
                if(getExtras()!=null)
                    intent.putExtras(getExtras());
                intent.putExtra("addedRows", getAddedRowCount());
                intent.putExtra("addedRowsFeed", "PUBLIC_FEED");
                LocalBroadcastManager.getInstance(PublicServiceRegular.this)
                        .sendBroadcast(intent);
            }
    }


    @Override
    protected boolean shouldStoreResults() {
        return true;
    }

    @Override
    protected List<PublicShout> fetchShouts(String id) throws DataException, IOException, HttpException {
        // Returns null, so PublicService.handleShouts would store nothing through it. This class's
        // handleShouts uses fetchLatestShouts instead.
        return null;
    }

    protected List<PublicShout> fetchLatestShouts() throws DataException, IOException, HttpException {
        return PublicShoutApi.fetchPublicShouts();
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
