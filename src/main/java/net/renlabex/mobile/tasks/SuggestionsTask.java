package net.renlabex.mobile.tasks;

import android.util.Log;

import java.util.List;

import net.renlabex.mobile.utils.LoadCallback;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.utils.CallbackAsyncTask;

/**
 * Loads trending users and reports the result through the listener.
 */
public class SuggestionsTask extends CallbackAsyncTask<Void, Void, List<UserInfo>> {

    public SuggestionsTask(LoadCallback callback) {
        super(callback);
    }

    @Override
    protected List<UserInfo> doInBackground(Void... params) {
        List<UserInfo> users = null;
        try {
            users = UserApi.getTrendingUsers();
            if (users != null) {
                // The listener is called from the background thread, not from onPostExecute.
                // Listeners that touch views must switch to the main thread themselves.
                listener.onCompleted(users);
            } else {
                listener.onFailure();
            }
        } catch (Exception e) {
            Log.e("GetUsersSuggestionsTask", e.getMessage());
            listener.onFailure();
        }
        return users;
    }

}
