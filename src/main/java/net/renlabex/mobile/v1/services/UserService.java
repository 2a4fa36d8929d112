/*
 * Fetches a user's shouts from UserApi for the "userId" extra and stores each one through
 * storeShout without clearing earlier rows. It then sends a "SHOUTS_RELOAD" local broadcast. The
 * protected hooks shouldHandleShouts, shouldBroadcast and getBroadcastAction return fixed values
 * here, so subclasses can turn storing or broadcasting off or change the action. Fetch errors
 * become log entries plus either a user message or an unauthorized broadcast.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.db.dto.UserShout;
import net.renlabex.mobile.v1.utils.DataException;

/**
 * 
 * Intent Service implementation for fetching a user's shouts
 * 
 */

public class UserService extends ShoutService<UserShout> {
    private static final String TAG = UserService.class.getSimpleName();;

    public UserService() {
        super(TAG);
    }

    public UserService(String name) {
        super(name);
    }

    @Override
    protected Class<UserShout> getShoutClass() {
        return UserShout.class;
    }

    @Override
    protected void handleShouts() {
        try {
            // null comes back when the "userId" extra is missing or an unexpected exception was
            // swallowed, and in that case the store step is skipped.
            List<UserShout> shouts = fetchShouts();
            if (shouts != null && shouldHandleShouts()) {

                // Rows are added on top of whatever is already stored; nothing is deleted first.
                for (UserShout s : shouts) {
                    storeShout(s);
                }
            }
        } catch (IOException e) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
        } catch (DataException e) {
            this.sendMessage(R.string.renlabex_api_error, 0);
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
        } catch (HttpException e) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", e.getMessage());
            // handling unauthorized errors
            if (e.isUnauthorized()) {
                sendUnauthorizedBroadcast();
            } else {
                this.sendMessage(R.string.msg_http_error, 0);
            }
        }
        // Sent after success and after every caught failure alike.
        sendReloadBroadcast();
    }

    /**
     * Copies the service extras so receivers see the original request, adds getAddedRowCount() as
     * addedRows, and tags the feed as USER_FEED.
     */
    protected void sendReloadBroadcast() {
        if (shouldBroadcast()) {
            Intent broadcastIntent = new Intent(getBroadcastAction());
            if (this.getExtras() != null)
                broadcastIntent.putExtras(this.getExtras());
            broadcastIntent.putExtra("addedRows", getAddedRowCount());
            broadcastIntent.putExtra("addedRowsFeed", "USER_FEED");
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    broadcastIntent);
        }
    }

    protected boolean shouldHandleShouts() {
        return true;
    }

    /**
     * Returns null when the "userId" extra is missing. The declared exceptions are passed on to the
     * caller; any other exception is logged to Crashlytics and swallowed, which also yields null.
     */
    protected List<UserShout> fetchShouts() throws DataException, IOException,
                                                   HttpException {
        List<UserShout> list = null;
        try {
            // If the service has no extras bundle at all, the resulting NullPointerException falls
            // into the generic catch below.
            String userId = this.getExtras().getString("userId");
            if(userId != null) list = UserApi.getUserShouts(userId);
        } catch (DataException | IOException | HttpException e) {
            throw e;
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return list;
    }

    protected boolean shouldBroadcast() {
        return true;
    }

    protected String getBroadcastAction() {
        return "SHOUTS_RELOAD";
    }
}
