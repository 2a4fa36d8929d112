package net.renlabex.mobile;

import android.content.Intent;
import android.widget.TextView;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.utils.EventTracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    private String me, other;

    private static String text(AppHost host, String id) {
        android.view.View v = host.find(id);
        if (!(v instanceof TextView)) {
            v = host.current().findViewById(host.current().getResources().getIdentifier(id, "id", host.current().getPackageName()));
        }
        return ((TextView) v).getText().toString().trim();
    }

    /** "me" logged in, on the profile of another user, opened by the user's id. */
    private AppHost profileOfAnother(boolean following) throws Exception {
        AppHost.reset();
        other = TestUsers.nick("otro");
        TestUsers.signUp(other, "fb-" + other);
        me = TestUsers.nick("yo");
        TestUsers.signUpAndLogIn(me);
        if (following) UserApi.followUser(other);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        intent.putExtra("userId", UserApi.getUserProfile(other).getId().toString());
        intent.putExtra("userNick", "");
        AppHost host = new AppHost();
        host.start(intent);
        host.until(() -> !text(host, "user_info_user").isEmpty());
        return host;
    }

    private static void switchTo(String nick) throws Exception {
        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + nick);
    }

    @Test
    public void followRaisesTheCountAndTheNextShoutReachesTheNewsFeed() throws Exception {
        AppHost host = profileOfAnother(false);
        assertEquals("SEGUIR", text(host, "menu_follow_action"));
        assertEquals("0", text(host, "user_info_followers_amount"));

        host.run("menu menu_follow_action");
        host.until(() -> text(host, "menu_follow_action").equals("SIGUIENDO"));

        assertEquals("1", text(host, "user_info_followers_amount"));
        assertEquals(Integer.valueOf(1), UserApi.getUserProfile(other).getUserStats().getFollowers());

        switchTo(other);
        NewsFeedApi.createShout("para mis seguidores", null, null, new EventTracker());
        switchTo(me);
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
        assertEquals("SIGUIENDO", text(host, "menu_follow_action"));
        assertEquals("1", text(host, "user_info_followers_amount"));

        host.run("menu menu_follow_action");
        host.run("tap No");
        assertEquals("1", text(host, "user_info_followers_amount"));
        assertEquals(Integer.valueOf(1), UserApi.getUserProfile(other).getUserStats().getFollowers());

        host.run("menu menu_follow_action");
        host.run("tap Dejar de seguir");
        host.until(() -> text(host, "menu_follow_action").equals("SEGUIR"));
        assertEquals("0", text(host, "user_info_followers_amount"));
        assertEquals(Integer.valueOf(0), UserApi.getUserProfile(other).getUserStats().getFollowers());

        // and the same button follows again
        host.run("menu menu_follow_action");
        host.until(() -> text(host, "menu_follow_action").equals("SIGUIENDO"));
        assertEquals("1", text(host, "user_info_followers_amount"));
        assertEquals(Integer.valueOf(1), UserApi.getUserProfile(other).getUserStats().getFollowers());
    }
}
