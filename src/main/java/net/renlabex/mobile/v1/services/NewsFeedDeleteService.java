/*
 * Deletes one shout on the server and, when the API reports success, locally too. It takes the id
 * from the "id" extra, calls ShoutApi.deleteShout, removes the local copy on success and sends the
 * news feed reload broadcast. Fetching never happens here, because handleShouts is replaced and
 * fetchShouts returns null.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.NewsFeedShoutDao;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public class NewsFeedDeleteService extends NewsFeedService {

    private static final String TAG = NewsFeedDeleteService.class.getSimpleName();

    public NewsFeedDeleteService() {
        super(NewsFeedDeleteService.TAG);
    }

    @Override
    protected List<NewsFeedShout> fetchShouts(String eventId) throws DataException, IOException, HttpException {
        return null;
    }

    @Override
    protected void putEventId(Intent i, String eventId) {

    }

    @Override
    protected String getReloadAction() {
        return "SHOUTS_RELOAD";
    }

    @Override
    protected void handleShouts() {
        final String shoutId = getExtras().getString("id");
        try {
            boolean deleted = ShoutApi.deleteShout(shoutId);
            if (deleted) {
                deleteShout(shoutId);
            }
            // This runs whether or not the server confirmed the deletion, and an exception from
            // the API skips it. putEventId adds nothing, so no "eventId" extra is sent.
            broadcastUpdate(null);
        } catch (Exception e) {}
    }

    @Override
    String getLastEventId() {
        NewsFeedShoutDao dao = DB.getInstance().getNewsFeedShoutDao();
        NewsFeedShout oldest = dao.findOldest();
        return oldest != null ? oldest.getEventId() : null;
    }

}
