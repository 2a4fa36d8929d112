/*
 * Sets the tap action for comment-reply notifications. An Intent addressed to
 * NotificationsPendingService carries the payload's action, object, notification id, comment key
 * and object id, plus ShoutCommentsDetailActivity as the class extra. It is wrapped in a one-shot
 * service PendingIntent, and subclasses add only their own buttons on top.
 */
package net.renlabex.mobile.notifications.actions;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import net.renlabex.mobile.ShoutCommentsDetailActivity;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.notifications.parse.NotificationPayload;
import net.renlabex.mobile.v1.services.NotificationsPendingService;

import org.json.JSONException;

public class CommentReplyNotification extends ShowableNotification {

    @Override
    protected void applyContentIntent(NotificationPayload payload, NotificationCompat.Builder result) throws JSONException {

        String object = payload.getObject();
        String action = payload.getAction();
        String comment = payload.getAssociatedKey();
        String id = payload.getAssociatedObjectId();
        Intent intent = new Intent();
        intent.putExtra("action",action);
        intent.putExtra("object",object);
        intent.putExtra("notificationId",payload.getNotificationId());
        intent.setClass(App.getInstance().getApplicationContext(),NotificationsPendingService.class);
        // TYPE is always REPLY_COMMENT_REPLY here, including for CommentMentionNotification and
        // CommentReplyLikeNotification, which inherit this method.
        intent.putExtra("TYPE", NotificationIntents.NotificationType.REPLY_COMMENT_REPLY.name());
        intent.putExtra("class", ShoutCommentsDetailActivity.class);
        intent.putExtra("from_a_notification", true);
        intent.putExtra("COMMENT_ID", comment);
        intent.putExtra("id", id);

        // The request code is the millisecond clock truncated to int. No random offset is added
        // here, unlike NotificationIntents.toPendingService, which the buttons use.
        int requestId = (int) System.currentTimeMillis();
        result.setContentIntent(
                PendingIntent.getService(App.getInstance().getApplicationContext(), requestId, intent, PendingIntent.FLAG_ONE_SHOT)
        );

    }
}
