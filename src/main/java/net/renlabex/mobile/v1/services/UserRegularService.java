/*
 * Fetches one user's shouts from UserApi and, when storage is enabled, replaces that user's stored
 * shouts with the fresh list. It then announces a reload over LocalBroadcastManager. The user id
 * comes from the "userId" extra via getPageNumber and drives both the fetch and the delete.
 * Failures are logged and turned into a user message or an unauthorized broadcast, and the reload
 * broadcast is still sent afterwards.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.UserShout;
import net.renlabex.mobile.v1.utils.DataException;

public class UserRegularService extends UserAbstractService {
    private static final String TAG = UserRegularService.class.getSimpleName();;

    public UserRegularService() {super(TAG);}

    public UserRegularService(String name) {
        super(name);
    }

    @Override
    protected Class<UserShout> getShoutClass(){
        return UserShout.class;
    }

    @Override
    protected void handleShouts(){
        // getPageNumber returns the user id here, not a page index.
        String userId =this.getPageNumber();
        try {
            List<UserShout> shouts = fetchShouts(userId);
            // A null list skips storage entirely. An empty list still clears the user's stored
            // shouts, because the delete runs before the loop.
            if (shouts != null && shouldStore()) {
                Log.d(TAG, "Before Deleting user shouts " + userId);
                // Deleting by owner first makes the stored set match the fetched list instead of
                // growing on each run.
                DB.getInstance().getUserShoutDao().deleteByOwnerId(userId);
                for (UserShout s : shouts) {
                    storeShout(s);
                }
            }
        } catch (IOException e) {
            // Network failures are only logged, with no message shown to the user.
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
        } catch (DataException e) {
            this.sendMessage(R.string.renlabex_api_error, 0);
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
        } catch (HttpException e) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
            // handling unauthorized errors
            if(e.isUnauthorized()){
                sendUnauthorizedBroadcast();
            }else{
                this.sendMessage(R.string.msg_http_error, 0);
            }
        }
        // Runs after every caught failure as well as on success, so listeners reload even when
        // nothing was stored.
        sendReloadBroadcast();
    }

    private void sendReloadBroadcast() {
        if (shouldBroadcast()) {
            Intent broadcastIntent = new Intent(getBroadcastAction());
            if(this.getExtras() != null) broadcastIntent.putExtras(this.getExtras());
            // addedRows carries getAddedRowCount(), and addedRowsFeed tags the broadcast as coming
            // from the user feed.
            broadcastIntent.putExtra("addedRows", getAddedRowCount());
            broadcastIntent.putExtra("addedRowsFeed","USER_FEED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    @Override
    protected List<UserShout> fetchShouts(String arg) throws DataException, IOException,
            HttpException {
        Log.d(TAG, "Fetch Shouts called regular");
        return UserApi.getUserShouts(arg);
    }

    @Override
    protected boolean shouldBroadcast(){
        return true;
    }

    @Override
    protected String getBroadcastAction() {
        return "SHOUTS_RELOAD";
    }

    @Override
    protected void putEventId(Intent broadcastIntent, String eventId) {
        Log.d(TAG, "complete broadcast intent");
        // A missing event id is sent as the string "-1", so receivers always find the extra.
        if(null!=eventId) broadcastIntent.putExtra("eventId", eventId);
        else broadcastIntent.putExtra("eventId", "-1");
    }

    @Override
    String getPageNumber() {
        // Throws if the service was started without extras, and returns null when "userId" is
        // absent.
        return getExtras().getString("userId");
    }
}
