/*
 * Forward variant of the news feed refresh. It requests the page bounded by the oldest stored
 * event through getNewsFeedMaxId, and loads the plain first page when the table is empty. Storing,
 * broadcasting and size reporting come from the inherited NewsFeedService flow.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.NewsFeedShoutDao;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public class NewsFeedForwardService extends NewsFeedService {

    public NewsFeedForwardService() {
        super(NewsFeedForwardService.TAG);
    }

    private static final String TAG = NewsFeedForwardService.class.getSimpleName();

    @Override
    protected List<NewsFeedShout> fetchShouts(String lastEventId) throws DataException, IOException, HttpException {
        // With rows stored, this pages relative to the oldest id; an empty table loads the first
        // page rather than nothing.
        return lastEventId != null ? NewsFeedApi.getNewsFeedMaxId(lastEventId) : NewsFeedApi.getNewsFeed();

    }

    /**
     * Left empty, so unlike the backward, inner and top variants, this service's reload broadcast
     * has no "eventId" extra.
     */
    @Override
    protected void putEventId(Intent i, String eventId) {
    }

    @Override
    protected String getReloadAction() {
        return "SHOUTS_RELOAD";
    }

    @Override
    String getLastEventId() {
        NewsFeedShoutDao newsFeedShoutDao = DB.getInstance().getNewsFeedShoutDao();
        NewsFeedShout oldest = newsFeedShoutDao.findOldest();
        String eventId = null;
        if (oldest != null) {
            eventId = oldest.getEventId();
        }
        return eventId;
    }

}
