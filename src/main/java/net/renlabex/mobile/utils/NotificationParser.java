/*
 * Turns one notification JSON object into a Notification, or into null when the notification is
 * skipped or malformed. parse reads the action first and hands reshares to parseReshout, and
 * comment replies or mentions on comment-shout items to parseComment. The rest it fills in itself,
 * then keeps or drops each by type and action. All three methods copy the same common fields and
 * map the owner through Gson. Each turns a JSONException into a null result, so callers must
 * expect null both for unsupported kinds and for bad input.
 */
package net.renlabex.mobile.utils;

import android.util.Log;

import com.google.gson.Gson;

import net.renlabex.mobile.v1.db.dto.Attachment;
import net.renlabex.mobile.v1.db.dto.Notification;
import net.renlabex.mobile.v1.db.dto.PublicShout;
import net.renlabex.mobile.v1.db.dto.UserInfo;
import net.renlabex.mobile.v1.json.GsonProvider;
import net.renlabex.mobile.v1.media.ImageLoader;
import net.renlabex.mobile.v1.utils.ImageUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationParser {

    private static final String TAG = NotificationParser.class.getSimpleName();

    public static Notification parse(JSONObject notificationJSON) {
        Log.d(TAG, "getNotification");
        Notification notification = new Notification();

        try {
            // Pretty-printing with indent 4 can itself throw JSONException, which also ends in the
            // null return below.
            Log.v(TAG, notificationJSON.toString(4));
            notification.setAction(notificationJSON.getString("action"));
            // Medal and wall-post actions are dropped before any other field is read.
            if (notification.getAction().equals("new-medal") || notification.getAction().equals("new-wallpost")) {
                Log.d(TAG, "medal or wall post");
                return null;
            } else if ("shout-new-spam".equals(notification.getAction())) {
                return parseReshout(notificationJSON);
            }

            notification.setId(notificationJSON.getString("id"));

            notification.setType(notificationJSON.getString("type"));

            // Both conditions must hold. A comment-new-reply whose type is shout continues here
            // and later takes the branch that reads the object id.
            if ("comment-new-reply".equals(notification.getAction()) || "new-mention".equals(notification.getAction())) {
                if ("comment-shout".equals(notification.getType())) {
                    return parseComment(notificationJSON);
                }
            }

            notification.setViewed(notificationJSON.getString("viewed"));
            notification.setWho(notificationJSON.getString("who"));
            notification.setCreated(notificationJSON.getString("created"));
            // The icon and body fields are optional and become null when absent. Every other field
            // read with getString is required, and its absence aborts the parse.
            notification.setNotificationIcon(notificationJSON.has("icon") ? notificationJSON.getString("icon") : null);
            notification.setNotificationCopy(notificationJSON.has("body") ? notificationJSON.getString("body") : null);

            // The owner value is read as text and mapped to UserInfo by Gson, and an empty string
            // leaves the user info unset.
            String ownerJSON = notificationJSON.getString("owner");

            if (ownerJSON != null && ownerJSON.length() > 0) {
                Gson gson = GsonProvider.getGson();
                UserInfo ownerUserInfo = gson.fromJson(ownerJSON, UserInfo.class);
                notification.setUserInfo(ownerUserInfo);
            }
            Log.d(TAG, "TYPE: " + notification.getType());
            // Only the types shout and user can yield a result, and any other type is logged and
            // dropped.
            if (notification.getType().equals("shout")) {
                String actionType = notification.getAction();
                if ("shout-new-reply".equals(actionType) || "new-shout".equals(actionType) ||
                        "shout-new-vote".equals(actionType) ||
                        "shout-new-favorite".equals(actionType) ||
                        "comment-new-vote-positive".equals(actionType) ||
                        "comment-new-vote-negative".equals(actionType) ||
                        "new-mention".equals(actionType)) {
                    // Here object is read as text and parsed into a PublicShout, whereas the
                    // comment-new-reply branch reads it as a JSON object.
                    String object = notificationJSON.getString("object");
                    PublicShout shout = GsonProvider.getGson().fromJson(object, PublicShout.class);
                    Attachment attachment = shout.getAttachment();

                    // Without an attachment the shout image stays unset, which
                    // NotificationFormatter treats as a text shout rather than an image.
                    if (attachment != null) {
                        String url = attachment.getUrl();
                        // The attachment URL is rewritten by ImageUtils for the image loader's
                        // full bounds before it is stored.
                        String croppedUrl = ImageUtils.getCroppedImageUrlForSize(url, ImageLoader.getInstance().getFullBounds());
                        Log.d(TAG, "Cropped url:" + croppedUrl);
                        notification.setShoutImage(croppedUrl);
                    } else {
                        Log.d(TAG, "Attachment is null");
                    }

                    notification.setShoutId(shout.getId());
                } else if (notification.getAction().equals("comment-new-reply")) {
                    Log.d(TAG, "Action comment new reply");
                    String shoutId = notificationJSON.getJSONObject("object").getString("id");
                    notification.setShoutId(shoutId);
                } else {
                    Log.v(TAG, notification.getType());
                    Log.v(TAG, "Going to return null");
                    return null;
                }
            } else if (notification.getType().equals("user")) {
                Log.d(TAG, "TYPE USER");
                // Rank changes are dropped, and any other user action is returned with no shout id
                // or image.
                if (notification.getAction().equals("user-rank-up") || notification.getAction().equals("user-rank-down")) {
                    return null;
                }
            } else {
                Log.e(TAG, "UNKOWN TYPE:" + notification.getType());
                return null;
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return notification;
    }

    /**
     * Handles shout-new-spam by taking the shout id from object.parent.id, so a missing object or
     * parent ends in null.
     */
    private static Notification parseReshout(JSONObject notificationJSON) {
        Notification notification = new Notification();

        try {
            Log.d(TAG, "get Reshouted Notification");
            notification.setAction(notificationJSON.getString("action"));

            notification.setId(notificationJSON.getString("id"));

            notification.setType(notificationJSON.getString("type"));

            notification.setViewed(notificationJSON.getString("viewed"));
            notification.setWho(notificationJSON.getString("who"));
            notification.setCreated(notificationJSON.getString("created"));
            notification.setNotificationIcon(notificationJSON.has("icon") ? notificationJSON.getString("icon") : null);
            notification.setNotificationCopy(notificationJSON.has("body") ? notificationJSON.getString("body") : null);

            String ownerJSON = notificationJSON.getString("owner");

            if (ownerJSON != null && ownerJSON.length() > 0) {
                Gson gson = GsonProvider.getGson();
                UserInfo ownerUserInfo = gson.fromJson(ownerJSON, UserInfo.class);
                notification.setUserInfo(ownerUserInfo);
            }

            JSONObject jsonParent = notificationJSON.getJSONObject("object");
            // The id stored comes from the parent, not from object itself.
            JSONObject jsonObject = jsonParent.getJSONObject("parent");
            Log.v(TAG, jsonParent.toString(4));
            String id = jsonObject.getString("id");
            Log.v(TAG, "Shout id is :" + id);

            notification.setShoutId(id);


        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return notification;
    }

    /**
     * Handles replies and mentions on comments: object is the comment, whose id is stored as the
     * shout id and whose body becomes the comment preview.
     */
    private static Notification parseComment(JSONObject notificationJSON) {
        Notification notification = new Notification();

        try {
            Log.d(TAG, "get Comment-shout Notification");
            notification.setAction(notificationJSON.getString("action"));

            notification.setId(notificationJSON.getString("id"));

            notification.setType(notificationJSON.getString("type"));

            notification.setViewed(notificationJSON.getString("viewed"));
            notification.setWho(notificationJSON.getString("who"));
            notification.setCreated(notificationJSON.getString("created"));
            notification.setNotificationIcon(notificationJSON.has("icon") ? notificationJSON.getString("icon") : null);
            notification.setNotificationCopy(notificationJSON.has("body") ? notificationJSON.getString("body") : null);

            String ownerJSON = notificationJSON.getString("owner");

            if (ownerJSON != null && ownerJSON.length() > 0) {
                Gson gson = GsonProvider.getGson();
                UserInfo ownerUserInfo = gson.fromJson(ownerJSON, UserInfo.class);
                notification.setUserInfo(ownerUserInfo);
            }

            JSONObject jsonObject = notificationJSON.getJSONObject("object");
            notification.setShoutId(jsonObject.getString("id"));
            notification.setCommentPreview(jsonObject.getString("body"));
            // The parent is read outside the inner try, so a comment without a parent fails the
            // whole parse.
            JSONObject jsonShout = jsonObject.getJSONObject("parent");
            // Only a missing attachment or url is tolerated here, and the notification is then
            // kept without a shout image.
            try {
                String url = jsonShout.getJSONObject("attachment").getString("url");
                String croppedUrl = ImageUtils.getCroppedImageUrlForSize(url, ImageLoader.getInstance().getFullBounds());
                Log.d(TAG, "Cropped url:" + croppedUrl);
                notification.setShoutImage(croppedUrl);
            } catch (JSONException ex) {
                // The parent shout has no image attachment
            }
        } catch (JSONException e) {
            return null;
        }

        return notification;
    }
}
