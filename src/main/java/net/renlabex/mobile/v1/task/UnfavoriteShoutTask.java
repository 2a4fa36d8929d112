/*
 * doInBackground hands off to unfavoriteShout, and onPostExecute to notifyResult. The shout id
 * given at construction is the only input, and no local record is changed.
 */
package net.renlabex.mobile.v1.task;

import android.os.AsyncTask;

import net.renlabex.mobile.utils.AnalyticsCallback;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;

/**
 * Removes a shout from favorites on the server and reports the outcome through the callback on the
 * main thread.
 */
public class UnfavoriteShoutTask extends AsyncTask<Void, Void, Boolean> {
    private AnalyticsCallback callback;
    private String shoutId;
    private Exception error;
    private final static String TAG = UnfavoriteShoutTask.class.getSimpleName();

    public UnfavoriteShoutTask(String shoutId, AnalyticsCallback callback) {
        this.shoutId = shoutId;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        return unfavoriteShout();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    /**
     * Returns true only for a non-empty id that the server accepts. A null or empty id skips the
     * call, and any exception is logged and gives false.
     */
    protected Boolean unfavoriteShout() {
        try {
            if (shoutId != null && shoutId.length() > 0) {
                if (ShoutApi.unfavoriteShout(shoutId)) {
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
     * Success passes the shout id back and logs an analytics event; failure carries no detail
     * about the cause.
     */
    protected void notifyResult(Boolean result) {
        if (result) {
            callback.onSuccess(shoutId);
            callback.logEvent("UnFav shout");
        } else {
            callback.onFailure();
        }
    }

}
