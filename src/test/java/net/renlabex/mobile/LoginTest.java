/*
 * Drives the login flows from SplashActivity through onboarding. The Facebook button runs with a
 * per-test token set as a system property; newToken sets it and the @After hook clears it. Email
 * login fills the server's own page. A page that finishes on a Facebook OAuth dialog address hands
 * over to the Facebook login.
 */
package net.renlabex.mobile;

import android.view.ViewGroup;
import android.webkit.WebView;

import net.renlabex.mobile.v1.api.SessionManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    @After
    public void defaultToken() {
        // Runs after every test, so a token set by newToken does not carry into the next test.
        System.clearProperty("facebook_test_token");
    }

    /** A Facebook token of its own for the login button (the stand-in reads this setting first). */
    private static String newToken() {
        // Uses the same "fb-" plus nick form that TestUsers.signUp and logIn are given elsewhere.
        String token = "fb-" + TestUsers.nick("face");
        System.setProperty("facebook_test_token", token);
        return token;
    }

    @Test
    public void facebookLoginFromTheStartCreatesTheAccountOnceThenGoesStraightIn() throws Exception {
        AppHost host = new AppHost();
        // The token is new to the server, so the first Facebook login finds no account and leads
        // to the account form.
        newToken();
        host.start(SplashActivity.class);
        host.until(OnboardingActivity.class);
        host.run("tap onboarding_login");
        host.run("tap fb_btn");
        // the server answered 404: the account is created with the form
        host.until(CreateAccountActvity.class);
        String nick = TestUsers.nick("fb");
        host.run("type create_account_nick " + nick);
        host.run("tap create_account_send");
        // The "Noticias" tab only shows once MainActivity is up and logged in.
        host.until("\"Noticias\"");
        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals(nick, SessionManager.getInstance().getNick());
        assertTrue(SessionManager.getInstance().isLoggedIn());

        // the same token again, after logging out: straight in
        host.run("menu menu_log_action");
        // The first menu action logs out, which brings the logged-out "Públicos" tab. The second
        // menu action, at 224, opens login.
        host.until("\"Públicos\"");
        host.run("menu menu_log_action");
        // The property still holds the same token, which now belongs to an account, so the form is
        // skipped.
        host.run("tap fb_btn");
        host.until("\"Noticias\"");
        assertEquals(MainActivity.class, host.current().getClass());
    }

    @Test
    public void emailLoginThroughTheServersPageGoesIn() throws Exception {
        AppHost host = new AppHost();
        String nick = TestUsers.nick("mail");
        // Creates the account through the API before the UI starts, so the email login has a user
        // to find.
        TestUsers.signUp(nick, "fb-" + nick);
        host.start(SplashActivity.class);
        host.until(OnboardingActivity.class);
        host.run("tap onboarding_login");
        host.run("tap login_mail");
        String page = host.until("button \"Entrar\"");
        // The server page's login field starts empty.
        assertTrue(page, page.contains("login input \"\""));
        host.run("type login " + nick);
        host.run("tap Entrar");
        host.until("\"Noticias\"");

        assertEquals(MainActivity.class, host.current().getClass());
        assertEquals(nick, SessionManager.getInstance().getNick());
    }

    @Test
    public void anEmailPageHandingOverToFacebookRunsTheFacebookLogin() throws Exception {
        AppHost host = new AppHost();
        String nick = TestUsers.nick("mailfb");
        TestUsers.signUp(nick, newToken());
        host.start(SplashActivity.class);
        host.until(OnboardingActivity.class);
        host.run("tap onboarding_login");
        host.run("tap login_mail");
        host.until("button \"Entrar\"");
        // The login WebView is taken as the first child of the activity's content view.
        WebView web = (WebView) ((ViewGroup) host.current().findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.facebook.com/v2.2/dialog/oauth/read?client_id=1");
        host.until(MainActivity.class);
        assertEquals(nick, SessionManager.getInstance().getNick());
    }
}
