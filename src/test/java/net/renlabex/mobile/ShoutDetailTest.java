/*
 * Covers the shout detail screen, the handling of each attachment kind and deep links to one
 * shout. feedOf has one user post shouts with optional pictures or links, then opens a new
 * follower's news feed. Each test taps a row's attachment and follows the app to the detail pager,
 * to an outside intent or to an inline player. The deep-link tests instead start the app, logged
 * out, from an ACTION_VIEW intent on a shout URL.
 */
package net.renlabex.mobile;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import net.renlabex.mobile.preferences.UserPreferences;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Shout detail and attachments (image, GIF, video, link) and the deep link to one shout. */
@RunWith(RobolectricTestRunner.class)
public class ShoutDetailTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    private String other;

    @Test
    public void tappedPictureOpensTheDetailPagerThatSwipesOnToTheGif() throws Exception {
        // The shouts are created in this order and the feed shows the newest first: "segunda foto"
        // is at position 0, "primera foto" at 1 and the GIF at 2. The detail pager uses the same
        // positions.
        AppHost host = feedOf(new String[]{"un gif", "gif", null}, new String[]{"primera foto", "png", null},
                new String[]{"segunda foto", "png", null});

        TestUsers.row(host, "segunda foto").findViewById(R.id.shoutlist_attachment_image).performClick();
        host.until(ShoutDetailActivity.class);
        host.until("shoutdetail_panel_body AppCompatTextView \"segunda foto\"");
        // the full picture loaded (its zoom attacher takes the taps): a tap hides the detail panel, the next shows it
        host.until(() -> host.view("attach_image") != null && ((ImageView) host.view("attach_image")).getDrawable() != null);
        // The first tap's screen lacks the detail panel altogether, and the second tap brings it
        // back with the same body.
        assertFalse(host.run("tap attach_image").contains("shoutdetail_panel"));
        assertTrue(host.run("tap attach_image").contains("shoutdetail_panel_body AppCompatTextView \"segunda foto\""));

        host.run("item pager 1");
        host.until("shoutdetail_panel_body AppCompatTextView \"primera foto\"");

        host.run("item pager 2");
        String gif = host.until("shoutdetail_panel_body AppCompatTextView \"un gif\"");
        // The GIF page shows a drawee view with a GIF overlay.
        assertTrue(gif, gif.contains("videoview SimpleDraweeView") && gif.contains("gif_overlay"));
    }

    @Test
    public void gifPlaysInTheListVideoAndLinkOpenOutside() throws Exception {
        // the suggested users were closed before: the list has an ad in its third row, above the video
        UserPreferences.getInstance(RuntimeEnvironment.getApplication()).setShowOnboardingSuggestions(false);
        // feedOf gives the video link type "2", because its URL contains "youtube", and the plain
        // link type "3".
        AppHost host = feedOf(new String[]{"un video", null, "https://www.youtube.com/watch?v=dQw4w9WgXcQ"},
                new String[]{"un gif", "gif", null}, new String[]{"un enlace", null, "http://pagina.example/nota"});

        TestUsers.row(host, "un enlace").findViewById(R.id.shoutlist_attachment_link_layout).performClick();
        host.run("screen");
        // The first intent sent out of the app is the link's VIEW intent; its text form shortens
        // the data URI to scheme and host followed by "...".
        assertEquals("Intent { act=android.intent.action.VIEW dat=http://pagina.example/... }", host.external().get(0));

        // the video row gets its thumbnail; no YouTube app on the device: it goes to the browser
        View videoRow = TestUsers.row(host, "un video");
        // The thumbnail loads asynchronously; the overlay turning visible marks it done, and by
        // then the progress bar is gone.
        host.until(() -> videoRow.findViewById(R.id.shoutlist_attachment_video_overlay).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, videoRow.findViewById(R.id.shoutlist_progressbar_attachment).getVisibility());
        videoRow.findViewById(R.id.shoutlist_attachment_image).performClick();
        host.run("screen");
        // The video's VIEW intent is the second one sent out.
        assertEquals("Intent { act=android.intent.action.VIEW dat=https://www.youtube.com/... }", host.external().get(1));

        View gifRow = TestUsers.row(host, "un gif");
        // The GIF row's inline player stays hidden until its image is tapped; then it plays in
        // place and the app stays on MainActivity.
        assertEquals(View.GONE, gifRow.findViewById(R.id.shoutlist_video_holder).getVisibility());
        gifRow.findViewById(R.id.shoutlist_attachment_image).performClick();
        host.until(() -> gifRow.findViewById(R.id.shoutlist_video_holder).getVisibility() == View.VISIBLE);
        assertEquals(MainActivity.class, host.current().getClass());
    }

    @Test
    public void shoutPageLinkShowsThatShoutAndBackGoesToTheStart() throws Exception {
        AppHost.reset();
        other = TestUsers.nick("otro");
        TestUsers.signUpAndLogIn(other);
        // A second shout by the same user lets the check below show that the linked page holds
        // only the linked shout.
        NewsFeedApi.createShout("otro shout", null, null, new EventTracker());
        String id = NewsFeedApi.createShout("mirad mi shout", null, null, new EventTracker()).getId();
        SessionManager.getInstance().clearSession();
        // With no session left, the deep link opens while logged out, and back ends on onboarding.
        AppHost.reset();

        // The URL is made of the base, the poster's nick and the shout id.
        AppHost host = new AppHost().start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://shouts.example/" + other + "/" + id)));
        String shown = host.until("shoutlist_shout LinkedNamesTextView \"mirad mi shout\"");

        assertEquals(StandaloneShoutActivity.class, host.current().getClass());
        assertFalse(shown, shown.contains("otro shout"));
        host.run("back");
        assertEquals(OnboardingActivity.class, host.current().getClass());
    }

    @Test
    public void linkToAMissingShoutSaysSoAndCloses() throws Exception {
        AppHost.reset();
        // The app answers this URL with a toast and ends the activity, so host.current() may be
        // null or finishing.
        AppHost host = new AppHost().start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://shouts.example/nadie/999999")));
        host.until("toast: No existe el Shout");
        host.until(() -> host.current() == null || host.current().isFinishing());
    }

    // ---- the people, their shouts and the rows ----------------------------------------------

    /** Another user posts the shouts ({body, picture kind, attachment URL}); then a new user follows them and opens the news feed. */
    private AppHost feedOf(String[]... shouts) throws Exception {
        AppHost.reset();
        other = TestUsers.nick("otro");
        TestUsers.signUpAndLogIn(other);
        for (String[] shout : shouts) {
            String attachment = shout[1] != null ? TestUsers.uploadPicture(shout[1]) : shout[2];
            String type = shout[1] != null ? "1" : shout[2] == null ? null : shout[2].contains("youtube") ? "2" : "3";
            NewsFeedApi.createShout(shout[0], attachment, type, new EventTracker());
        }
        SessionManager.getInstance().clearSession();
        AppHost.reset();
        // The viewer is created last and left logged in, so the feed opened below is theirs.
        TestUsers.signUpAndLogIn(TestUsers.nick("yo"));
        UserApi.followUser(other);
        return new AppHost().start(MainActivity.class);
    }
}
