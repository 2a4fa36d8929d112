/*
 * Robolectric UI tests for hashtags and search, driven through AppHost against the shared
 * TestServer. Each test has one user post shouts through the API. A second user then signs up,
 * follows the first and opens MainActivity, so those shouts reach the news feed. The tests tap a
 * hashtag inside a shout and page through its list, open trending topics from the search menu, and
 * check typed, blank and no-result queries.
 */
package net.renlabex.mobile;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.utils.EventTracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Hashtags, search and trending topics. */
@RunWith(RobolectricTestRunner.class)
public class HashtagSearchTest {

    /**
     * Runs once before any test in the class, so every test can reach the server.
     */
    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    /** Another user posts the shouts; then a new user signs up, follows them and opens the news feed. */
    private static AppHost feedWithShoutsOf(String... bodies) throws Exception {
        String other = TestUsers.nick("otro");
        // Resets the app host before the posting user signs up, and again at 41 before the reader
        // signs up.
        AppHost.reset();
        TestUsers.signUpAndLogIn(other);
        for (String body : bodies) NewsFeedApi.createShout(body, null, null, new EventTracker());
        // Ends the posting user's session so the reader's sign-up and follow are made under the
        // reader's own session.
        SessionManager.getInstance().clearSession();
        AppHost.reset();
        TestUsers.signUpAndLogIn(TestUsers.nick("yo"));
        // Following the poster is what puts the seeded shouts into the reader's news feed.
        UserApi.followUser(other);
        return new AppHost().start(MainActivity.class);
    }

    @Test
    public void hashtagTappedInAShoutOpensItsShoutsAndPagesToOlderOnes() throws Exception {
        String tag = TestUsers.nick("#playa");
        // Thirty shouts is more than the 20 that a hashtag page holds, so paging to older shouts
        // can be exercised.
        String[] bodies = new String[30];
        for (int i = 0; i < bodies.length; i++) bodies[i] = "dia " + i + " en la " + tag;
        AppHost host = feedWithShoutsOf(bodies);

        // the person scrolls past what the feed may show above the shouts (suggested users)
        host.until(() -> host.run("scroll ptr_shout_list 3").contains(" en la " + tag + "\""));
        TextView body = (TextView) host.find("shoutlist_shout");
        assertTrue(body.getText().toString(), body.getText().toString().endsWith(" en la " + tag));
        ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
        // Waits for the newest shout, "dia 29", to appear quoted in the screen dump.
        String screen = host.until("\"dia 29 en la " + tag + "\"");

        assertEquals(HashtagActivity.class, host.current().getClass());
        assertTrue(screen, screen.contains("\"" + tag + "\""));
        // a page holds the 20 newest (dia 29 to dia 10): scrolled to its end, the list goes on to older ones
        host.until(() -> {
            // Each scroll returns the screen dump; the regex pulls out every day number now shown.
            Matcher m = Pattern.compile("\"dia (\\d+) en la").matcher(host.run("scroll ptr_shout_list"));
            int oldest = Integer.MAX_VALUE;
            while (m.find()) oldest = Math.min(oldest, Integer.parseInt(m.group(1)));
            // The first page shows dia 29 down to dia 10, so the minimum is 10 and the check
            // fails. It passes only once the next page adds dia 9 or lower.
            return oldest < 10;
        });
    }

    @Test
    public void searchFromTheMenuShowsTrendingTopicsAndOpensOne() throws Exception {
        // The tag includes a non-ASCII letter, so the trending list and the search must carry it
        // intact.
        String tag = TestUsers.nick("#canción");
        AppHost host = feedWithShoutsOf("hoy " + tag, "manana " + tag, "pasado " + tag);

        host.run("menu menu_search");
        assertEquals(TrendingTopicsActivity.class, host.current().getClass());
        // The tag must show as a hashtag row in the trending topics screen.
        host.until("hashtag AppCompatTextView \"" + tag + "\"");

        // Tapping the tag's text opens QuerySearchActivity, and all three shouts that carry the
        // tag are expected there.
        host.run("tap " + tag);
        assertEquals(QuerySearchActivity.class, host.current().getClass());
        String screen = host.until("\"manana " + tag + "\"");
        assertTrue(screen, screen.contains("\"pasado " + tag + "\""));
    }

    @Test
    public void typedSearchShowsTheMatchingShouts() throws Exception {
        String word = TestUsers.nick("gato");
        AppHost host = feedWithShoutsOf("mi " + word + " duerme", "nada que ver");
        host.run("menu menu_search");

        // The trailing \n escape in the typed text submits the query.
        host.run("type search_src_text " + word + "\\n");

        assertEquals(QuerySearchActivity.class, host.current().getClass());
        String screen = host.until("\"mi " + word + " duerme\"");
        // The shout without the word must not appear in the results.
        assertFalse(screen, screen.contains("nada que ver"));
    }

    @Test
    public void emptySearchIsNotSentAndOneWithoutResultsSaysSo() throws Exception {
        AppHost host = feedWithShoutsOf("algo");
        host.run("menu menu_search");

        // A query of only spaces is submitted, but the screen stays on TrendingTopicsActivity, so
        // no search was opened.
        host.run("type search_src_text   \\n");
        assertEquals(TrendingTopicsActivity.class, host.current().getClass());

        host.run("type search_src_text " + TestUsers.nick("nadie") + "\\n");
        assertEquals(QuerySearchActivity.class, host.current().getClass());
        // A query that matches nothing still opens the results screen, which reports "No hay más
        // resultados" as a toast and shows no shout rows.
        String screen = host.until("toast: No hay más resultados");
        assertFalse(screen, screen.contains("shoutlist_shout"));
    }
}
