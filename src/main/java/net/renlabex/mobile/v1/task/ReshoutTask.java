/*
 * Reshouts a shout. The row is shown as reshouted at once, the server is called in the background,
 * and on the main thread the result is written to the local shout record. Outcomes are announced
 * through showMessage broadcasts. A recorded exception reverts the row, while success also
 * notifies the analytics callback; apart from these messages the flow mirrors LikeShoutTask.
 */
package net.renlabex.mobile.v1.task;

import android.os.Handler;

import java.io.IOException;
import java.sql.SQLException;

import net.renlabex.mobile.R;
import net.renlabex.mobile.utils.AnalyticsCallback;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.shout2.ShoutModifier;
import net.renlabex.mobile.v1.utils.AttachmentHolder;
import net.renlabex.mobile.v1.utils.DataException;
import net.renlabex.mobile.v1.utils.ValidationException;

public class ReshoutTask extends BaseHolderTask {
    AnalyticsCallback callback;

    public ReshoutTask(Handler handler, AttachmentHolder holder,
            int position, AnalyticsCallback callback) {
        super(handler, holder, position);

        this.callback = callback;
    }

    @Override
    protected String getLogTag() {
        return ReshoutTask.class.getSimpleName();
    }

    /**
     * Expects the shout id as the only argument. Only DataException and IOException are caught,
     * and a false result means the id was empty or the server declined.
     */
    protected Boolean reshoutShout(String... params) {
        shoutId = params[0];
        markReshouted();
        Boolean result = false;
        try {
            if (shoutId != null && shoutId.length() > 0) {
                if (ShoutApi.reshout(shoutId)) {
                    result = true;
                }
            }
        } catch (DataException | IOException e) {
            lastException = e;
            RenlabexLog.errorWithDetail(getLogTag(), "doInBackground",
                    lastException.getMessage());
        }
        return result;
    }

    protected void saveReshoutResult(Boolean result) {
        try {
            DB.getInstance().updateShout(result, shoutId, null,
                    new ShoutModifier.ReshoutModifier());
        } catch (SQLException e) {
            lastException = e;
            RenlabexLog.errorWithDetail(getLogTag(), "onPostExecute",
                    lastException.getMessage());
        } catch (ValidationException e) {
            lastException = e;
        }

        // Only a recorded exception counts as failure, so a false result without one still reaches
        // the success branch. A ValidationException from the local update gets the reshout error
        // text. Any other recorded exception, including network errors from the background step
        // and SQLException, gets the generic API error text. The callback is never told of
        // failures.
        if (lastException != null) {
            markUnreshouted();
            if (lastException instanceof ValidationException) {
                RenlabexLog.errorWithDetail(getLogTag(), "onPostExecute",
                        lastException.getMessage());
                showMessage(R.string.msg_reshout_error, 0);
            } else {
                RenlabexLog.errorWithDetail(getLogTag(), "onPostExecute",
                        lastException.getMessage());
                showMessage(R.string.renlabex_api_error, 0);
            }
        } else if (holder != null && handler != null) {
            showMessage(R.string.msg_reshout, 1);
            callback.onSuccess(shoutId);
            callback.logEvent("Reshout shout");
        }
    }

    private void markUnreshouted() {
        if (holder != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    holder.updateViewAsUnreshouted();
                }
            });
        }
    }

    private void markReshouted() {
        if (holder != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    holder.updateViewAsReshouted();
                }
            });
        }
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return reshoutShout(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        saveReshoutResult(result);
    }

}
