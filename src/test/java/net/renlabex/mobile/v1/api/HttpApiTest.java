/*
 * Checks that HttpApi.postSigned throws an HttpException carrying the status for answers other
 * than OK. One case is a 404 from deleting a shout that does not exist; the other is a 302 from
 * posting the Facebook authorization form. Before each test the app state is reset and a fresh
 * user is signed up and logged in, so signed posts go out with a session.
 */
package net.renlabex.mobile.v1.api;

import android.net.Uri;
import android.os.Bundle;

import net.renlabex.mobile.AppHost;
import net.renlabex.mobile.R;
import net.renlabex.mobile.TestServer;
import net.renlabex.mobile.TestUsers;
import net.renlabex.mobile.v1.exceptions.HttpException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HttpApiTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    @Before
    public void logIn() throws Exception {
        AppHost.reset();
        TestUsers.signUpAndLogIn(TestUsers.nick("http"));
    }

    @Test
    public void onlyOkIsAnAnswerForPostsAndAnotherCodeThrowsIt() throws Exception {
        // Builds the delete-shout path for id 999999, which the test expects the server not to
        // have.
        String missing = UserApi.baseRequest().appendResourceString(R.string.deleteshout_action).appendString("999999").toString();
        try {
            HttpApi.postSigned(missing, null);
            fail();
        } catch (HttpException e) {
            assertEquals(404, e.getStatusCode());
            // A 404 must not count as unauthorized.
            assertFalse(e.isUnauthorized());
        }
        // a redirect is no answer either: the Facebook authorization answers 302
        TestUsers.signUp(TestUsers.nick("redirected"), "fb-redirected");
        Bundle form = new Bundle();
        // The form's oauth_token is the query parameter of the session's request token URL.
        form.putString("oauth_token", Uri.parse(SessionManager.getInstance().getRequestToken()).getQueryParameter("oauth_token"));
        form.putString("access_token", "fb-redirected");
        try {
            HttpApi.postSigned(UserApi.baseRequest().appendResourceString(R.string.oauth_authorize_path).toString(), form);
            fail();
        } catch (HttpException e) {
            assertEquals(302, e.getStatusCode());
        }
    }
}
