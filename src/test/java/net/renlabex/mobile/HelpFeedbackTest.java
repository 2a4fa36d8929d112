/*
 * Checks that the help menu item opens the feedback message center. When a user is logged in, the
 * call carries the user's name and nick; when logged out, it carries nothing. The check reads the
 * log messages written under a fixed tag and captured by ShadowLog.
 */
package net.renlabex.mobile;

import net.renlabex.mobile.v1.api.SessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HelpFeedbackTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    /** What the feedback stand-in was handed: it logs each call. */
    private static List<String> feedbackCalls() {
        List<String> calls = new ArrayList<>();
        // Collects, in logging order, the messages logged under that tag so far.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Apptentive")) calls.add(item.msg);
        return calls;
    }

    @Test
    public void helpOpensTheMessageCenterWithTheUsersNick() throws Exception {
        String me = TestUsers.nick("help");
        new AppHost();
        TestUsers.signUpAndLogIn(me);
        AppHost host = new AppHost().start(MainActivity.class);
        host.run("menu help_menu");
        // The expected entry carries name "Ana" followed by the nick, and userName equal to the
        // nick.
        assertTrue(feedbackCalls().toString(),
                feedbackCalls().contains("message center: {name=Ana" + me + ", userName=" + me + "}"));
    }

    @Test
    public void loggedOutHelpOpensThePlainMessageCenter() throws Exception {
        new AppHost();
        // Clears any session left from earlier tests so MainActivity starts logged out.
        SessionManager.getInstance().clearSession();
        AppHost host = new AppHost().start(MainActivity.class);
        host.run("menu help_menu");
        // Logged out, the exact message is "message center" with no user map.
        assertTrue(feedbackCalls().toString(), feedbackCalls().contains("message center"));
    }
}
