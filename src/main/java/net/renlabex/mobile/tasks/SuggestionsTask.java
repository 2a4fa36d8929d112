/*
 * Loads trending users in the background and delivers them through the CallbackAsyncTask base
 * class. Any exception is logged and becomes a null list, which onPostExecute turns into one
 * onFailure call followed by clearListener.
 */
package net.renlabex.mobile.tasks;

import android.util.Log;

import java.util.List;

import net.renlabex.mobile.utils.LoadCallback;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.utils.CallbackAsyncTask;

public class SuggestionsTask extends CallbackAsyncTask<List<UserInfo>> {

    public SuggestionsTask(LoadCallback callback) {
        super(callback);
    }

    @Override
    protected List<UserInfo> doInBackground(Void... params) {
        List<UserInfo> users = null;
        try {
            users = UserApi.getTrendingUsers();
        } catch (Exception e) {
            Log.e("GetUsersSuggestionsTask", e.getMessage());
        }
        return users;
    }

    /**
     * Reports on the main thread: the list through the base class, or a failure when none came.
     */
    @Override
    protected void onPostExecute(List<UserInfo> users) {
        // A non-null list, even an empty one, goes to the base class's success path.
        if (users != null) {
            super.onPostExecute(users);
        } else if (listener != null) {
            listener.onFailure();
            clearListener();
        }
    }

}
