/*
 * Turns an incoming intent into an activity launch followed by a mark-as-read request. The
 * activity class travels in the "class" extra. The same intent, retargeted to that class, is
 * started first, and its extras are then handed on to MarkAsReadIntentService.
 */
package net.renlabex.mobile.v1.services;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;

import net.renlabex.mobile.notifications.services.MarkAsReadIntentService;

/**
 * This is a notification service
 */
public class NotificationsPendingService extends IntentService{
    public NotificationsPendingService() {
        super("NotificationsPendingS");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) intent.getSerializableExtra
                ("class");
        // The received intent is reused rather than copied, so all its extras reach the activity.
        intent.setClass(this.getApplicationContext(),activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        final Intent msgIntent = new Intent(this,MarkAsReadIntentService.class);
        // Copies every extra, including "class", into the mark-as-read request.
        msgIntent.putExtras(intent);
        this.startService(msgIntent);
    }
}
