/*
 * Tests the settings screen. The push switch must unregister the device on the server and register
 * it again. This is checked by pushing a plain message to the tray and by probing the server with
 * an unsubscribe call. Advanced settings change from whom mentions notify, and the change is read
 * back from the server. The sound and vibration boxes shape new notifications. Logged out, the
 * settings are disabled and ask the user to log in.
 */
package net.renlabex.mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.CompoundButton;

import com.google.android.gms.iid.InstanceID;

import net.renlabex.mobile.v1.api.HttpApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.api.UserApi;
import net.renlabex.mobile.v1.exceptions.HttpException;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {

    @BeforeClass
    public static void server() {
        TestServer.ensureStarted();
    }

    /** Logged in, the app started from its launcher (which registers the device), then the settings. */
    private static AppHost openSettings() throws Exception {
        new AppHost();
        TestUsers.signUpAndLogIn(TestUsers.nick("ps"));
        // The launcher start is what registers the device, so the switch starts on.
        AppHost host = new AppHost().start(SplashActivity.class);
        host.until(MainActivity.class);
        host.run("menu menu_configuration");
        assertEquals(SettingsActivity.class, host.current().getClass());
        return host;
    }

    private static ShadowNotificationManager tray() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Whether the server holds this device: its unsubscribe answers 400 for one it doesn't hold. */
    private static boolean serverHoldsDevice() throws Exception {
        // Reads the device token that the app registered.
        String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken(null, null, null);
        try {
            // A successful unsubscribe also removes the registration, which is why the check that
            // expects true comes last in its test.
            HttpApi.deleteSigned(UserApi.baseRequest().appendResourceString(R.string.notification_unsubscribe)
                    .appendString("/").appendString(token).toString(), null);
            return true;
        } catch (HttpException e) {
            // Only a 400 counts as "not held"; any other status fails the test.
            assertEquals(400, e.getStatusCode());
            return false;
        }
    }

    private static final String PLAIN_PUSH = "push gcm.notification.title=Renlabex gcm.notification.body=Hola";

    @Test
    public void turningPushOffUnregistersTheDeviceAndOnRegistersIt() throws Exception {
        AppHost host = openSettings();
        CompoundButton push = (CompoundButton) host.find("notifications_switch");
        assertTrue(push.isChecked());

        host.run("tap notifications_switch");
        assertFalse(push.isChecked());
        // While push is off, the sounds box is disabled and a plain push adds nothing to the tray.
        assertFalse(host.find("notifications_sounds_checkbox").isEnabled());
        host.run(PLAIN_PUSH);
        assertEquals(0, tray().size());
        assertFalse(serverHoldsDevice());

        host.run("tap notifications_switch");
        assertTrue(push.isChecked());
        assertTrue(host.find("notifications_sounds_checkbox").isEnabled());
        host.run(PLAIN_PUSH);
        assertEquals(1, tray().size());
        assertTrue(serverHoldsDevice());
    }

    @Test
    public void advancedSettingsChangeFromWhomAnEventNotifies() throws Exception {
        AppHost host = openSettings();
        host.run("tap Configuración avanzada");
        assertEquals(NotificationSettingsActivity.class, host.current().getClass());
        host.until("Menciones: de todos");

        // Tapping list item 1 switches mentions from everyone to the people one follows; the
        // server config must then hold "following" for new-mention.
        host.run("item notification_settings_list 1");
        host.until("Menciones: de quienes sigo");
        host.until(() -> "following".equals(new JSONObject(HttpApi.getSignedString(UserApi.baseRequest()
                .appendResourceString(R.string.notifications_config_view).toString())).getString("new-mention")));

        // Leaving and reopening shows the saved choice.
        host.run("back");
        host.run("tap Configuración avanzada");
        host.until("Menciones: de quienes sigo");
    }

    @Test
    public void soundAndVibrationFollowTheirBoxesAndLoggedOutSettingsAskToLogIn() throws Exception {
        AppHost host = openSettings();
        host.run(PLAIN_PUSH);
        Notification quiet = tray().getAllNotifications().get(0);
        // By default, notifications carry neither sound nor vibration.
        assertNull(quiet.sound);
        assertNull(quiet.vibrate);

        // With both boxes ticked, the next push has both.
        host.run("tap notifications_sounds_checkbox");
        host.run("tap notifications_vibrations_checkbox");
        host.run(PLAIN_PUSH);
        Notification withBoth = tray().getAllNotifications().get(0);
        assertNotNull(withBoth.sound);
        assertNotNull(withBoth.vibrate);

        // Clearing the session and reopening settings disables the switch. The advanced entry then
        // stays on SettingsActivity and shows the ask-to-log-in toast.
        SessionManager.getInstance().clearSession();
        host = new AppHost().start(SettingsActivity.class);
        assertFalse(host.find("notifications_switch").isEnabled());
        host.run("tap Configuración avanzada");
        assertEquals(SettingsActivity.class, host.current().getClass());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_ask_to_login_to_access),
                ShadowToast.getTextOfLatestToast());
    }
}
