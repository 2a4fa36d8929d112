/*
 * Turns a notification payload into PendingIntents that start NotificationsPendingService, with
 * extras naming the target activity class and the item to show. create dispatches on
 * NotificationType to one builder per type. Each builder fills an Intent through a base helper
 * (profile, standalone shout, commentDetailIntent or commentIntent), adds a TYPE or ACTION extra
 * where its type uses one, and hands it to toPendingService. Every result is a one-shot service
 * intent whose request code is the clock plus a random offset.
 */
package net.renlabex.mobile.notifications.actions;

import android.app.PendingIntent;
import android.content.Intent;

import java.util.Random;

import net.renlabex.mobile.ProfileActivity;
import net.renlabex.mobile.ShoutCommentsDetailActivity;
import net.renlabex.mobile.StandaloneShoutActivity;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.notifications.parse.NotificationPayload;
import net.renlabex.mobile.v1.media.ShoutType;
import net.renlabex.mobile.v1.services.NotificationsPendingService;

public class NotificationIntents {

	/**
	 * Each value has exactly one branch in create, and a value without a branch makes create
	 * return null. Several builders also send a value's name() as the TYPE extra.
	 */
	public enum NotificationType{
		SHOUT, REPLY_COMMENT_REPLY, REPLY_COMMENT, LIKE_COMMENT, LIKE_COMMENT_REPLY, NEW_FOLLOWER, REPLY_SHOUT, USER
	}

	/**
	 * Creates the pending intent for a {@link NotificationType}.
	 */
	public static PendingIntent create(NotificationType type, NotificationPayload payload){
		// Stays null if type is null or matches no branch below.
		PendingIntent result = null;
		if (type == NotificationType.SHOUT){
			result = shoutIntent(payload);
		}
		else if (type == NotificationType.REPLY_COMMENT_REPLY){
			result = replyCommentReplyIntent(payload);
		}
		else if (type == NotificationType.REPLY_COMMENT){
			result = replyCommentIntent(payload);
		}
		else if (type == NotificationType.LIKE_COMMENT){
			result = likeCommentIntent(payload);
		}
		else if (type == NotificationType.NEW_FOLLOWER){
			result = newFollowerIntent(payload);
		}
		else if (type == NotificationType.USER){
			result = userIntent(payload);
		}
		else if (type == NotificationType.REPLY_SHOUT){
			result = replyShoutIntent(payload);
		}
		else if (type == NotificationType.LIKE_COMMENT_REPLY){
			result = likeCommentReplyIntent(payload);
		}

		return result;
	}

	/**
	 * Profile intent for the payload's owner username plus ACTION=ACTION_FOLLOW; no TYPE extra is
	 * set.
	 */
	private static PendingIntent newFollowerIntent(NotificationPayload payload) {
		Intent intent = profileIntent(payload.getObject(), payload.getAction(), payload.getNotificationId(), payload.getOwnerUsername());
		intent.putExtra("ACTION", "ACTION_FOLLOW");
		return toPendingService(intent);
	}

	/**
	 * Built on commentIntent, so it carries FRAGMENT_ENUM=NEWSFEED, unlike LIKE_COMMENT_REPLY,
	 * which uses commentDetailIntent.
	 */
	private static PendingIntent likeCommentIntent(NotificationPayload payload) {
		Intent intent = commentIntent(payload);
		intent.putExtra("TYPE", NotificationType.LIKE_COMMENT.name());
		return toPendingService(intent);
	}


	/**
	 * Base intent for profile targets: class is ProfileActivity and userNick holds the given name;
	 * every caller here passes the payload's owner username.
	 */
	private static Intent profileIntent(String object,String action,String notificationId,String userNick) {
		Intent intent = new Intent();

		intent.putExtra("action",action);
		intent.putExtra("object",object);
		intent.putExtra("notificationId",notificationId);
		intent.setClass(App.getInstance().getApplicationContext(),NotificationsPendingService.class);
		intent.putExtra("class",ProfileActivity.class);
		intent.putExtra("userNick", userNick);
		return intent;
	}

	/**
	 * Plain profile intent with neither TYPE nor ACTION, used as the tap action of user
	 * notifications.
	 */
	private static PendingIntent userIntent(NotificationPayload payload) {
		String object = payload.getObject();
		String action = payload.getAction();
		String username = payload.getOwnerUsername();
		Intent intent = profileIntent(object, action,payload.getNotificationId(),username);

		return toPendingService(intent);
	}

	/**
	 * Tap action for shouts: the standalone shout intent, with no TYPE extra.
	 */
	private static PendingIntent shoutIntent(NotificationPayload payload) {
		Intent intent = standaloneShoutIntent(payload);
		return toPendingService(intent);
	}

	/**
	 * Base intent for shout targets: class is StandaloneShoutActivity and id is the payload's
	 * associated object id.
	 */
	private static Intent standaloneShoutIntent(NotificationPayload payload) {
		String object = payload.getObject();
		String action = payload.getAction();
		String id = payload.getAssociatedObjectId();
		String notificationId = payload.getNotificationId();
		Intent intent = new Intent();
		intent.putExtra("action",action);
		intent.putExtra("object",object);
		intent.putExtra("notificationId",notificationId);
		intent.setClass(App.getInstance().getApplicationContext(),NotificationsPendingService.class);
		intent.putExtra("class", StandaloneShoutActivity.class);
		intent.putExtra("id",id);
		return intent;
	}

	/**
	 * Shares commentDetailIntent with likeCommentReplyIntent; only TYPE tells the two apart.
	 */
	private static PendingIntent replyCommentReplyIntent(NotificationPayload payload) {
		Intent intent = commentDetailIntent(payload);
		intent.putExtra("TYPE", NotificationType.REPLY_COMMENT_REPLY.name());
		return toPendingService(intent);
	}

	private static PendingIntent likeCommentReplyIntent(NotificationPayload payload) {

		Intent intent = commentDetailIntent(payload);
		intent.putExtra("TYPE", NotificationType.LIKE_COMMENT_REPLY.name());
		return toPendingService(intent);
	}

	/**
	 * Same extras as commentIntent except FRAGMENT_ENUM, which is not set here; used by
	 * REPLY_COMMENT_REPLY and LIKE_COMMENT_REPLY.
	 */
	private static Intent commentDetailIntent(NotificationPayload payload) {
		String object = payload.getObject();
		String action = payload.getAction();
		String notificationId = payload.getNotificationId();
		String id = payload.getAssociatedObjectId();
		String comment = payload.getAssociatedKey();
		String canonical = payload.getCanonical();

		Intent intent = new Intent();
		intent.putExtra("action",action);
		intent.putExtra("object",object);
		intent.setClass(App.getInstance().getApplicationContext(),NotificationsPendingService.class);
		intent.putExtra("notificationId", notificationId);
		intent.putExtra("class",ShoutCommentsDetailActivity.class);
		intent.putExtra("from_a_notification", true);
		intent.putExtra("canonical",canonical);
		intent.putExtra("COMMENT_ID", comment);
		intent.putExtra("id", id);
		return intent;
	}

	private static PendingIntent replyCommentIntent(NotificationPayload payload) {

		Intent intent = commentIntent(payload);
		intent.putExtra("TYPE", NotificationType.REPLY_COMMENT.name());
		return toPendingService(intent);
	}

	/**
	 * Comment target for REPLY_COMMENT and LIKE_COMMENT: COMMENT_ID is the payload's associated
	 * key and id is its associated object id.
	 */
	private static Intent commentIntent(NotificationPayload payload) {
		String object = payload.getObject();
		String action = payload.getAction();
		String notificationId = payload.getNotificationId();
		String id = payload.getAssociatedObjectId();
		String comment = payload.getAssociatedKey();
		String canonical = payload.getCanonical();

		Intent intent = new Intent();
		intent.putExtra("action",action);
		intent.putExtra("object",object);
		intent.putExtra("notificationId",notificationId);
		intent.setClass(App.getInstance().getApplicationContext(),NotificationsPendingService.class);
		intent.putExtra("class", ShoutCommentsDetailActivity.class);
		intent.putExtra("from_a_notification", true);
		// Only this helper sets FRAGMENT_ENUM, so intents from commentDetailIntent arrive without
		// it.
		intent.putExtra("FRAGMENT_ENUM", ShoutType.NEWSFEED);
		intent.putExtra("id",id);
		intent.putExtra("COMMENT_ID", comment);
		intent.putExtra("canonical",canonical);
		return intent;
	}

	// Randomized request code so that pending intents do not replace each other
	private static PendingIntent toPendingService(Intent intent) {
		Random rand = new Random();
		int requestId = (int) System.currentTimeMillis();
		// Adds 0 to 9999 to the truncated clock, e.g. a clock value of 1,000,000 and nextInt 4321
		// give request code 1,004,321. Intents built in the same millisecond then usually get
		// different codes. The int addition can wrap past Integer.MAX_VALUE without error.
		requestId = requestId + rand.nextInt(10000);

		// FLAG_ONE_SHOT lets each pending intent be sent only once.
		return PendingIntent.getService(App.getInstance().getApplicationContext(), requestId, intent, PendingIntent.FLAG_ONE_SHOT);
	}

	/**
	 * Same standalone shout intent as SHOUT, tagged TYPE=REPLY_SHOUT so it differs from the tap
	 * action.
	 */
	private static PendingIntent replyShoutIntent(NotificationPayload payload) {
		Intent intent = standaloneShoutIntent(payload);
		intent.putExtra("TYPE", NotificationType.REPLY_SHOUT.name());
		return toPendingService(intent);
	}
}
