/*
 * Loads the trending-topics list from UserApi in the background and hands it to a FriendsCallback
 * on the main thread. doInBackground leaves the result in a field for onPostExecute. A null or
 * empty list triggers onFailure, so onSuccess always receives at least one entry.
 */
package net.renlabex.mobile.tasks;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

import net.renlabex.mobile.v1.api.UserApi;

public class FriendsLoadTask extends AsyncTask<Void, Void, Void> {
    private static final String logTag = FriendsLoadTask.class.getSimpleName();

    public interface FriendsCallback {
        void onSuccess(ArrayList<String> friends);
        void onFailure();
    }

    private FriendsCallback callback;

    private ArrayList<String> friends;

    public FriendsLoadTask(FriendsCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Log.d(logTag, "Do in background");
        friends = UserApi.getTrendingTopics();
        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);
        if ((friends != null) && (friends.size() > 0)) {
            Log.d(logTag, "Success");
            callback.onSuccess(friends);
        }
        else {
            Log.d(logTag, "Failure");
            callback.onFailure();
        }
    }
}
