/*
 * Runs the sign-in screen. Both the Facebook button and the create-account link call
 * startTokenRequest. A logged-in session goes straight to MainActivity; otherwise RequestTokenTask
 * fetches a request token off the main thread and, on success, drives a Facebook login through the
 * LoginButton. The resulting Facebook access token goes to FacebookLoginTask, whose overridden
 * hooks open CreateAccountActvity with the token, rerun the exchange, or show an HTTP error. The
 * email path opens OAuthActivity for a result, and onActivityResult turns a result carrying
 * LoginWebViewActivity.oauthTokenExtra into the same Facebook login.
 */
package net.renlabex.mobile;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import net.renlabex.mobile.app.RenlabexLog;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.network.ConnectivityState;
import net.renlabex.mobile.v1.utils.DialogUtils;
import net.renlabex.mobile.tasks.FacebookLoginTask;

public class LoginActivity extends RenlabexAppCompatActivity {

    private static final String logTag = LoginActivity.class.getName();
    /**
     * Created anew by each setupFacebookLogin call. onActivityResult forwards every request code
     * other than REQUEST_CODE_FB_LOGIN to it, so setup must have run before such a result arrives.
     */
    private CallbackManager callbackManager;
    /**
     * The Facebook SDK button; retryFacebookLogin clicks it in code after registering the login
     * callback.
     */
    private LoginButton loginButton;
    private Button emailLoginButton;
    private ProgressBar progressBar;
    private TextView facebookButton;
    private TextView createAccountView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_login);

        loginButton = (LoginButton) findViewById(R.id.fb_login_btn);

        facebookButton = (TextView) findViewById(R.id.fb_btn);

        facebookButton.setBackgroundDrawable(facebookButton.getContext().getResources().getDrawable(R.drawable.follow_off_button_selector));

        emailLoginButton = (Button) findViewById(R.id.login_mail);
        emailLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startEmailLogin();
            }
        });

        createAccountView = (TextView) findViewById(R.id.create_account_tv);
        // Both the create-account link and the Facebook button below start the same request-token
        // flow.
        createAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTokenRequest();
            }
        });

        // Shown by exchangeFacebookToken, and hidden again on a cancelled Facebook login or when
        // the exchange task reports no result.
        progressBar = (ProgressBar) findViewById(R.id.pb_fb_login);
        facebookButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startTokenRequest();
            }
        });

    }

    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);

        // Finishing removes the login screen, so Back from MainActivity does not return here.
        finish();
    }

    public void startEmailLogin() {
        SessionManager sessionManager = SessionManager.getInstance();
        if (!sessionManager.isLoggedIn()) {
            Intent intent = new Intent(this, OAuthActivity.class);
            // The result comes back to onActivityResult under REQUEST_CODE_FB_LOGIN, where only an
            // Intent carrying oauthTokenExtra continues to the Facebook login.
            startActivityForResult(intent, REQUEST_CODE_FB_LOGIN);
        } else {
            openMainActivity();
        }
    }

    /**
     * Called from FacebookLoginTask's retryLogin hook. It hands the Facebook token to the
     * account-creation screen and closes this one.
     */
    public void openCreateAccount(String token) {

        Intent intent = new Intent(this, CreateAccountActvity.class);
        intent.putExtra("facebook_token_extra", token);
        startActivity(intent);
        finish();
    }

    private void retryFacebookLogin() {

        Log.d(logTag, "Didn't have a Facebook Profile");
        // Setup must come before the click, so that the fresh CallbackManager and callback are in
        // place when the SDK reports the login.
        setupFacebookLogin();
        loginButton.performClick();

    }

    public void setupFacebookLogin() {

        callbackManager = CallbackManager.Factory.create();

        loginButton.setReadPermissions("user_friends", "user_birthday", "email");

        // Logging out first makes the LoginButton click start a new login, instead of acting on a
        // session that already exists.
        LoginManager.getInstance().logOut();
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                handleLoginResult(loginResult);
            }

            public void handleLoginResult(LoginResult loginResult) {
                Log.d(logTag, "Login was successfull");
                // The token is read from the SDK's current AccessToken, which a successful login
                // has just set, rather than from loginResult.
                String token = AccessToken.getCurrentAccessToken().getToken();
                exchangeFacebookToken(token);
            }

            @Override
            public void onCancel() {
                Log.d(logTag, "Cancel");
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(FacebookException exception) {
                // Errors are only logged; nothing on screen changes.
                Log.d(logTag, "Error");
            }
        });

    }

    public void exchangeFacebookToken(String token) {

        progressBar.setVisibility(View.VISIBLE);
        new FacebookLoginTask(this, token) {
            @Override
            protected void onPostExecute(LoginResult2 result) {
                handleResult(result);
            }

            @Override
            public void retryLogin(String token) {

                // This hook sends the user to account creation with the token the task passes in.
                openCreateAccount(token);
            }

            @Override
            public void retry() {
                // Retries with whatever AccessToken the SDK holds now. This starts a new task and
                // shows the spinner again.
                String token = AccessToken.getCurrentAccessToken().getToken();
                exchangeFacebookToken(token);
            }

            @Override
            public void onNoResult() {
                progressBar.setVisibility(View.GONE);
                DialogUtils.showMessage(LoginActivity.this, R.string.msg_http_error);
            }

            @Override
            protected void handleResult(LoginResult2 result) {
                super.handleResult(result);

            }

        }.execute();

    }

    //REQUEST CODES
    public static final int REQUEST_CODE_FB_LOGIN = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(logTag, "On Activity Result called");
        switch (requestCode) {
            case REQUEST_CODE_FB_LOGIN:
                // A result Intent carrying oauthTokenExtra continues to the Facebook login. A
                // missing Intent or a missing extra closes the login screen.
                Log.d(logTag, "REQUEST_CODE_FB_LOGIN");
                // oauth result
                if (data != null && data.getStringExtra(LoginWebViewActivity.oauthTokenExtra) != null) {
                    retryFacebookLogin();
                } else {
                    finish();
                }


                break;
            default:
                // Hands the SDK's login result to the FacebookCallback registered in
                // setupFacebookLogin.
                callbackManager.onActivityResult(requestCode, resultCode, data);
                break;

        }

    }

    public void startTokenRequest() {

        SessionManager sessionManager = SessionManager.getInstance();

        if (!sessionManager.isLoggedIn()) {
            new RequestTokenTask().execute();
        } else {
            openMainActivity();
        }
    }

    /**
     * Async task that requests a token and then starts the Facebook login.
     */
    private class RequestTokenTask extends AsyncTask<String, Void, String> {

        /**
         * Written on the worker thread in doInBackground and read in onPostExecute. AsyncTask
         * makes writes from doInBackground visible to that main-thread callback.
         */
        private Exception lastException = null;

        @Override
        protected void onPreExecute() {
            ConnectivityState connectivityState = ConnectivityState.getInstance();

            if (!connectivityState.isConnected()) {
                // A task cancelled before it runs gets onCancelled instead of onPostExecute, so
                // neither the Facebook login nor the finish below happens. onBackPressed leaves
                // the screen instead.
                cancel(true);
                onBackPressed();
            }
        }

        /**
         * Fetches the request token, or returns null on failure.
         */
        @Override
        protected String doInBackground(String... args) {
            try {
                SessionManager sessionManager = SessionManager.getInstance();
                return sessionManager.getRequestToken();
            } catch (Exception e) {

                lastException = e;
                RenlabexLog.errorWithDetail(logTag,
                        "RequestTokenTask::doInBackground", e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String token) {
            // Both checks are needed: a thrown exception and a null token each count as failure.
            // The token value is not passed on, because the Facebook login that follows obtains
            // its own token.
            if (lastException == null && token != null) {
                retryFacebookLogin();
            } else {
                if (lastException != null)
                    RenlabexLog.errorWithDetail(logTag,
                            "RequestTokenTask::onPostExecute", lastException.getMessage());
                finish();
                // Called right after finish, so the closing screen slides out to the right.
                LoginActivity.this.overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
            }
        }

    }
}
