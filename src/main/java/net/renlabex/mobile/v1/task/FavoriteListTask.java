/*
 * Fetches the favorite shout map from the server in the background and passes it to a callback on
 * the main thread, or reports failure.
 */
package net.renlabex.mobile.v1.task;

import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.ShoutApi;

public class FavoriteListTask extends AsyncTask<Void, Void, Boolean> {
    private FavoriteListCallback listener;
    private HashMap<String, Boolean> favorites;
    private Exception error;

    public FavoriteListTask(FavoriteListCallback listener) {
        this.listener = listener;
        favorites = new HashMap<>();
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        return loadFavorites();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        deliverResult(result);
    }

    /**
     * An empty map counts as failure, the same as an exception, so onFailure cannot tell "no
     * favorites" apart from an error. A null map makes size() throw, which is caught the same way.
     * After an exception, favorites keeps the empty map created in the constructor.
     */
    protected Boolean loadFavorites() {
        Log.d("Fav List task", "do in back");
        try {
            favorites = ShoutApi.getFavoriteShoutIds();
            if (favorites.size() > 0) {
                return true;
            }
        } catch (Exception e) {
            error = e;
            RenlabexLog.errorWithDetail("Fav List task",
                    "DeleteTask::doInBackground", error.getMessage());
        }
        return false;
    }

    protected void deliverResult(Boolean result) {
        if (result) {
            listener.onSuccess(favorites);
        } else {
            listener.onFailure();
        }
    }

    public interface FavoriteListCallback {
        void onSuccess(HashMap<String, Boolean> favorites);

        void onFailure();
    }

}
