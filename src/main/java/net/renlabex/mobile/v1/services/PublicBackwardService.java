/*
 * Fetches public shouts relative to the newest stored public shout through
 * PublicShoutApi.parseUserShouts and merges them through PublicService. With no stored shouts
 * there is no cursor, so nothing is fetched. PublicService still broadcasts a reload, with eventId
 * "-1".
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.v1.api.PublicShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.PublicShout;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public class PublicBackwardService extends PublicService {
    private static final String TAG = PublicBackwardService.class.getSimpleName();

    public PublicBackwardService() {
        super(TAG);
    }

    @Override
    protected List<PublicShout> fetchShouts(String id) throws DataException, IOException,
            HttpException {
        List<PublicShout> shouts = null;
        // A null cursor means the public-shout table is empty. Returning null makes handleShouts
        // skip storing.
        if (id != null) {
            Log.d("Fetch shouts", id);
            shouts = PublicShoutApi.parseUserShouts(id);

        }
        return shouts;
    }

    @Override
    protected String getReloadAction() {
        return "SHOUTS_RELOAD";
    }

    @Override
    protected void putEventExtra(Intent intent, String id) {
        // eventId echoes the newest id used as the cursor, or "-1" when there was none.
        if (id != null)
            intent.putExtra("eventId", id);
        else
            intent.putExtra("eventId", "-1");
    }

    @Override
    String getCursorId() {
        // The id of the newest stored public shout becomes the cursor. The cursor stays null when
        // the table is empty.
        PublicShout shout = DB.imageInfoDao().getPublicShoutDao().findNewest();
        String id = null;
        if (shout != null) {
            id = shout.getId();
            Log.d("PublicShout id", id);
        }
        return id;
    }

}
