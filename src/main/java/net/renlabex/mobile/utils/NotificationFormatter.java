/*
 * Builds the HTML text shown for a notification: a Spanish phrase chosen by the action, with the
 * actor's nick in bold, followed by the given text in a colored font tag. The nick and the text
 * are HTML-encoded before insertion, while the surrounding tags are not.
 */
package net.renlabex.mobile.utils;

import android.text.TextUtils;
import android.util.Log;

import net.renlabex.mobile.v1.db.dto.Notification;

public abstract class NotificationFormatter {

    public static String buildMessage(Notification notification, String text) {
        // Stays empty when the notification has no user info, which leaves an empty bold tag in
        // the phrase.
        String user = "";

        if (notification.getUserInfo() != null) {
            user = escape(notification.getUserInfo().getNick());
        }

        String phrase;
        Log.d("ACTION ", "ACTION IS : " + notification.getAction());
            // Three actions (new-shout, shout-new-spam, shout-new-favorite) choose between shout
            // and image wording by whether a shout image was set. Any unlisted action falls to the
            // default commented-on-your-shout phrase.
            switch (notification.getAction()) {
                case "shout-new-vote":
                    phrase = "A <b>" + user + "</b> le gustó tu shout  ";
                    break;
                case "new-shout":
                    if (notification.getShoutImage() == null) {
                        phrase = "<b>" + user + "</b> te mencionó en un shout  ";
                    } else {
                        phrase = "<b>" + user + "</b> te mencionó en una imagen  ";
                    }
                    break;
                case "comment-new-reply":
                    phrase = "<b>" + user + "</b> respondió tu comentario  ";
                    break;
                case "comment-new-vote-positive":
                    phrase = "A <b>" + user + "</b> le gustó tu comentario  ";
                    break;
                case "comment-new-vote-negative":
                    phrase = "A <b>" + user + "</b> no le gustó tu comentario  ";
                    break;
                case "shout-new-spam":
                    if (notification.getShoutImage() == null) {
                        phrase = "<b>" + user + "</b> compartió tu shout";
                    } else {
                        phrase = "<b>" + user + "</b> compartió tu imagen";
                    }
                    break;
                case "shout-new-favorite":
                    if (notification.getShoutImage() == null) {
                        phrase = "<b>" + user + "</b> agregó tu shout a favoritos";
                    } else {
                        phrase = "<b>" + user + "</b> agregó tu imagen a favoritos";
                    }
                    break;
                case "user-new-follower":
                    phrase = "<b>" + user + "</b> te está siguiendo  ";
                    break;
                default:
                    phrase = "<b>" + user + "</b> comentó en tu shout  ";
            }

        // The phrase and the text are joined by a non-breaking space entity.
        String body = phrase + "&#160 <font color=\"#8495A3\">" + escape(text) + "</font>";
        return body;
    }

    /**
     * String.valueOf turns a null value into the text null before htmlEncode escapes characters
     * such as < and &.
     */
    private static String escape(String value) {
        return TextUtils.htmlEncode(String.valueOf(value));
    }
}
