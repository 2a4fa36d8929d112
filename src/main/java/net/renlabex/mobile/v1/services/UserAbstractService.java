/*
 * Shared flow for paged user-shout feeds. handleShouts asks the subclass for a page number,
 * fetches that page of UserShout items and stores each one through storeShout. It then broadcasts
 * the subclass's action with the intent's extras, the added-row count, "USER_FEED" and the page
 * number passed through putEventId. Unlike the trending flow, it sends no feed-size broadcast.
 */
package net.renlabex.mobile.v1.services;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.db.dto.UserShout;
import net.renlabex.mobile.v1.utils.DataException;

abstract public class UserAbstractService extends ShoutService<UserShout> {
    private static final String TAG = UserAbstractService.class.getSimpleName();

    /**
     * The last fetched list, cleared to null at the start of each intent; only handleShouts reads
     * it.
     */
    private List<UserShout> shouts;

    public UserAbstractService() {
        super(TAG);
    }

    public UserAbstractService(String tag) {
        super(tag);
    }

    protected Class<UserShout> getShoutClass() {
        return UserShout.class;
    }

    @Override
    protected void handleShouts() {
        shouts = null;
        String pageNumber = getPageNumber();
        try {

            shouts = fetchShouts(pageNumber);
            // A null list means nothing is stored, but the broadcast is still sent.
            if (shouldStore() && shouts != null) {
                for(UserShout shout : shouts) {
                    storeShout(shout);
                }
            }
        }
        catch (IOException exception) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", exception.getMessage());
        }
        catch (DataException exception) {
            sendMessage(R.string.renlabex_api_error, 0);
            RenlabexLog.errorWithDetail(TAG, "handleIntent", exception.getMessage());
        }
        catch (HttpException exception) {
            RenlabexLog.errorWithDetail(TAG, "handleIntent", exception.getMessage());
            if(exception.isUnauthorized()) {
                sendUnauthorizedBroadcast();
            }
            else {
                sendMessage(R.string.msg_http_error, 0);
            }
        }
        // Runs after errors too, so listeners always get a reply carrying the requested page.
        sendFeedBroadcast(pageNumber);
    }

    protected void sendFeedBroadcast(String pageNumber) {
        if(shouldBroadcast()) {
            Intent broadcast = new Intent(getBroadcastAction());
            // The copied extras include the caller's parameters, such as "userId", so receivers
            // can match the reply to their request.
            broadcast.putExtras(getExtras());
            broadcast.putExtra("addedRows", getAddedRowCount());
            broadcast.putExtra("addedRowsFeed", "USER_FEED");
            putEventId(broadcast, pageNumber);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
    }

    abstract String getPageNumber();

    abstract protected String getBroadcastAction();

    abstract protected List<UserShout> fetchShouts(String pageNumber) throws DataException,
            IOException, HttpException;

    protected boolean shouldStore() {
        return true;
    }

    protected boolean shouldBroadcast() {
        return true;
    }

    abstract protected void putEventId(Intent intent, String eventId);

}
