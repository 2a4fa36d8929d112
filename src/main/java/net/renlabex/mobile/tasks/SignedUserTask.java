/*
 * Fetches the signed-in user's profile for a given token in the background and passes the result
 * to a callback on the main thread. Any error yields a null user, which onPostExecute reports as
 * onFailure. An HTTP error flagged as unauthorized also sends the app-wide unauthorized local
 * broadcast.
 */
package net.renlabex.mobile.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;

public class SignedUserTask extends AsyncTask<Boolean, Void, UserInfo> {
    private static final String logTag = SignedUserTask.class.getSimpleName();

    public interface UserCallback {
        void onFailure();
        void onSuccess(UserInfo info);
    }

    private UserCallback callback;

    private String token;

    public SignedUserTask(UserCallback callback, String token) {
        this.callback = callback;
        this.token = token;
    }

    @Override
    protected UserInfo doInBackground(Boolean... params) {
        UserInfo user = null;
        try {
            user = UserApi.fetchAndStoreUserInfo(token);
        } catch (IOException | DataException e) {
            RenlabexLog.errorWithDetail(logTag, "getBySignedMethod", e.getMessage());
        } catch (HttpException e) {
            RenlabexLog.errorWithDetail(logTag, "getBySignedMethod", e.getMessage());
            // Only unauthorized HTTP errors are broadcast; other HTTP errors, and I/O and data
            // errors, just end in onFailure.
            if (e.isUnauthorized()) {
                Intent intent = new Intent("net.renlabex.broadcast.unauthorized");
                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
            }
        }
        return user;
    }

    @Override
    protected void onPostExecute(UserInfo info) {
        if (info != null) {
            callback.onSuccess(info);
        } else {
            callback.onFailure();
        }
    }
}
