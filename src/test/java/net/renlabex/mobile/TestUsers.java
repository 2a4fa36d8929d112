package net.renlabex.mobile;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import net.renlabex.mobile.http.util.HttpHelper;
import net.renlabex.mobile.http.util.HttpResponse;
import net.renlabex.mobile.tasks.UserInfoTask;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;

import static org.robolectric.Shadows.shadowOf;

/** Signs people up on the replacement server and logs in through the app's own session code. */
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
}
