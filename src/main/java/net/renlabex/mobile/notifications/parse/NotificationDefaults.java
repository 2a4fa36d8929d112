/*
 * Adds vibration and sound to a notification builder based on the user's notification settings,
 * and leaves the builder unchanged for any setting that is off.
 */
package net.renlabex.mobile.notifications.parse;

import android.content.Context;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import net.renlabex.mobile.preferences.NotificationSettings;

public class NotificationDefaults
{
    public static void applyDefaults(Context context, NotificationCompat.Builder builder)
    {
        NotificationSettings notificationSettings = NotificationSettings.getInstance(context);

        if (notificationSettings.isVibrationEnabled()) {
            // Android reads this pattern as alternating off and on milliseconds: no initial delay,
            // then three 150 ms pulses separated by 75 ms pauses.
            builder.setVibrate(new long[]{ 0, 150, 75, 150, 75, 150 });
        }

        if (notificationSettings.isSoundEnabled()) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
    }
}
