/*
 * Wraps the notification endpoints, with every URL built from UserApi.baseRequest() plus an action
 * resource string. The small signed POST and DELETE actions report success as a boolean. The
 * signed GETs return a JSON array that NotificationParser turns into Notification objects. The
 * config builders return ready-to-run signed request wrappers without sending them.
 */
package net.renlabex.mobile.v1.api;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.renlabex.mobile.R;
import net.renlabex.mobile.http.util.HttpHelper.HttpMethod;
import net.renlabex.mobile.http.util.HttpRequestWrapper;
import net.renlabex.mobile.utils.NotificationParser;
import net.renlabex.mobile.v1.db.dto.Notification;
import net.renlabex.mobile.v1.exceptions.HttpException;
import net.renlabex.mobile.v1.utils.DataException;
import net.renlabex.mobile.v1.utils.MessageBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationApi extends UserApi {
    private static final String TAG = NotificationApi.class.getSimpleName();

    /**
     * Posts params signed. It returns true when a 200 body comes back and false on any
     * HttpException (a non-200 status). When postSigned yields null, it returns the passed-in
     * default, which every caller sets to false. IOException propagates.
     */
    private static boolean sendAction(MessageBuilder msgBuilder, Bundle params, boolean response) throws IOException {
        boolean res = response;

        try {
            String content = HttpApi.postSigned(msgBuilder.toString(), params);
            if (content != null) {
                res = true;
            }
        } catch (HttpException e) {
            res = false;
        }

        return res;
    }

    public static boolean markAsRead(String notifId) throws IOException {
        boolean response = false;

        // Build the message for mark_as_read action
        MessageBuilder msgBuilder = UserApi.baseRequest()
                .appendResourceString(R.string.notification_mark_as_read);

        final Bundle params = new Bundle();
        params.putString("notification_id", notifId);

        return sendAction(msgBuilder, params, response);
    }

    public static boolean receiveNotification(String deviceId) throws IOException {
        boolean response = false;

        // Build the message for the receive action
        MessageBuilder msgBuilder = UserApi.baseRequest()
                .appendResourceString(R.string.notification_receive);

        final Bundle params = new Bundle();
        // device_type is fixed to android here, whereas subscribeAndroid sends only device_id.
        params.putString("device_type", "android");
        params.putString("device_id", deviceId);

        return sendAction(msgBuilder, params, response);
    }

    public static boolean subscribeAndroid(String deviceId) throws IOException {
        boolean response = false;

        // Build the message for the subscribe action
        MessageBuilder msgBuilder = UserApi.baseRequest()
                .appendResourceString(R.string.notification_subscribe_android);

        final Bundle params = new Bundle();
        params.putString("device_id", deviceId);

        return sendAction(msgBuilder, params, response);
    }

    public static boolean unsubscribeNotification(String deviceId) throws IOException {
        // Starts as success because a 400 reply still counts as unsubscribed. A null body, meaning
        // no response, or any other error status returns false. The device id travels in the path
        // and the DELETE carries no body parameters.
        boolean response = true;

        // Build the message for the unsubscribe action
        MessageBuilder msgBuilder = UserApi.baseRequest()
                .appendResourceString(R.string.notification_unsubscribe)
                .appendString("/")
                .appendString(deviceId);

        try {
            String content = HttpApi.deleteSigned(msgBuilder.toString(), null);
            if (content == null) {
                response = false;
            }
        } catch (HttpException e) {
            if (e.getStatusCode() != 400) {
                // Any status other than 400 counts as a failure
                response = false;
            }
        }

        return response;
    }

    public static List<Notification> getNotifications() throws DataException, IOException, HttpException {
        String url = UserApi.baseRequest()
                .appendResourceString(R.string.notifications_action)
                .toString();

        return parseNotifications(url);
    }

    /**
     * Returns the body unparsed. An IOException is replaced by a fixed marker text, and other
     * failures come back as the empty string from getSignedString.
     */
    public static String getNotificationsRaw() {
        String raw;
        try {
            String url = UserApi.baseRequest()
                    .appendResourceString(R.string.notifications_action)
                    .toString();

            raw = HttpApi.getSignedString(url);
        } catch (IOException e) {
            raw = "IOException was thrown";
        }

        return raw;
    }

    /**
     * Like getNotifications, but with a since_id cursor and an explicit count.
     */
    public static List<Notification> getNotificationsSinceId(String sinceId) throws DataException, IOException, HttpException {
        String url = UserApi.baseRequest()
                .appendResourceString(R.string.notifications_action)
                .appendString("?since_id=")
                .appendString(sinceId)
                .appendString("&count=")
                .appendResourceInt(R.integer.notifications_move_backward)
                .toString();

        return parseNotifications(url);
    }

    public static List<Notification> getNotificationsMaxId(String maxId) throws DataException, IOException, HttpException {
        String url = UserApi.baseRequest()
                .appendResourceString(R.string.notifications_action)
                .appendString("?max_id=")
                .appendString(maxId)
                .appendString("&count=")
                .appendResourceInt(R.integer.notifications_move_backward)
                .toString();

        return parseNotifications(url);
    }

    /**
     * Fetches signed text and parses it as a JSON array. An empty string from a failed request
     * makes the JSONArray constructor throw JSONException, which is logged and yields an empty
     * list.
     */
    private static List<Notification> parseNotifications(String url) throws DataException, IOException, HttpException {
        List<Notification> notificationList = new ArrayList<>();

        Log.v(TAG, "RENLABEX_API url: " + url);

        String raw = HttpApi.getSignedString(url);

        if (raw != null) {

            try {
                Log.v(TAG, "before printing json");
                Log.v(TAG, "length " + raw.length());
                Log.v(TAG, raw);

                JSONArray json = new JSONArray(raw);

                for (int i = 0; i < json.length(); i++) {
                    // getJSONObject throws for a non-object element, which ends the loop and keeps
                    // the notifications collected so far. A null from the parser skips only that
                    // one element.
                    Notification notification = parseNotification(json.getJSONObject(i));

                    if (notification == null) {
                        Log.e(TAG, "Bad Notification parse, probably have skipped it");
                    } else {
                        Log.d(TAG, "Adding notification");
                        notificationList.add(notification);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "JSON came wrong for server");
            }
        }
        return notificationList;
    }

    /**
     * Delegates to NotificationParser; a null return marks an element that could not be parsed.
     */
    public static Notification parseNotification(JSONObject json) {
        Log.d(TAG, "Before calling get Notification");
        return NotificationParser.parse(json);
    }

    /**
     * Only builds the signed GET for the notification settings view; the caller must execute it.
     */
    public static HttpRequestWrapper getNotificationConfig() {
        MessageBuilder msgBuilder = UserApi.baseRequest()
                .appendResourceString(R.string.notifications_config_view);

        HttpRequestWrapper wrapper = new HttpRequestWrapper(msgBuilder.toString(), HttpMethod.GET);
        wrapper.setSigned(true);
        return wrapper;
    }

    /**
     * Builds a signed POST adding a setting for event evName from fromId, with device_type fixed
     * to android. Nothing is sent until the caller executes the wrapper.
     */
    public static HttpRequestWrapper createNotificationConfig(String evName, String fromId) {
        MessageBuilder msgBuilder = UserApi.baseRequest()
                .appendResourceString(R.string.notifications_config_add);

        HttpRequestWrapper wrapper = new HttpRequestWrapper(msgBuilder.toString(), HttpMethod.POST);
        wrapper.setSigned(true);
        wrapper.addBodyParam("event_name", evName);
        wrapper.addBodyParam("device_type", "android");
        wrapper.addBodyParam("from_who", fromId);

        return wrapper;
    }
}
