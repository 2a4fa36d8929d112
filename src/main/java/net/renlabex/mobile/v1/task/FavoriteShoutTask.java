/*
 * Marks a shout as favorite on the server in the background and reports the outcome to an
 * analytics callback on the main thread; no local record is changed.
 */
package net.renlabex.mobile.v1.task;

import android.os.AsyncTask;

import net.renlabex.mobile.utils.AnalyticsCallback;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;

public class FavoriteShoutTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = FavoriteShoutTask.class.getSimpleName();
    private AnalyticsCallback callback;
    private String shoutId;
    private Exception error;

    public FavoriteShoutTask(String shoutId, AnalyticsCallback callback) {
        this.shoutId = shoutId;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        return favoriteShout();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    /**
     * Returns true only when the id is non-empty and the server confirms. A null or empty id skips
     * the call, and any exception is logged and gives false.
     */
    protected Boolean favoriteShout() {
        try {
            if (shoutId != null && shoutId.length() > 0) {
                if (ShoutApi.favoriteShout(shoutId)) {
                    return true;
                }
            }
        } catch (Exception e) {
            error = e;
            RenlabexLog.errorWithDetail(TAG,
                    "DeleteTask::doInBackground", error.getMessage());
        }
        return false;
    }

    /**
     * Success also logs an analytics event.
     */
    protected void notifyResult(Boolean result) {
        if (result) {
            callback.onSuccess(shoutId);
            callback.logEvent("Favorite shout");
        } else {
            callback.onFailure();
        }
    }

}
