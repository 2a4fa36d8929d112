/*
 * Checks the follow suggestions a brand-new user sees on the news feed. Other users are created
 * first so there is someone to suggest. The first suggestion card is then followed, and the change
 * is checked both on its button and on the server.
 */
package net.renlabex.mobile;

import android.view.View;
import android.widget.TextView;

import net.renlabex.mobile.v1.api.UserApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SuggestionsTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    @Test
    public void aNewUsersNewsFeedSuggestsUsersToFollow() throws Exception {
        AppHost.reset();
        // Creates five extra accounts so the server has users to suggest; they only sign up, so
        // the one login is the new user's.
        for (int i = 0; i < 5; i++) {
            String someone = TestUsers.nick("sugerido");
            TestUsers.signUp(someone, "fb-" + someone);
        }
        TestUsers.signUpAndLogIn(TestUsers.nick("recien"));
        AppHost host = new AppHost().start(MainActivity.class);
        // Suggestions arrive asynchronously, so this waits until the first card is shown and holds
        // a loaded name.
        host.until(() -> {
            View shown = host.current().findViewById(R.id.user_info_data1);
            return shown != null && shown.isShown()
                    && ((TextView) shown.findViewById(R.id.user_info_name)).getText().length() > 0;
        });

        View first = host.current().findViewById(R.id.user_info_data1);
        String suggested = ((TextView) first.findViewById(R.id.user_info_name)).getText().toString();
        TextView follow = (TextView) first.findViewById(R.id.user_info_follow_btn);
        assertEquals("SEGUIR", follow.getText().toString());

        follow.performClick();

        // The button must switch from "SEGUIR" to "SIGUIENDO", and the server's profile of the
        // suggested user must report the follow.
        host.until(() -> "SIGUIENDO".equals(follow.getText().toString()));
        host.until(() -> UserApi.getUserProfile(suggested).getFollowing());
    }
}
