package net.renlabex.mobile;

import android.view.ViewGroup;
import android.webkit.WebView;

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
    public void emailLoginThroughTheServersPageGoesIn() throws Exception {
        AppHost host = new AppHost();
        String nick = "mail" + System.nanoTime() % 100000;
        TestUsers.signUp(nick, "fb-" + nick);
        host.start(SplashActivity.class);
        host.waitFor(2);
        host.run("tap onboarding_login");
        host.run("tap login_mail");
        String page = host.run("wait 1");
        assertTrue(page, page.contains("login input \"\"") && page.contains("button \"Entrar\""));
        host.run("type login " + nick);
        host.run("tap Entrar");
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
