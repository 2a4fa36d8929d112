package net.renlabex.mobile;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.renlabex.mobile.v1.api.SessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    private static boolean facebookTokenKnown(String token) throws Exception {
        SessionManager.getInstance().getRequestToken();
        return SessionManager.getInstance().authorize(token).getCode() == 302;
    }

    @Test
    public void facebookLoginFromTheStartCreatesTheAccountOnceThenGoesStraightIn() throws Exception {
        AppHost host = new AppHost();
        String token = RuntimeEnvironment.getApplication().getString(R.string.facebook_test_token);
        boolean known = facebookTokenKnown(token);
        host.start(SplashActivity.class);
        host.waitFor(2);
        host.run("tap onboarding_login");
        host.run("tap fb_btn");
        host.waitFor(2);
        if (!known) {
            // the server answered 404: the account is created with the form
            assertEquals(CreateAccountActvity.class, host.current().getClass());
            String nick = "fb" + System.nanoTime() % 100000;
            host.run("type create_account_nick " + nick);
            host.run("tap create_account_send");
            host.waitFor(2);
            assertEquals(nick, SessionManager.getInstance().getNick());
        }
        assertEquals(MainActivity.class, host.current().getClass());
        assertTrue(SessionManager.getInstance().isLoggedIn());
        assertTrue(host.screen().contains("\"Noticias\""));

        // the same token again, after logging out: straight in
        host.run("menu menu_log_action");
        host.waitFor(1);
        host.run("menu menu_log_action");
        host.run("tap fb_btn");
        host.waitFor(2);
        assertEquals(MainActivity.class, host.current().getClass());
        assertTrue(host.screen().contains("\"Noticias\""));
    }

    @Test
    public void emailLoginEndsOnThePageThatCarriesTheVerifier() throws Exception {
        AppHost host = new AppHost();
        String nick = "mail" + System.nanoTime() % 100000;
        TestUsers.signUp(nick, "fb-" + nick);
        host.start(SplashActivity.class);
        host.waitFor(2);
        host.run("tap onboarding_login");
        host.run("tap login_mail");
        host.waitFor(1);
        assertEquals(LoginWebViewActivity.class, host.current().getClass());
        // The WebView loads no pages here: the person's part of the server's form is posted
        // as the page would, and the page it ends on is handed to the activity's WebViewClient.
        WebView web = (WebView) ((ViewGroup) host.current().findViewById(android.R.id.content)).getChildAt(0);
        String authorizePage = shadowOf(web).getLastLoadedUrl();
        String requestToken = Uri.parse(authorizePage).getQueryParameter("oauth_token");
        HttpURLConnection c = (HttpURLConnection) new URL(authorizePage.substring(0, authorizePage.indexOf('?'))).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("oauth_token=" + requestToken + "&login=" + nick).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, c.getResponseCode());
        String finalPage = c.getHeaderField("Location");
        shadowOf(web).getWebViewClient().onPageFinished(web, finalPage);
        host.waitFor(2);

        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals(nick, SessionManager.getInstance().getNick());
        assertTrue(host.screen().contains("\"Noticias\""));
    }

    @Test
    public void anEmailPageHandingOverToFacebookRunsTheFacebookLogin() throws Exception {
        AppHost host = new AppHost();
        boolean known = facebookTokenKnown(RuntimeEnvironment.getApplication().getString(R.string.facebook_test_token));
        host.start(SplashActivity.class);
        host.waitFor(2);
        host.run("tap onboarding_login");
        host.run("tap login_mail");
        host.waitFor(1);
        WebView web = (WebView) ((ViewGroup) host.current().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.facebook.com/v2.2/dialog/oauth/read?client_id=1");
        host.waitFor(2);

        assertEquals(known ? MainActivity.class : CreateAccountActvity.class, host.current().getClass());
    }
}
