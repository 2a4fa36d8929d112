/*
 * Runs the e-mail login in steps. RequestTokenTask gets the authorize URL from SessionManager and
 * opens it in LoginWebViewActivity for a result. onActivityResult then takes one of three ways: a
 * Facebook token goes back to the caller as it is, a "token" extra goes to VerifierTask as the
 * verifier, and anything else cancels. VerifierTask completes the session, starts loading the user
 * and, if needed, device registration, and returns RESULT_OK with the web view's data.
 */
package net.renlabex.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.notifications.services.GcmRegistrationIntentService;
import net.renlabex.mobile.preferences.UserPreferences;
import net.renlabex.mobile.tasks.UserInfoTask;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.network.ConnectivityState;

/**
 * E-mail login. Fetches a request token, opens the server's authorize page in LoginWebViewActivity
 * and stores the verifier it returns. When that page hands over to Facebook, the OAUTH_TOKEN result
 * goes back to the caller unchanged, which then runs the Facebook login.
 */
public class OAuthActivity extends RenlabexAppCompatActivity {

    private static final String logTag = OAuthActivity.class.getName();
    private static final int REQUEST_CODE_WEB_LOGIN = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation starts the flow, so a recreated activity does not open a second
        // authorize page.
        if (savedInstanceState == null) {
            new RequestTokenTask().execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are left to the base class.
        if (requestCode != REQUEST_CODE_WEB_LOGIN) {
            return;
        }
        // Checked before "token", so a Facebook handover wins even when both extras are set.
        if (data != null && data.getStringExtra(LoginWebViewActivity.oauthTokenExtra) != null) {
            setResult(RESULT_OK, data);
            finish();
        } else if (data != null && data.getStringExtra("token") != null) {
            new VerifierTask(data).execute(data.getStringExtra("token"));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Gets the request token; the result is the authorize page URL that carries it.
     */
    private class RequestTokenTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Offline, the task is cancelled before its background step. AsyncTask then calls
            // onCancelled instead of onPostExecute, and the screen closes through back.
            if (!ConnectivityState.getInstance().isConnected()) {
                cancel(true);
                onBackPressed();
                return;
            }
            progressHelper.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return SessionManager.getInstance().getRequestToken();
            } catch (Exception e) {
                RenlabexLog.errorWithDetail(logTag, "RequestTokenTask::doInBackground", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String authorizeUrl) {
            progressHelper.hide();
            // A null URL means the token request threw; the caller gets RESULT_CANCELED.
            if (authorizeUrl == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            Intent intent = new Intent(OAuthActivity.this, LoginWebViewActivity.class);
            intent.setData(Uri.parse(authorizeUrl));
            startActivityForResult(intent, REQUEST_CODE_WEB_LOGIN);
        }
    }

    /**
     * Stores the verifier, which completes the session, then loads the user and returns.
     */
    private class VerifierTask extends AsyncTask<String, Void, Boolean> {

        private Intent resultData;

        VerifierTask(Intent resultData) {
            this.resultData = resultData;
        }

        @Override
        protected void onPreExecute() {
            progressHelper.show();
        }

        @Override
        protected Boolean doInBackground(String... verifier) {
            try {
                SessionManager.getInstance().setVerifier(verifier[0]);
                // The result is whether SessionManager reports a session once the verifier is
                // stored; an exception counts as not logged in.
                return SessionManager.getInstance().isLoggedIn();
            } catch (Exception e) {
                RenlabexLog.errorWithDetail(logTag, "VerifierTask::doInBackground", e.getMessage());
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean loggedIn) {
            progressHelper.hide();
            if (!loggedIn) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // Started without waiting for it; the result goes back to the caller at once.
            new UserInfoTask().execute();
            // GCM registration starts only when the device is not registered yet, and is flagged
            // as the first time.
            if (!UserPreferences.getInstance(OAuthActivity.this).hasDeviceRegisteredSetting()) {
                Intent gcmIntent = new Intent(OAuthActivity.this, GcmRegistrationIntentService.class);
                gcmIntent.putExtra("first_time", true);
                startService(gcmIntent);
            }
            setResult(RESULT_OK, resultData);
            finish();
        }
    }
}
