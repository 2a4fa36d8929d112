/*
 * Covers how a session ends. One test logs out from the menu and gets the logged-out tab set and
 * an emptied SessionStore. The other plants a token the server rejects, and the app drops the
 * session and asks the user to log in. Before each test, a fresh user is signed up and logged in.
 */
package net.renlabex.mobile;

import net.renlabex.mobile.preferences.SessionStore;
import net.renlabex.mobile.v1.api.SessionManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    private AppHost host;

    @Before
    public void logIn() throws Exception {
        // The host is created before signing up, as in the other tests.
        host = new AppHost();
        TestUsers.signUpAndLogIn(TestUsers.nick("salir"));
    }

    @Test
    public void logOutFromTheMenuShowsTheLoggedOutTabs() throws Exception {
        host.start(MainActivity.class);
        host.until("\"Noticias\"");
        // on a tab that the logged-out tabs don't have
        host.run("tap Públicos");

        host.run("menu menu_log_action");
        // "Públicos" reappears once the logged-out tabs are built. The logged-in-only "Noticias"
        // and "Notificaciones" tabs must be gone.
        String screen = host.until("\"Públicos\"");
        assertFalse(screen, screen.contains("\"Noticias\""));
        assertFalse(screen, screen.contains("\"Notificaciones\""));
        assertTrue(screen, screen.contains("\"Tendencias\"") && screen.contains("\"Populares\"") && screen.contains("ptr_shout_list"));
        assertFalse(SessionManager.getInstance().isLoggedIn());
        // Logging out must also remove the stored user, not just the in-memory session.
        assertNull(SessionStore.getInstance(RuntimeEnvironment.getApplication()).getUser());
        // the menu now offers to log in
        host.run("menu menu_log_action");
        assertEquals(LoginActivity.class, host.current().getClass());
    }

    @Test
    public void aTokenTheServerNoLongerKnowsEndsTheSession() throws Exception {
        // the server forgets the session: to it the stored token is now unknown
        SessionStore.getInstance(RuntimeEnvironment.getApplication()).setToken("revocado", "secreto");
        AppHost.reset();
        host.start(MainActivity.class);

        // Waits for the app's session-expired message, taken from its string resource.
        String screen = host.until(RuntimeEnvironment.getApplication().getString(R.string.msg_ask_to_login_expire));
        assertFalse(SessionManager.getInstance().isLoggedIn());
        assertFalse(screen.contains("\"Noticias\""));
        // Tapping the login prompt text leads to LoginActivity.
        host.run("tap " + RuntimeEnvironment.getApplication().getString(R.string.msg_login));
        assertEquals(LoginActivity.class, host.current().getClass());
    }
}
