/*
 * Loads one page of popular shouts, with the page number taken from the PAGE_NUMBER extra, and
 * stores the page through the shared flow in PopularService.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.v1.api.PopularShoutApi;
import net.renlabex.mobile.v1.db.dto.PopularShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public class PopularBackwardService extends PopularService {
    private static final String TAG = PopularBackwardService.class.getSimpleName();

    public PopularBackwardService() {
        super(TAG);
    }

    @Override
    protected List<PopularShout> fetchShouts(String id) throws DataException, IOException,
            HttpException {
        Log.d(TAG, "Fetch Shouts called bwd");
        List<PopularShout> shouts = null;
        // getCursorId in this class always yields a page string, so the page request is always
        // made.
        if (id != null) {
            Log.d(TAG, "page number being called is " + id);
            // The page is passed as the string form of the number, for example "3".
            shouts = PopularShoutApi.getPopularShoutsPage(id);

        }
        return shouts;
    }

    @Override
    protected String getReloadAction() {
        return "SHOUTS_RELOAD";
    }

    @Override
    protected void putEventExtra(Intent intent, String id) {
        Log.d(TAG, "complete broadcast intent");
        // eventId echoes the requested page number, so a broadcast for page 3 carries "3".
        if (id != null)
            intent.putExtra("eventId", id);
        else
            intent.putExtra("eventId", "-1");
    }

    @Override
    String getCursorId() {
        // The PAGE_NUMBER int extra from getIntent(), defaulting to 1. PAGE_NUMBER 3 gives "3",
        // and a missing extra gives "1".
        return Integer.toString(getIntent().getIntExtra("PAGE_NUMBER", 1));
    }
}
