package net.renlabex.mobile;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.utils.EventTracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Shout detail and attachments (image, GIF, video, link) and the deep link to one shout (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class ShoutDetailTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    private static int count;
    private String other;

    @Test
    public void pictureOpensTheDetailPager() throws Exception {
        AppHost host = feedOf(new String[]{"un gif", "gif", null}, new String[]{"primera foto", "png", null}, new String[]{"segunda foto", "png", null});

        row(host, "segunda foto").findViewById(R.id.shoutlist_attachment_image).performClick();
        String s = host.run("wait 2");
        System.out.println("DBG1 " + s);
        System.out.println("DBG1b " + ((android.widget.ImageView) host.current().findViewById(R.id.attach_image)).getDrawable());
        System.out.println("DBG1c " + host.run("tap attach_image"));
        System.out.println("DBG2 " + host.run("item pager 1"));
        System.out.println("DBG2b " + host.run("item pager 2"));
        System.out.println("DBG2c " + host.run("wait 2"));
        System.out.println("DBG3 " + host.external());
    }

    @Test
    public void gifVideoAndLinkShoutsOpen() throws Exception {
        AppHost host = feedOf(new String[]{"un gif", "gif", null}, new String[]{"un video", null, "https://www.youtube.com/watch?v=dQw4w9WgXcQ"},
                new String[]{"un enlace", null, "http://pagina.example/nota"});
        System.out.println("DBG4 " + host.run("wait 1"));
        row(host, "un enlace").findViewById(R.id.shoutlist_attachment_link_layout).performClick();
        row(host, "un video").findViewById(R.id.shoutlist_attachment_image).performClick();
        System.out.println("DBG5 " + host.run("wait 1"));
        System.out.println("DBG6 " + host.external());
        row(host, "un gif").findViewById(R.id.shoutlist_attachment_image).performClick();
        System.out.println("DBG7 " + host.run("wait 2"));
    }

    @Test
    public void shoutPageLinkShowsThatShout() throws Exception {
        AppHost.reset();
        other = nick("otro");
        TestUsers.signUpAndLogIn(other);
        String id = NewsFeedApi.createShout("mirad mi shout", null, null, new EventTracker()).getId();
        SessionManager.getInstance().clearSession();
        AppHost.reset();

        AppHost host = new AppHost().start(new Intent(Intent.ACTION_VIEW, Uri.parse("http://shouts.example/" + other + "/" + id)));
        System.out.println("DBG8 " + host.run("wait 2"));
        System.out.println("DBG9 " + host.run("back"));
    }

    // ---- the people, their shouts and the rows ----------------------------------------------

    /** Another user posts the shouts ({body, picture kind, attachment URL}); then a new user follows them and opens the news feed. */
    private AppHost feedOf(String[]... shouts) throws Exception {
        AppHost.reset();
        other = nick("otro");
        TestUsers.signUpAndLogIn(other);
        for (String[] shout : shouts) {
            String attachment = shout[1] != null ? upload(shout[1]) : shout[2];
            String type = shout[1] != null ? "1" : shout[2] == null ? null : shout[2].contains("youtube") ? "2" : "3";
            NewsFeedApi.createShout(shout[0], attachment, type, new EventTracker());
        }
        SessionManager.getInstance().clearSession();
        AppHost.reset();
        TestUsers.signUpAndLogIn(nick("yo"));
        UserApi.followUser(other);
        return new AppHost().start(MainActivity.class);
    }

    private static String nick(String prefix) {
        return prefix + System.nanoTime() % 100000 + "x" + count++;
    }

    private static String upload(String format) throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        File file = File.createTempFile("foto", "." + format);
        ImageIO.write(img, format, file);
        return UserApi.uploadImage(file, new EventTracker()).getUrl();
    }

    /** The news feed's row showing that text, scrolled into view as a person would. */
    private static View row(AppHost host, String body) throws Exception {
        RecyclerView list = (RecyclerView) host.current().findViewById(R.id.ptr_shout_list);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            host.run("scroll ptr_shout_list " + position);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            TextView text = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.shoutlist_shout);
            if (text != null && text.getText().toString().equals(body)) return holder.itemView;
        }
        throw new AssertionError("no row " + body + "\n" + host.screen());
    }
}
