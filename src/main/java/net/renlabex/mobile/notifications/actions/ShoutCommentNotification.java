/*
 * Builds notifications about a comment on a shout. The tap action targets
 * ShoutCommentsDetailActivity through NotificationsPendingService, passing the comment key,
 * canonical value and object id. Two buttons offer reply and like. The tap intent is built here
 * directly and has no TYPE extra. The buttons come from NotificationIntents with REPLY_COMMENT and
 * LIKE_COMMENT, which also add FRAGMENT_ENUM.
 */
package net.renlabex.mobile.notifications.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import net.renlabex.mobile.R;
import net.renlabex.mobile.ShoutCommentsDetailActivity;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.notifications.parse.NotificationPayload;
import net.renlabex.mobile.v1.services.NotificationsPendingService;

import org.json.JSONException;

public class ShoutCommentNotification extends ShowableNotification {

    @Override
    protected void applyContentIntent(NotificationPayload payload, NotificationCompat.Builder result) throws JSONException {

        String object = payload.getObject();
        String action = payload.getAction();
        String id = payload.getAssociatedObjectId();
        String comment = payload.getAssociatedKey();
        String canonical = payload.getCanonical();
        String notificationId =payload. getNotificationId();

        // Carries the same extras as NotificationIntents.commentDetailIntent, but without a TYPE
        // extra.
        Intent intent = new Intent();
        intent.putExtra("COMMENT_ID", comment);
        intent.putExtra("canonical", canonical);

        intent.putExtra("action",action);
        intent.putExtra("object",object);
        intent.putExtra("notificationId",notificationId);
        intent.setClass(App.getInstance().getApplicationContext(),NotificationsPendingService.class);
        intent.putExtra("class", ShoutCommentsDetailActivity.class);
        intent.putExtra("from_a_notification", true);
        intent.putExtra("id", id);

        // The request code is the clock truncated to int with no random offset, and FLAG_ONE_SHOT
        // allows a single send.
        int requestId = (int) System.currentTimeMillis();
        result.setContentIntent(
                PendingIntent.getService(App.getInstance().getApplicationContext(), requestId, intent, PendingIntent.FLAG_ONE_SHOT)
        );

    }

    @Override
    protected void addActions(NotificationPayload payload, NotificationCompat.Builder result) throws JSONException {
      Context context = App.getInstance().getApplicationContext();
        // REPLY_COMMENT goes through commentIntent, so this button's intent carries
        // TYPE=REPLY_COMMENT and FRAGMENT_ENUM=NEWSFEED.
        result.addAction(
                R.mipmap.notification_comment_reply,
                context.getString(R.string.msg_reply),
                NotificationIntents.create(NotificationIntents.NotificationType.REPLY_COMMENT, payload)
        );
        // LIKE_COMMENT targets the same comment as the reply button; only TYPE differs.
        result.addAction(R.mipmap.notification_detail_like,
                context.getString(R.string.msg_like),
                NotificationIntents.create(NotificationIntents.NotificationType.LIKE_COMMENT, payload)
        );
    }
}
