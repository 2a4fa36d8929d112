/*
 * Sets the tap action for shout notifications to the SHOUT intent from NotificationIntents: a
 * one-shot service intent naming StandaloneShoutActivity as its class, with no TYPE extra.
 */
package net.renlabex.mobile.notifications.actions;

import android.support.v4.app.NotificationCompat;

import net.renlabex.mobile.notifications.parse.NotificationPayload;

import org.json.JSONException;

public class ShoutNotification extends ShowableNotification {
    @Override
    protected void applyContentIntent(NotificationPayload payload, NotificationCompat.Builder result) throws JSONException {
    	result.setContentIntent(NotificationIntents.create(NotificationIntents.NotificationType.SHOUT,
				payload ));
    }
}
