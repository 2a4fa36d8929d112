/*
 * Robolectric tests of the followers and following screens against the test server, which is
 * started once for the class. The first test signs up thirty fans of one user and opens that
 * user's followers. It scrolls to load the second page, goes from one fan's profile to whom that
 * fan follows, and unfollows from that list. It then goes back and pulls to reload from the first
 * page. The second test points the followers screen at a user id the server lacks and counts the
 * fetch failures logged by UserListFragment.
 */
package net.renlabex.mobile;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import net.renlabex.mobile.adapters.UserListRecyclerAdapter;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.dto.UserInfo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsersFollowTest {

    @BeforeClass
    public static void server() {
        // Runs before any test in the class, so every test below can sign users up and call
        // UserApi.
        TestServer.ensureStarted();
    }

    /**
     * Looks the list up on whichever activity the host shows now, so calls made after a screen
     * change find that screen's RecyclerView.
     */
    private static RecyclerView list(AppHost host) {
        return (RecyclerView) host.current().findViewById(R.id.users_recyclerView);
    }

    @Test
    public void followersPageOnScrollingAndAFollowersFollowingListShowsTheUser() throws Exception {
        AppHost.reset();
        String other = TestUsers.nick("famoso");
        TestUsers.signUp(other, "fb-" + other);
        // 30 followers: more than the 25 of one page
        String me = null;
        // Each pass clears the session and signs up and logs in a new fan before following, so
        // every follow is made by a different user; after the loop, me holds the last fan's nick.
        for (int i = 0; i < 30; i++) {
            SessionManager.getInstance().clearSession();
            me = TestUsers.nick("fan");
            TestUsers.signUpAndLogIn(me);
            UserApi.followUser(other);
        }
        AppHost host = TestUsers.openProfile(other);
        // Waits for the profile to show 30 followers, so every follow has reached the server
        // before the list is opened.
        host.until(() -> "30".equals(((TextView) host.current().findViewById(R.id.user_info_followers_amount)).getText().toString()));

        host.run("tap user_info_followers");
        host.until(UsersFollowActivity.class);
        // the first page and its loading footer
        host.until(() -> list(host).getAdapter().getItemCount() == 26);

        // scrolling to its end loads the next page
        RecyclerView users = list(host);
        users.scrollToPosition(25);
        // The measure and layout calls give the list a 480x800 size and lay it out, so the rows
        // near position 25 (the loading footer after the first 25 users) are bound.
        users.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        users.layout(0, 0, 480, 800);
        // The second page adds the last 5 users; the loop below reads only the first 30 items, so
        // a row after them would not matter.
        host.until(() -> users.getAdapter().getItemCount() >= 30);
        List<String> nicks = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            nicks.add(((UserInfo) ((UserListRecyclerAdapter) users.getAdapter()).getItem(i)).getNick());
        }
        // Thirty distinct nicks show that the second page repeated no user of the first.
        assertEquals(30, new HashSet<>(nicks).size());
        // me is the last fan signed up, so finding it shows that fan came in one of the two pages.
        assertTrue(nicks.contains(me));

        // a follower's profile, then whom they follow
        host.run("item users_recyclerView " + nicks.indexOf(me));
        host.until(ProfileActivity.class);
        // The lambda below needs an effectively final variable, and me was reassigned in the loop.
        String fan = me;
        host.until(() -> fan.equals(((TextView) host.current().findViewById(R.id.user_info_user)).getText().toString()));
        host.run("tap user_info_following");
        host.until(UsersFollowActivity.class);
        // The fan follows only the other user, so that user's quoted nick is the single row, at
        // index 0.
        host.until("\"" + other + "\"");
        assertEquals(other, ((UserInfo) ((UserListRecyclerAdapter) list(host).getAdapter()).getItem(0)).getNick());
        assertTrue(host.screen().contains("\"" + other + "\""));

        // their row's button unfollows, after asking
        host.run("item users_recyclerView 0 user_info_follow_btn");
        host.run("tap " + host.current().getString(R.string.stop_follow_title));
        host.until(() -> host.current().getString(R.string.follow_user).equals(
                ((TextView) host.current().findViewById(R.id.user_info_follow_btn)).getText().toString()));
        // Checked through the API: the followers drop from 30 to 29 on the server once the
        // unfollow is done.
        host.until(() -> UserApi.getUserProfile(other).getUserStats().getFollowers() == 29);

        // back on the followers, a pull loads them again from the first page
        host.run("back");
        host.run("back");
        // users is the RecyclerView found before the profile was opened, so this checks that the
        // followers list still holds both loaded pages.
        assertEquals(30, users.getAdapter().getItemCount());
        host.run("pull swipe_container");
        // The pull starts over from the first page: 25 users plus the footer gives 26, even though
        // the server now has 29 followers.
        host.until(() -> users.getAdapter().getItemCount() == 26);
    }

    @Test
    public void aPageThatFailsIsAskedForOnceMoreAndThenLeftToTheUser() throws Exception {
        AppHost.reset();
        TestUsers.signUpAndLogIn(TestUsers.nick("sola"));
        // the followers of a user the server doesn't know
        AppHost host = new AppHost().start(new Intent(RuntimeEnvironment.getApplication(), UsersFollowActivity.class)
                .putExtra("type", "FOLLOWERS").putExtra("userId", "999999"));
        host.untilIdle();
        host.waitFor(1);
        // The test expects no adapter to be set when the fetches fail, so the list never shows
        // rows.
        assertNull(list(host).getAdapter());
        int failures = 0;
        // Counts this tag's log lines that start with Fetch Failed; 2 is the first request plus
        // exactly one more attempt.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UserListFragment")) {
            if (item.msg.startsWith("Fetch Failed")) failures++;
        }
        assertEquals(2, failures);
    }
}
