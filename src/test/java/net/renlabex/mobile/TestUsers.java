package net.renlabex.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import net.renlabex.mobile.http.util.HttpHelper;
import net.renlabex.mobile.http.util.HttpResponse;
import net.renlabex.mobile.tasks.UserInfoTask;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.utils.EventTracker;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Signs people up on the replacement server and logs in through the app's own session code; and what the job
 * tests share: uploaded pictures, a feed's rows, a view's text, a profile opened by id.
 */
public final class TestUsers {

    private static int count;

    private TestUsers() {
    }

    /** A nick no other test of the run has: the server lives for the whole run. */
    public static String nick(String prefix) {
        return prefix + System.nanoTime() % 100000 + "x" + count++;
    }

    /** Creates the account of a Facebook token, as CreateAccountActvity sends it. */
    public static void signUp(String nick, String facebookToken) throws Exception {
        HttpResponse<String> created = new HttpHelper<String>().executeAsString(UserApi.createUserRequest(nick,
                nick + "@correo.example", "Ana", nick, "01/02/1990", "female", "AR", facebookToken));
        if (created.getCode() != 200) throw new IllegalStateException(created.getCode() + " " + created.getBody());
    }

    /** The Facebook login's steps (FacebookLoginTask): request token, authorize, verifier. */
    public static void logIn(String facebookToken) throws Exception {
        SessionManager session = SessionManager.getInstance();
        session.getRequestToken();
        HttpResponse<String> authorized = session.authorize(facebookToken);
        session.setVerifier(Uri.parse(authorized.getLocation()).getQueryParameter("oauth_verifier"));
        // then the signed-in user, as the login screens start it
        UserInfoTask task = new UserInfoTask();
        task.execute();
        for (long end = System.nanoTime() + 60_000_000_000L; task.getStatus() != AsyncTask.Status.FINISHED; Thread.sleep(20)) {
            if (System.nanoTime() > end) throw new IllegalStateException("the signed-in user never came");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void signUpAndLogIn(String nick) throws Exception {
        String token = "fb-" + nick;
        signUp(nick, token);
        logIn(token);
    }

    /** Waits for the clock's next second: the server's times, and the feeds' order, have seconds. */
    public static void nextSecond() throws InterruptedException {
        for (long second = System.currentTimeMillis() / 1000; System.currentTimeMillis() / 1000 == second; ) {
            Thread.sleep(10);
        }
    }

    /** A 40x30 picture in that format ("png", "gif"), uploaded as the app uploads one; its URL. */
    public static String uploadPicture(String format) throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        File file = File.createTempFile("foto", "." + format);
        ImageIO.write(img, format, file);
        return UserApi.uploadImage(file, new EventTracker()).getUrl();
    }

    /** The news feed's row showing that text, once loaded, scrolled into view as a person would (a new user sees suggestions above). */
    public static View row(AppHost host, String body) throws Exception {
        View[] row = {null};
        host.until(() -> (row[0] = shownRow(host, body)) != null);
        return row[0];
    }

    private static View shownRow(AppHost host, String body) throws Exception {
        RecyclerView list = (RecyclerView) host.current().findViewById(R.id.ptr_shout_list);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            host.run("scroll ptr_shout_list " + position);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            TextView text = holder == null ? null : (TextView) holder.itemView.findViewById(R.id.shoutlist_shout);
            if (text != null && text.getText().toString().equals(body)) return holder.itemView;
        }
        return null;
    }

    /** The text of the view with that id name, trimmed; one not on screen (a menu item's) is looked up in the activity. */
    public static String text(AppHost host, String id) {
        View v = host.find(id);
        if (!(v instanceof TextView)) {
            v = host.current().findViewById(host.current().getResources().getIdentifier(id, "id", host.current().getPackageName()));
        }
        return ((TextView) v).getText().toString().trim();
    }

    /** The user's profile opened by id, as a list of users opens it, once it shows the user. */
    public static AppHost openProfile(String nick) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        intent.putExtra("userId", UserApi.getUserProfile(nick).getId().toString());
        intent.putExtra("userNick", "");
        AppHost host = new AppHost();
        host.start(intent);
        host.until(() -> !text(host, "user_info_user").isEmpty());
        return host;
    }
}
