/*
 * Loads one page of a user's shouts through UserAbstractService's flow. The page comes from the
 * PAGE_NUMBER extra, defaulting to 1, and the user comes from the "userId" extra. The base class
 * stores the shouts and broadcasts SHOUTS_RELOAD with the page number as event id.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.db.dto.UserShout;
import net.renlabex.mobile.v1.utils.DataException;

public class UserBackwardService extends UserAbstractService {

    private static final String TAG = UserBackwardService.class.getSimpleName();


    public UserBackwardService() {
        super(TAG);
    }


    /**
     * The page passed to the API is getPageNumber() held in nick, not the pageNumber parameter.
     * Both read the same PAGE_NUMBER extra, so they match, for example "2". A missing "userId"
     * extra reaches the API as null.
     */
    protected List<UserShout> fetchShouts(String pageNumber) throws DataException, IOException, HttpException {
        Bundle bundle = this.getExtras();
        String userId = bundle.getString("userId");
        String nick = getPageNumber();
        List<UserShout> shouts = null;
        Log.d(TAG, "Fetch Shouts called bwd");


        if (pageNumber != null && nick != null) {
            Log.d(TAG, "page number being called is " + pageNumber);
            shouts = UserApi.getUserShoutsPage(userId, nick);
        }
        return shouts;
    }

    protected String getBroadcastAction() {
        return "SHOUTS_RELOAD";
    }

    protected void putEventId(Intent intent, String eventId) {
        Log.d(TAG, "complete broadcast intent");
        if (eventId != null)
            intent.putExtra("eventId", eventId);
        else
            intent.putExtra("eventId", "-1");
    }

    /**
     * No PAGE_NUMBER extra gives "1", and PAGE_NUMBER 4 gives "4".
     */
    String getPageNumber(){
        return Integer.toString(Integer.valueOf(getIntent().getIntExtra("PAGE_NUMBER", 1)));
    }


}
