/*
 * Tests the notifications tab. Each test builds its events through the API by switching between
 * two users with clearSession and logIn on the "fb-" plus nick token: follows, comments, likes,
 * replies. The first user then opens MainActivity and taps the rows. Taps must lead to the shout,
 * the comment or the follower's profile. The last test checks paging to older notifications and
 * pull-to-refresh for newer ones.
 */
package net.renlabex.mobile;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.api.UserApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationsListTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    /** The row text the screen shows that holds the given words (the time follows a no-break space). */
    private static String row(AppHost host, String words) {
        // words is spliced into the regex unescaped, so it must hold no regex metacharacters. The
        // match spans the whole quoted string, which includes the time after the words.
        Matcher m = Pattern.compile("\"([^\"]*" + words + "[^\"]*)\"").matcher(host.screen());
        assertTrue("no row with: " + words + "\n" + host.screen(), m.find());
        // Returns the first matching row in full, so a "tap" with it matches the row's exact text.
        return m.group(1);
    }

    @Test
    public void listsWhatOthersDidAndOpensTheShoutOrTheProfile() throws Exception {
        String me = TestUsers.nick("nl"), other = TestUsers.nick("nlb");
        new AppHost();
        TestUsers.signUpAndLogIn(me);
        // The shout is created as the first user, whose notifications the test reads.
        String shoutId = NewsFeedApi.createShout("mi primer shout", null, null, null).getId();
        SessionManager.getInstance().clearSession();
        TestUsers.signUpAndLogIn(other);
        UserApi.followUser(me);
        ShoutApi.addComment("buen shout", shoutId);
        ShoutApi.likeShout(shoutId);
        SessionManager.getInstance().clearSession();
        // Logs back in as the first user with the token used at sign-up.
        TestUsers.logIn("fb-" + me);

        AppHost host = new AppHost().start(MainActivity.class);
        host.run("tap Notificaciones");
        host.until(other + " te está siguiendo");
        row(host, other + " comentó en tu shout");
        // Taps SEGUIR on the follow row to follow back, then waits for the label to change and for
        // the server to report the follow.
        host.run("tap SEGUIR");
        host.until("SIGUIENDO");
        host.until(() -> UserApi.getUserProfile(other).getFollowing());

        host.run("tap " + row(host, "A " + other + " le gustó tu shout"));
        host.until(StandaloneShoutActivity.class);
        host.until("mi primer shout");

        // Back returns to the main screen, where the tab is opened again before tapping the follow
        // row.
        host.run("back");
        host.run("tap Notificaciones");
        host.until(other + " te está siguiendo");
        host.run("tap " + row(host, other + " te está siguiendo"));
        host.until(ProfileActivity.class);
        host.until("\"" + other + "\"");
    }

    @Test
    public void aReplyToOnesCommentOpensThatComment() throws Exception {
        String me = TestUsers.nick("nr"), other = TestUsers.nick("nrb");
        new AppHost();
        TestUsers.signUpAndLogIn(other);
        String shoutId = NewsFeedApi.createShout("de qué hablamos", null, null, null).getId();
        SessionManager.getInstance().clearSession();
        TestUsers.signUpAndLogIn(me);
        // The first user comments on the other user's shout, and the other user then replies to
        // that comment.
        String mine = ShoutApi.addComment("mi comentario", shoutId).getId();
        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + other);
        ShoutApi.addReply("te respondo", mine);
        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + me);

        AppHost host = new AppHost().start(MainActivity.class);
        host.run("tap Notificaciones");
        host.until(other + " respondió tu comentario");
        host.run("tap " + row(host, other + " respondió tu comentario"));
        host.until(ShoutCommentsDetailActivity.class);
        host.until("mi comentario");
    }

    @Test
    public void scrollingDownBringsOlderNotificationsAndPullingNewerOnes() throws Exception {
        String me = TestUsers.nick("np"), other = TestUsers.nick("npb");
        new AppHost();
        TestUsers.signUpAndLogIn(me);
        List<String> ids = new ArrayList<>();
        // 21 shouts, so the other user's 21 likes are one more than a page of 20.
        for (int i = 0; i < 21; i++) ids.add(NewsFeedApi.createShout("shout " + i, null, null, null).getId());
        SessionManager.getInstance().clearSession();
        TestUsers.signUpAndLogIn(other);
        for (String id : ids) ShoutApi.likeShout(id);
        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + me);

        AppHost host = new AppHost().start(MainActivity.class);
        host.run("tap Notificaciones");
        // a page of 20 and the footer (20)
        host.until("le gustó tu shout");
        // The page fills indexes 0 to 19 with notifications and 20 with the footer, so index 21
        // must not exist yet.
        assertTrue(host.run("item ptr_shout_list 21").startsWith("error: no item 21"));

        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + other);
        // A follow made while the screen is open must not show until a refresh.
        UserApi.followUser(me);
        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + me);
        assertFalse(host.screen().contains(other + " te está siguiendo"));
        // Pulling the swipe container loads the newer follow notification.
        host.run("pull swipe_container");
        host.until(other + " te está siguiendo");

        // then older ones follow below (how many depends on the ties of their times, in seconds)
        host.run("scroll ptr_shout_list");
        // With the follow row, the 20 likes and the footer at indexes 0 to 21, an item at index 22
        // only exists once the scroll has appended older notifications.
        host.until(() -> !host.run("item ptr_shout_list 22").startsWith("error"));
    }
}
