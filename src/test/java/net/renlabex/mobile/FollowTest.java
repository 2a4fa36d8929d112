/*
 * Tests following and unfollowing from another user's profile, checking the button label, the
 * follower count on screen and the count on the server. profileOfAnother signs up the other user,
 * signs up and logs in "me", follows the other user if asked to, and opens their profile. switchTo
 * swaps sessions, so a test can post as the other user and then return to "me".
 */
package net.renlabex.mobile;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.utils.EventTracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    /**
     * Set by profileOfAnother and used by switchTo calls and the follower checks.
     */
    private String me, other;

    /** "me" logged in, on the profile of another user, opened by the user's id. */
    private AppHost profileOfAnother(boolean following) throws Exception {
        AppHost.reset();
        other = TestUsers.nick("otro");
        // The other user is only signed up here; "me" is the one signed up and logged in next.
        TestUsers.signUp(other, "fb-" + other);
        me = TestUsers.nick("yo");
        TestUsers.signUpAndLogIn(me);
        // Following through the API before the profile opens makes the screen start in the
        // following state.
        if (following) UserApi.followUser(other);
        return TestUsers.openProfile(other);
    }

    private static void switchTo(String nick) throws Exception {
        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + nick);
    }

    @Test
    public void followRaisesTheCountAndTheNextShoutReachesTheNewsFeed() throws Exception {
        AppHost host = profileOfAnother(false);
        assertEquals("SEGUIR", TestUsers.text(host, "menu_follow_action"));
        assertEquals("0", TestUsers.text(host, "user_info_followers_amount"));

        host.run("menu menu_follow_action");
        // The label changes once the follow goes through; the count is then checked both on screen
        // and on the server.
        host.until(() -> TestUsers.text(host, "menu_follow_action").equals("SIGUIENDO"));

        assertEquals("1", TestUsers.text(host, "user_info_followers_amount"));
        assertEquals(Integer.valueOf(1), UserApi.getUserProfile(other).getUserStats().getFollowers());

        switchTo(other);
        NewsFeedApi.createShout("para mis seguidores", null, null, new EventTracker());
        switchTo(me);
        // Leaving the profile and starting a new main screen makes the feed load after the shout
        // was posted.
        host.run("back");
        host.start(MainActivity.class);
        host.until(() -> host.run("scroll ptr_shout_list 1").contains("\"para mis seguidores\""));
        // the row under the suggestions panel opens the shout
        host.run("item ptr_shout_list 1");
        host.until("\"para mis seguidores\"");
    }

    @Test
    public void unfollowAsksFirstThenLowersTheCount() throws Exception {
        AppHost host = profileOfAnother(true);
        assertEquals("SIGUIENDO", TestUsers.text(host, "menu_follow_action"));
        assertEquals("1", TestUsers.text(host, "user_info_followers_amount"));

        host.run("menu menu_follow_action");
        // Answering No to the confirmation leaves the follow in place, on screen and on the
        // server.
        host.run("tap No");
        assertEquals("1", TestUsers.text(host, "user_info_followers_amount"));
        assertEquals(Integer.valueOf(1), UserApi.getUserProfile(other).getUserStats().getFollowers());

        host.run("menu menu_follow_action");
        // Confirming the unfollow drops the count to 0 in both places.
        host.run("tap Dejar de seguir");
        host.until(() -> TestUsers.text(host, "menu_follow_action").equals("SEGUIR"));
        assertEquals("0", TestUsers.text(host, "user_info_followers_amount"));
        assertEquals(Integer.valueOf(0), UserApi.getUserProfile(other).getUserStats().getFollowers());

        // and the same button follows again
        host.run("menu menu_follow_action");
        // Following again needs no confirmation; only unfollowing asks first.
        host.until(() -> TestUsers.text(host, "menu_follow_action").equals("SIGUIENDO"));
        assertEquals("1", TestUsers.text(host, "user_info_followers_amount"));
        assertEquals(Integer.valueOf(1), UserApi.getUserProfile(other).getUserStats().getFollowers());
    }
}
