/*
 * Likes a shout. The row is shown as liked at once, the server is called in the background, and on
 * the main thread the result is written to the local shout record. If any step recorded an
 * exception, the row is switched back to unliked and the callback is told of the failure;
 * otherwise success and an analytics event are posted through the handler. lastException carries
 * errors from the background step over to onPostExecute.
 */
package net.renlabex.mobile.v1.task;

import android.os.Handler;

import java.io.IOException;
import java.sql.SQLException;

import net.renlabex.mobile.utils.AnalyticsCallback;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.shout2.ShoutModifier;
import net.renlabex.mobile.v1.utils.AttachmentHolder;
import net.renlabex.mobile.v1.utils.DataException;
import net.renlabex.mobile.v1.utils.ValidationException;

public class LikeShoutTask extends BaseHolderTask {
    private AnalyticsCallback callback;

    public LikeShoutTask(Handler handler, AttachmentHolder holder,
            int position, AnalyticsCallback callback) {
        super(handler, holder, position);
        this.callback = callback;
    }

    @Override
    protected String getLogTag() {
        return LikeShoutTask.class.getSimpleName();
    }

    /**
     * Expects the shout id as the only argument. Only DataException and IOException are caught
     * here; any other exception escapes the background step. A false result means the id was empty
     * or the server declined.
     */
    protected Boolean likeShout(String... params) {
        shoutId = params[0];
        markLiked();
        Boolean result = false;
        try {
            if (shoutId != null && shoutId.length() > 0) {
                if (ShoutApi.likeShout(shoutId)) {
                    result = true;
                }
            }
        } catch (DataException | IOException e) {
            lastException = e;
            RenlabexLog.errorWithDetail(getLogTag(), "LikeTask::doInBackground",
                    lastException.getMessage());
        }
        return result;
    }

    protected void saveLikeResult(Boolean result) {
        // The server outcome is passed as the first argument of updateShout, together with
        // LikeModifier.
        try {
            DB.getInstance().updateShout(result, shoutId, null,
                    new ShoutModifier.LikeModifier());
        } catch (SQLException e) {
            lastException = e;
            RenlabexLog.errorWithDetail(getLogTag(), "onPostExecute",
                    lastException.getMessage());
        } catch (ValidationException e) {
            lastException = e;
        }

        // Only a recorded exception counts as failure, so a false result with no exception still
        // reaches the success branch. That branch runs only when both holder and handler exist;
        // without them the callback is never called.
        if (lastException != null) {
            markUnliked();
            callback.onFailure();
            if (lastException instanceof ValidationException) {
                RenlabexLog.errorWithDetail(getLogTag(), "onPostExecute",
                        lastException.getMessage());
            } else {
                RenlabexLog.errorWithDetail(getLogTag(), "onPostExecute",
                        lastException.getMessage());
            }
        } else if (holder != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(shoutId);
                    callback.logEvent("Like shout");
                }
            });
        }
    }

    private void markUnliked() {
        if (holder != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    holder.updateViewAsUnliked();
                }
            });
        }
    }

    private void markLiked() {
        if (holder != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    holder.updateViewAsLiked();
                }
            });
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return likeShout(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        saveLikeResult(result);
    }

}
