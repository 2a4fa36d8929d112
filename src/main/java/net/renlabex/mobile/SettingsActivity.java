/*
 * Shows the settings screen: GIF autoplay preferences saved to NotificationSettings, a
 * notifications switch that registers or unregisters the device, and sound and vibration
 * checkboxes that are enabled only while the device is registered. onCreate looks up the views
 * into fields, sets each control from stored state and only then attaches its listener, so showing
 * the screen does not trigger saves or services. Toggling notifications starts a GCM service and
 * shows progressHelper. The two local broadcast receivers, registered in onCreate and unregistered
 * in onDestroy, hide the progress again and update or revert the controls depending on whether the
 * service reported success.
 */
package net.renlabex.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import net.renlabex.mobile.notifications.services.GcmRegistrationIntentService;
import net.renlabex.mobile.notifications.services.GcmUnregisterIntentService;
import net.renlabex.mobile.preferences.NotificationSettings;
import net.renlabex.mobile.preferences.UserPreferences;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.utils.DialogUtils;

public class SettingsActivity extends RenlabexAppCompatActivity {

    /**
     * Turning autoplay off also turns off and unchecks the data-only option, and the data checkbox
     * is only editable while autoplay is on. Unchecking it here also runs gifsDataListener, which
     * stores false a second time.
     */
    private CompoundButton.OnCheckedChangeListener gifsReproductionListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    NotificationSettings notificationSettings = NotificationSettings.getInstance(SettingsActivity.this);
                    notificationSettings.setGiftsAutoReproduction(isChecked);
                    if (!isChecked && notificationSettings.isGiftsAutoReproductionDataOnly()) {
                        notificationSettings.setGiftsAutoReproductionDataOnly(false);
                        gifsDataCheckbox.setChecked(false);
                    }

                    gifsDataCheckbox.setEnabled(isChecked);
                }
            };
    private CompoundButton.OnCheckedChangeListener gifsDataListener = new CompoundButton.OnCheckedChangeListener() {
        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            NotificationSettings.getInstance(SettingsActivity.this).setGiftsAutoReproductionDataOnly(isChecked);
        }
    };
    private CompoundButton gifsDataCheckbox;
    private CompoundButton notificationsSwitch;
    private CompoundButton notificationsSoundsCheckbox;
    private CompoundButton notificationsVibrationsCheckbox;

    /**
     * Receives the outcome of registration. On success the sub-options become editable. On error
     * the switch is put back to off.
     */
    private BroadcastReceiver gcmOkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("notification.gcm.ok".equals(intent.getAction())) {
                setSubOptionsEnabled(true);
                progressHelper.hide();
            } else if ("notification.gcm.error".equals(intent.getAction())) {
                // Set state back
                setSubOptionsEnabled(false);
                // The listener is detached around setChecked so that reverting the switch does not
                // run notificationsListener and start another service.
                notificationsSwitch.setOnCheckedChangeListener(null);
                notificationsSwitch.setChecked(false);
                notificationsSwitch.setOnCheckedChangeListener(notificationsListener);
                progressHelper.hide();
            }
        }
    };

    /**
     * Receives the outcome of unregistering. On error the switch is put back on with the listener
     * detached, the sub-options are re-enabled, and a message is shown, because the device is
     * still registered.
     */
    private BroadcastReceiver gcmUnsubscribedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("notification.gcm.ok.unsubscribed".equals(intent.getAction())) {
                progressHelper.hide();
                setSubOptionsEnabled(false);
            } else if ("notification.gcm.error.unsubscribed".equals(intent.getAction())) {
                progressHelper.hide();
                notificationsSwitch.setOnCheckedChangeListener(null);
                notificationsSwitch.setChecked(true);
                notificationsSwitch.setOnCheckedChangeListener(notificationsListener);
                setSubOptionsEnabled(true);
                DialogUtils.showMessage(SettingsActivity.this, R.string.msg_unsubscribe_error);
            }
        }
    };

    /**
     * Set only on the notifications layout when onCreate found no session. A tap shows the login
     * prompt unless restoreSession now succeeds.
     */
    private View.OnClickListener loginRequiredClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (!SessionManager.getInstance().restoreSession())
                Toast.makeText(SettingsActivity.this, R.string.msg_ask_to_login_to_access, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The advanced notification settings screen opens only when restoreSession succeeds; otherwise
     * the same login prompt is shown.
     */
    private View.OnClickListener advancedSettingsListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (SessionManager.getInstance().restoreSession()) {
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, NotificationSettingsActivity.class);
                startActivity(intent);
            } else {
                Toast.makeText(SettingsActivity.this, R.string.msg_ask_to_login_to_access, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * When checked, checkPlayServices runs first and may show a dialog or finish the activity. The
     * registration service starts only if Play Services is available and the device is not yet
     * registered, and its result arrives in gcmOkReceiver. An already registered device just has
     * its sub-options enabled. When unchecked, the unregister service always starts, whatever the
     * stored registration flag says.
     */
    private CompoundButton.OnCheckedChangeListener notificationsListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    boolean deviceRegistered = UserPreferences.getInstance(SettingsActivity.this).isDeviceRegistered();
                    if (isChecked) {
                        if (checkPlayServices() && !deviceRegistered) {
                            Intent intent = new Intent(SettingsActivity.this, GcmRegistrationIntentService.class);
                            startService(intent);
                            progressHelper.show();
                        } else if (deviceRegistered) {
                            setSubOptionsEnabled(true);
                        }
                    } else {
                        Intent intent = new Intent(SettingsActivity.this, GcmUnregisterIntentService.class);
                        startService(intent);
                        progressHelper.show();
                    }
                }
            };
    private CompoundButton.OnCheckedChangeListener vibrationsListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    NotificationSettings.getInstance(SettingsActivity.this).setVibrationEnabled(isChecked);
                }
            };
    private CompoundButton.OnCheckedChangeListener soundsListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    NotificationSettings.getInstance(SettingsActivity.this).setSoundEnabled(isChecked);
                }
            };

    /**
     * Receivers are registered before any listener is attached, so a service started from this
     * screen cannot report back before anything is listening.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter("notification.gcm.ok");
        filter.addAction("notification.gcm.error");
        broadcastManager.registerReceiver(gcmOkReceiver, filter);
        filter = new IntentFilter("notification.gcm.ok.unsubscribed");
        filter.addAction("notification.gcm.error.unsubscribed");
        broadcastManager.registerReceiver(gcmUnsubscribedReceiver, filter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.configurations_label));
        }

        // The version label shows versionName. If the package lookup fails, the label keeps its
        // layout text.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.version)).setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // No need to handle
        }

        // The GIF switch is set before its listener is attached, so restoring the stored value
        // does not write it back or clear the data-only flag.
        CompoundButton gifsReproductionSwitch = (CompoundButton) findViewById(R.id.gifs_reproduction_switch);
        NotificationSettings notificationSettings = NotificationSettings.getInstance(SettingsActivity.this);
        gifsReproductionSwitch.setChecked(notificationSettings.isGiftsAutoReproduction());
        gifsReproductionSwitch.setOnCheckedChangeListener(gifsReproductionListener);

        gifsDataCheckbox = (CompoundButton) findViewById(R.id.gifs_data_checkbox);
        gifsDataCheckbox.setChecked(notificationSettings.isGiftsAutoReproductionDataOnly());
        // Mirrors the rule in gifsReproductionListener: the data-only box is editable only when
        // autoplay is on.
        gifsDataCheckbox.setEnabled(gifsReproductionSwitch.isChecked());
        gifsDataCheckbox.setOnCheckedChangeListener(gifsDataListener);

        notificationsSwitch = (CompoundButton) findViewById(R.id.notifications_switch);
        notificationsSoundsCheckbox = (CompoundButton) findViewById(R.id.notifications_sounds_checkbox);
        notificationsVibrationsCheckbox = (CompoundButton) findViewById(R.id.notifications_vibrations_checkbox);

        // With a session, the switch reflects the stored registration flag, and the sound and
        // vibration boxes get their stored values and listeners. Without one, the switch is
        // disabled, the sub-options are disabled, and the boxes get neither stored values nor
        // listeners.
        if (SessionManager.getInstance().restoreSession()) {
            boolean deviceRegistered = UserPreferences.getInstance(this).isDeviceRegistered();
            setSubOptionsEnabled(deviceRegistered);
            notificationsSwitch.setChecked(deviceRegistered);
            notificationsSwitch.setOnCheckedChangeListener(notificationsListener);

            boolean soundEnabled = notificationSettings.isSoundEnabled();
            notificationsSoundsCheckbox.setChecked(soundEnabled);
            notificationsSoundsCheckbox.setOnCheckedChangeListener(soundsListener);

            boolean vibrationEnabled = notificationSettings.isVibrationEnabled();
            notificationsVibrationsCheckbox.setChecked(vibrationEnabled);
            notificationsVibrationsCheckbox.setOnCheckedChangeListener(vibrationsListener);
        } else {
            notificationsSwitch.setEnabled(false);
            findViewById(R.id.notificationsLayout).setOnClickListener(loginRequiredClickListener);
            setSubOptionsEnabled(false);
        }

        findViewById(R.id.notifications_advanced_settings_layout).setOnClickListener(advancedSettingsListener);
    }

    /**
     * The toolbar's home button behaves like the back key.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            returnValue = true;
        } else
            returnValue = super.onOptionsItemSelected(item);

        return returnValue;
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A user-recoverable error shows the
     * library's error dialog, with 9000 passed as its request code. Any other error finishes this
     * screen. Both error cases return false.
     */
    private boolean checkPlayServices() {
        boolean playServicesEnable;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode))
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
            else {
                Log.i("SettingsActivity", "This device is not supported.");
                this.finish();
            }

            playServicesEnable = false;
        } else
            playServicesEnable = true;

        return playServicesEnable;

    }

    /**
     * Enables or disables only the sound and vibration checkboxes. The main switch is handled
     * separately.
     */
    private void setSubOptionsEnabled(boolean enabled) {
        notificationsSoundsCheckbox.setEnabled(enabled);
        notificationsVibrationsCheckbox.setEnabled(enabled);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.unregisterReceiver(gcmOkReceiver);
        broadcastManager.unregisterReceiver(gcmUnsubscribedReceiver);
    }
}
