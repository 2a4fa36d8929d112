package net.renlabex.mobile;

import java.util.List;

import android.widget.TextView;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.api.TrendingApi;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.dto.AbstractShout;
import net.renlabex.mobile.v1.utils.EventTracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The start through onboarding to the main screen, and the feeds with refresh and paging. */
@RunWith(RobolectricTestRunner.class)
public class FeedsTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    private static String author;

    /** Another user with more than a page of shouts ("grito numero 0" the oldest); the session is then closed. */
    private static String author() throws Exception {
        if (author == null) {
            AppHost.reset();
            author = TestUsers.nick("autor");
            TestUsers.signUpAndLogIn(author);
            for (int i = 0; i < 23; i++) NewsFeedApi.createShout("grito numero " + i, null, null, new EventTracker());
            SessionManager.getInstance().clearSession();
        }
        AppHost.reset();
        return author;
    }

    private static String last(List<? extends AbstractShout> shouts) {
        return "\"" + shouts.get(shouts.size() - 1).getBody() + "\"";
    }

    @Test
    public void startGoesThroughOnboardingToTheFeedTabsWhichPage() throws Exception {
        author();
        AppHost host = new AppHost().start(SplashActivity.class);
        host.until(OnboardingActivity.class);

        host.run("tap onboarding_explore");
        host.until(MainActivity.class);
        String screen = host.screen();
        assertTrue(screen, screen.contains("\"Tendencias\"") && screen.contains("\"Populares\"") && screen.contains("\"Públicos\""));
        assertFalse(screen, screen.contains("\"Noticias\""));

        // trending, the first tab: its first page to the last row (ads take slots among them), then the next page
        String firstPage = last(TrendingApi.getTrendingShouts()), secondPage = last(TrendingApi.getTrendingShoutsPage("2"));
        host.until(() -> host.run("scroll ptr_shout_list").contains(firstPage));
        host.until(() -> host.run("scroll ptr_shout_list").contains(secondPage));

        // the public tab opens on the newest public shouts: the author's last ones
        host.run("tap Públicos");
        screen = host.until("\"grito numero 22\"");
        assertTrue(screen, screen.contains("shoutlist_owner AppCompatTextView \"" + author + "\""));
    }

    @Test
    public void newsFeedRefreshesAndLoadsTheOlderPage() throws Exception {
        String other = author();
        String me = TestUsers.nick("lector");
        TestUsers.signUpAndLogIn(me);
        UserApi.followUser(other);
        AppHost host = new AppHost().start(MainActivity.class);
        host.until(() -> host.run("scroll ptr_shout_list 1").contains("\"grito numero 22\""));

        // the other user posts meanwhile (on another device); pulling brings it
        TestUsers.logIn("fb-" + other);
        NewsFeedApi.createShout("grito recien llegado", null, null, new EventTracker());
        TestUsers.logIn("fb-" + me);
        host.run("pull swipe_container");
        host.until(() -> host.run("scroll ptr_shout_list 1").contains("\"grito recien llegado\""));

        // the end of the first page loads the older one, down to the first shout
        host.until(() -> {
            String screen = host.run("scroll ptr_shout_list");
            return screen.contains("\"grito numero 0\"") && screen.contains("footer_heaven");
        });
    }

    @Test
    public void anEmptyNewsFeedShowsItsEmptyRowAndATopRefreshKeepsItsFirstPage() throws Exception {
        AppHost.reset();
        TestUsers.signUpAndLogIn(TestUsers.nick("solo"));
        AppHost host = new AppHost().start(MainActivity.class);
        String screen = host.until("onboarding_header_image");
        assertTrue(screen, screen.contains("\"Noticias\""));
        assertFalse(screen, screen.contains("shoutlist_shout"));

        // with its one row stored, a new main screen's top refresh (a page ending in that row) keeps it, with its news
        String id = NewsFeedApi.createShout("mi unico grito", null, null, null).getId();
        host.run("pull swipe_container");
        TestUsers.row(host, "mi unico grito");
        ShoutApi.addComment("un comentario", id);
        host.start(MainActivity.class);
        host.until(() -> ((TextView) TestUsers.row(host, "mi unico grito").findViewById(R.id.shoutlist_comment_counter)).getText().toString().equals("1"));
    }
}
