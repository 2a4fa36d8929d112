/*
 * Posts shouts through the app's composers against the test server, then checks both the feed on
 * screen and what the news feed API returns. loggedIn resets the app and puts a new user on the
 * main screen. compose opens one composer from the floating menu. feedAfterSending waits for the
 * sent shout to show on the feed, closing the suggestions panel if it appears. newest reads the
 * first shout of the user's news feed from the server. The picture tests write a small JPEG to
 * disk, and the gallery test serves it through a MediaStore content provider registered for that
 * test.
 */
package net.renlabex.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Posting a shout: plain, link or video, a picture from the gallery or the camera, and as a share target. */
@RunWith(RobolectricTestRunner.class)
public class CreateShoutTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    /** A new user, logged in, on the news feed. */
    private static AppHost loggedIn() throws Exception {
        // Resetting and signing up a new user means newest sees none of the shouts from earlier
        // tests.
        AppHost.reset();
        TestUsers.signUpAndLogIn(TestUsers.nick("autor"));
        return new AppHost().start(MainActivity.class);
    }

    /** Opens one of the feed's composers through the floating menu. */
    private static void compose(AppHost host, String fab) throws Exception {
        host.run("tap fab_menu");
        // The composer buttons only appear once the menu is open, so the tap waits until the
        // button can be found.
        host.until(() -> host.find(fab) != null);
        host.run("tap " + fab);
    }

    /** The top of the news feed once it shows the sent shout, with the suggested users (shown once the server has enough users) closed. */
    private static String feedAfterSending(AppHost host, String shown) throws Exception {
        // Each round either taps the suggestions close button, if it is shown, or scrolls the feed
        // to the top, and checks the resulting screen for the text; the rounds repeat until it
        // shows.
        host.until(() -> host.run(host.find("close_suggestions_iv") == null ? "scroll ptr_shout_list 0" : "tap close_suggestions_iv").contains(shown));
        return host.screen();
    }

    private static NewsFeedShout newest() throws Exception {
        List<NewsFeedShout> feed = NewsFeedApi.getNewsFeed();
        // Gives null for an empty feed, which the refusal test relies on.
        return feed.isEmpty() ? null : feed.get(0);
    }

    private static File picture(File file) throws Exception {
        // A 40 by 30 RGB image with one red pixel, written as JPEG; the parent folders are created
        // first because the file sits in a subfolder.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xff0000);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    @Test
    public void postsAPlainShoutThatTopsTheNewsFeed() throws Exception {
        AppHost host = loggedIn();
        compose(host, "textFab");
        assertEquals(CreatePlainShoutActivity.class, host.current().getClass());

        host.run("type shout_edittext Hola a todos");
        host.run("tap menu_send");
        String screen = feedAfterSending(host, "shoutlist_shout LinkedNamesTextView \"Hola a todos\"");

        assertEquals(MainActivity.class, host.current().getClass());
        // the send ended as a success: its row is gone (the tracker drops done sends at once), no failure shown
        assertFalse(screen, screen.contains("send_in_progress_label"));
        assertEquals("Hola a todos", newest().getBody());
    }

    @Test
    public void postsALinkAndAYoutubeVideo() throws Exception {
        AppHost host = loggedIn();
        compose(host, "linkFab");
        host.run("type shout_linktext http://noticias.example/portada");
        host.run("type shout_edittext lean esto");
        host.run("tap menu_send");
        // The link row's title is the URL without its scheme.
        feedAfterSending(host, "shoutlist_attachment_link_title AppCompatTextView \"noticias.example/portada\"");
        assertEquals("link", newest().getAttachment().getType());

        // a later shout, so that it tops the feed
        TestUsers.nextSecond();
        compose(host, "linkFab");
        host.run("type shout_linktext https://www.youtube.com/watch?v=dQw4w9WgXcQ");
        host.run("type shout_edittext miren este video");
        host.run("tap menu_send");
        String screen = feedAfterSending(host, "shoutlist_shout LinkedNamesTextView \"miren este video\"");
        // the video row: its thumbnail area under the text, no link title
        assertTrue(screen, screen.contains("\"miren este video\"\n  loadingPanel FrameLayout"));
        assertEquals("video", newest().getAttachment().getType());
        assertEquals("https://www.youtube.com/watch?v=dQw4w9WgXcQ", newest().getAttachment().getUrl());
    }

    /** The device's gallery: the MediaStore rows of one picture (Robolectric has none). */
    public static class Gallery extends ContentProvider {
        /**
         * Set by the gallery test before the provider is registered and queried.
         */
        static String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each query returns the same single row, the file path as DATA and id 1, whatever the
            // URI, projection or selection.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID});
            c.addRow(new Object[]{path, 1});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not served: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void postsAPictureFromTheGallery() throws Exception {
        Gallery.path = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "DCIM/foto.jpg")).getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        AppHost host = loggedIn();

        compose(host, "imageFab");
        assertEquals(CreateImgShoutActivity.class, host.current().getClass());
        // Item 1 of the picker is the gallery picture, while the camera test uses item 0; the tap
        // is retried until its result starts with "==".
        host.until(() -> host.run("item fragment_create_img_shout_rv 1 photo_gallery_item_iv").startsWith("=="));
        host.run("type shout_edittext mi foto");
        host.run("tap menu_send");
        feedAfterSending(host, "\"mi foto\"");

        assertEquals(MainActivity.class, host.current().getClass());
        // the row shows the picture it loaded back from the server
        host.until(() -> host.find("shoutlist_attachment_image") != null
                && ((android.widget.ImageView) host.find("shoutlist_attachment_image")).getDrawable() != null);
        NewsFeedShout posted = newest();
        assertEquals("image", posted.getAttachment().getType());
        // The attachment URL must serve back an image that can be read.
        assertNotNull(ImageIO.read(new java.net.URL(posted.getAttachment().getUrl())));
    }

    @Test
    public void postsAPictureTakenWithTheCamera() throws Exception {
        AppHost host = loggedIn();
        compose(host, "imageFab");

        // the device's camera (the host) takes the picture where the app asks and answers OK
        host.until(() -> host.run("item fragment_create_img_shout_rv 0 camera_item_iv").startsWith("=="));
        host.run("type shout_edittext desde la cámara");
        host.run("tap menu_send");
        // This test waits on the server rather than the screen, polling until the feed holds a
        // shout.
        host.until(() -> newest() != null);
        assertEquals("desde la cámara", newest().getBody());
        assertEquals("image", newest().getAttachment().getType());
    }

    @Test
    public void sharesALinkFromAnotherApp() throws Exception {
        loggedIn();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "http://noticias.example/compartida");
        // Starting the app with a plain-text SEND intent must open the share composer.
        AppHost host = new AppHost().start(share);
        assertEquals(CreateShoutActivity.class, host.current().getClass());

        // The preview's delete button appears once the shared link's preview is built.
        host.until("create_shout_delete_preview");
        host.run("type create_shout_body les comparto");
        host.run("tap create_shout_send_shout");
        host.until(() -> newest() != null);

        NewsFeedShout posted = newest();
        assertEquals("les comparto", posted.getBody());
        assertEquals("link", posted.getAttachment().getType());
    }

    @Test
    public void anEmptyShoutOrALinkThatIsNoUrlIsRefused() throws Exception {
        AppHost host = loggedIn();
        compose(host, "textFab");
        // The send action is disabled for an empty shout, and tapping it anyway leaves the
        // composer open.
        assertFalse(host.find("menu_send").isEnabled());
        host.run("tap menu_send");
        assertEquals(CreatePlainShoutActivity.class, host.current().getClass());
        host.run("back");

        compose(host, "linkFab");
        // Text that is no URL is sent and fails: the row shows "No se pudo enviar" and a toast,
        // the row then goes away, and the server feed stays empty.
        host.run("type shout_linktext esto no es un enlace");
        host.run("tap menu_send");
        String screen = host.until("send_in_progress_label AppCompatTextView \"No se pudo enviar\"");
        assertTrue(screen, screen.contains("toast: No se pudo publicar el shout. Revisa el texto o el enlace."));
        host.until(() -> !host.screen().contains("send_in_progress_label"));
        assertEquals(null, newest());
    }
}
