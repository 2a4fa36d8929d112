/*
 * Tests push handling. Pushes are fed through host.run("push ...") and the system tray is read
 * through Robolectric's ShadowNotificationManager. startWithACommentFromAnother fills the shared
 * fields, and commentPush reads them, so the setup must run first in each test. Cases cover one
 * comment push opening the comments and marking it read, and same-kind pushes stacking into one
 * entry and clearing on a read push. Action buttons are checked, as are follower and mention
 * pushes.
 */
package net.renlabex.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.NotificationApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.api.UserApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    /**
     * Set by startWithACommentFromAnother on each run; commentPush reads all four.
     */
    private String me, other, shoutId, commentId;

    /** Another user comments on one's shout; the app starts from its launcher, logged in. */
    private AppHost startWithACommentFromAnother() throws Exception {
        me = TestUsers.nick("pn");
        other = TestUsers.nick("pnb");
        new AppHost();
        TestUsers.signUpAndLogIn(me);
        shoutId = NewsFeedApi.createShout("hola mundo", null, null, null).getId();
        SessionManager.getInstance().clearSession();
        TestUsers.signUpAndLogIn(other);
        commentId = ShoutApi.addComment("buen shout", shoutId).getId();
        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + me);
        // Starts from SplashActivity, as a launcher start would, and returns once MainActivity is
        // up.
        AppHost host = new AppHost().start(SplashActivity.class);
        host.until(MainActivity.class);
        return host;
    }

    /** The push the server sends for a new comment on a shout; spaces as \s. */
    private String commentPush(String notificationId) {
        // body1, body2, body3 and bodyN are the texts for one, two, three and more stacked pushes.
        // bodyN's #{count} takes the number, so a fourth push reads "4 comentarios".
        return "push json={\"type\":\"notification-new\",\"notificationId\":\"" + notificationId + "\","
                + "\"canonical\":\"http://shouts.example/" + me + "/" + shoutId + "\","
                + "\"notification\":{\"title\":\"Renlabex\",\"icon\":\"//api.community.example/avatars/1.png\","
                + "\"body1\":\"" + other + "\\scomentó\\stu\\sshout\",\"body2\":\"" + other + "\\sy\\sotro\\scomentaron\","
                + "\"body3\":\"" + other + "\\sy\\sotros\\sdos\",\"bodyN\":\"#{count}\\scomentarios\"},"
                + "\"metadata\":{\"object\":\"shout\",\"action\":\"new-reply\",\"ownerUsername\":\"" + other + "\","
                + "\"associatedObject\":{\"id\":\"" + commentId + "\",\"type\":\"comment\","
                + "\"parent\":{\"id\":\"" + shoutId + "\",\"type\":\"shout\"}}}}";
    }

    private static ShadowNotificationManager tray() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void aPushedCommentShowsInTheTrayAndOpensTheCommentsMarkedRead() throws Exception {
        AppHost host = startWithACommentFromAnother();
        // Uses the real id of the comment's notification, so opening it can mark it viewed on the
        // server.
        String notificationId = NotificationApi.getNotifications().get(0).getId();

        host.run(commentPush(notificationId));
        assertEquals(1, tray().size());
        Notification shown = tray().getAllNotifications().get(0);
        assertEquals(other + " comentó tu shout", String.valueOf(shown.extras.get(Notification.EXTRA_TEXT)));

        // Opens the entry from the tray.
        host.run("open 1");
        host.until(ShoutCommentsDetailActivity.class);
        host.until("buen shout");
        // Opening removes the entry, and the server later reports the notification as viewed with
        // the string "true".
        assertEquals(0, tray().size());
        host.until(() -> "true".equals(NotificationApi.getNotifications().get(0).getViewed()));
    }

    @Test
    public void unreadPushesOfOneKindStackAndAReadPushClearsThem() throws Exception {
        AppHost host = startWithACommentFromAnother();

        host.run(commentPush("1"));
        host.run(commentPush("2"));
        host.run(commentPush("3"));
        // Three pushes of the same object and action share one tray entry, showing the body3 text.
        assertEquals(1, tray().size());
        assertEquals(other + " y otros dos",
                String.valueOf(tray().getAllNotifications().get(0).extras.get(Notification.EXTRA_TEXT)));
        host.run(commentPush("4"));
        assertEquals("4 comentarios",
                String.valueOf(tray().getAllNotifications().get(0).extras.get(Notification.EXTRA_TEXT)));

        // A read push names the kind as object.action ("shout.new-reply"), which clears the
        // stacked entry.
        host.run("push json={\"type\":\"notification-read\",\"notificationIds\":[\"shout.new-reply\"]}");
        assertEquals(0, tray().size());

        // a plain message from the console
        host.run("push gcm.notification.title=Renlabex gcm.notification.body=Novedades\\sde\\shoy");
        assertEquals("Novedades de hoy",
                String.valueOf(tray().getAllNotifications().get(0).extras.get(Notification.EXTRA_TEXT)));
    }

    @Test
    public void afterAnActionButtonTheNotificationStillOpensTheComments() throws Exception {
        AppHost host = startWithACommentFromAnother();
        host.run(commentPush("1"));
        Notification shown = tray().getAllNotifications().get(0);
        // The comment push carries two actions: reply first, then like.
        assertEquals("Responder", String.valueOf(shown.actions[0].title));
        assertEquals("Me gusta", String.valueOf(shown.actions[1].title));

        shown.actions[1].actionIntent.send();
        host.until(ShoutCommentsDetailActivity.class);
        host.run("back");

        // The content intent must still open the comments after an action button has been used.
        shown.contentIntent.send();
        host.until(ShoutCommentsDetailActivity.class);
        host.until("buen shout");
    }

    @Test
    public void aFollowerPushOpensTheFollowersProfileAndItsButtonFollowsBack() throws Exception {
        AppHost host = startWithACommentFromAnother();
        // A new-follower push whose associated object is the other user's id.
        host.run("push json={\"type\":\"notification-new\",\"notificationId\":\"1\",\"canonical\":\"\","
                + "\"notification\":{\"title\":\"Renlabex\",\"icon\":\"\",\"body1\":\"" + other + "\\ste\\ssigue\"},"
                + "\"metadata\":{\"object\":\"user\",\"action\":\"new-follower\",\"ownerUsername\":\"" + other + "\","
                + "\"associatedObject\":{\"id\":\"" + other + "\",\"type\":\"user\"}}}");
        assertEquals(1, tray().size());
        Notification shown = tray().getAllNotifications().get(0);
        assertEquals(other + " te sigue", String.valueOf(shown.extras.get(Notification.EXTRA_TEXT)));

        shown.contentIntent.send();
        host.until(ProfileActivity.class);
        host.until("\"" + other + "\"");
        host.run("back");

        // The first action follows back. The test waits for the server, then the label, then idle
        // before reading the follower count.
        shown.actions[0].actionIntent.send();
        host.until(ProfileActivity.class);
        host.until(() -> UserApi.getUserProfile(other).getFollowing());
        host.until(() -> TestUsers.text(host, "menu_follow_action").equals("SIGUIENDO"));
        host.untilIdle();
        assertEquals("1", TestUsers.text(host, "user_info_followers_amount"));
    }

    @Test
    public void aMentionPushRepliesOverTheShoutAndBackComesBackToTheShout() throws Exception {
        AppHost host = startWithACommentFromAnother();
        host.run("push json={\"type\":\"notification-new\",\"notificationId\":\"1\",\"canonical\":\"\","
                + "\"notification\":{\"title\":\"Renlabex\",\"icon\":\"\",\"body1\":\"" + other + "\\ste\\smencion\u00f3\"},"
                + "\"metadata\":{\"object\":\"shout\",\"action\":\"new-mention\",\"ownerUsername\":\"" + other + "\","
                + "\"associatedObject\":{\"id\":\"" + shoutId + "\",\"type\":\"shout\"}}}");
        // The mention push's first action opens the shout with the comment box.
        tray().getAllNotifications().get(0).actions[0].actionIntent.send();
        host.until(StandaloneShoutActivity.class);
        host.until("comment_edittext");
        // Back from the reply box stays on the shout screen and shows the shout rather than
        // leaving it.
        host.run("back");
        assertEquals(StandaloneShoutActivity.class, host.current().getClass());
        host.until("shoutlist_shout LinkedNamesTextView \"hola mundo\"");
    }
}
