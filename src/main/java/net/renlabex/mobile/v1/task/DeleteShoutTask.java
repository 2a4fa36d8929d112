/*
 * Deletes a shout on the server in the background, marks it deleted in the local database, and
 * reports success or failure to the callback on the main thread.
 */
package net.renlabex.mobile.v1.task;

import android.os.AsyncTask;

import net.renlabex.mobile.utils.AnalyticsCallback;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.shout2.ShoutModifier;

public class DeleteShoutTask extends AsyncTask<Void, Void, Boolean> {
    private AnalyticsCallback callback;
    private String shoutId;
    private Exception error;

    public DeleteShoutTask(String shoutId, AnalyticsCallback callback) {
        this.shoutId = shoutId;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        return deleteShout();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    /**
     * A null or empty id returns false without any call. The local deleted flag is set only after
     * the server confirms the delete. An exception from either step is logged and also gives
     * false, even if the server delete already went through.
     */
    protected Boolean deleteShout() {
        try {
            if (shoutId != null && shoutId.length() > 0) {
                if (ShoutApi.deleteShout(shoutId)) {
                    DB.getInstance().updateShout(true, shoutId, null,
                            new ShoutModifier.DeletedModifier());
                    return true;
                }
            }
        } catch (Exception e) {
            error = e;
            RenlabexLog.errorWithDetail("Delete task",
                    "DeleteTask::doInBackground", error.getMessage());
        }
        return false;
    }

    /**
     * On success the callback also logs an analytics event.
     */
    protected void notifyResult(Boolean result) {
        if (result) {
            callback.onSuccess(shoutId);
            callback.logEvent("Delete shout");
        } else {
            callback.onFailure();
        }
    }

}
