package net.renlabex.mobile.v1.api;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import net.renlabex.mobile.LoginActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.http.util.HttpResponse;
import net.renlabex.mobile.oauth.AccessTokenProvider;
import net.renlabex.mobile.preferences.SessionStore;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.json.GsonProvider;
import net.renlabex.mobile.v1.utils.DialogUtils;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.exception.OAuthException;

/**
 * The OAuth 1.0a client and the signed-in session. Login runs request token, authorization (with a
 * Facebook token or the web page) and verifier; the access token and the user are then kept in
 * SessionStore. Consumer credentials and endpoint paths are settings (res/values/oauth.xml).
 */
public class SessionManager {

    private static SessionManager instance;

    private final OAuthConsumer consumer;
    private final AccessTokenProvider provider;
    private UserInfo user;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager(App.getInstance());
        }
        return instance;
    }

    private SessionManager(Context context) {
        consumer = new DefaultOAuthConsumer(context.getString(R.string.oauth_consumer_key),
                context.getString(R.string.oauth_consumer_secret));
        // The authorization endpoint also takes the Facebook token (authorize below).
        provider = new AccessTokenProvider(endpoint(R.string.oauth_request_token_path),
                endpoint(R.string.oauth_access_token_path), endpoint(R.string.oauth_authorize_path),
                endpoint(R.string.oauth_authorize_path));
        restoreSession();
    }

    private static String endpoint(int pathRes) {
        return UserApi.baseRequest().appendResourceString(pathRes).toString();
    }

    private static SessionStore store() {
        return SessionStore.getInstance(App.getInstance());
    }

    /**
     * Signs the requests HttpHelper sends with setSigned(true).
     */
    public OAuthConsumer getConsumer() {
        return consumer;
    }

    /**
     * Fetches a request token into the consumer and returns the authorization page URL carrying it.
     */
    public String getRequestToken() throws OAuthException {
        return provider.retrieveRequestToken(consumer, App.getInstance().getString(R.string.oauth_callback));
    }

    /**
     * Authorizes the request token with a Facebook access token. A 302 reply carries the verifier
     * in its Location.
     */
    public HttpResponse<String> authorize(String facebookToken) throws OAuthException {
        return provider.requestAccessToken(consumer, facebookToken);
    }

    /**
     * Exchanges the verifier for the access token and keeps both. Makes a request, so it runs off
     * the main thread.
     */
    public void setVerifier(String verifier) throws OAuthException {
        provider.retrieveAccessToken(consumer, verifier);
        SessionStore store = store();
        store.setToken(consumer.getToken(), consumer.getTokenSecret());
        store.setVerifier(verifier);
    }

    /**
     * Loads the stored access token into the consumer. True when there is a session.
     */
    public boolean restoreSession() {
        SessionStore store = store();
        if (store.getToken() != null) {
            consumer.setTokenWithSecret(store.getToken(), store.getTokenSecret());
        }
        return isLoggedIn();
    }

    public boolean isLoggedIn() {
        return store().getToken() != null;
    }

    public boolean hasOAuthVerifier() {
        return store().getVerifier() != null;
    }

    public void clearSession() {
        consumer.setTokenWithSecret(null, null);
        user = null;
        store().clear();
    }

    /**
     * The signed-in user, as UserInfoTask last fetched it; null when logged out.
     */
    public UserInfo getUserInfo() {
        if (user == null && isLoggedIn()) {
            user = GsonProvider.getGson().fromJson(store().getUser(), UserInfo.class);
        }
        return user;
    }

    public void setUserInfo(UserInfo user) {
        this.user = user;
        store().setUser(GsonProvider.getGson().toJson(user));
    }

    public String getNick() {
        return store().getUserNick();
    }

    /**
     * Shows the message with a button that opens the login screen.
     */
    public void askToLogin(final Context context, int messageRes) {
        DialogUtils.showTwoButtonDialog(context, R.string.msg_login, R.string.msg_cancel, messageRes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, LoginActivity.class));
                    }
                }, DialogUtils.NO_OP_LISTENER);
    }
}
