/*
 * Robolectric tests of the Facebook token exchange on the login screen, against the test server.
 * One test covers the case with no request token fetched, where the HTTP error message should
 * show. It also covers a request token the server never issued, which should leave the user logged
 * out on the login screen with no dialog. The other test hands a 401 result straight to the task's
 * handler, then checks the email validation prompt and that its retry button calls retry once.
 */
package net.renlabex.mobile.tasks;

import android.app.Activity;

import net.renlabex.mobile.AppHost;
import net.renlabex.mobile.LoginActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.TestServer;
import net.renlabex.mobile.TestUsers;
import net.renlabex.mobile.v1.api.SessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTaskTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    private static String text(int res) {
        // Reads a string resource through the application, for the texts the tests look for on
        // screen or tap.
        return RuntimeEnvironment.getApplication().getString(res);
    }

    @Test
    public void answersOtherThanAnAccountOrItsAbsenceStayOnLogin() throws Exception {
        AppHost host = new AppHost().start(LoginActivity.class);
        LoginActivity login = (LoginActivity) host.current();

        // no request token fetched: no answer at all, the connection error is shown
        login.exchangeFacebookToken("fb-cualquiera");
        host.until(text(R.string.msg_http_error));
        host.run("back");

        // a known token with a request token the server does not know: 400, nothing happens
        String nick = TestUsers.nick("conocido");
        TestUsers.signUp(nick, "fb-" + nick);
        // Puts a made-up token and secret on the OAuth consumer in place of one fetched from the
        // server.
        SessionManager.getInstance().getConsumer().setTokenWithSecret("desconocido", "secreto");
        login.exchangeFacebookToken("fb-" + nick);
        // Waits for idle rather than for a text, since the expected outcome is that nothing new
        // shows.
        host.untilIdle();
        assertEquals(LoginActivity.class, host.current().getClass());
        assertFalse(host.screen().contains("-- dialog"));
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void unauthorizedAsksToValidateTheEmailAndRetries() throws Exception {
        AppHost host = new AppHost().start(LoginActivity.class);
        Activity activity = host.current();
        final List<String> retried = new ArrayList<>();
        // The subclass records calls to retry instead of logging in again, so the test can count
        // them.
        FacebookLoginTask task = new FacebookLoginTask(activity, "fb-sin-validar") {
            @Override
            public void retry() {
                retried.add("retry");
            }
        };
        // the server's JSON answer {"code":401,...}
        task.handleResult(task.new LoginResult2(401, "correo sin validar"));
        host.settle();
        assertTrue(host.screen().contains(text(R.string.validate_email)));
        host.run("tap " + text(R.string.msg_retry));
        // One tap gives exactly one retry, and the login screen stays in front.
        assertEquals(1, retried.size());
        assertEquals(LoginActivity.class, host.current().getClass());
    }
}
