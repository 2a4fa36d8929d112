/*
 * Completes a login step: it calls the session manager's authorize with the given URL, takes the
 * verifier from the redirect, and then routes the user according to a result code. onPreExecute
 * cancels the task when there is no connectivity. doInBackground turns the HTTP response into a
 * LoginResult2, or null when there is no response or something throws. onPostExecute passes that
 * to handleResult on the main thread, which on success fetches user info, opens MainActivity,
 * starts device registration if needed and finishes the activity. retryLogin, retry and onNoResult
 * are empty here and can be overridden by subclasses.
 */
package net.renlabex.mobile.tasks;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.lang.ref.WeakReference;

import net.renlabex.mobile.MainActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.http.util.HttpResponse;
import net.renlabex.mobile.notifications.services.GcmRegistrationIntentService;
import net.renlabex.mobile.preferences.UserPreferences;
import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.network.ConnectivityState;
import net.renlabex.mobile.v1.utils.DialogUtils;

import org.json.JSONObject;

public class FacebookLoginTask extends AsyncTask<Void, Void, FacebookLoginTask.LoginResult2> {

    /**
     * Held weakly so a running task does not keep a finished activity alive; handleResult does
     * nothing once the activity has been collected.
     */
    private WeakReference<Activity> activityRef;
    private String verifier;

    private String url;

    private final int successCode = 200;
    private final int notFoundCode = 404;
    private final int unauthorizedCode = 401;

    public FacebookLoginTask(Activity activity, String url) {
        this.url = url;
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void onPreExecute() {
        if (!ConnectivityState.getInstance().isConnected()) {
            // Cancelling before doInBackground starts means onPostExecute is never called, so
            // handleResult does not run at all when offline.
            cancel(true);
        }
    }

    @Override
    protected FacebookLoginTask.LoginResult2 doInBackground(Void... params) {
        HttpResponse<String> response;
        try {
            SessionManager sm = SessionManager.getInstance();
            response = sm.authorize(url);

            if (response != null) {
                // A 302 redirect is treated as success: the verifier is read from the
                // oauth_verifier query parameter of the Location header, e.g. a location ending in
                // ?oauth_verifier=abc yields abc.
                if (response.getCode() == 302) {
                    String location = Uri.parse(response.getLocation()).toString();
                    Uri uri = Uri.parse(location);
                    verifier = uri.getQueryParameter("oauth_verifier");
                    if (verifier == null) {
                        Log.e("FacebookAccessTokenTask",
                                "Verifier not set in server reply. The service provider you use is probably buggy.");
                    }
                    SessionManager.getInstance().setVerifier(verifier);
                    return new LoginResult2(successCode, "Verifier was successful retrieved");
                } else {
                    // Any other status is expected to carry a JSON body with code and message; a
                    // body without them throws JSONException, which the catch below turns into a
                    // null result.
                    JSONObject json = new JSONObject(response.getBody());
                    int code = json.getInt("code");
                    String message = json.getString("message");
                    return new LoginResult2(code, message);
                }
            }
        } catch (Exception e) {
            RenlabexLog.errorWithDetail("FacebookAccessTokenTask", "FacebookAccessTokenTask::doInBackground", e.getMessage());
        }


        // Null reaches handleResult, which calls onNoResult; this covers both a null response and
        // any exception above.
        return null;
    }

    @Override
    protected void onPostExecute(FacebookLoginTask.LoginResult2 loginResult1) {
        handleResult(loginResult1);
    }

    protected void handleResult(FacebookLoginTask.LoginResult2 loginResult1) {
        final Activity activity = activityRef.get();
        if (activity != null) {
            if (loginResult1 != null) {
                int result = loginResult1.getCode();

                // Success order: start the profile fetch, bring MainActivity to the front
                // (CLEAR_TOP with SINGLE_TOP reuses an existing instance and drops the activities
                // above it), and record an analytics event. The device is registered only if no
                // registration setting is saved, and the activity then finishes with a slide
                // transition.
                if (result == successCode) {
                    com.apptentive.android.sdk.Apptentive.engage(activity, "Facebook login");
                    new UserInfoTask().execute();

                    Intent intent = (new Intent(activity, MainActivity.class))
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);

                    UserPreferences userPrefs = UserPreferences.getInstance(activity);
                    boolean isDeviceRegistered = userPrefs.hasDeviceRegisteredSetting();
                    if (!isDeviceRegistered) {
                        Intent gcmIntent = new Intent(activity, GcmRegistrationIntentService.class);
                        gcmIntent.putExtra("first_time", true);
                        activity.startService(gcmIntent);
                    }

                    activity.finish();
                    activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                } else if (result == notFoundCode) {
                    // A 404 code goes to retryLogin with the same URL, which does nothing unless a
                    // subclass overrides it.
                    retryLogin(url);

                } else if (result == unauthorizedCode) {
                    // A 401 shows a two-button dialog whose first listener calls retry and whose
                    // second finishes the activity; any code other than 200, 404 and 401 leaves
                    // the screen unchanged.
                    DialogUtils.createTwoButtonDialog(activity, R.string.msg_retry, R.string.msg_cancel, R.string.validate_email, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            retry();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                            activity.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
                        }
                    }).show();
                }
            } else {
                onNoResult();
            }
        }
    }

    public void retryLogin(String url) {

    }

    public void retry() {

    }

    public void onNoResult() {

    }

    /**
     * Inner, non-static class holding the code and message built in doInBackground; only the code
     * is read, by handleResult.
     */
    public class LoginResult2 {
        private int code;
        private String message;

        public LoginResult2(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }
    }
}
