/*
 * Checks the splash screen's timed hand-off to onboarding, and that leaving the splash early
 * starts nothing later, using AppHost's waitFor to let time pass.
 */
package net.renlabex.mobile;

import android.app.Activity;
import android.net.Uri;

import net.renlabex.mobile.utils.TextureVideoView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    @Test
    public void startsFromSplashAndMovesOnAfterItsDelay() throws Exception {
        AppHost host = new AppHost().start(SplashActivity.class);
        assertEquals(SplashActivity.class, host.current().getClass());
        // The app is still on the splash after 0.5 s and on onboarding after 1.5 s in total, so
        // the delay falls between the two.
        host.waitFor(0.5);
        assertEquals(SplashActivity.class, host.current().getClass());
        host.waitFor(1);
        assertEquals(OnboardingActivity.class, host.current().getClass());

        // the first page plays the app's first onboarding video
        Field video = TextureVideoView.class.getDeclaredField("uri");
        video.setAccessible(true);
        Uri uri = (Uri) video.get(host.current().findViewById(R.id.videoview));
        assertEquals("onboarding_video_1", host.current().getResources().getResourceEntryName(Integer.parseInt(uri.getLastPathSegment())));
    }

    @Test
    public void leavingTheSplashBeforeItsDelayOpensNothingLater() throws Exception {
        AppHost host = new AppHost().start(SplashActivity.class);
        Activity splash = host.current();
        // Back finishes the splash before its delay, and 1.5 s later no activity has been started
        // from it.
        host.run("back");
        host.waitFor(1.5);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
