/*
 * Loads the current user's profile in the background and saves its stats as JSON. On the main
 * thread it copies the id, name, nick and avatar into the session store, hands the profile to the
 * session manager and sends the loggedin local broadcast. Failures are caught in doInBackground
 * and kept in error, which onPostExecute checks first, so nothing is saved or broadcast after a
 * failure.
 */
package net.renlabex.mobile.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import net.renlabex.mobile.preferences.SessionStore;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.db.dto.UserStats;
import net.renlabex.mobile.v1.json.GsonProvider;

public class UserInfoTask extends AsyncTask<String, Void, Void> {

    private UserInfo userInfo;
    private Exception error = null;

    @Override
    protected Void doInBackground(String... params) {
        try {
            // If this returns null, userInfo.getUserStats throws NullPointerException, which is
            // caught and stored in error like any other failure.
            userInfo = UserApi.getUserProfile(null);

            SessionStore session = SessionStore.getInstance(App.getInstance());
            UserStats stats = userInfo.getUserStats();
            if (stats != null) {
                // Stats are stored as a Gson JSON string and only when present, so an earlier
                // stored value is kept when the profile has none.
                session.setUserStats(GsonProvider.getGson().toJson(stats));
            }
        } catch (Exception e) {
            RenlabexLog.errorWithDetail("UserInfoTask", "UserInfoTask::doInBackground", e.getMessage());
            error = e;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void v) {
        if (error != null) {
            RenlabexLog.errorWithDetail("UserInfoTask", "UserInfoTask::onPostExecute", error.getMessage());
        } else if (userInfo != null) {
            // Save in the session store and broadcast
            SessionStore session = SessionStore.getInstance(App.getInstance());
            session.setUserId(Integer.toString(userInfo.getId()));
            session.setUsername(userInfo.getName());
            session.setUserNick(userInfo.getNick());
            // Avatar fields are stored only when the profile has an avatar, because this runs on
            // the main thread outside any catch.
            if (userInfo.getAvatar() != null) {
                session.setUserAvatar(userInfo.getAvatar().getMedium());
                session.setUserAvatarBig(userInfo.getAvatar().getBig());
            }
            SessionManager.getInstance().setUserInfo(userInfo);

            // Sent last, after the session store and the manager are updated, so receivers read
            // the new user.
            Intent intent = new Intent("net.renlabex.broadcast.loggedin");
            LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
        }
    }

}
