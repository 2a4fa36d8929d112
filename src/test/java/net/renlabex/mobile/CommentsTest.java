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

/** Comments and replies on a shout: read, write, reply, like and dislike (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class CommentsTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    private String other, shoutId;

    /** Another user posts a shout and writes the given comments on it. */
    private void shoutOfAnother(String... comments) throws Exception {
        AppHost.reset();
        other = TestUsers.nick("otro");
        TestUsers.signUpAndLogIn(other);
        shoutId = NewsFeedApi.createShout("hablemos", null, null, new EventTracker()).getId();
        for (String c : comments) ShoutApi.addComment(c, shoutId);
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
        host.run("wait 1");
        // the feed may show the suggested users first
        for (int row = 0; row < 3 && !(host.current() instanceof ShoutCommentsDetailActivity); row++) {
            host.run("item ptr_shout_list " + row + " shoutlist_comment_holder");
        }
        host.run("wait 1");
        assertEquals(host.screen(), ShoutCommentsDetailActivity.class, host.current().getClass());
        return host;
    }

    private static int shownComments(AppHost host) {
        return ((ExpandableListView) host.find("shoutcomment_list")).getExpandableListAdapter().getGroupCount();
    }

    @Test
    public void readsTheCommentsOfTwoUsersAndLoadsTheOlderPage() throws Exception {
        String[] many = new String[51];
        for (int i = 0; i < many.length; i++) many[i] = "comentario " + i;
        shoutOfAnother(many);
        String third = TestUsers.nick("tercero");
        TestUsers.signUpAndLogIn(third);
        ShoutApi.addComment("yo también opino", shoutId);
        SessionManager.getInstance().clearSession();

        AppHost host = openCommentsAs(TestUsers.nick("yo"));

        String screen = host.screen();
        assertTrue(screen, screen.contains("\"" + third + "\"") && screen.contains("\"yo también opino\""));
        assertTrue(screen, screen.contains("\"" + other + "\"") && screen.contains("\"comentario 50\""));
        // the newest page came first; binding its rows fetched the older one
        host.run("wait 1");
        assertEquals(52, shownComments(host));
    }

    @Test
    public void writesACommentThatShowsOnTheListAndOnTheServer() throws Exception {
        shoutOfAnother("primero");
        AppHost host = openCommentsAs(TestUsers.nick("yo"));

        host.run("tap comments_button");
        host.run("type comment_edittext mi comentario");
        host.run("tap comment_send_button");
        host.run("wait 1");

        assertTrue(host.screen(), host.screen().contains("\"mi comentario\""));
        assertEquals(2, shownComments(host));
        List<Comment> onServer = ShoutApi.getComments(shoutId, 1);
        assertEquals("mi comentario", onServer.get(1).getBody());
    }

    @Test
    public void repliesToACommentAndTheReplyShowsUnderIt() throws Exception {
        shoutOfAnother("¿qué opinan?");
        AppHost host = openCommentsAs(TestUsers.nick("yo"));

        host.run("item shoutcomment_list 0 comment_reply");
        host.run("type comment_edittext mi respuesta");
        host.run("tap comment_send_button");
        host.run("wait 1");

        String screen = host.screen();
        assertTrue(screen, screen.indexOf("\"¿qué opinan?\"") < screen.indexOf("\"mi respuesta\""));
        assertEquals(1, shownComments(host));
        Comment comment = ShoutApi.getComments(shoutId, 1).get(0);
        List<Reply> replies = ShoutApi.getReplies(comment, null, 10);
        assertEquals("mi respuesta", replies.get(0).getBody());
    }

    @Test
    public void likesACommentAndDislikesAReply() throws Exception {
        shoutOfAnother("vota esto");
        TestUsers.logIn("fb-" + other);
        Comment comment = ShoutApi.getComments(shoutId, 1).get(0);
        ShoutApi.addReply("y esto", comment.getId());
        SessionManager.getInstance().clearSession();
        AppHost host = openCommentsAs(TestUsers.nick("yo"));

        host.run("item shoutcomment_list 0 comment_like");
        host.run("tap replies_footer_load_more");
        host.run("wait 1");
        host.run("item shoutcomment_list 1 comment_dislike");
        host.run("wait 1");
        // and again when the list comes back from the server
        host.run("back");
        openFromTheFeed(host);
        host.run("wait 1");
        host.run("tap replies_footer_load_more");
        host.run("wait 1");

        String screen = host.screen();
        assertTrue(screen, screen.contains("abstract_comment_likes_counter AppCompatTextView \"+1\""));
        assertTrue(screen, screen.contains("abstract_comment_dislikes_counter AppCompatTextView \"-1\""));
        Comment voted = ShoutApi.getComments(shoutId, 1).get(0);
        assertEquals(1, voted.getLikes().intValue());
        assertEquals(1, ShoutApi.getReplies(voted, null, 10).get(0).getUnlikes().intValue());
    }

    @Test
    public void anEmptyCommentIsNotSentAndALoggedOutUserIsAskedToLogIn() throws Exception {
        shoutOfAnother("sin comentarios aún");
        AppHost host = openCommentsAs(TestUsers.nick("yo"));

        host.run("tap comments_button");
        host.run("type comment_edittext    ");
        host.run("tap comment_send_button");
        host.run("wait 1");
        assertTrue(host.screen(), host.find("comment_send_button") != null);
        assertEquals(1, ShoutApi.getComments(shoutId, 1).size());

        SessionManager.getInstance().clearSession();
        host.run("type comment_edittext hola");
        String screen = host.run("tap comment_send_button");
        assertTrue(screen, screen.contains("-- dialog") && screen.contains("Inicia sesión para poder hacer esto."));
        assertEquals(1, ShoutApi.getComments(shoutId, 1).size());
    }
}
