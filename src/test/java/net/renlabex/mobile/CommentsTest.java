/*
 * Exercises a shout's comment screen end to end against the test server. shoutOfAnother resets the
 * app and has a fresh user post a shout and its comments through the API, keeping that user's nick
 * and the shout id in fields. openCommentsAs then signs up a second user who follows the first,
 * starts the main screen and opens the shout's comments from its feed row. Each test acts through
 * host commands and checks both the screen text and what the server returns for the shout.
 */
package net.renlabex.mobile;

import android.widget.ExpandableListView;

import java.util.List;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.db.dto.Comment;
import net.renlabex.mobile.v1.db.dto.Reply;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.utils.EventTracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Comments and replies on a shout: read, write, reply, like and dislike. */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    /**
     * Set by shoutOfAnother and read by openCommentsAs and the tests, so shoutOfAnother has to run
     * first in each test.
     */
    private String other, shoutId;

    /** Another user posts a shout and writes the given comments on it. */
    private void shoutOfAnother(String... comments) throws Exception {
        AppHost.reset();
        other = TestUsers.nick("otro");
        TestUsers.signUpAndLogIn(other);
        shoutId = NewsFeedApi.createShout("hablemos", null, null, new EventTracker()).getId();
        // The comments are added while the poster is still logged in, so all of them belong to
        // that user.
        for (String c : comments) ShoutApi.addComment(c, shoutId);
        // Clearing the session means the next sign-up does not start under the poster's login.
        SessionManager.getInstance().clearSession();
    }

    /** "me" signs up, follows the shout's owner and opens its comments from its row in the news feed. */
    private AppHost openCommentsAs(String me) throws Exception {
        AppHost.reset();
        TestUsers.signUpAndLogIn(me);
        UserApi.followUser(other);
        return openFromTheFeed(new AppHost().start(MainActivity.class));
    }

    private static AppHost openFromTheFeed(AppHost host) throws Exception {
        // Waits until scrolling the feed shows a comment holder, meaning a shout row has been
        // bound.
        host.until(() -> host.run("scroll ptr_shout_list 1").contains("shoutlist_comment_holder"));
        // the feed may show the suggested users first
        for (int row = 0; row < 3 && !(host.current() instanceof ShoutCommentsDetailActivity); row++) {
            // Tries rows 0, 1 and 2 in order and stops as soon as the comments screen is the
            // current activity.
            host.run("item ptr_shout_list " + row + " shoutlist_comment_holder");
        }
        host.until(ShoutCommentsDetailActivity.class);
        return host;
    }

    /** Waits until the list of comments, the editor closed, shows the text at its end; returns the screen. */
    private static String listShows(AppHost host, String text) throws Exception {
        // find gives null while the list is not on screen, so it is checked before the list is
        // scrolled.
        host.until(() -> host.find("shoutcomment_list") != null && host.run("scroll shoutcomment_list").contains(text));
        return host.screen();
    }

    private static int shownComments(AppHost host) {
        // The expandable adapter's group count is the number of top-level comments; replies are
        // its children and are not counted.
        return ((ExpandableListView) host.find("shoutcomment_list")).getExpandableListAdapter().getGroupCount();
    }

    @Test
    public void readsTheCommentsOfTwoUsersAndLoadsTheOlderPage() throws Exception {
        // 51 comments by the poster plus one by a third user make 52, more than the first page
        // shows, so reaching 52 proves the older page was fetched.
        String[] many = new String[51];
        for (int i = 0; i < many.length; i++) many[i] = "comentario " + i;
        shoutOfAnother(many);
        String third = TestUsers.nick("tercero");
        TestUsers.signUpAndLogIn(third);
        ShoutApi.addComment("yo también opino", shoutId);
        SessionManager.getInstance().clearSession();

        AppHost host = openCommentsAs(TestUsers.nick("yo"));

        // until with text waits for the screen to contain it and returns that screen.
        String screen = host.until("\"yo también opino\"");
        assertTrue(screen, screen.contains("\"" + third + "\""));
        assertTrue(screen, screen.contains("\"" + other + "\"") && screen.contains("\"comentario 50\""));
        // the newest page came first; binding its rows fetched the older one
        host.until(() -> shownComments(host) == 52);
    }

    @Test
    public void writesACommentThatShowsOnTheListAndOnTheServer() throws Exception {
        shoutOfAnother("primero");
        AppHost host = openCommentsAs(TestUsers.nick("yo"));

        // The comments button opens the editor; after sending, the list must show the new comment.
        host.run("tap comments_button");
        host.run("type comment_edittext mi comentario");
        host.run("tap comment_send_button");
        listShows(host, "\"mi comentario\"");

        // The count is 2: the poster's "primero" plus the one just written.
        assertEquals(2, shownComments(host));
        List<Comment> onServer = ShoutApi.getComments(shoutId, 1);
        // On page 1 from the server, index 1 holds the new comment, after "primero".
        assertEquals("mi comentario", onServer.get(1).getBody());
    }

    @Test
    public void repliesToACommentAndTheReplyShowsUnderIt() throws Exception {
        shoutOfAnother("¿qué opinan?");
        AppHost host = openCommentsAs(TestUsers.nick("yo"));

        // The reply control of comment 0 makes the editor send a reply to that comment.
        host.run("item shoutcomment_list 0 comment_reply");
        host.run("type comment_edittext mi respuesta");
        host.run("tap comment_send_button");

        String screen = listShows(host, "\"mi respuesta\"");
        // The reply shows after its comment and the group count stays 1, so it went in as a child,
        // not as a new comment.
        assertTrue(screen, screen.indexOf("\"¿qué opinan?\"") < screen.indexOf("\"mi respuesta\""));
        assertEquals(1, shownComments(host));
        Comment comment = ShoutApi.getComments(shoutId, 1).get(0);
        List<Reply> replies = ShoutApi.getReplies(comment, null, 10);
        assertEquals("mi respuesta", replies.get(0).getBody());
    }

    @Test
    public void likesACommentDislikesAReplyAndRepliesToIt() throws Exception {
        shoutOfAnother("vota esto");
        // The poster logs back in to add a reply through the API, because shoutOfAnother cleared
        // its session.
        TestUsers.logIn("fb-" + other);
        Comment comment = ShoutApi.getComments(shoutId, 1).get(0);
        ShoutApi.addReply("y esto", comment.getId());
        SessionManager.getInstance().clearSession();
        AppHost host = openCommentsAs(TestUsers.nick("yo"));

        host.until("\"vota esto\"");
        host.run("item shoutcomment_list 0 comment_like");
        // The like is checked on the server, polling until the comment's like count reads 1.
        host.until(() -> ShoutApi.getComments(shoutId, 1).get(0).getLikes() == 1);
        // The reply is not listed until the load-more footer is tapped.
        host.run("tap replies_footer_load_more");
        host.until("\"y esto\"");
        // Once loaded, the reply is item 1 of the list, right after its comment at 0.
        host.run("item shoutcomment_list 1 comment_dislike");
        host.until(() -> ShoutApi.getReplies(ShoutApi.getComments(shoutId, 1).get(0), null, 10).get(0).getUnlikes() == 1);
        // a reply to the reply goes under the same comment, and no copy of the reply shows as a comment
        host.run("item shoutcomment_list 1 comment_reply");
        host.run("type comment_edittext mi respuesta");
        host.run("tap comment_send_button");
        listShows(host, "mi respuesta");
        assertEquals(1, shownComments(host));
        // and again when the list comes back from the server
        host.run("back");
        openFromTheFeed(host);

        String screen = host.until("abstract_comment_dislikes_counter AppCompatTextView \"-1\"");
        assertTrue(screen, screen.contains("abstract_comment_likes_counter AppCompatTextView \"+1\""));
        assertEquals(1, shownComments(host));
    }

    @Test
    public void anEmptyCommentIsNotSentAndALoggedOutUserIsAskedToLogIn() throws Exception {
        shoutOfAnother("sin comentarios aún");
        AppHost host = openCommentsAs(TestUsers.nick("yo"));

        host.run("tap comments_button");
        // A text of spaces only must not be sent: the send button is still there and the server
        // still holds one comment.
        host.run("type comment_edittext    ");
        host.run("tap comment_send_button");
        host.untilIdle();
        assertTrue(host.screen(), host.find("comment_send_button") != null);
        assertEquals(1, ShoutApi.getComments(shoutId, 1).size());

        // With the session cleared, sending brings up a log-in dialog and posts nothing.
        SessionManager.getInstance().clearSession();
        host.run("type comment_edittext hola");
        String screen = host.run("tap comment_send_button");
        assertTrue(screen, screen.contains("-- dialog") && screen.contains("Inicia sesión para poder hacer esto."));
        assertEquals(1, ShoutApi.getComments(shoutId, 1).size());
    }
}
