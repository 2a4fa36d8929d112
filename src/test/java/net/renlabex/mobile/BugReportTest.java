/*
 * Drives the bug-report menu entry and checks both the mail intent it hands out of the app and the
 * log file attached to it. The report helper opens the menu and waits for exactly one outgoing
 * intent. It checks that intent's action, subject and attached file, then returns the log's text.
 * The two tests check that text for a logged-in user who has posted a shout, and for a logged-out
 * session.
 */
package net.renlabex.mobile;

import android.os.Environment;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.SessionManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BugReportTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    /**
     * Returns the attached log decoded as UTF-8, after asserting that the mail intent points at
     * that same file.
     */
    private static String report(AppHost host) throws Exception {
        host.run("menu menu_bug_report");
        // Waits until something has been sent out of the app, then requires exactly one entry, so
        // a second intent fails the test.
        host.until(() -> !host.external().isEmpty());
        assertEquals(host.external().toString(), 1, host.external().size());
        String mail = host.external().get(0);
        File log = new File(Environment.getExternalStorageDirectory(), "renlabex.log");
        assertTrue(mail, mail.contains("act=android.intent.action.SEND_MULTIPLE"));
        assertTrue(mail, mail.contains("android.intent.extra.SUBJECT=Reporte de error de Renlabex"));
        // The stream extra must be a file URI to renlabex.log in external storage, the file read
        // below.
        assertTrue(mail, mail.contains("android.intent.extra.STREAM=[file://" + log.getAbsolutePath() + "]"));
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theReportMailCarriesTheLogWithTheUserAndTheLatestAnswers() throws Exception {
        String me = TestUsers.nick("bug");
        new AppHost();
        TestUsers.signUpAndLogIn(me);
        NewsFeedApi.createShout("algo no anda", null, null, null);

        String log = report(new AppHost().start(MainActivity.class));
        // The log opens with the nick; the newsfeed section holds a JSON array containing the
        // posted body, and a new user's notifications section is an empty array.
        assertTrue(log, log.startsWith("UserName: " + me + "\n"));
        assertTrue(log, log.contains("Start of newsfeed Log\n[{"));
        assertTrue(log, log.contains("\"body\":\"algo no anda\""));
        assertTrue(log, log.contains("Start of notifications Log\n[]"));
    }

    @Test
    public void loggedOutTheReportStillOpensWithoutAUser() throws Exception {
        new AppHost();
        SessionManager.getInstance().clearSession();
        String log = report(new AppHost().start(MainActivity.class));
        // Without a session there is no user line, and the log starts with the version instead.
        assertFalse(log, log.contains("UserName:"));
        assertTrue(log, log.startsWith("Version: "));
    }
}
