/*
 * Backward variant of the news feed refresh. When the table has a newest entry, it requests events
 * since that id and leaves storing and broadcasting to the base flow; with an empty table nothing
 * is fetched. Its reload broadcast always carries an "eventId" extra.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.NewsFeedShoutDao;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

/**
 * Reads the newest stored event id and fetches relative to it with getNewsFeedSinceId.
 */
public class NewsFeedBackwardService extends NewsFeedService {

    public NewsFeedBackwardService() {
        super(NewsFeedBackwardService.TAG);
    }

    private static final String TAG = NewsFeedBackwardService.class.getSimpleName();

    @Override
    protected List<NewsFeedShout> fetchShouts(String lastMinEventId) throws DataException, IOException, HttpException {
        List<NewsFeedShout> shouts = null;
        // A null id means no stored shouts, so null is returned and the base class stores nothing
        // but still broadcasts.
        if (lastMinEventId != null) {
            Log.d("Fetch shouts", lastMinEventId);
            shouts = NewsFeedApi.getNewsFeedSinceId(lastMinEventId);
        }
        return shouts;
    }

    @Override
    protected void putEventId(Intent i, String eventId) {
        if (eventId != null) {
            i.putExtra("eventId", eventId);
        } else {
            // "-1" marks that no event id was known, so an empty table still broadcasts eventId=-1
            // and receivers always find the extra.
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
