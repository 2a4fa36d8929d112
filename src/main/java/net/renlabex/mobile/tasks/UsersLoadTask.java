/*
 * Loads one page of users for a query, either followers or following, in the background and gives
 * the list to a callback on the main thread. doInBackground replaces the users field with the
 * fetched list and returns whether that list is non-null. onPostExecute picks onSuccess or
 * onFailure from that flag.
 */
package net.renlabex.mobile.tasks;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import net.renlabex.mobile.v1.api.FollowApi;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public class UsersLoadTask extends AsyncTask<Boolean, Void, Boolean> {
    private static final String logTag = UsersLoadTask.class.getSimpleName();

    public interface UsersLoadCallback {
        void onSuccess(List<UserInfo> users);
        void onFailure();
    }

    private UsersLoadCallback callback;

    private List<UserInfo> users;

    private String query;

    private boolean following;

    private int page;

    public UsersLoadTask(String query, boolean following, int page, List<UserInfo> users, UsersLoadCallback callback) {
        this.callback = callback;
        this.query = query;
        this.following = following;
        this.users = users;
        this.page = page;
    }

    @Override
    protected Boolean doInBackground(Boolean... flags) {
        try {
            if (following) {
                // When following is true this fetches followers, and when it is false it fetches
                // following; the list passed to the constructor is overwritten either way.
                users = FollowApi.getFollowers(query, page);
            } else {
                users = FollowApi.getFollowing(query, page);
            }
            if (users != null) {
                // A non-null list means success even when the page is empty; HTTP, data and I/O
                // errors give false.
                return true;
            }
        } catch (HttpException | DataException | IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean results) {
        super.onPostExecute(results);
        if (results) {
            callback.onSuccess(users);
        }
        else {
            callback.onFailure();
        }
    }
}
