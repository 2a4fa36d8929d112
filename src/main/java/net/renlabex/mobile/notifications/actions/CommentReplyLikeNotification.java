/*
 * Gives a notification about a reply to a comment two buttons, reply and like. Each is a one-shot
 * service pending intent from NotificationIntents, and the tap action is inherited from
 * CommentReplyNotification.
 */
package net.renlabex.mobile.notifications.actions;

import android.content.Context;
import android.support.v4.app.NotificationCompat;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.notifications.parse.NotificationPayload;

import org.json.JSONException;

public class CommentReplyLikeNotification extends CommentReplyNotification {

    @Override
    protected void addActions(NotificationPayload payload, NotificationCompat.Builder result) throws JSONException {
       // The application context is fetched once and reused for both button labels.
       Context context = App.getInstance().getApplicationContext();
        result.addAction(
                R.mipmap.notification_comment_reply,
                context.getString(R.string.msg_reply),
                NotificationIntents.create(NotificationIntents.NotificationType.REPLY_COMMENT_REPLY, payload)
        );
        // LIKE_COMMENT_REPLY is built from the same commentDetailIntent extras as the reply
        // button; only the TYPE extra differs.
        result.addAction(R.mipmap.notification_detail_like,
                context.getString(R.string.msg_like),
                NotificationIntents.create(NotificationIntents.NotificationType.LIKE_COMMENT_REPLY, payload)
        );
    }
}
