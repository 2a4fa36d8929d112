/*
 * Drives the news feed's per-row actions end to end against the in-process test server. Each test
 * builds its users and shouts through the app's own API classes and starts MainActivity through
 * AppHost. It then finds the row by its text with TestUsers.row and checks both the row's views
 * and what the server stored. The helpers set the fields me, other and shoutId, which later steps
 * use to switch sessions and to look the shout up again. Switching users clears the SessionManager
 * session before the next login.
 */
package net.renlabex.mobile;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.renlabex.mobile.v1.api.NewsFeedApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.ShoutApi;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dto.NewsFeedShout;
import net.renlabex.mobile.v1.utils.EventTracker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shout actions from a row of the news feed and its overflow menu. */
@RunWith(RobolectricTestRunner.class)
public class ShoutActionsTest {

    /**
     * The server lives for the whole run, so users and shouts from earlier tests stay on it, and
     * each test works with fresh nicks rather than an empty store.
     */
    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    /**
     * Set by shoutOfAnotherFollowed: me is the viewer, other the followed poster and shoutId the
     * id of the shout the helper created. JUnit makes a new instance for each test, so these never
     * carry over between tests.
     */
    private String me, other, shoutId;

    @Test
    public void likeRaisesTheCountOnTheRowAndOnTheServer() throws Exception {
        AppHost host = feedWithShoutOfAnother("me gusta esto", false);
        // A fresh shout has no likes, so the counter reads "0" before the click.
        assertEquals("0", text(TestUsers.row(host, "me gusta esto"), R.id.shoutlist_like_counter));

        TestUsers.row(host, "me gusta esto").findViewById(R.id.shoutlist_like_holder).performClick();

        // The row updates asynchronously, so the check polls with host.until instead of asserting
        // at once. The server check that follows confirms the like was stored and not only drawn.
        host.until(() -> text(TestUsers.row(host, "me gusta esto"), R.id.shoutlist_like_counter).equals("1"));
        host.until(() -> onServer(shoutId).getLikes() == 1);
    }

    @Test
    public void reshoutReachesTheFollowersNewsFeed() throws Exception {
        AppHost host = feedWithShoutOfAnother("compartelo", false);
        // mine keeps the viewer's nick for the follower's steps below. The follower only signs up
        // here; it logs in after the viewer's session is cleared.
        String mine = me, follower = TestUsers.nick("seguidor");
        TestUsers.signUp(follower, "fb-" + follower);

        TestUsers.row(host, "compartelo").findViewById(R.id.shoutlist_reshout_holder).performClick();
        // Reshouting asks for confirmation first, and tapping button1, the dialog's positive
        // button, confirms it.
        assertTrue(host.run("screen").contains("¿Quieres compartir este shout con tus seguidores?"));
        host.run("tap button1");
        host.until(() -> text(TestUsers.row(host, "compartelo"), R.id.shoutlist_reshout_counter).equals("1"));

        // Drops the viewer's session and the host's app state before the follower logs in, so the
        // follow and the feed request below run as the follower.
        SessionManager.getInstance().clearSession();
        AppHost.reset();
        TestUsers.logIn("fb-" + follower);
        UserApi.followUser(mine);
        List<NewsFeedShout> feed = NewsFeedApi.getNewsFeed();
        // The new follower follows only the viewer, so the first item of their feed is the
        // viewer's reshout of other's shout, with the viewer as reshouter.
        assertEquals("compartelo", feed.get(0).getBody());
        assertEquals(mine, feed.get(0).getReshouter().getNick());
    }

    @Test
    public void favouriteAndUnfavouriteFromTheOverflowMenu() throws Exception {
        AppHost host = feedWithShoutOfAnother("para guardar", false);

        TestUsers.row(host, "para guardar").findViewById(R.id.shouts_overflow).performClick();
        assertTrue(host.run("menu shout_menu_favourite").startsWith("=="));
        // Favouriting is checked on the server's list of favourite ids, polled until the shout's
        // id appears.
        host.until(() -> ShoutApi.getFavoriteShoutIds().containsKey(shoutId));
        // Waiting for idle lets the favourite change settle before the row's menu is built again
        // by the next click.
        host.untilIdle();

        // the row now offers to take it out of the favourites
        TestUsers.row(host, "para guardar").findViewById(R.id.shouts_overflow).performClick();
        assertTrue(host.run("menu shout_menu_unfavourite").startsWith("=="));
        host.until(() -> !ShoutApi.getFavoriteShoutIds().containsKey(shoutId));
    }

    @Test
    public void deletingOwnShoutTakesItOffTheListAndKeepsTheOthers() throws Exception {
        // a shout of someone one doesn't follow, then, a second later each, one of the followed
        // user's and that user's reshout of the first
        AppHost.reset();
        TestUsers.signUpAndLogIn(TestUsers.nick("tercero"));
        // The viewer never follows this third user, so old can reach the viewer's feed only
        // through other's reshout.
        String old = NewsFeedApi.createShout("de un tercero", null, null, new EventTracker()).getId();
        SessionManager.getInstance().clearSession();
        // Server times have whole seconds, so each wait makes "de otro" at least a second newer
        // than old, and the reshout at least a second newer than "de otro".
        TestUsers.nextSecond();
        shoutOfAnotherFollowed("de otro", false);
        TestUsers.nextSecond();
        // shoutOfAnotherFollowed ends logged in as the viewer, so the session is cleared before
        // other logs in to reshout.
        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + other);
        ShoutApi.reshout(old);
        SessionManager.getInstance().clearSession();
        // Back to the viewer, whose own "lo borro" is the shout deleted below.
        TestUsers.logIn("fb-" + me);
        NewsFeedApi.createShout("lo borro", null, null, new EventTracker());
        AppHost host = new AppHost().start(MainActivity.class);
        // Waiting for the reshouted row makes sure the feed holds it before the delete reloads the
        // list.
        TestUsers.row(host, "de un tercero");

        TestUsers.row(host, "lo borro").findViewById(R.id.shouts_overflow).performClick();
        host.run("menu shout_menu_delete");
        List<Intent> updated = new ArrayList<>();
        // The receiver is registered before the confirmation tap, so the broadcast that follows
        // the delete can't be missed; each intent received is collected in updated.
        LocalBroadcastManager.getInstance(host.current()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updated.add(intent);
            }
        }, new IntentFilter("NEWS_FEED_SIZE_AFTER_UPDATE"));
        host.run("tap button1");
        host.until("toast: Shout eliminado");
        host.until(() -> !host.screen().contains("lo borro"));
        // The viewer posted only "lo borro", so after the delete the server lists no shouts of
        // theirs.
        assertTrue(UserApi.getUserShouts(me).isEmpty());
        // the top page the delete reloads keeps the reshout, newer than the page's last row
        host.until(() -> !updated.isEmpty());
        // The local database holds exactly one feed row with old's id, so the reload kept the
        // reshout without storing it twice.
        assertEquals(1, DB.getInstance().getNewsFeedShoutDao().queryForEq("id", old).size());
    }

    @Test
    public void shareSendsTheShoutLinkToOtherApps() throws Exception {
        AppHost host = feedWithShoutOfAnother("mira esto", false);

        TestUsers.row(host, "mira esto").findViewById(R.id.shout_share).performClick();
        host.run("screen");

        String sent = host.external().get(host.external().size() - 1);
        assertTrue(sent, sent.contains(Intent.ACTION_SEND));
        assertTrue(sent, sent.contains("android.intent.extra.TEXT=http://shouts.example/" + other + "/" + shoutId));
    }

    @Test
    public void longPressOnAPictureAsksForStorageAndSavesIt() throws Exception {
        // With true, the helper uploads a picture and attaches it with type "1".
        AppHost host = feedWithShoutOfAnother("una foto", true);

        TestUsers.row(host, "una foto").findViewById(R.id.shoutlist_attachment_image).performLongClick();
        // the system asks for storage and the person allows it
        String asked = host.run("screen");
        // The long press must request only write access to external storage, and its dialog must
        // be on screen before button1 grants it.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(host.current()).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked, asked.contains("-- dialog"));
        host.run("tap button1");
        host.until("toast: Imagen guardada");
    }

    @Test
    public void reportSendsTheChosenReason() throws Exception {
        AppHost host = feedWithShoutOfAnother("algo feo", false);

        TestUsers.row(host, "algo feo").findViewById(R.id.shouts_overflow).performClick();
        host.run("menu shout_menu_report");
        // The report screen counts as loaded once its reason list shows "Contenido ofensivo"; the
        // typed text goes into shout_complain_reason as the complaint's body.
        host.until("Contenido ofensivo");
        host.run("tap Contenido ofensivo");
        host.run("type shout_complain_reason insulta a todos");
        host.run("tap DENUNCIAR");
        host.until("toast: Denuncia enviada");
        // the server numbers its reasons from 1: "Contenido ofensivo" is its "2"
        Map<String, Object> held = TestServer.server.store.complaints.get(TestServer.server.store.complaints.size() - 1);
        // The complaint checked is the last one the store received. The store keeps the shout id
        // as a number, so the string id is converted with Integer.valueOf before comparing.
        assertEquals(Integer.valueOf(shoutId), held.get("shout"));
        assertEquals("2", held.get("reason"));
        assertEquals("insulta a todos", held.get("body"));
    }

    @Test
    public void loggedOutALikeAsksToLogIn() throws Exception {
        // Only other signs up and logs in here. After the session is cleared, the app starts
        // logged out and reaches the feed through onboarding's explore button.
        AppHost.reset();
        other = TestUsers.nick("otro");
        TestUsers.signUpAndLogIn(other);
        shoutId = NewsFeedApi.createShout("sin sesion", null, null, new EventTracker()).getId();
        SessionManager.getInstance().clearSession();
        AppHost host = new AppHost().start(SplashActivity.class);
        host.until(OnboardingActivity.class);
        host.run("tap onboarding_explore");
        host.until("shoutlist_like_holder");

        // host.run returns the screen after the tap, which must show the login prompt instead of
        // recording a like.
        String screen = host.run("tap shoutlist_like_holder");
        assertTrue(screen, screen.contains("Inicia sesión para poder hacer esto."));
        host.run("tap button1");
        assertEquals(LoginActivity.class, host.current().getClass());
        // The refused like never reached the server, so the count stays 0.
        assertEquals(0, onServer(shoutId).getLikes());
    }

    @Test
    public void ownShoutsCannotBeLikedOrReshoutedAndOnlyThoseCanBeDeleted() throws Exception {
        // The helper leaves the viewer logged in, so the shout created next belongs to the viewer.
        shoutOfAnotherFollowed("ajeno", false);
        String mine = NewsFeedApi.createShout("propio", null, null, new EventTracker()).getId();
        AppHost host = new AppHost().start(MainActivity.class);

        TestUsers.row(host, "propio").findViewById(R.id.shoutlist_like_holder).performClick();
        // Each refusal is only a toast, and the server's like and forward counts checked below
        // stay 0.
        assertTrue(host.run("screen").contains("toast: No puedes dar me gusta a tu propio shout"));
        TestUsers.row(host, "propio").findViewById(R.id.shoutlist_reshout_holder).performClick();
        assertTrue(host.run("screen").contains("toast: No puedes hacer reshout de tu propio shout"));
        assertEquals(0, onServer(mine).getLikes());
        assertEquals(0, onServer(mine).getForwards());

        // another's shout: its menu offers no delete
        TestUsers.row(host, "ajeno").findViewById(R.id.shouts_overflow).performClick();
        // ShadowPopupMenu returns the menu shown last, so each overflow click has to come just
        // before its check.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.shout_menu_delete).isVisible());
        TestUsers.row(host, "propio").findViewById(R.id.shouts_overflow).performClick();
        assertTrue(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.shout_menu_delete).isVisible());
    }

    @Test
    public void reportingAShoutDeletedMeanwhileSaysItFailed() throws Exception {
        AppHost host = feedWithShoutOfAnother("ya no esta", false);
        // mine keeps the viewer's nick so the viewer can log back in after other deletes the
        // shout.
        String mine = me;
        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + other);
        // other deletes the shout on the server while the viewer's feed still shows its row, so
        // the report below is sent for a shout that no longer exists.
        ShoutApi.deleteShout(shoutId);
        SessionManager.getInstance().clearSession();
        TestUsers.logIn("fb-" + mine);

        TestUsers.row(host, "ya no esta").findViewById(R.id.shouts_overflow).performClick();
        host.run("menu shout_menu_report");
        host.until("DENUNCIAR");
        host.run("tap DENUNCIAR");
        host.until("toast: Error enviando la denuncia. Intenta nuevamente.");
    }

    // ---- the people, their shouts and the rows ----------------------------------------------

    /** Another user posts the shout (with a picture if asked); then "me" signs up, follows them and opens the news feed. */
    private AppHost feedWithShoutOfAnother(String body, boolean picture) throws Exception {
        shoutOfAnotherFollowed(body, picture);
        return new AppHost().start(MainActivity.class);
    }

    /**
     * Shared setup: AppHost is reset before each user's sign-up. It ends with the viewer logged in
     * and following other, and with me, other and shoutId set.
     */
    private void shoutOfAnotherFollowed(String body, boolean picture) throws Exception {
        AppHost.reset();
        other = TestUsers.nick("otro");
        TestUsers.signUpAndLogIn(other);
        // With picture set, a 40x30 PNG is uploaded and attached with type "1"; otherwise the
        // shout has neither attachment nor type.
        shoutId = NewsFeedApi.createShout(body, picture ? TestUsers.uploadPicture("png") : null, picture ? "1" : null, new EventTracker()).getId();
        SessionManager.getInstance().clearSession();
        AppHost.reset();
        me = TestUsers.nick("yo");
        TestUsers.signUpAndLogIn(me);
        UserApi.followUser(other);
    }

    /**
     * The view with that id must be a TextView inside the row, or the cast fails.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Reads the shout back from the server as a NewsFeedShout, for its like and forward counts.
     */
    private static NewsFeedShout onServer(String id) throws Exception {
        return (NewsFeedShout) ShoutApi.getShout(id, NewsFeedShout.class);
    }
}
