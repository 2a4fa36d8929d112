/*
 * Fetches one trending shout by the "id" extra, stores it, and then sends a SHOUTS_RELOAD local
 * broadcast. The broadcast carries the intent's extras, the added-row count, the feed name
 * "SINGLE_SHOUT_FEED" and the shout id as event id. The broadcast is sent whether or not the fetch
 * succeeded; without a shout, the event id becomes "-1".
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.db.dto.TrendingShout;
import net.renlabex.mobile.v1.utils.DataException;

public class SingleShoutService extends ShoutService<TrendingShout> {

    private static final String TAG = SingleShoutService.class.getSimpleName();


    /**
     * On an IOException the error is only logged. A DataException also shows an API error message.
     * An HttpException sends the unauthorized broadcast when the response was unauthorized, and
     * otherwise shows an HTTP error message. The reload broadcast follows in every case, and the
     * value returned by getRetryInterval is discarded.
     */
    @Override
    protected void handleShouts() {
        Log.d(TAG, "Handle intent called");
        TrendingShout shout;
        String eventId = null;
        try {
            shout = fetchShout();
            if (shout != null) {
                Log.d(TAG, "after fetching hsouts");
                Log.d(TAG, shout.getId());
                eventId = shout.getId();
                if (shouldStore()) {
                    // The boolean result is ignored, because storeShout logs its own failures.
                    storeShout(shout);
                }
            }
        } catch (IOException exception) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", exception.getMessage());
        } catch (DataException exception) {
            sendMessage(R.string.renlabex_api_error, 0);
            RenlabexLog.errorWithDetail(TAG, "handleIntent", exception.getMessage());
        } catch (HttpException exception) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", exception.getMessage());
            if(exception.isUnauthorized()) {
                sendUnauthorizedBroadcast();
            }
            else {
                sendMessage(R.string.msg_http_error, 0);
            }
        }


        Log.d(TAG, "Before handle broadcast");
        sendBroadcast2(eventId);
        getRetryInterval();
    }

    protected boolean shouldStore() {
        return true;
    }


    @Override
    protected Class<? extends TrendingShout> getShoutClass() {
        return TrendingShout.class;
    }

    protected boolean shouldBroadcast() {
        return true;
    }


    /**
     * Returns null when the extras lack "id" or when the API call throws. The catch prints and
     * swallows every exception, so no declared exception leaves this method, and the error
     * handling in handleShouts is not reached by a fetch failure here.
     */
    protected TrendingShout fetchShout() throws DataException, IOException, HttpException {
        Log.d(TAG, "fethcing shouts");
        try {
            if (getExtras() != null) {
                String id = getExtras().getString("id");
                if (id != null) {
                    return ShoutApi.getTrendingShout(id);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * The "eventId" extra is written twice. putEventId overwrites the first value and turns a null
     * id into "-1". The copied extras also carry the original "id".
     */
    protected void sendBroadcast2(String eventId) {
        Log.d(TAG, "Handle Broadcast");
        if (shouldBroadcast()) {
            Log.d(TAG, "handle broadcast first if");
            Intent broadcast = new Intent(getBroadcastAction());
            broadcast.putExtras(getExtras());
            broadcast.putExtra("addedRows", getAddedRowCount());
            broadcast.putExtra("addedRowsFeed", "SINGLE_SHOUT_FEED");
            broadcast.putExtra("eventId", eventId);

            putEventId(broadcast, eventId);

            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    protected void putEventId(Intent intent, String eventId) {
        Log.d(TAG, "complete broadcast intent");
        if (eventId != null) {
            intent.putExtra("eventId", eventId);
            Log.d(TAG, "event id not null");
        } else {
            intent.putExtra("eventId", "-1");
            Log.d(TAG, "event id null");

        }
    }

    /**
     * Same action as the trending services use; receivers tell the feeds apart by the
     * "addedRowsFeed" extra.
     */
    protected String getBroadcastAction() {
        return "SHOUTS_RELOAD";
    }


    protected long getRetryInterval() {
        return 1;
    }
}
