/*
 * Tests the three ways into ProfileActivity: tapping a shout owner's name in the feed, the avatar
 * menu for one's own profile, and an intent carrying "@nick" as a mention link builds it. Each
 * test waits for the user's name and checks the shout, follower and following counts, or the
 * follow action.
 */
package net.renlabex.mobile;

import android.content.Intent;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    @Test
    public void theShoutOwnersNameOpensTheirProfileWithShoutsAndCounts() throws Exception {
        AppHost.reset();
        String other = TestUsers.nick("autor");
        TestUsers.signUpAndLogIn(other);
        NewsFeedApi.createShout("hola desde mi perfil", null, null, new EventTracker());
        SessionManager.getInstance().clearSession();
        AppHost.reset();
        TestUsers.signUpAndLogIn(TestUsers.nick("lector"));
        UserApi.followUser(other);
        AppHost host = new AppHost().start(MainActivity.class);
        // Scrolls the list to index 1 until an owner name view is shown.
        host.until(() -> host.run("scroll ptr_shout_list 1").contains("shoutlist_owner"));

        // the row under the suggestions panel
        String err = host.run("item ptr_shout_list 1 shoutlist_owner");
        // host.run reports failures as text starting with "error", so success means the owner name
        // was tapped.
        assertTrue(err, !err.startsWith("error"));
        host.until(ProfileActivity.class);
        host.until("\"hola desde mi perfil\"");
        // The name is polled because it fills in after the profile loads.
        host.until(() -> TestUsers.text(host, "user_info_user").equals(other));

        // The author has one shout, one follower (the reader) and follows no one.
        assertEquals("1", TestUsers.text(host, "user_info_shouts_amount"));
        assertEquals("1", TestUsers.text(host, "user_info_followers_amount"));
        assertEquals("0", TestUsers.text(host, "user_info_following_amount"));
    }

    @Test
    public void theAvatarMenuOpensOnesOwnProfileWithoutFollowAction() throws Exception {
        AppHost.reset();
        String me = TestUsers.nick("propio");
        TestUsers.signUpAndLogIn(me);
        AppHost host = new AppHost().start(MainActivity.class);

        host.run("menu menu_avatar");
        host.until(ProfileActivity.class);
        host.until(() -> TestUsers.text(host, "user_info_user").equals(me));
        assertEquals("0", TestUsers.text(host, "user_info_shouts_amount"));
        // One's own profile has no follow action view at all.
        assertNull(host.find("menu_follow_action"));
    }

    @Test
    public void aMentionOpensTheProfileByNick() throws Exception {
        AppHost.reset();
        String other = TestUsers.nick("mencionado");
        TestUsers.signUpAndLogIn(other);
        NewsFeedApi.createShout("me mencionan", null, null, new EventTracker());
        SessionManager.getInstance().clearSession();
        AppHost.reset();
        TestUsers.signUpAndLogIn(TestUsers.nick("lector"));
        // as LinkNavigator opens it for "@nick" in a shout's text
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        // The nick keeps its leading "@". userId is empty, so the profile is found by nick alone.
        intent.putExtra("userNick", "@" + other);
        intent.putExtra("userId", "");
        AppHost host = new AppHost();
        host.start(intent);
        host.until("\"me mencionan\"");
        host.until(() -> TestUsers.text(host, "user_info_user").equals(other));

        assertEquals("1", TestUsers.text(host, "user_info_shouts_amount"));
        // The reader does not follow the mentioned user, so the action offers SEGUIR.
        assertEquals("SEGUIR", TestUsers.text(host, "menu_follow_action"));
    }
}
