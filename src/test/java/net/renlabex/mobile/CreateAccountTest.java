/*
 * Tests the account-creation screen, reached with a Facebook token extra. open fetches a request
 * token, starts the screen with the token and waits for the server's suggested nick to fill the
 * nick field. One test completes the form and lands logged in on the main screen. The other checks
 * that a blank nick and an already taken nick are both refused.
 */
package net.renlabex.mobile;

import android.content.Intent;
import android.widget.EditText;

import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    /** The screen LoginActivity opens, with its request token fetched, when the server answers 404 for the Facebook token. */
    private static AppHost open(String facebookToken) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateAccountActvity.class);
        intent.putExtra("facebook_token_extra", facebookToken);
        AppHost host = new AppHost();
        // The request token is fetched before the activity starts, so the screen runs with it
        // already present.
        SessionManager.getInstance().getRequestToken();
        host.start(intent);
        // the server's suggestion fills the nick
        host.until(() -> ((EditText) host.find("create_account_nick")).getText().length() > 0);
        return host;
    }

    @Test
    public void theSuggestedFormCreatesTheAccountAndLogsIn() throws Exception {
        String nick = TestUsers.nick("nuevo");
        AppHost host = open("fb-" + nick);
        // The suggested nick is replaced with the test's own nick, so the created user is known to
        // the checks below.
        host.run("type create_account_nick " + nick);
        host.run("tap create_account_gender_female");
        host.run("tap create_account_send");
        // The news tab title ("Noticias") shows once the main screen has opened.
        host.until("\"Noticias\"");

        assertEquals(host.screen(), MainActivity.class, host.current().getClass());
        assertEquals(nick, SessionManager.getInstance().getNick());
        // Fetching the profile by nick confirms the account exists on the server, not only in the
        // local session.
        assertEquals(nick, UserApi.getUserProfile(nick).getNick());
    }

    @Test
    public void anEmptyOrTakenNickIsRefusedWithAMessage() throws Exception {
        String taken = TestUsers.nick("tomado");
        // The taken nick is registered under its own token, while the screen is opened with
        // another user's token.
        TestUsers.signUp(taken, "fb-" + taken);
        AppHost host = open("fb-" + TestUsers.nick("otro"));

        // A nick of spaces only is refused on the field with the required-nick error.
        host.run("type create_account_nick  ");
        host.run("tap create_account_send");
        EditText nickView = (EditText) host.find("create_account_nick");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.create_account_nick_required),
                String.valueOf(nickView.getError()));

        host.run("type create_account_nick " + taken);
        host.run("tap create_account_send");
        // A taken nick brings up a dialog, and the app stays on the create screen with no session.
        host.until("-- dialog");
        assertEquals(CreateAccountActvity.class, host.current().getClass());
        assertFalse(SessionManager.getInstance().isLoggedIn());
    }
}
