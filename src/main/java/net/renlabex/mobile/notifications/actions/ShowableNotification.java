package net.renlabex.mobile.notifications.actions;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.notifications.parse.NotificationDefaults;
import net.renlabex.mobile.notifications.parse.NotificationPayload;
import net.renlabex.mobile.notifications.services.MarkAsReadIntentService;
import net.renlabex.mobile.utils.StringFormatter;
import net.renlabex.mobile.v1.db.DB;
import net.renlabex.mobile.v1.db.dao.NotificationStateDao;
import net.renlabex.mobile.v1.db.dto.NotificationState;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public abstract class ShowableNotification {

    private static final Pattern countPattern = Pattern.compile("#\\{count\\}");

    public static NotificationCompat.Builder createNotification(NotificationPayload payload)
            throws JSONException {
        String object = payload.getObject();
        String action = payload.getAction();
        ShowableNotification notificationResult = null;

        String id = payload.getAssociatedObjectId();

        if (id != null || "user".equals(object)) {
            if ("shout".equals(object)) {
                if ("new-reply".equals(action)) {
                    notificationResult = new ShoutCommentNotification();
                }
                else if ("new-mention".equals(action)){
                    notificationResult = new ShoutMentionNotification();
                }
                else{
                    notificationResult = new ShoutNotification();
                }
            }
            else if ("comment".equals(object)){
                if ("new-reply".equals(action)){
                    notificationResult = new CommentReplyLikeNotification();
                }
                else if ("new-mention".equals(action)){
                    if (payload.hasDepth(2)){
                        notificationResult = new CommentReplyLikeNotification();
                    }
                    else{
                        notificationResult = new CommentMentionNotification();
                    }
                }
                else {
                    notificationResult = new CommentReplyNotification();
                }
            }
            else if ("user".equals(object) && "new-follower".equals(action)){
                notificationResult = new FollowerNotification();
            }
        }

        return notificationResult != null ? notificationResult.buildNotification(payload) : null;
    }

    public NotificationCompat.Builder buildNotification(NotificationPayload payload) throws JSONException {
        NotificationCompat.Builder result = null;

        String title = payload.getTitle();
        Bitmap icon = null;
        try {
            String iconUrl = payload.getIcon();

            if (!StringUtils.containsIgnoreCase(iconUrl,"http:") && !StringUtils.containsIgnoreCase(iconUrl,"https:")){
                iconUrl = "http:"+iconUrl;
            }

            icon = downloadBitmap(iconUrl);
        } catch (IOException e) {
            Log.e("ShowableNotification", "Unable to process GCM message. Notification lost", e);
            Log.d("ShowableNotification", "Received JSON data: " + payload.toString());
        }

        String object = payload.getObject();
        String action = payload.getAction();
        Context appContext = App.getInstance().getApplicationContext();
        Intent intent = new Intent();

        intent.putExtra("action",action);
        intent.putExtra("object",object);
        intent.putExtra("notificationId",payload.getNotificationId());
        intent.setClass(appContext,MarkAsReadIntentService.class);
        PendingIntent deleteIntent = PendingIntent.getService(appContext, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);


        result = new NotificationCompat.Builder(appContext)
                .setSmallIcon(R.drawable.notification_small_icon)
                .setColor(ContextCompat.getColor(appContext, R.color.blue_renlabex))
                .setContentTitle(title)
                .setAutoCancel(false)
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .setDeleteIntent(deleteIntent);

        int counter = applyUnreadState(payload, result);

        if (icon != null) {
            result.setLargeIcon(icon);
        }

        // Actions are only offered while there is a single unread notification
        if (counter == 0){
            addActions(payload,result);
        }
        applyContentIntent(payload, result);

        NotificationDefaults.applyDefaults(appContext, result);

        return result;
    }

    protected int applyUnreadState(NotificationPayload payload, NotificationCompat.Builder result)
            throws JSONException {
        int counter = 0;
        String title = payload.getBody1();
        String object = payload.getObject();
        String action = payload.getAction();
        DB db = DB.imageInfoDao();
        NotificationStateDao notificationStateDao = db.notificationStateDao();
        NotificationState state = notificationStateDao.findByObjectAndAction(object, action);

        if (state == null) {
            state = new NotificationState();
            state.setObject(object);
            state.setAction(action);
        }
        else {
            counter = state.getUnreadCount();
            switch (counter) {
                case 1:
                    title = payload.getBody2();
                    break;
                case 2:
                    title = payload.getBody3();
                    break;
                default:
                    Matcher m = countPattern.matcher(payload.getBodyN());
                    title = m.replaceFirst(String.valueOf(counter + 1));
            }
        }
        state.setUnreadCount(counter + 1);
        try {
            notificationStateDao.createOrUpdate(state);
        } catch (SQLException e) {
            Log.e("ShowableNotification", "Unable to update notification state for " + object + "." + action, e);
        }

        String formattedText = new StringFormatter().format(title);

        result.setContentText(formattedText != null ? formattedText : title);

        return counter;
    }

    private Bitmap downloadBitmap(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoInput(true);
        conn.connect();
        InputStream input = conn.getInputStream();
        Bitmap bm = BitmapFactory.decodeStream(input);
        return bm;
    }

	protected void addActions(NotificationPayload payload, NotificationCompat.Builder result) throws JSONException {
		//subclasses might override
	}

	abstract protected void applyContentIntent(NotificationPayload payload, NotificationCompat.Builder result)
			throws JSONException;
}
