/*
 * Refreshes the main trending feed. It fetches the current trending list and, when one arrives,
 * deletes every stored trending shout and stores the new ones. It then broadcasts SHOUTS_RELOAD
 * with "TRENDING_FEED" and the added-row count. handleShouts replaces TrendingService's version,
 * so this service sends no page number, no event id and no feed-size broadcast. fetchShouts,
 * getPageNumber and putEventId are never called from this class's handleShouts.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.TrendingApi;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.TrendingShout;
import net.renlabex.mobile.v1.utils.DataException;

public class TrendingRegService extends TrendingService {

    private static final String TAG = TrendingRegService.class.getSimpleName();


    public TrendingRegService() {
        super(TAG);
    }

    public TrendingRegService(String tag) {
        super(tag);
    }

    protected Class<TrendingShout> getShoutClass() {
        return TrendingShout.class;
    }

    /**
     * The main feed has no page; only the inherited handleShouts would read this value.
     */
    String getPageNumber(){
        return null;
    }



    @Override
    protected void handleShouts(){
        List<TrendingShout> shouts;
        try {
            shouts = fetchTrendingShouts();
            if (shouts != null) {
                if (shouldStore()) {
                    // Drop the stored trending shouts before saving the fresh list
                    DB.getInstance().getTrendingShoutDao().deleteAll();

                    // The table was just emptied, so every shout finds no existing row.
                    // addedRowCount therefore ends equal to the number stored successfully.
                    // Earlier local like, reshout and attachment-size values are not merged back,
                    // because their rows are gone.
                    for (TrendingShout shout : shouts) {
                        storeShout(shout);
                    }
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
        // Sent after a fetch error too, in which case the added-row count is 0.
        broadcastTrendingFeed();
    }

    private void broadcastTrendingFeed() {
        if (shouldBroadcast()) {
            Intent broadcast = new Intent(getBroadcastAction());
            if (getExtras() != null) {
                broadcast.putExtras(getExtras());
            }
            broadcast.putExtra("addedRows", getAddedRowCount());
            broadcast.putExtra("addedRowsFeed", "TRENDING_FEED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }


    /**
     * Ignores pageNumber and makes the same call as fetchTrendingShouts.
     */
    protected List<TrendingShout> fetchShouts(String pageNumber) throws DataException, IOException, HttpException {
        Log.d(TAG, "Fetch Shouts called regular");
        return TrendingApi.getTrendingShouts();
    }

    protected List<TrendingShout> fetchTrendingShouts() throws DataException, IOException, HttpException {
        return TrendingApi.getTrendingShouts();
    }

    protected boolean shouldBroadcast() {
        return true;
    }

    protected String getBroadcastAction() {
        return "SHOUTS_RELOAD";
    }

    protected void putEventId(Intent intent, String eventId) {
        Log.d(TAG, "complete broadcast intent");
        if(eventId != null)
            intent.putExtra("eventId", eventId);
        else
            intent.putExtra("eventId", "-1");
    }


}
