/*
 * Checks that a news feed which could not load while the device was offline loads later, once
 * connectivity returns and its retry alarm fires, rather than straight away. Two users are set up
 * so that "me" follows "other". The app then starts with no active network and is told so by a
 * connectivity broadcast. While the app is offline, "other" posts a shout through the API. When
 * the network is restored, the shout must still be missing after a fixed wait and only appear
 * later.
 */
package net.renlabex.mobile;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    @Test
    public void feedsAskedForOfflineLoadOnTheirRetryAlarmOnceTheNetworkIsBack() throws Exception {
        String me = TestUsers.nick("br"), other = TestUsers.nick("brb");
        new AppHost();
        TestUsers.signUpAndLogIn(other);
        // The session is cleared between the two sign-ups so that "me" is not created while
        // "other" is still logged in.
        SessionManager.getInstance().clearSession();
        TestUsers.signUpAndLogIn(me);
        UserApi.followUser(other);

        // the device has no network when the app starts
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(cm);
        // The active network info is kept before it is cleared, so the same object can be restored
        // afterwards.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // A null active network makes the app find no connection when it starts.
        network.setActiveNetworkInfo(null);
        AppHost host = new AppHost().start(MainActivity.class);
        // and says so, which puts off the feeds' retry alarms
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Lets the app handle the broadcast before the shout is posted, so the retry alarms are
        // already put off.
        host.settle();

        SessionManager.getInstance().clearSession();
        // Sessions are swapped to post as "other" and then back to "me", logging in with the "fb-"
        // form of each nick.
        TestUsers.logIn("fb-" + other);
        NewsFeedApi.createShout("escrito mientras no había red", null, null, null);
        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + me);

        network.setActiveNetworkInfo(wifi);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The shout must still be absent after this fixed wait, so the reload is not triggered by
        // the broadcast alone.
        host.run("wait 5");
        assertFalse(host.run("scroll ptr_shout_list").contains("escrito mientras no había red"));
        // The host then keeps scrolling the list until the retry brings the shout in.
        host.until(() -> host.run("scroll ptr_shout_list").contains("escrito mientras no había red"));
    }
}
