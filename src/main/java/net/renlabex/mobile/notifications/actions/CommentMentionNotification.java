/*
 * Builds the buttons for a comment-mention notification: one reply button whose pending intent
 * comes from NotificationIntents with type REPLY_COMMENT. The tap action is inherited from
 * CommentReplyNotification.
 */
package net.renlabex.mobile.notifications.actions;

import android.support.v4.app.NotificationCompat;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.notifications.parse.NotificationPayload;

import org.json.JSONException;

public class CommentMentionNotification extends CommentReplyNotification {
	@Override
	protected void addActions(NotificationPayload payload, NotificationCompat.Builder result) throws JSONException {
		// The reply icon and msg_reply label match the reply buttons in the other comment
		// notifications.
		result.addAction(R.mipmap.notification_comment_reply,
                App.getInstance().getApplicationContext().getString(R.string.msg_reply),
				NotificationIntents.create(NotificationIntents.NotificationType.REPLY_COMMENT, payload)
		);
	}

}
