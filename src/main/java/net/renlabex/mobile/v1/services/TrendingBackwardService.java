/*
 * Loads one older page of the trending feed through TrendingService's flow. The page comes from
 * the PAGE_NUMBER extra, defaulting to 1, and the base class fetches it, stores each shout and
 * broadcasts SHOUTS_RELOAD with that page number as the event id.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.v1.api.TrendingApi;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.db.dto.TrendingShout;
import net.renlabex.mobile.v1.utils.DataException;

public class TrendingBackwardService extends TrendingService {

    private static final String TAG = TrendingBackwardService.class.getSimpleName();


    public TrendingBackwardService() {
        super(TAG);
    }



    /**
     * Returns null, so nothing is stored, when pageNumer is null. getPageNumber here never yields
     * null.
     */
    protected List<TrendingShout> fetchShouts(String pageNumer) throws DataException, IOException, HttpException {
        List<TrendingShout> shouts = null;
        Log.d(TAG, "Fetch Shouts called bwd");
        if (pageNumer != null) {
            Log.d(TAG, "page number being called is " + pageNumer);
            shouts = TrendingApi.getTrendingShoutsPage(pageNumer);
        }
        return shouts;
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

    /**
     * An intent with PAGE_NUMBER 3 gives "3", and one without the extra gives "1". The same string
     * also becomes the broadcast event id.
     */
    String getPageNumber(){
        return Integer.toString(Integer.valueOf(getIntent().getIntExtra("PAGE_NUMBER", 1)));
    }


}
