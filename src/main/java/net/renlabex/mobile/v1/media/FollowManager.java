/*
 * Runs follow and unfollow requests for a user off the UI thread and keeps the cached profile's
 * following flag in step. Each call builds a FollowTask. Its background step fetches and stores
 * the profile when none was passed, then calls the API. Its UI-thread step writes the new flag
 * through the lazily opened OrmLite helper and runs the caller's callback, or shows an error toast
 * and skips the callback. Static helpers restyle a button for either state.
 */
package net.renlabex.mobile.v1.media;

import android.os.AsyncTask;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.services.UserInfoService;

public class FollowManager {

    private final static String TAG = FollowManager.class.getName();
    private static FollowManager instance = null;

    private DB db = null;

    private FollowManager() {
        instance = this;
    }


    /**
     * Opens the database helper on first use against the application context; both steps of
     * FollowTask reach it through here.
     */
    protected DB getDb() {
        if (db == null) {
            db = OpenHelperManager.getHelper(App.getInstance(), DB.class);
        }

        return db;
    }


    public static FollowManager getInstance() {

        if (instance == null) {
            instance = new FollowManager();
        }
        return instance;
    }


    public void follow(int userId, UserInfo userInfo, Runnable callback) {

        // Action code 0 makes FollowTask follow; unfollow passes 1.
        new FollowTask(userId, 0, userInfo, callback).execute();

    }

    public void unfollow(int userId, UserInfo userInfo, Runnable callback) {

        new FollowTask(userId, 1, userInfo, callback).execute();

    }


    public static void showFollowing(TextView buttonView) {
        buttonView.setText(R.string.btn_following);
        buttonView.setBackgroundDrawable(buttonView.getContext().getResources().getDrawable(R.drawable.follow_on_button_selector));
    }


    public static void showNotFollowing(TextView buttonView) {
        buttonView.setText(R.string.btn_follow);
        buttonView.setBackgroundDrawable(buttonView.getContext().getResources().getDrawable(R.drawable.follow_off_button_selector));

    }


    /**
     * Inner rather than static so its steps can call the enclosing manager's getDb.
     */
    public class FollowTask extends AsyncTask<Void,Void,Void> {

        // following: true = request OK (follow / unfollow)
        private int userId = 0;
        private int followAction = 0; // 0 follow - 1 unfollow
        private TextView button = null;
        private UserInfo userInfo = null;
        /**
         * True only when the API call returned true; together with error it decides success in
         * onPostExecute.
         */
        private boolean following = false;
        private Exception error = null;
        private Runnable callback = null;


        public FollowTask(int userId, int followAction, UserInfo userInfo, Runnable callback) {
            this.followAction = followAction;
            this.userId = userId;
            this.userInfo = userInfo;
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            if (button != null) {
                button.setEnabled(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {

                following = false;

                // With no profile passed in, one is fetched and stored first, so onPostExecute has
                // a record whose flag it can update.
                if (userInfo == null) {
                    userInfo = UserApi.getUserProfile(String.valueOf(userId));
                    UserInfoService.storeUserInfo(getDb(), userInfo);
                }

                if (followAction == 0) {
                    following = UserApi.followUser(String.valueOf(userId));
                } else if(followAction == 1){
                    following = UserApi.unfollowUser(String.valueOf(userId));
                }

            } catch (Exception e) {
                // Any failure, from the network or from storage, is kept for the UI thread instead
                // of escaping the worker thread.
                error = e;
                RenlabexLog.errorWithDetail(TAG, "FollowTask::doInBackground: ", e.getMessage());
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {

            if (button != null) {
                button.setEnabled(true);
            }

            // Success needs both no exception and a true API answer; a false answer also takes the
            // error branch.
            if (error == null && following) {

                if (button != null) {
                    if(followAction == 0){
                        showFollowing(button);
                    } else {
                        showNotFollowing(button);
                    }
                }


                // actualizamos el estado en cache
                if (userInfo != null) {
                    try {
                        // Following becomes true after a follow and false after an unfollow. A
                        // database failure is only logged, and the callback still runs.
                        userInfo.setFollowing(followAction == 0);
                        getDb().getUserInfoDao().createOrUpdate(userInfo);
                    } catch (SQLException e) {
                        RenlabexLog.errorIfEnabled(TAG, "FollowTask.onPostExecute SQLException: " + e.getMessage());
                    }
                }


            } else {
                Toast.makeText(App.getInstance(), R.string.renlabex_api_error, Toast.LENGTH_LONG).show();
                RenlabexLog.errorWithDetail(TAG, "FollowTask::onPostExecute ", (error != null) ? error.getMessage() : "");
                return;
            }


            // The callback runs only after a successful request.
            if (callback != null) {
                callback.run();
            }
        }


    }





}
